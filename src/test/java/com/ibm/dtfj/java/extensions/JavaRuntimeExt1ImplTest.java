/*
 * Tests the runtime wrapper: lookups of classes and objects by name pattern, monitor lookups,
 * lookups by address, and findObjects with per-class limits. Every test shares one listener, which
 * collects corrupt entries and exceptions. The assertions count what the listener gathered during
 * that test.
 */
package com.ibm.dtfj.java.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassExt1;
import com.ibm.dtfj.java.JavaMonitor;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaObjectExt1;
import com.ibm.dtfj.java.JavaRuntimeExt1;
import com.ibm.dtfj.java.extensions.search.SearchCriteriaList;
import com.ibm.dtfj.java.search.SearchClassCriteria;
import com.ibm.dtfj.java.search.SearchClassResult;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class JavaRuntimeExt1ImplTest {

	private Ext1Dump dump;
	private JavaRuntimeExt1 runtime;
	/**
	 * JUnit builds a new test instance for each test, so the counts always start at zero.
	 */
	private Ext1Dump.Errors errors = new Ext1Dump.Errors();

	@Before
	public void open() throws Exception {
		dump = new Ext1Dump();
		runtime = new JavaRuntimeExt1Impl(dump.runtime);
		runtime.addErrorListener(errors);
	}

	/**
	 * The expected strings in the tests follow this iteration order, which they give in name
	 * order.
	 */
	private static List<String> names(Set<JavaClassExt1> classes) throws Exception {
		List<String> names = new ArrayList<String>();
		for (JavaClass c : classes) {
			names.add(c.getName());
		}
		return names;
	}

	/**
	 * A TreeSet sorts and drops duplicates, so the comparisons ignore the iteration order and
	 * sizes count distinct addresses.
	 */
	private static Set<Long> addresses(Iterator<? extends JavaObject> objects) {
		Set<Long> addresses = new TreeSet<Long>();
		while (objects.hasNext()) {
			addresses.add(objects.next().getID().getAddress());
		}
		return addresses;
	}

	private static Set<Long> set(long... addresses) {
		Set<Long> set = new TreeSet<Long>();
		for (long a : addresses) {
			set.add(a);
		}
		return set;
	}

	@Test
	public void classesByPatternAndSuperclassReportTheCorruptClass() throws Exception {
		// "*" alone matches all nine classes.
		assertEquals(9, runtime.getJavaClasses("*", false).size());
		// "*" may stand at the end, the start or both ends of a pattern. A pattern without it must
		// match the whole name.
		assertEquals("[demo/Main, demo/MainHelper]", names(runtime.getJavaClasses("demo/Main*", false)).toString());
		assertEquals("[demo/MainHelper]", names(runtime.getJavaClasses("*Helper", false)).toString());
		assertEquals("[demo/TenantLoader]", names(runtime.getJavaClasses("*ant*", false)).toString());
		assertEquals("[demo/Main]", names(runtime.getJavaClasses("demo/Main", false)).toString());
		// With subclasses on, the named class itself is listed along with its subclasses.
		assertEquals("[demo/Base, demo/Main, demo/Plugin]", names(runtime.getJavaClasses("demo/Base", true)).toString());
		// each of the six walks met the corrupt class entry and handed it to the listener
		assertEquals(6, errors.corruptions.size());
		// Each report carries an operation text that names what failed.
		assertTrue(errors.corruptions.get(0).getOperation().startsWith("Bad JavaClass"));
	}

	@Test
	public void objectsByPatternAndSuperclass() throws Exception {
		// The instance at 0xffff800000001000 is a negative long, and it still matches.
		assertEquals(set(0x105000, 0x105100, 0xffff800000001000L), addresses(runtime.getObjects("demo/Main", false)));
		assertEquals(4, addresses(runtime.getObjects("demo/Base", true)).size());
		assertEquals(2, addresses(runtime.getObjects("*Loader", false)).size());
		assertEquals(14, addresses(runtime.getObjects("*", false)).size());
		// "all" gives the same fourteen objects as "*".
		assertEquals(14, addresses(runtime.getObjects("all", false)).size());
		// With subclasses on, the pattern "*" matches no object.
		assertEquals(0, addresses(runtime.getObjects("*", true)).size());
	}

	@Test
	public void monitorsByNameAddressAndObject() throws Exception {
		// Lookup by name returns a list because two system monitors share this name. Lookup by
		// address returns one monitor or null.
		List<JavaMonitor> locks = runtime.getJavaMonitorForSystemMonitor("app lock");
		assertEquals(2, locks.size());
		assertEquals(0x105200, runtime.getJavaMonitorForSystemMonitor(0x7020).getObject().getID().getAddress());
		assertNull(runtime.getJavaMonitorForSystemMonitor(0x7777));
		assertEquals(0x7000, runtime.getJavaMonitorForObject(dump.object(0x105000)).getID().getAddress());
		assertNull(runtime.getJavaMonitorForObject(dump.object(0x105100)));
		// Across these lookups the monitor walks report three corrupt entries.
		assertEquals(3, errors.corruptions.size());
		assertTrue(errors.corruptions.get(0).getOperation().startsWith("Couldn't get this Monitor"));
	}

	@Test
	public void objectClassLoaderAndThreadAtAnAddress() throws Exception {
		// The address is parsed from "0x"-prefixed hex text.
		JavaObjectExt1 object = runtime.createJavaObject("0x105100");
		assertEquals(Long.valueOf(8), object.getFieldValue("id"));
		assertNull(runtime.createJavaObject("0x77"));
		assertNull(runtime.createJavaObject("no address"));
		// An address that holds no object and text that is no address each give null and add one
		// exception.
		assertEquals(2, errors.exceptions.size());

		assertEquals("demo/MainHelper", runtime.getJavaClassAtAddress(dump.ptr(0x4120)).getName());
		assertNull(runtime.getJavaClassAtAddress(dump.ptr(0x4999)));
		// A loader is found from the address of its object.
		assertEquals(0x102100, runtime.getJavaClassLoaderAtAddress(dump.ptr(0x105500)).getObject().getID().getAddress());
		assertNull(runtime.getJavaClassLoaderAtAddress(dump.ptr(0x77)));

		// Threads are looked up by an address, and an unknown one gives null.
		assertEquals("worker", runtime.getJavaThread(0x6200).getName());
		assertNull(runtime.getJavaThread(0x6300));
	}

	@Test
	public void findObjectsKeepsToEachCriteriaLimit() throws Exception {
		SearchCriteriaList<SearchClassCriteria> criteria = new SearchCriteriaList<SearchClassCriteria>(SearchClassCriteria.class);
		// The second argument caps the instances kept. Entries added without it default to
		// UNLIMITED.
		criteria.add("demo/Main", 2);
		criteria.add("demo/Plugin");
		criteria.add("demo/Missing");
		List<SearchClassResult> results = runtime.findObjects(criteria);
		// A class that is not in the dump adds no result.
		assertEquals(2, results.size());
		// indexOf matches a result by class name when given a String and by class address when
		// given a Long.
		SearchClassResult main = results.get(results.indexOf("demo/Main"));
		assertEquals(0x4110, main.getAddress());
		// The pattern test found three demo/Main instances, and the limit of two caps both the
		// count and the instances kept.
		assertEquals(2, main.getCount());
		assertEquals(set(0x105000, 0x105100), addresses(main.getInstances().iterator()));
		SearchClassResult plugin = results.get(results.indexOf(Long.valueOf(0x4200)));
		assertEquals(SearchClassCriteria.UNLIMITED, plugin.getCriteria().getMax());
		assertEquals(1, plugin.getInstances().size());
	}
}
