package com.ibm.jvm.dump.sdff;

import com.ibm.jvm.dump.format.DvJavaFrame;

/**
 * The Java stack section of a thread (eyecatcher <code>JSTACK</code>): for each frame its address
 * and pc, and the method.
 */
public class SDFFJavaStack extends SDFFStack {

	/**
	 * @param frames the frames, innermost first, or null for none
	 */
	public SDFFJavaStack(DvJavaFrame[] frames) {
		super("JSTACK  ", frames == null ? 0 : frames.length);
		for (int i = 0; frames != null && i < frames.length; i++) {
			setFrame(i, frames[i].getAddress(), frames[i].getPc(), frames[i].toString());
		}
	}
}
