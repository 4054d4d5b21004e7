package com.ibm.jvm.dump.sdff;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A stack section of a thread in an SDFF file: length, eyecatcher, frame count, then for each
 * frame two 8-byte values, the length of its text and the text padded with zeros to a multiple of
 * 8 bytes, and last the null metadata. Each field is 8 bytes.
 */
abstract class SDFFStack {

	private byte[] eyecatcher;
	private long[] first;
	private long[] second;
	private byte[][] text;
	private long length = 32;

	SDFFStack(String eyecatcher, int count) {
		this.eyecatcher = eyecatcher.getBytes();
		first = new long[count];
		second = new long[count];
		text = new byte[count][];
	}

	protected void setFrame(int index, long value1, long value2, String frameText) {
		first[index] = value1;
		second[index] = value2;
		text[index] = frameText.getBytes();
		length += 24 + padded(text[index].length);
	}

	/** Rounds a length up to a multiple of 8. */
	static int padded(int length) {
		return (length + 7) & ~7;
	}

	public long getLength() {
		return length;
	}

	public void printSdff(RandomAccessFile file) {
		try {
			file.writeLong(length);
			file.write(eyecatcher);
			file.writeLong(text.length);
			for (int i = 0; i < text.length; i++) {
				file.writeLong(first[i]);
				file.writeLong(second[i]);
				file.writeLong(text[i].length);
				file.write(text[i]);
				file.write(new byte[padded(text[i].length) - text[i].length]);
			}
			file.writeLong(SdffConstants.NULL_METADATA);
		} catch (IOException e) {
			System.err.println("Jextract:Error dumping " + new String(eyecatcher).trim() + " section");
		}
	}
}
