package com.ibm.java.diagnostics.idde.da.commands;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.plugins.IDTFJContext;

import java.util.Iterator;
import java.util.Properties;

/**
 * This class represents an image address space to be passed to DA.
 * 
 * 
 */
public class DAImageAddressSpace implements ImageAddressSpace {

	private final IDTFJContext ctx;
	private final ImageAddressSpace space;

	public DAImageAddressSpace(IDTFJContext context) {
		ctx = context;
		// Captured once. Pointer, section, ID and property calls delegate to it.
		space = ctx.getAddressSpace();
	}

	/**
	 * Returns the current process
	 */
	public ImageProcess getCurrentProcess() {
		// Taken from the context on every call, not from the wrapped address space.
		return new DAImageProcess(ctx);
	}

	/**
	 * Returns an iterator of ImageProcesses
	 * 
	 * @return Iterator
	 */
	public Iterator getProcesses() {
		// Lists only the context's process, so any other processes in the address space are not
		// reported.
		return new SingletonIterator(new DAImageProcess(ctx));
	}

	/**
	 * Converts a long address to an ImagePointer object.
	 * 
	 * @param address
	 * @return
	 */
	public ImagePointer getPointer(long address) {
		return space.getPointer(address);
	}

	/**
	 * Returns an iterator of all the image sections loaded by all process within
	 * the address space.
	 * @return Iterator
	 */
	public Iterator getImageSections() {
		return space.getImageSections();
	}

	/**
	 * Returns the id of the address space
	 * @return String
	 */
	public String getID() throws DataUnavailable, CorruptDataException {
		return space.getID();
	}

	/**
	 * Get any additional properties associated with this image.
	 * 
	 * @return Properties
	 */
	public Properties getProperties() {
		return space.getProperties();
	}
}
