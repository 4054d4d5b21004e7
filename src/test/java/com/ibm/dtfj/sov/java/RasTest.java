/*
 * Checks that Ras prints its addresses in hex and the typedefs length in decimal, one line each.
 */
package com.ibm.dtfj.sov.java;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RasTest {

	@Test
	public void addressesInHexAndLengthInDecimal() {
		Ras ras = new Ras();
		ras.jvmRas = 0x1000;
		ras.hpiRas = 0xabcdef;
		// The full 64-bit value is printed without truncation.
		ras.typedefs = 0x7f0000001000L;
		ras.typedefsLen = 300;
		assertEquals("jvmras at 0x1000\nhpiras at 0xabcdef\ntypedefs at 0x7f0000001000 (300 bytes)\n", ras.toString());
	}
}
