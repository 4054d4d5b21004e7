package com.ibm.java.diagnostics.idde.da.commands;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.plugins.IDTFJContext;

import java.net.URI;
import java.util.Iterator;
import java.util.Properties;

/**
 *  This class represents an image to be passed to DA.
 *  
 *
 */
public class DAImage implements Image {

	/**
	 * Public and reassignable. The delegating methods read image, not ctx.
	 */
	public IDTFJContext ctx;
	public Image image;

	/**
	 * The image is fetched once here. Later changes to the context's image are not seen by the
	 * delegating methods.
	 */
	public DAImage(IDTFJContext ctx) {
		this.ctx = ctx;
		image = ctx.getImage();
	}

	/**
	 * Returns an iterator of ImageAddressSpaces
	 */
	public Iterator getAddressSpaces() {
		// Always exactly one address space, wrapping the context's current one, not the wrapped
		// image's own list. A new wrapper is built on every call.
		return new SingletonIterator(new DAImageAddressSpace(ctx));
	}

	/**
	 * Returns the processor type
	 */
	public String getProcessorType() throws DataUnavailable, CorruptDataException {
		return image.getProcessorType();
	}

	/**
	 * Returns the processor sub-type
	 */
	public String getProcessorSubType() throws DataUnavailable, CorruptDataException {
		return image.getProcessorSubType();
	}

	/**
	 * Returns the number of processors
	 */
	public int getProcessorCount() throws DataUnavailable {
		return image.getProcessorCount();
	}

	/**
	 * Returns the system type
	 */
	public String getSystemType() throws DataUnavailable, CorruptDataException {
		return image.getSystemType();
	}

	/**
	 * Returns the system sub-type
	 */
	public String getSystemSubType() throws DataUnavailable, CorruptDataException {
		return image.getSystemSubType();
	}

	/**
	 * Returns the installed physical memory in bytes.
	 */
	public long getInstalledMemory() throws DataUnavailable {
		return image.getInstalledMemory();
	}

	/**
	 * Returns the creation time of the image
	 */
	public long getCreationTime() throws DataUnavailable {
		return image.getCreationTime();
	}

	/**
	 * Returns the host name
	 */
	public String getHostName() throws DataUnavailable, CorruptDataException {
		return image.getHostName();
	}

	/**
	 * returns an iterator of IP addresses as Strings.
	 */
	public Iterator getIPAddresses() throws DataUnavailable {
		return image.getIPAddresses();
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.image.Image#close()
	 */
	public void close() {
		// Closes the image obtained from the context, not just this wrapper.
		image.close();
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.image.Image#getProperties()
	 */
	public Properties getProperties() {
		return image.getProperties();
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.image.Image#getSource()
	 */
	public URI getSource() {
		return image.getSource();
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.image.Image#getCreationTimeNanos()
	 */
	public long getCreationTimeNanos() throws DataUnavailable,
			CorruptDataException {
		return image.getCreationTimeNanos();
	}
}
