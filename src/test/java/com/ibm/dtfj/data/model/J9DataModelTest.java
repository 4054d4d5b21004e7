/*
 * Builds J9DataModel over the ext1.xml dump and checks its IDs, address lookups, per-class counts
 * and heap totals, both live and after a round trip through the serialised object cache. Objects
 * take the lowest IDs, then classes, then loaders. Removing one object's address therefore shifts
 * the class IDs down by one.
 */
package com.ibm.dtfj.data.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.dtfj.analyzer.AnalyzerRun;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.extensions.Ext1Dump;
import com.ibm.dtfj.plugins.DTFJContext;
import com.ibm.java.diagnostics.core.cache.CacheManager;
import com.ibm.java.diagnostics.core.cache.ICacheInstance;
import com.ibm.java.diagnostics.core.cache.entry.SerialisedObjectCacheEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Collection;

/**
 * The data model of ext1.xml: 14 objects in two heaps that are not in address order (IDs 0-13 in
 * unsigned address order, 0xffff800000001000 last), 9 classes (IDs 14-22) and 3 class loaders
 * (IDs 23-25).
 */
public class J9DataModelTest {

	private static final String CACHE = "com.ibm.java.diagnostics.idde.core.cache.rest.call";
	/**
	 * demo/Main is the seventh class, so its ID is the 14 objects plus 6, which is 20.
	 */
	private static final int MAIN = 14 + 6;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DTFJContext context() throws Exception {
		return context(new Ext1Dump());
	}

	private static DTFJContext context(Ext1Dump dump) {
		return new DTFJContext(1, 7, dump.image, dump.space, dump.process, dump.runtime);
	}

	/** Checks what the model answers from its own trees and maps (a reloaded copy has no context). */
	private static void checkModel(J9DataModel model) throws Exception {
		assertEquals(14, model.getNumberOfObjects());
		assertEquals(9, model.getNumberOfClasses());
		assertEquals(3, model.getNumberOfClassLoaders());
		// 0x105000 gets ID 5 because IDs follow unsigned address order across both heaps, not the
		// order of the file or of the heaps.
		assertEquals(5, model.getID(0x105000));
		// 0xffff800000001000 is negative as a signed long but sorts last as an unsigned value, so
		// it takes the last object ID, 13.
		assertEquals(13, model.getID(0xffff800000001000L));
		assertEquals(MAIN, model.getID(0x4110));
		assertEquals(-1, model.getID(0x4999));
		assertEquals("demo/Main", model.getClassName(0x4110));
		// Objects 5, 6 and 13 are the instances of demo/Main; an object's own ID has no instances.
		assertArrayEquals(new int[] { 5, 6, 13 }, model.getObjectIDs(MAIN));
		assertEquals(0, model.getObjectIDs(5).length);
		assertEquals(3, model.getObjectCount(0x4110));
		// A class's used heap sums its instances' sizes: 40 + 40 + 48 = 128 bytes for the three
		// demo/Main objects.
		assertEquals(40 + 40 + 48, model.getUsedHeap(0x4110));
		assertEquals(0, model.getUsedHeap(0x4999));
		assertTrue(model.isClass(MAIN) && model.isClassLoader(23));
	}

	@Test
	public void modelGivesIdsLookupsAndCountsOfTheDump() throws Exception {
		J9DataModel model = new J9DataModel(context());
		checkModel(model);
		assertEquals(0x4110, model.getAddress(MAIN));
		assertEquals(0x105100, ((JavaObject) model.getObject(6)).getID().getAddress());
		assertEquals("demo/Main", ((JavaClass) model.getObject(MAIN)).getName());
		assertEquals(0x102000, ((JavaClassLoader) model.getObject(24)).getObject().getID().getAddress());
		assertEquals("demo/Main", model.getClass(5).getName());
		// 26 is one past the last loader ID, so it maps to nothing.
		assertNull(model.getObject(26));
		// Lookup by name takes the dotted form and finds demo/Main; an unknown name gives null,
		// not an empty collection.
		Collection<JavaClass> mains = model.getClassesByName("demo.Main", false);
		assertEquals(1, mains.size());
		assertEquals(0x4110, mains.iterator().next().getID().getAddress());
		assertNull(model.getClassesByName("demo.Missing", false));
		assertEquals(9, model.getClasses().size());
	}

	@Test
	public void anObjectWithoutAnAddressIsNotCounted() throws Exception {
		String dump = AnalyzerRun.variant(AnalyzerRun.resource("/com/ibm/dtfj/java/extensions/ext1.xml"),
				"<object id=\"0x105200\" class=\"java/lang/Object\" size=\"16\"/>", "<object class=\"java/lang/Object\" size=\"16\"/>");
		J9DataModel model = new J9DataModel(context(new Ext1Dump(new File(dump))));
		assertEquals(13, model.getNumberOfObjects());
		assertEquals(MAIN - 1, model.getID(0x4110));
		assertEquals("demo/Main", ((JavaClass) model.getObject(MAIN - 1)).getName());
	}

	@Test
	public void modelIsStoredInTheCacheAndReloaded() throws Exception {
		// The cache directory and the enabling flag are system properties, and they are cleared in
		// finally so later tests run without the cache.
		System.setProperty(CacheManager.CACHE_DIR_PROPERTY, folder.getRoot().getPath());
		System.setProperty(CACHE + ".enabled", "true");
		try {
			DTFJContext context = context();
			new J9DataModel(context);
			// Building the model records its cache key and its cache instance in the context's
			// properties, which is how the test finds them.
			String key = context.getProperties().getProperty("com.ibm.java.diagnostics.idde.core.cache.ctx.j9model");
			assertEquals(J9DataModel.getCacheID(context), key);
			ICacheInstance cache = (ICacheInstance) context.getProperties().get("com.ibm.java.diagnostics.idde.core.cache.ctx.j9model.instance");
			SerialisedObjectCacheEntry entry = new SerialisedObjectCacheEntry(J9DataModel.getETag());
			cache.load(key, entry);
			checkModel((J9DataModel) entry.getObjects()[0]);
		} finally {
			System.clearProperty(CACHE + ".enabled");
			System.clearProperty(CacheManager.CACHE_DIR_PROPERTY);
		}
	}
}
