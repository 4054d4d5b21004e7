/*
 * Builds a configuration that adds itself to the inherited C_reps collection and then fills two
 * vectors, one with a file factory and one with a directory factory, each loaded by class name
 * from this package. The constructor drives both add methods. A null result from either loader
 * stops construction with a RecordIORuntimeException keyed to a message in the unicode message
 * bundle. The two getters then expose the filled vectors as enumerations.
 */
package com.ibm.recordio.unicode;

import com.ibm.recordio.RecordIORuntimeException;
import com.ibm.recordio.driver.IDirectoryFactory;
import com.ibm.recordio.driver.IFileFactory;
import com.ibm.recordio.impl.Debug;

import java.util.Enumeration;
import java.util.Vector;

public class Configuration extends com.ibm.recordio.driver.Configuration implements IConstants {
	static final String CID = "com.ibm.recordio.unicode.Configuration<$Revision: 1.24 $>";
	static final String BASE_PKG = "com.ibm.recordio";
	static final String UNICODE_PKG = "com.ibm.recordio.unicode";
	static final String DIR_CLASS = UNICODE_PKG + ".DirectoryFactory";
	static final String FILE_CLASS = UNICODE_PKG + ".FileFactory";

	protected Vector _fileFactories;
	protected Vector _dirFactories;

	public Configuration() {
		// The trace name is built only while tracing, so no string concatenation happens
		// otherwise.
		final String methodName = (!Debug.isTracing()) ? null : CID + ".<init>";

		if (Debug.isTracing()) Debug.entry(methodName);
		C_reps.addElement(this);
		// Both vectors must exist before the add calls below, since those append to the vector
		// they are given.
		_fileFactories = new Vector();
		_dirFactories = new Vector();
		addFileFactories(_fileFactories);
		addDirectoryFactories(_dirFactories);

		if (Debug.isTracing()) Debug.exit(methodName);
	}

	public void addFileFactories(Vector theFactories) {
		final String methodName = (!Debug.isTracing()) ? null : CID + ".addFileFactories(Vector)";

		if (Debug.isTracing()) Debug.entry(" theFactories=" + theFactories);
		// FILE_CLASS resolves to com.ibm.recordio.unicode.FileFactory through UNICODE_PKG.
		IFileFactory fileFactory = loadFileFactory(FILE_CLASS);
		if (Debug.isTracing()) Debug.println(" fileFactory=" + fileFactory);
		if (fileFactory == null) {
			throw new RecordIORuntimeException("com.ibm.recordio.unicode.MessageBundleForUnicode", "Configuration.fileFactoryLoadError");
		}
		// Appends to the caller's vector, so a second call adds another entry instead of replacing
		// the first.
		theFactories.addElement(fileFactory);

		if (Debug.isTracing()) Debug.exit(methodName);
	}
	
	public void addDirectoryFactories(Vector theFactories) {
		final String methodName = (!Debug.isTracing()) ? null : CID + ".addDirectoryFactories(Vector)";

		if (Debug.isTracing()) Debug.entry(" theFactories=" + theFactories);
		IDirectoryFactory dirFactory = loadDirectoryFactory(DIR_CLASS);
		if (Debug.isTracing()) Debug.println("dirFactory = " + dirFactory);
		if (dirFactory == null) {
			throw new RecordIORuntimeException("com.ibm.recordio.unicode.MessageBundleForUnicode", "Configuration.dirFactoryLoadError");
		}
		theFactories.addElement(dirFactory);

		if (Debug.isTracing()) Debug.exit(methodName);
	}

	public final Enumeration getFileFactories() {
		// Callers get an Enumeration over the entries rather than the vector itself.
		return _fileFactories.elements();
	}

	public final Enumeration getDirectoryFactories() {
		return _dirFactories.elements();
	}
}
