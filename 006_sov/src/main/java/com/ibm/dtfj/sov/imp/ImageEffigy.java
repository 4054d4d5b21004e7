/*
 * Pairs a DTFJ Image read from a dump with the ImageProxy that the structure description code
 * reads, so one object serves both. Every Image method passes straight to the wrapped image, with
 * its exceptions, while the proxy is only held and returned by getProxy. Both are set once in the
 * constructor, and no shown method replaces them.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.sov.image.ImageProxy;

import java.net.URI;
import java.util.Iterator;
import java.util.Properties;

/**
 * The Image of a dump, with the ImageProxy that holds what the structure description code reads
 * from it. The Image calls are answered by the image read from the dump.
 */
public class ImageEffigy implements Image {

	/**
	 * Read by the structure description code, for example for the C type definitions the image
	 * carries; no Image call uses it.
	 */
	private ImageProxy proxy;

	private Image image;

	public ImageEffigy(ImageProxy proxy, Image image) {
		this.proxy = proxy;
		this.image = image;
	}

	public ImageProxy getProxy() {
		return proxy;
	}

	public Iterator getAddressSpaces() {
		return image.getAddressSpaces();
	}

	public String getProcessorType() throws DataUnavailable, CorruptDataException {
		return image.getProcessorType();
	}

	public String getProcessorSubType() throws DataUnavailable, CorruptDataException {
		return image.getProcessorSubType();
	}

	public int getProcessorCount() throws DataUnavailable {
		return image.getProcessorCount();
	}

	public String getSystemType() throws DataUnavailable, CorruptDataException {
		return image.getSystemType();
	}

	public String getSystemSubType() throws DataUnavailable, CorruptDataException {
		return image.getSystemSubType();
	}

	public long getInstalledMemory() throws DataUnavailable {
		return image.getInstalledMemory();
	}

	public long getCreationTime() throws DataUnavailable {
		return image.getCreationTime();
	}

	public String getHostName() throws DataUnavailable, CorruptDataException {
		return image.getHostName();
	}

	public Iterator getIPAddresses() throws DataUnavailable {
		return image.getIPAddresses();
	}

	/**
	 * Closes only the wrapped image; the proxy is neither closed nor cleared, so getProxy still
	 * returns it afterwards.
	 */
	public void close() {
		image.close();
	}

	public Properties getProperties() {
		return image.getProperties();
	}

	public URI getSource() {
		return image.getSource();
	}

	public long getCreationTimeNanos() throws DataUnavailable, CorruptDataException {
		return image.getCreationTimeNanos();
	}
}
