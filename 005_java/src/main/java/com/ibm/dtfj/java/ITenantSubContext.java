package com.ibm.dtfj.java;

/**
 * Gives the core address that uniquely identifies the owning tenant.
 */
public interface ITenantSubContext {
	/**
	 * Returns the tenant address, as read from the core, to uniquely identify the tenant. 
	 * @see com.ibm.dtfj.image.ImagePointer#getAddress()
	 * @return the tenant address
	 */
	public long getTenantContextAddr();
}
