package com.ibm.recordio.unicode;

/**
 * The constants of the unicode record-I/O part. Nothing reads a constant from it yet, so it holds none.
 */
public interface IConstants {
}
