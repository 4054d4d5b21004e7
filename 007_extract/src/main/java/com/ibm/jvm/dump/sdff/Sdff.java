package com.ibm.jvm.dump.sdff;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An SDFF file being written. A new SDFF starts empty, even where a file of the name existed.
 */
public class Sdff extends RandomAccessFile {

	/**
	 * Creates the SDFF file of the given name, empty.
	 */
	public Sdff(String name) throws IOException {
		super(name, "rw");
		setLength(0);
	}
}
