package com.ibm.recordio.unicode;

import com.ibm.recordio.driver.IDirectoryFactory;

/**
 * The directory factory of the unicode record-I/O part, loaded by name by {@link Configuration}.
 */
public class DirectoryFactory implements IDirectoryFactory {
}
