/*
 * Holds the addresses of the jvmras and hpiras structures and the typedefs block with its length,
 * and prints them as hex text.
 */
package com.ibm.dtfj.sov.java;

public class Ras {

	public long jvmRas;
	public long hpiRas;
	public long typedefs;
	public long typedefsLen;

	public Ras() {
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("jvmras at 0x"+Long.toHexString(jvmRas)+"\n");
		sb.append("hpiras at 0x"+Long.toHexString(hpiRas)+"\n");
		sb.append("typedefs at 0x"+Long.toHexString(typedefs)+" ("+typedefsLen+" bytes)\n");
		return sb.toString();
	}
}
