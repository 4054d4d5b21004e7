package com.ibm.jvm.dump.frame;

/**
 * A native frame found on a thread of the target, with the module and symbol that hold its
 * instruction pointer where they are known (else null).
 */
public class NativeFrame {

	private long ip;
	private long bp;
	private String module;
	private long moduleOffset;
	private String symbol;
	private long symbolOffset;

	NativeFrame(long ip, long bp, String module, long moduleOffset, String symbol, long symbolOffset) {
		this.ip = ip;
		this.bp = bp;
		this.module = module;
		this.moduleOffset = moduleOffset;
		this.symbol = symbol;
		this.symbolOffset = symbolOffset;
	}

	public long getIp() {
		return ip;
	}

	public long getBp() {
		return bp;
	}

	public String getModule() {
		return module;
	}

	public long getModuleOffset() {
		return moduleOffset;
	}

	public String getSymbol() {
		return symbol;
	}

	public long getSymbolOffset() {
		return symbolOffset;
	}
}
