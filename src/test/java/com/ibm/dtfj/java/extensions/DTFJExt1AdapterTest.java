/*
 * Opens the ext1.xml dump and checks that DTFJExt1Adapter.adapt wraps a runtime, object, class,
 * class loader and field in their Ext1 views. It also checks that an already adapted runtime comes
 * back as it is and that corrupt data gives null.
 */
package com.ibm.dtfj.java.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassExt1;
import com.ibm.dtfj.java.JavaClassLoaderExt1;
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaFieldExt1;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaObjectExt1;
import com.ibm.dtfj.java.JavaRuntimeExt1;
import com.ibm.dtfj.java.JavaRuntimeTenantExt1;

import org.junit.Test;

import java.util.Iterator;

public class DTFJExt1AdapterTest {

	@Test
	public void adaptsRuntimeClassLoaderObjectAndFieldButNotCorruptData() throws Exception {
		Ext1Dump dump = new Ext1Dump();
		JavaRuntimeExt1 runtime = DTFJExt1Adapter.adapt(dump.runtime, JavaRuntimeExt1.class);
		// Asking for JavaRuntimeExt1 gives the plain implementation; the tenant one comes when
		// JavaRuntimeTenantExt1 is asked for.
		assertTrue(runtime instanceof JavaRuntimeExt1Impl && !(runtime instanceof JavaRuntimeTenantExt1));
		assertSame(runtime, DTFJExt1Adapter.adapt(runtime, JavaRuntimeExt1.class));
		assertTrue(DTFJExt1Adapter.adapt(dump.runtime, JavaRuntimeTenantExt1.class) instanceof JavaRuntimeTenantExt1Impl);

		JavaObject object = dump.object(0x105000);
		JavaObjectExt1 objectExt1 = DTFJExt1Adapter.adapt(object, JavaObjectExt1.class);
		// The object at 0x105000 has an id field holding 7, returned boxed as a Long.
		assertEquals(Long.valueOf(7), objectExt1.getFieldValue("id"));

		JavaClass clazz = object.getJavaClass();
		JavaClassExt1 classExt1 = DTFJExt1Adapter.adapt(clazz, JavaClassExt1.class);
		assertTrue(classExt1.checkSuperclassFor("demo/Base"));

		JavaClassLoaderExt1 loader = DTFJExt1Adapter.adapt(clazz.getClassLoader(), JavaClassLoaderExt1.class);
		// The loader finds demo/MainHelper by its class address, 0x4120.
		assertEquals("demo/MainHelper", loader.findClass(dump.ptr(0x4120)).getName());

		JavaField field = (JavaField) clazz.getDeclaredFields().next();
		assertEquals("java/lang/String", DTFJExt1Adapter.adapt(field, JavaFieldExt1.class).getType());

		// The loop keeps the last CorruptData among the loader's defined classes, and the
		// assertion below requires that there is at least one.
		Object corrupt = null;
		for (Iterator it = clazz.getClassLoader().getDefinedClasses(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof CorruptData) {
				corrupt = o;
			}
		}
		assertTrue(corrupt instanceof CorruptData);
		assertNull(DTFJExt1Adapter.adapt(corrupt, JavaClassExt1.class));
	}
}
