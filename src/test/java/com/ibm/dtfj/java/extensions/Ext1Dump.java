/*
 * Opens ext1.xml, or a variant of it, through the j9 ImageFactory. It keeps the first address
 * space, that space's first process and the process's first runtime for tests to query, and ptr
 * and object turn addresses into pointers and objects of that space. Errors gathers each list it
 * is handed into its matching field.
 */
package com.ibm.dtfj.java.extensions;

import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.j9.ImageFactory;
import com.ibm.dtfj.java.CorruptDataExt1;
import com.ibm.dtfj.java.ErrorListenerExt1;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The test dump description ext1.xml opened through the dump API stand-in, and an error listener
 * that keeps what it is handed.
 */
public class Ext1Dump {

	public final Image image;
	public final ImageAddressSpace space;
	public final ImageProcess process;
	public final JavaRuntime runtime;

	public Ext1Dump() throws Exception {
		// The resource is found next to this class and turned into a File through its URI, so it
		// must lie on the file system, not inside a jar.
		this(new File(Ext1Dump.class.getResource("ext1.xml").toURI()));
	}

	/** A variant of ext1.xml. */
	public Ext1Dump(File description) throws Exception {
		image = new ImageFactory().getImage(description);
		// Each next() takes only the first element, so a dump with more spaces, processes or
		// runtimes is read through the first of each.
		space = (ImageAddressSpace) image.getAddressSpaces().next();
		process = (ImageProcess) space.getProcesses().next();
		runtime = (JavaRuntime) process.getRuntimes().next();
	}

	public ImagePointer ptr(long address) {
		return space.getPointer(address);
	}

	public JavaObject object(long address) throws Exception {
		return runtime.getObjectAtAddress(ptr(address));
	}

	public static class Errors implements ErrorListenerExt1 {
		public final List<CorruptDataExt1> corruptions = new ArrayList<CorruptDataExt1>();
		public final List<Throwable> exceptions = new ArrayList<Throwable>();
		public final List<DataUnavailable> unavailable = new ArrayList<DataUnavailable>();

		public void handleCorruptData(List<CorruptDataExt1> c) {
			corruptions.addAll(c);
		}

		public void handleException(List<Throwable> e) {
			exceptions.addAll(e);
		}

		public void handleDataUnavailable(List<DataUnavailable> d) {
			unavailable.addAll(d);
		}
	}
}
