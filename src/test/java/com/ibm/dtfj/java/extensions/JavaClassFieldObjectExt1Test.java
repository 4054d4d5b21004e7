/*
 * Tests the class, field and object wrappers from the extension package against a small in-memory
 * dump. Before each test a fresh Ext1Dump is built, and the object at 0x105000 and its class are
 * wrapped. The tests then call the wrappers' lookup, decode and read methods. The last test
 * attaches a listener that collects errors, which the wrappers report there rather than throw.
 */
package com.ibm.dtfj.java.extensions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.dtfj.java.JavaClassExt1;
import com.ibm.dtfj.java.JavaFieldExt1;
import com.ibm.dtfj.java.JavaObjectExt1;

import org.junit.Before;
import org.junit.Test;

public class JavaClassFieldObjectExt1Test {

	/**
	 * Rebuilt before every test, so listeners added in one test never carry over into another.
	 */
	private Ext1Dump dump;
	private JavaObjectExt1 main;
	private JavaClassExt1 mainClass;

	@Before
	public void open() throws Exception {
		dump = new Ext1Dump();
		main = new JavaObjectExt1Impl(dump.object(0x105000));
		// The wrapper is built from the raw class of the raw object, not from the wrapped object.
		mainClass = new JavaClassExt1Impl(main.getJavaClass());
	}

	@Test
	public void classChecksAncestorsReadsStaticsAndFindsInheritedFields() throws Exception {
		// Ancestors are named in slash form. The class of the object at 0x105000 does not count as
		// its own superclass, so asking for "demo/Main" gives false.
		assertTrue(mainClass.checkSuperclassFor("demo/Base"));
		assertTrue(mainClass.checkSuperclassFor("java/lang/Object"));
		assertFalse(mainClass.checkSuperclassFor("demo/Main"));

		JavaClassExt1 base = new JavaClassExt1Impl(main.getJavaClass().getSuperclass());
		// Static values come back boxed by their primitive type, and a String static comes back as
		// a plain Java String.
		assertEquals(Integer.valueOf(2), base.getStaticFieldValue("instances"));
		assertEquals("hello", base.getStaticFieldValue("label"));
		// The statics declared on demo/Base are not found through the subclass. The lookup gives
		// null rather than throwing.
		assertNull(mainClass.getStaticFieldValue("instances"));

		// Unlike the static lookup, findField goes on into superclasses: "id" is found on
		// demo/Base. An unknown name gives null.
		assertEquals("demo/Base", mainClass.findField("id").getDeclaringClass().getName());
		assertNull(mainClass.findField("missing"));
	}

	@Test
	public void fieldDecodesModifiersAndType() throws Exception {
		JavaFieldExt1 grid = mainClass.findField("grid");
		// Each decoded keyword is followed by a space, so the result ends with one. The expected
		// order puts final before public.
		assertEquals("private transient volatile ", grid.decodeFieldModifiers());
		// Array dimensions become "[]" suffixes and primitives become their keywords, while class
		// types keep their slash form.
		assertEquals("int[][]", grid.getType());
		JavaFieldExt1 label = mainClass.findField("label");
		assertEquals("final public static ", label.decodeFieldModifiers());
		assertEquals("java/lang/String", label.getType());
		assertEquals("long", mainClass.findField("id").getType());
		assertEquals("char[]", mainClass.findField("letters").getType());
	}

	@Test
	public void objectReadsFieldsArraysStringsAndItsMonitor() throws Exception {
		// A long field is boxed as Long, a String field becomes a Java String, and a reference
		// becomes another JavaObjectExt1.
		assertEquals(Long.valueOf(7), main.getFieldValue("id"));
		assertEquals("hello", main.getFieldValue("name"));
		JavaObjectExt1 next = main.getFieldValue("next");
		assertEquals(0x105100, next.getID().getAddress());
		// A null reference field reads as null.
		assertNull(next.getFieldValue("next"));

		JavaObjectExt1 letters = main.getFieldValue("letters");
		// An empty Character[] is enough: the returned array is sized to the seven elements, each
		// boxed.
		assertArrayEquals(new Character[] { 'x', 'h', 'e', 'l', 'l', 'o', '!' }, letters.getArrayElements(new Character[0]));
		// Elements of a reference array come back wrapped. A null slot stays null.
		Object[] strings = new JavaObjectExt1Impl(dump.object(0x105400)).getArrayElements(new Object[2]);
		assertEquals("hello", ((JavaObjectExt1) strings[0]).getStringObjectData());
		assertNull(strings[1]);
		// Neither call applies to a plain instance, so both give null instead of failing.
		assertNull(main.getArrayElements(new Object[0]));
		assertNull(main.getStringObjectData());

		// The monitor lookup needs the raw runtime. An object without a monitor gives null.
		assertEquals(0x7000, main.getJavaMonitor(dump.runtime).getID().getAddress());
		assertNull(next.getJavaMonitor(dump.runtime));
	}

	@Test
	public void errorsGoToTheListenerInsteadOfBeingThrown() throws Exception {
		Ext1Dump.Errors errors = new Ext1Dump.Errors();
		JavaObjectExt1 array = new JavaObjectExt1Impl(dump.object(0x103100));
		array.addErrorListener(errors);
		// a char array can't be stored in an Integer array: the store fails, the listener hears of it
		array.getArrayElements(new Integer[0]);
		// The store failure reaches the listener once, and getArrayElements returns normally.
		assertEquals(1, errors.exceptions.size());
		assertTrue(errors.exceptions.get(0) instanceof ArrayStoreException);

		// The class of the object at 0x102000 declares tenantContext as an instance field.
		JavaClassExt1 loaderClass = new JavaClassExt1Impl(dump.object(0x102000).getJavaClass());
		loaderClass.addErrorListener(errors);
		// an instance field read as a static one has no object to read from
		assertNull(loaderClass.getStaticFieldValue("tenantContext"));
		// The same listener serves both wrappers, so the count reaches two.
		assertEquals(2, errors.exceptions.size());
	}
}
