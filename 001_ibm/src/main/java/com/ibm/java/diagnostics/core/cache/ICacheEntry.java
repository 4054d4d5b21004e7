package com.ibm.java.diagnostics.core.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One entry of a cache: it writes itself to and reads itself from the cache file that its ETag names.
 */
public interface ICacheEntry {

	/**
	 * Read the entry's content from a cache file
	 * @param in the file's content, decrypted and uncompressed
	 * @throws IOException if the content can't be read
	 */
	public void read(InputStream in) throws IOException;

	/**
	 * Write the entry's content to a cache file; the stream is closed afterwards
	 * @param out the file's content
	 * @throws IOException if the content can't be written
	 */
	public void write(OutputStream out) throws IOException;

	/**
	 * @return the name of the entry's file in its cache folder
	 */
	public String getETag();

	public void dispose();

	public String getType();
}
