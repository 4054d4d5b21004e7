package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.frame.NativeFrame;

/**
 * A native frame for display: <code>module!symbol+0xoffset</code>, <code>module+0xoffset</code>
 * where no symbol is known, or the bare address outside every module. The module is named by its
 * file name.
 */
public class DvNativeFrame {

	private long ip;
	private long bp;
	private String text;

	public DvNativeFrame(NativeFrame frame) {
		ip = frame.getIp();
		bp = frame.getBp();
		if (frame.getModule() == null) {
			text = "0x" + Long.toHexString(ip);
		} else {
			String module = frame.getModule();
			module = module.substring(Math.max(module.lastIndexOf('/'), module.lastIndexOf('\\')) + 1);
			if (frame.getSymbol() == null) {
				text = module + "+0x" + Long.toHexString(frame.getModuleOffset());
			} else {
				text = module + "!" + frame.getSymbol() + "+0x" + Long.toHexString(frame.getSymbolOffset());
			}
		}
	}

	public long getIp() {
		return ip;
	}

	public long getBp() {
		return bp;
	}

	public String toString() {
		return text;
	}
}
