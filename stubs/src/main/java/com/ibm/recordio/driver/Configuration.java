/*
 * Stand-in for the record-I/O library's driver Configuration (com.ibm.recordio.driver), which can't be had.
 * Only the members that the project's subclass calls: the list of registered configurations and the loading
 * of factory classes by name.
 */
package com.ibm.recordio.driver;

import java.util.Vector;

public class Configuration {

	/** The configurations registered so far; each subclass adds itself */
	protected static final Vector C_reps = new Vector();

	/**
	 * @return a new instance of the named class, or null when it can't be loaded, made or isn't a file factory
	 */
	protected IFileFactory loadFileFactory(String className) {
		return (IFileFactory) load(className, IFileFactory.class);
	}

	/**
	 * @return a new instance of the named class, or null when it can't be loaded, made or isn't a directory factory
	 */
	protected IDirectoryFactory loadDirectoryFactory(String className) {
		return (IDirectoryFactory) load(className, IDirectoryFactory.class);
	}

	private static Object load(String className, Class type) {
		try {
			Class factoryClass = Class.forName(className);
			return type.isAssignableFrom(factoryClass) ? factoryClass.getDeclaredConstructor().newInstance() : null;
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
