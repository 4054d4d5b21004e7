package com.ibm.dtfj.sov.image;

/**
 * An address in an address space.
 */
public class ImagePointerProxy {

	private long address;

	private AddressSpaceProxy context;

	public ImagePointerProxy(long address, AddressSpaceProxy context) {
		this.address = address;
		this.context = context;
	}

	/**
	 * Two pointers are equal when they hold the same address of the same address space.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof ImagePointerProxy) {
			ImagePointerProxy other = (ImagePointerProxy)obj;
			return address == other.address && context.equals(other.context);
		}
		return false;
	}

	public int hashCode() {
		return context.hashCode() ^ (int)(address ^ (address >>> 32));
	}
}
