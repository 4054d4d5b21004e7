package com.ibm.java.diagnostics.core;

/**
 * Reads and writes the numbers that the diagnostics tools show: addresses and ids, in hexadecimal with a
 * leading "0x" or in decimal.
 */
public class NumberUtils {

	private static final String HEX_PREFIX = "0x"; //$NON-NLS-1$

	/**
	 * Reads a number: hexadecimal when it starts with "0x" or "0X" (all 64 bits, so addresses above
	 * 0x7fffffffffffffff come back negative), decimal otherwise.
	 * @param value the text, without surrounding blanks
	 * @return the number
	 * @throws NumberUtilsException if the text is null or not such a number
	 */
	public static long toLong(String value) throws NumberUtilsException {
		try {
			if (value.startsWith(HEX_PREFIX) || value.startsWith("0X")) { //$NON-NLS-1$
				return Long.parseUnsignedLong(value.substring(HEX_PREFIX.length()), 16);
			}
			return Long.parseLong(value);
		} catch (RuntimeException e) {
			throw new NumberUtilsException("Not a decimal or 0x hexadecimal number: " + value, e); //$NON-NLS-1$
		}
	}

	/**
	 * Writes a number read by toLong in hexadecimal, e.g. "4242" as "0x1092".
	 * @throws NumberFormatException if the text is not such a number
	 */
	public static String toHexString(String value) {
		try {
			return HEX_PREFIX + Long.toHexString(toLong(value));
		} catch (NumberUtilsException e) {
			throw new NumberFormatException(e.getMessage());
		}
	}
}
