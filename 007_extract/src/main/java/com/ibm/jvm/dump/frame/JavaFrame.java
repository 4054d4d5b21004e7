package com.ibm.jvm.dump.frame;

/**
 * A Java frame found on a thread of the target.
 */
public class JavaFrame {

	private long address;
	private String method;
	private long pc;

	JavaFrame(long address, String method, long pc) {
		this.address = address;
		this.method = method;
		this.pc = pc;
	}

	/** The address of the frame in the target. */
	public long getAddress() {
		return address;
	}

	/** The method as the target holds it: class name with slashes, method name and signature. */
	public String getMethod() {
		return method;
	}

	/** The position reached in the method's bytecode. */
	public long getPc() {
		return pc;
	}
}
