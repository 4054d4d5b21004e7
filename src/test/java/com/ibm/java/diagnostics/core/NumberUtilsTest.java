package com.ibm.java.diagnostics.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The number conversions that the viewer contexts (process ids) and the Ext1 code (addresses) rest on.
 */
public class NumberUtilsTest {

	@Test
	public void readsDecimalAndHexadecimal() throws Exception {
		assertEquals(4242L, NumberUtils.toLong("4242"));
		assertEquals(-7L, NumberUtils.toLong("-7"));
		assertEquals(0x7f001234L, NumberUtils.toLong("0x7f001234"));
		assertEquals(0xABCL, NumberUtils.toLong("0XAbc"));
		// a 64-bit address above the signed range keeps all its bits
		assertEquals(0xffffffff00001000L, NumberUtils.toLong("0xffffffff00001000"));
	}

	@Test
	public void rejectsWhatIsNoNumber() {
		for (String bad : new String[] { "12a", "0x", "0xfg", "", "ff", null }) {
			try {
				NumberUtils.toLong(bad);
				fail("read " + bad);
			} catch (NumberUtilsException e) {
				// expected
			}
		}
	}

	@Test
	public void writesHexadecimal() {
		assertEquals("0x1092", NumberUtils.toHexString("4242"));
		assertEquals("0x1092", NumberUtils.toHexString("0x1092"));
		try {
			NumberUtils.toHexString("pid-1");
			fail();
		} catch (NumberFormatException e) {
			// NativeContext leaves the process attribute out on this
		}
	}
}
