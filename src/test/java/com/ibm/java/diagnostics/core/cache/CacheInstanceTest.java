/*
 * Exercises CacheInstance and CacheManager against real directories under a JUnit temporary
 * folder. Each test gets a fresh CacheInstance in its own folder, and a handler on the cache
 * logger records what is logged at FINE and above. tearDown removes that handler and clears any
 * encryption object set on IDDESecurityManager, since both are shared beyond one test. The helpers
 * store and reload one string entry and one serialised object entry under dump1. Tests tell how
 * entries were written by looking for a zip signature or the plain text.
 */
package com.ibm.java.diagnostics.core.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.java.diagnostics.core.LoggerFactory;
import com.ibm.java.diagnostics.core.cache.entry.SerialisedObjectCacheEntry;
import com.ibm.java.diagnostics.core.cache.entry.StringCacheEntry;
import com.ibm.java.diagnostics.core.messages.MessageTypeCache;
import com.ibm.java.diagnostics.core.security.IDDESecurityManager;
import com.ibm.java.diagnostics.core.security.aes.AESPBEncryption;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheInstanceTest {

	private static final String TEXT = "a result worth keeping";
	private static final List<String> OBJECT = Arrays.asList("thread", "monitor");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private CacheInstance cache;
	private final List<LogRecord> logged = new ArrayList<LogRecord>();
	private final Logger logger = LoggerFactory.getLoggerFor(LoggerFactory.loggers.CACHE);
	/**
	 * Collects every record the cache logger publishes, so tests can count them and compare their
	 * messages.
	 */
	private final Handler handler = new Handler() {
		public void publish(LogRecord record) { logged.add(record); }
		public void flush() {}
		public void close() {}
	};

	@Before
	public void setUp() throws Exception {
		// A fresh cache in its own folder for every test keeps sizes and folder listings
		// independent of other tests.
		cache = new CacheInstance("test", tmp.newFolder("cache"));
		logger.addHandler(handler);
		logger.setLevel(Level.FINE);
	}

	@After
	public void tearDown() {
		logger.removeHandler(handler);
		// A null level makes the logger inherit its parent's level again, so FINE does not carry
		// over to later tests.
		logger.setLevel(null);
		// Clears the shared encryption object, so a test that expects none is not affected by an
		// earlier useEncryption.
		IDDESecurityManager.setEncrytionObject(null);
	}

	private void useEncryption() throws Exception {
		AESPBEncryption encryption = new AESPBEncryption();
		encryption.init("cache password");
		IDDESecurityManager.setEncrytionObject(encryption);
	}

	private void storeBoth(ICacheInstance c) {
		StringCacheEntry s = new StringCacheEntry("text.entry");
		s.setResult(TEXT);
		c.store("dump1/strings", s);
		SerialisedObjectCacheEntry o = new SerialisedObjectCacheEntry("object.entry");
		// Stores two objects, a list and the boxed integer 42, which assertBothLoad expects back
		// in the same order.
		o.setObjects(OBJECT, 42);
		c.store("dump1/objects", o);
	}

	private void assertBothLoad(ICacheInstance c) {
		StringCacheEntry s = new StringCacheEntry("text.entry");
		c.load("dump1/strings", s);
		assertEquals(TEXT, s.getResult());
		SerialisedObjectCacheEntry o = new SerialisedObjectCacheEntry("object.entry");
		c.load("dump1/objects", o);
		assertArrayEquals(new Object[] { OBJECT, 42 }, o.getObjects());
	}

	private File file(String path) {
		return new File(cache.getLocation(), path);
	}

	private boolean isZip(File f) throws Exception {
		byte[] b = Files.readAllBytes(f.toPath());
		// Zip files begin with the bytes 'P' 'K', so those two leading bytes are taken as the sign
		// that an entry was compressed.
		return b.length > 2 && b[0] == 'P' && b[1] == 'K';
	}

	private boolean holdsPlainText(File f) throws Exception {
		// ISO-8859-1 maps every byte to one char, so any file decodes without error and the ASCII
		// text is found only if it was stored as is.
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains(TEXT);
	}

	@Test
	public void enabledCacheStoresAndLoadsBothEntryKinds() throws Exception {
		// CacheManager takes the root directory and each cache's enabled flag from system
		// properties; the finally block clears both so later tests see the defaults.
		System.setProperty(CacheManager.CACHE_DIR_PROPERTY, tmp.newFolder("root").getPath());
		System.setProperty("test.enabled.cache.enabled", "true");
		try {
			assertTrue(CacheManager.isCacheEnabled("test.enabled.cache"));
			ICacheInstance c = CacheManager.getCache("test.enabled.cache");
			storeBoth(c);
			// An entry's file lies at root, then cache name, then path, then entry name.
			assertTrue(new File(tmp.getRoot(), "root/test.enabled.cache/dump1/strings/text.entry").isFile());
			// The entries are read through a second getCache lookup, so what was stored must be
			// found by name, not only through the instance that stored it.
			assertBothLoad(CacheManager.getCache("test.enabled.cache"));
		} finally {
			System.clearProperty(CacheManager.CACHE_DIR_PROPERTY);
			System.clearProperty("test.enabled.cache.enabled");
		}
	}

	@Test
	public void disabledCacheStoresNothing() throws Exception {
		System.setProperty(CacheManager.CACHE_DIR_PROPERTY, tmp.newFolder("root").getPath());
		try {
			assertFalse(CacheManager.isCacheEnabled("test.disabled.cache"));
			ICacheInstance c = CacheManager.getCache("test.disabled.cache");
			storeBoth(c);
			StringCacheEntry s = new StringCacheEntry("text.entry");
			c.load("dump1/strings", s);
			assertNull(s.getResult());
			assertEquals(0, c.getSize());
			// The root directory stays empty, so a disabled cache creates no folder of its own.
			assertEquals(0, new File(tmp.getRoot(), "root").list().length);
		} finally {
			System.clearProperty(CacheManager.CACHE_DIR_PROPERTY);
		}
	}

	@Test
	public void compressedEntriesAreZipped() throws Exception {
		cache.setCompressed(true);
		storeBoth(cache);
		assertTrue(isZip(file("dump1/strings/text.entry")));
		assertBothLoad(cache);
	}

	@Test
	public void encryptedEntriesHoldNoPlainText() throws Exception {
		useEncryption();
		cache.setEncrypted(true);
		storeBoth(cache);
		assertFalse(holdsPlainText(file("dump1/strings/text.entry")));
		assertBothLoad(cache);
	}

	@Test
	public void switchingCompressionRewritesEveryEntry() throws Exception {
		storeBoth(cache);
		cache.setCompressed(true);
		// updateCompression rewrites entries already on disk. Both entry kinds are checked after
		// switching on and after switching off, and must still load each time.
		cache.updateCompression();
		assertTrue(isZip(file("dump1/strings/text.entry")));
		assertTrue(isZip(file("dump1/objects/object.entry")));
		assertBothLoad(cache);

		cache.setCompressed(false);
		cache.updateCompression();
		assertFalse(isZip(file("dump1/strings/text.entry")));
		assertFalse(isZip(file("dump1/objects/object.entry")));
		assertBothLoad(cache);
	}

	@Test
	public void switchingEncryptionRewritesEveryEntry() throws Exception {
		useEncryption();
		storeBoth(cache);
		assertTrue(holdsPlainText(file("dump1/strings/text.entry")));
		cache.setEncrypted(true);
		// updateEncryption rewrites stored entries; the plain text disappears after switching on
		// and is back after switching off.
		cache.updateEncryption();
		assertFalse(holdsPlainText(file("dump1/strings/text.entry")));
		assertBothLoad(cache);

		cache.setEncrypted(false);
		cache.updateEncryption();
		assertTrue(holdsPlainText(file("dump1/strings/text.entry")));
		assertBothLoad(cache);
	}

	@Test
	public void switchingEncryptionWithoutAnEncryptionObjectKeepsEveryEntry() throws Exception {
		// No encryption object is set in this test, so the flag is on while there is nothing to
		// encrypt with; stored entries must still load after updateEncryption.
		cache.setEncrypted(true);
		storeBoth(cache);
		cache.updateEncryption();
		assertBothLoad(cache);
	}

	@Test
	public void sizeFollowsStoreDeleteAndPurge() throws Exception {
		storeBoth(cache);
		long stored = file("dump1/strings/text.entry").length() + file("dump1/objects/object.entry").length();
		// The size equals the summed lengths of the two entry files, and a new CacheInstance on
		// the same folder works out the same figure from what is on disk.
		assertEquals(stored, cache.getSize());
		assertEquals(stored, new CacheInstance("test", cache.getLocation()).getSize());

		// deleteEntry removes the whole dump1/strings folder and leaves dump1/objects untouched.
		cache.deleteEntry("dump1/strings");
		assertFalse(file("dump1/strings").exists());
		assertTrue(file("dump1/objects/object.entry").exists());

		cache.purge();
		assertEquals(0, cache.getSize());
		assertEquals(0, cache.getLocation().list().length);
	}

	@Test
	public void corruptFileIsLoggedAndRemoved() throws Exception {
		storeBoth(cache);
		File f = file("dump1/objects/object.entry");
		// Overwriting the file with bytes that are not a serialised object makes the next load
		// fail. The entry's objects stay null, the file is deleted, and exactly one record is
		// logged.
		Files.write(f.toPath(), "not a serialised object".getBytes(StandardCharsets.US_ASCII));
		SerialisedObjectCacheEntry o = new SerialisedObjectCacheEntry("object.entry");
		cache.load("dump1/objects", o);
		assertNull(o.getObjects());
		assertFalse(f.exists());
		assertEquals(1, logged.size());
		// Only the prefix that the message gives with an empty insert is compared, so whatever the
		// logged record fills in for the insert is not checked.
		assertTrue(logged.get(0).getMessage().startsWith(MessageTypeCache.CACHE_FILE_ERROR.getMessage("")));
	}

	@Test
	public void stringEntryRefusesStoredObjects() throws Exception {
		SerialisedObjectCacheEntry o = new SerialisedObjectCacheEntry("mixed.entry");
		o.setObjects(new ArrayList<String>(OBJECT));
		// A serialised object entry is stored under the same name that a StringCacheEntry then
		// reads; the load gives no result and the first record logged is CACHE_ENTRY_FAILED_READ.
		cache.store("dump1", o);
		StringCacheEntry s = new StringCacheEntry("mixed.entry");
		cache.load("dump1", s);
		assertNull(s.getResult());
		assertEquals(MessageTypeCache.CACHE_ENTRY_FAILED_READ.getMessage(), logged.get(0).getMessage());
	}

	@Test
	public void objectsAfterANullStillLoad() throws Exception {
		SerialisedObjectCacheEntry o = new SerialisedObjectCacheEntry("object.entry");
		// A null between the objects must not end reading: the list, the null and 42 all come back
		// in order.
		o.setObjects(OBJECT, null, 42);
		cache.store("dump1/objects", o);
		SerialisedObjectCacheEntry loaded = new SerialisedObjectCacheEntry("object.entry");
		cache.load("dump1/objects", loaded);
		assertArrayEquals(new Object[] { OBJECT, null, 42 }, loaded.getObjects());
	}

	@Test
	public void objectsResolveThroughTheGivenLoader() throws Exception {
		final List<String> asked = new ArrayList<String>();
		ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
			// Records each class name asked of this loader, so the test can see that deserialising
			// the Integer went through the loader given to the entry.
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				asked.add(name);
				return super.loadClass(name, resolve);
			}
		};
		storeBoth(cache);
		SerialisedObjectCacheEntry o = new SerialisedObjectCacheEntry("object.entry", loader);
		cache.load("dump1/objects", o);
		assertArrayEquals(new Object[] { OBJECT, 42 }, o.getObjects());
		assertTrue(asked.contains(Integer.class.getName()));
	}
}
