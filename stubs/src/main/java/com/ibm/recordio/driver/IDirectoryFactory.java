/*
 * Stand-in for the record-I/O library's IDirectoryFactory (com.ibm.recordio.driver), which can't be had.
 * The project calls none of its members: it only loads and keeps directory factories of this type.
 */
package com.ibm.recordio.driver;

public interface IDirectoryFactory {
}
