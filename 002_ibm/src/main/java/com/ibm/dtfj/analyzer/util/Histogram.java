package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;

/**
 * This class provides a utility for simple histograms - creating, filling and printing.
 * 
 *
 */

public class Histogram {
	/**
	 * Slot 0 counts values below start, slots 1..num count in-range values, and the last slot
	 * counts values past the range.
	 */
	private int [] buckets;																					// value storage
	private int start;																						// starting value
	private int size;																						// size of a bucket
	
	//constructors.
	public Histogram(int size, int num, int start) { this.start = start; setup(size, num); }				// specify histogram starting value
	public Histogram(int size, int num) { setup(size, num); }												// default value of 0							
	
	/**
	 * Setup the historgram.
	 * @param size Size of each bucket
	 * @param num Maximum number of buckets. Out of range are collapsed to 0 and end bucket
	 */
	private void setup(int size, int num) {
		// size must be positive because recordValue divides by it. num must be at least 2.
		if (size <= 0) throw new IllegalArgumentException("Size parameter error "+size);					// Need some error checking on params.
		if (num <= 1) throw new IllegalArgumentException("Num parameter error "+num);
		this.size = size;
		buckets = new int [num+2];																				// 0 is < range and the last is > range
	}
	
	/**
	 * Record a value in the histogram.
	 * @param value Value to place in histogram
	 */
	public void recordValue(int value) {
		// Values below start go to slot 0. With size 10, start 0 and num 5: 25 goes to slot 3, -5
		// goes to slot 0, 0..9 go to slot 1, and 50 or more goes to
		// slot 6.
		int index = (value < start) ? 0 : ((value - start)/size) + 1;
		index = Math.max(index, 0);
		index = Math.min(index, buckets.length - 1);									// check for less than 0 or more than max.		
		buckets[index]++;
	}
	
	/**
	 * Return the current value for any bucket in the histogram
	 * @param index Bucket to return
	 * @return Current bucket value
	 */
	public int getValue(int index) {
		// Index 0 is the underflow bucket and num + 1 the overflow bucket. Any index outside
		// 0..num+1 throws.
		return buckets[index];
	}
	
	/**
	 * Helper method that puts histogram into a given report.
	 * @param title Title of report to put histogram in
	 * @param report Ireport to use
	 */
	public void printReport(String title, IAnalysisReport report) {
		if (report == null) throw new IllegalArgumentException("No report object given");			// report is mandatory
		report.startSection(title);
		int end;
		// Trailing empty buckets are trimmed, but leading empty buckets are still printed.
		for (end = buckets.length-1; end >= 0; end--) {
			if (buckets[end] != 0) break;															// find last entry.
		}
		// When every bucket is zero, the placeholder is printed and the outer section is still
		// closed.
		if (end < 0) {
			report.printLiteral("No values in histogram");
			report.endSection();
			return;
		}
		for (int i = 0; i <= end; i++) {
			// Each row gets its own two-column section, which is closed at the end of the
			// iteration.
			report.startFormatSection("FORMAT_COLUMNS", "1 1");					// force column output
			// Slot 0 is labeled start and slot i above 0 is labeled start + (i - 1) * size. With
			// size 10 and start 0, slot 1, which holds 0..9, is labeled 0.
			if (i == 0) { report.printLiteral("<"+(i * this.size + start)); }
			else {
				if (i == buckets.length-1) {
					report.printLiteral(">"+((i - 1) * this.size + start));
				} else {
					report.printLiteral("" + ((i - 1) * this.size + start));// print starting point of range
				}
			}
			report.printLiteral("" + buckets[i]);		
			report.endSection();
		}
		report.endSection();		
	}
	
	/**
	 * Return the view histogram as a string.
	 * @return String representation of histogram.
	 */
	@Override
	public String toString() {
		int end;
		for (end = buckets.length-1; end >= 0; end --) {
			if (buckets[end] != 0) break;
		}
		// Uses the same trimming as printReport. All buckets zero gives Empty.
		if (end < 0) return "Empty";																			// no values set.
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i <= end; i++) {
			if (i == 0) buf.append("<");
			if (i == buckets.length - 1) buf.append(">");
			buf.append(i == 0 ? start : (i - 1) * this.size + start);
			buf.append(" \t");
			buf.append(buckets[i]);
			buf.append("\n");
		}
		return buf.toString();	
	}

}
