package com.ibm.dtfj.java;

import com.ibm.java.diagnostics.utils.IContext;

/**
 * Adds init to bind the runtime to a tenant address and context.
 */
public interface JavaRuntimeTenantExt1 extends JavaRuntimeExt1{

	/**
	 * Initialise this with a tenant address, as read from the core, and a context.
	 * @param tenantAddress
	 * @param context
	 */
	public void init(long tenantAddress, IContext context);
}
