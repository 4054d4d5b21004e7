package com.ibm.jvm.dump.sdff;

import com.ibm.jvm.dump.format.DvRas;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The RAS section of an SDFF file: length, eyecatcher <code>RAS</code>, the address of the JVM's
 * RAS block, its length, its bytes padded with zeros to a multiple of 8, and the null metadata.
 * Each field is 8 bytes. Written empty where no RAS block was got.
 */
public class SDFFRas extends DvRas {

	public void printSdff(RandomAccessFile file) {
		int data = SDFFStack.padded(rasData.length);
		try {
			file.writeLong(40 + data);
			file.write("RAS     ".getBytes());
			file.writeLong(jvmRas);
			file.writeLong(rasData.length);
			file.write(rasData);
			file.write(new byte[data - rasData.length]);
			file.writeLong(SdffConstants.NULL_METADATA);
		} catch (IOException e) {
			System.err.println("Jextract:Error dumping RAS section");
		}
	}
}
