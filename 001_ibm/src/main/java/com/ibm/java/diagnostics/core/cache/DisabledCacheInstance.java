/*
 * Cache that does nothing: stores, loads and setters are no-ops, and it reports itself as
 * disabled, uncompressed and unencrypted, with size 0 and maximum storage -1. Only the ID given at
 * construction is kept.
 */
package com.ibm.java.diagnostics.core.cache;

public class DisabledCacheInstance implements ICacheInstance {

	private final String id;

	public DisabledCacheInstance(String id){
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public long getMaxStorage(){
		return -1L;
	}

	public void setMaxStorage(long maxStorage){}

	public void purge(){
	}

	/**
	 * Extra no-argument load that also does nothing.
	 */
	public void load(){}

	public void store(String relativePath, ICacheEntry entry) {}

	public void load(String relativePath, ICacheEntry entry) {}

	public void setCompressed(boolean value) {}

	public boolean isCompressed() {
		return false;
	}

	public void setEnabled(boolean value) {}

	public boolean isEnabled() {
		return false;
	}

	public void updateCompression() {		
	}

	public void setEncrypted(boolean value) {}

	public boolean isEncrypted() {
		return false;
	}


	public long getSize() {
		return 0;
	}

	public void updateEncryption() {}

	public void deleteEntry(String relativePath) {}
}
