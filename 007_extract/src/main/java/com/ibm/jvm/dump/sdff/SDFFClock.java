package com.ibm.jvm.dump.sdff;

/**
 * Shows the progress of a long copy on standard output: the message at the first tick, then one
 * mark for every <code>ticksPerMark</code> ticks.
 */
public class SDFFClock {

	private String message;
	private int ticksPerMark;
	private long ticks = 0;

	public SDFFClock(String message, int ticksPerMark) {
		this.message = message;
		this.ticksPerMark = ticksPerMark;
	}

	/**
	 * Counts one step of progress.
	 */
	public void tick() {
		if (ticks == 0) {
			System.out.print(message);
		}
		ticks++;
		if (ticks % ticksPerMark == 0) {
			System.out.print('#');
		}
		System.out.flush();
	}
}
