package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaMethodProxy;

/**
 * Implementation for sov JavaMethodProxy, built from the method block of a frame.
 */
public class JavaMethodProxyImpl implements JavaMethodProxy {

	private long address;

	private AddressSpaceProxy context;

	private int compilationLevel;

	/**
	 * Reads the method block at the given address. A method block that can't be read gives
	 * MemoryAccessException, so a frame pointing at a bad one is found out here.
	 * 
	 * @param address the method block
	 * @param context the address space that holds it
	 * @param frameName the name of the frame running the method, such as "a.B.c(B.java:42)";
	 *            "(B.java:Compiled method)" marks a JIT-compiled method
	 */
	public JavaMethodProxyImpl(long address, AddressSpaceProxy context, String frameName)
			throws MemoryAccessException, CorruptDataException {
		this.address = address;
		this.context = context;
		// the method block starts with the address of its class block
		context.getPointer(address).getLongAt(0);
		this.compilationLevel = (frameName.indexOf("Compiled method") >= 0) ? 1 : 0;
	}

	public long getAddress() {
		return address;
	}

	/**
	 * 1 for a JIT-compiled method, 0 for an interpreted one.
	 */
	public int getCompilationLevel() {
		return compilationLevel;
	}

	/**
	 * Two methods are equal when their method blocks are the same block of the same address space.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof JavaMethodProxyImpl) {
			JavaMethodProxyImpl other = (JavaMethodProxyImpl)obj;
			return address == other.address && context.equals(other.context);
		}
		return false;
	}

	public int hashCode() {
		return context.hashCode() ^ (int)(address ^ (address >>> 32));
	}
}
