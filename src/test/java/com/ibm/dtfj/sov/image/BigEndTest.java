/*
 * Checks that BigEnd reads byte arrays as big-endian unsigned values into a long.
 */
package com.ibm.dtfj.sov.image;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BigEndTest {

	@Test
	public void bytesReadMostSignificantFirstWithoutSignExtension() {
		assertEquals(0x1ffL, new BigEnd().toLong(new byte[] {0x01, (byte) 0xff}));
		// A leading 0x80 sets the sign bit of the long, and no byte is sign-extended.
		assertEquals(0x80000000000000feL, new BigEnd().toLong(new byte[] {(byte) 0x80, 0, 0, 0, 0, 0, 0, (byte) 0xfe}));
	}
}
