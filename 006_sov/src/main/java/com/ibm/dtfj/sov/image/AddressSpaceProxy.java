package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl;

/**
 * An address space of an image, with the Java runtime that runs in it.
 */
public class AddressSpaceProxy {

	private ImageAddressSpace addressSpace;

	private JavaRuntimeProxyImpl javaRuntime;

	public AddressSpaceProxy(ImageAddressSpace addressSpace, JavaRuntimeProxyImpl javaRuntime) {
		this.addressSpace = addressSpace;
		this.javaRuntime = javaRuntime;
	}

	public JavaRuntimeProxyImpl getJavaRuntimeProxy() {
		return javaRuntime;
	}

	/**
	 * A pointer to the given address of this address space, through which its memory is read.
	 */
	public ImagePointer getPointer(long address) {
		return addressSpace.getPointer(address);
	}
}
