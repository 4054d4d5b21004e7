package com.ibm.recordio.unicode;

import com.ibm.recordio.driver.IFileFactory;

/**
 * The file factory of the unicode record-I/O part, loaded by name by {@link Configuration}.
 */
public class FileFactory implements IFileFactory {
}
