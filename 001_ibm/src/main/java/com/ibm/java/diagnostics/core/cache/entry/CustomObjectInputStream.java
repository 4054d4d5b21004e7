package com.ibm.java.diagnostics.core.cache.entry;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An object stream that resolves the classes of the objects it reads through a given class loader,
 * so that a cache entry can hold classes that the core's own loader does not see.
 */
public class CustomObjectInputStream extends ObjectInputStream {

	private ClassLoader loader = null;

	public CustomObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	/**
	 * @param loader the loader to resolve classes through; null resolves them the default way
	 */
	public void setLoader(ClassLoader loader) {
		this.loader = loader;
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc)
			throws IOException, ClassNotFoundException {
		if (loader != null) {
			try {
				return Class.forName(desc.getName(), false, loader);
			} catch (ClassNotFoundException e) {
				// primitive types and the JDK's classes resolve the default way
			}
		}
		return super.resolveClass(desc);
	}
}
