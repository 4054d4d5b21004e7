package com.ibm.java.diagnostics.idde.da.commands;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImageModule;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.plugins.IDTFJContext;

import java.util.Iterator;
import java.util.Properties;

/**
 * This class represents an image process to be passed to DA.
 * 
 * 
 */
public class DAImageProcess implements ImageProcess {

	private final IDTFJContext ctx;
	private final ImageProcess process;

	public DAImageProcess(IDTFJContext context) {
		ctx = context;
		// Captured once. Every method except getRuntimes delegates to it.
		process = ctx.getProcess();

	}

	/**
	 * Returns an iterator of ImageRuntimes
	 */
	public Iterator getRuntimes() {
		// Lists only the context's current runtime, even if the process contains more than one.
		return new SingletonIterator(ctx.getRuntime());
	}

	/**
	 * Returns the command line string
	 */
	public String getCommandLine() throws DataUnavailable, CorruptDataException {
		return process.getCommandLine();
	}

	/**
	 * Returns the process environment
	 */
	public Properties getEnvironment() throws DataUnavailable, CorruptDataException {
		return process.getEnvironment();
	}

	/**
	 * Returns the process ID
	 */
	public String getID() throws DataUnavailable, CorruptDataException {
		return process.getID();
	}

	/**
	 * returns an iterator of the libraries used by the process
	 * @return Iterator
	 */
	public Iterator getLibraries() throws DataUnavailable, CorruptDataException {
		return process.getLibraries();
	}

	/**
	 * Returns the executable from which the process was created
	 */
	public ImageModule getExecutable() throws DataUnavailable, CorruptDataException {
		return process.getExecutable();
	}

	/**
	 * Unlike runtimes, threads come from the wrapped process, so all of its threads are listed.
	 */
	public Iterator getThreads() {
		return process.getThreads();
	}

	/**
	 * Returns the currently active thread
	 */
	public ImageThread getCurrentThread() throws CorruptDataException {
		return process.getCurrentThread();
	}

	/**
	 * Returns the number of the signal when the image was created
	 * @return int the signal number
	 */
	public int getSignalNumber() throws DataUnavailable, CorruptDataException {
		return process.getSignalNumber();
	}

	/**
	 * Returns the name of the signal when the image was created
	 */
	public String getSignalName() throws DataUnavailable, CorruptDataException {
		return process.getSignalName();
	}

	/**
	 * Returns the default pointer size used by this Process in bytes. The
	 * pointer size may be overridden to a specific value at a later stage.
	 * 
	 * @return The default pointer size used by this Process in bytes
	 */
	public int getPointerSize() {
		return process.getPointerSize();
	}

	/**
	 * Get any additional properties associated with this process.
	 * 
	 * Properties required by DTFJ aspects Properties required because they don't
	 * fit in to the core API Platform specific features: e.g. native threads in
	 * java
	 * 
	 * @return
	 */
	public Properties getProperties() {
		return process.getProperties();
	}
}
