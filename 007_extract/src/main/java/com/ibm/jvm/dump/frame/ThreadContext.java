package com.ibm.jvm.dump.frame;

/**
 * Where the stacks of one thread of the target begin: filled in by the dump reader.
 */
public class ThreadContext {

	/** The thread's Java execution environment, 0 for a thread that runs no Java code. */
	public long ee;
	/** The instruction pointer. */
	public long ip;
	/** The stack pointer. */
	public long sp;
	/** The frame pointer: the address of the innermost native frame. */
	public long bp;
	/** The lowest address of the thread's native stack. */
	public long stackBase;
	/** The size of the thread's native stack in bytes. */
	public long stackSize;
}
