package com.ibm.java.diagnostics.core.cache;

/**
 * A cache that stores entries in files under relative paths, optionally compressed and encrypted.
 */
public interface ICacheInstance {

	public String getId();

	public long getMaxStorage();

	public void setMaxStorage(long maxStorage);

	/**
	 * Delete every entry
	 */
	public void purge();

	/**
	 * Write an entry to the file named by its ETag in the folder relativePath
	 */
	public void store(String relativePath, ICacheEntry entry);

	/**
	 * Fill an entry from the file named by its ETag in the folder relativePath; nothing happens if it
	 * is not stored
	 */
	public void load(String relativePath, ICacheEntry entry);

	public void setCompressed(boolean value);

	public boolean isCompressed();

	public void setEnabled(boolean value);

	public boolean isEnabled();

	/**
	 * Rewrite every stored entry to match {@link #isCompressed()}
	 */
	public void updateCompression();

	public void setEncrypted(boolean value);

	public boolean isEncrypted();

	/**
	 * @return the bytes stored
	 */
	public long getSize();

	/**
	 * Rewrite every stored entry to match {@link #isEncrypted()}
	 */
	public void updateEncryption();

	/**
	 * Delete an entry file or a folder of entries, given by its path in the cache
	 */
	public void deleteEntry(String relativePath);
}
