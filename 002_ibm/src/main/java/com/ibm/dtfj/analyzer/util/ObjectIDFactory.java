/*
 * Turns object addresses into compact numeric IDs by subtracting a base address and dividing by a
 * grain, so objects grain bytes apart get consecutive IDs.
 */
package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.internal.ClassNameHelper;
import com.ibm.dtfj.java.JavaObject;

public class ObjectIDFactory {
	
	private long minAddr;
	private int grain;
	private boolean intAddressing;
	
	public ObjectIDFactory(long minAddr, int grain, boolean intAddressing) {
		this.minAddr = minAddr;
		this.grain = grain;
		this.intAddressing = intAddressing;
	}
	
	public long getObjectID(JavaObject obj) {
		long id = obj.getID().getAddress();
		if (id < this.minAddr) {
			try {
			System.out.println("Object address below min " + id + " " + ClassNameHelper.makeCanonicalName(obj.getJavaClass().getName()));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return 1;
		}
		return getObjectID(id);
	}
	
	public long getObjectID(long addr) {
		// Addresses below the base are printed to standard output and mapped to ID 1 rather than
		// rejected.
		if (addr < this.minAddr) {
			System.out.println("Object address below min " + addr);
			return 1;
		}
		// Example: base 4096, grain 8, address 4112 gives 16 / 8 = 2.
		return (addr - this.minAddr) / this.grain;
	}
	
	public boolean isIntAddressing() {
		return this.intAddressing;
	}

}
