/*
 * Checks that a Configuration hands out exactly one FileFactory and one DirectoryFactory, and that
 * its constructor fails with a RecordIORuntimeException naming the class when FileFactory cannot
 * be loaded.
 */
package com.ibm.recordio.unicode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

import org.junit.Test;

public class ConfigurationTest {

	@Test
	public void loadsTheTwoFactories() {
		Configuration configuration = new Configuration();

		Enumeration files = configuration.getFileFactories();
		assertTrue(files.nextElement() instanceof FileFactory);
		assertFalse(files.hasMoreElements());
		Enumeration dirs = configuration.getDirectoryFactories();
		assertTrue(dirs.nextElement() instanceof DirectoryFactory);
		assertFalse(dirs.hasMoreElements());
	}

	@Test
	public void failsWhenTheFileFactoryCannotBeLoaded() throws Exception {
		URL classes = Configuration.class.getProtectionDomain().getCodeSource().getLocation();
		// Loads the main classes afresh from Configuration's code source, with only the platform
		// loader as parent, so the lookup of FileFactory reaches this findClass and fails.
		ClassLoader loader = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader()) {
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				if (name.equals(FileFactory.class.getName())) {
					throw new ClassNotFoundException(name);
				}
				return super.findClass(name);
			}
		};
		try {
			// The constructor runs reflectively, so its exception arrives wrapped in
			// InvocationTargetException.
			loader.loadClass(Configuration.class.getName()).getConstructor().newInstance();
			fail("a Configuration was made without its file factory");
		} catch (InvocationTargetException e) {
			// Compared by name because the exception class came from the other loader and is not
			// the test's own class.
			assertEquals("com.ibm.recordio.RecordIORuntimeException", e.getCause().getClass().getName());
			assertEquals("The file factory class com.ibm.recordio.unicode.FileFactory could not be loaded", e.getCause().getMessage());
		}
	}
}
