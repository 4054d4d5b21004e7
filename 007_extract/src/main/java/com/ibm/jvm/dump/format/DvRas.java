package com.ibm.jvm.dump.format;

/**
 * The JVM's RAS (reliability, availability, serviceability) block as found in a dump: filled in by
 * the dump reader, left empty where the dump has no JVM or can't give it.
 */
public class DvRas {

	/** The address of the RAS block in the target, 0 where there is none. */
	public long jvmRas = 0;

	/** The bytes of the RAS block. */
	public byte[] rasData = new byte[0];
}
