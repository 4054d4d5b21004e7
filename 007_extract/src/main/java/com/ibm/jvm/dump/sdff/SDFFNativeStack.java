package com.ibm.jvm.dump.sdff;

import com.ibm.jvm.dump.format.DvNativeFrame;

/**
 * The native stack section of a thread (eyecatcher <code>NSTACK</code>): for each frame its
 * instruction pointer and frame pointer, and where the instruction lies.
 */
public class SDFFNativeStack extends SDFFStack {

	/**
	 * @param frames the frames, innermost first, or null for none
	 */
	public SDFFNativeStack(DvNativeFrame[] frames) {
		super("NSTACK  ", frames == null ? 0 : frames.length);
		for (int i = 0; frames != null && i < frames.length; i++) {
			setFrame(i, frames[i].getIp(), frames[i].getBp(), frames[i].toString());
		}
	}
}
