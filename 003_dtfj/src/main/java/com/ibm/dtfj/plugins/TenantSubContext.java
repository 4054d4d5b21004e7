package com.ibm.dtfj.plugins;

import com.ibm.dtfj.java.ITenantSubContext;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.SubContext;

import java.util.Iterator;
import java.util.List;

/** 
 * This class encapsulates details of a tenant context, identified by its
 * address and an ID within its parent context.
 *  
 */
public class TenantSubContext extends SubContext implements ITenantSubContext {

	private long tenantContextAddr;
	private int id;
	private IContext context;
	
	/**
	 * Creates a new SubContext containing details of the tenant context and its address
	 * @param tenantContextAddr The address of the tenant context
	 * @param id The ID of the context - if -1, we search amongst the sub
	 * contexts of the provided context object for a sub context whose tenant address is the same
	 * as our tenant address. In doing so we derive the correct ID.
	 * @param context The context of which this is a subcontext.
	 */
	public TenantSubContext(long tenantContextAddr, int id, IContext context) {
		this.tenantContextAddr = tenantContextAddr;
		this.context = context;
		// With an ID of -1 and a null context, the ID stays -1.
		if (id == -1 && context != null) {
			// search through the context sub-contexts for a subcontext
			// whose address matches our address, and then adopt its id
			List<? extends SubContext> sc = context.getSubContexts();
			for (Iterator<? extends SubContext> iter = sc.iterator(); iter.hasNext();) {
				// Every subcontext of the given context must be a TenantSubContext, or this cast
				// throws.
				TenantSubContext next = (TenantSubContext) iter.next();
				if (next.getTenantContextAddr() == tenantContextAddr) {
					this.id = next.getID(); 
					// With duplicate addresses, the first match in list order wins.
					return;
				}
			}
			// With no match, the ID stays -1.
			this.id = -1;
			return;
		}
		this.id = id;
	}

	/**
	 * Get the address of the tenant context
	 * @return The address
	 */
	public long getTenantContextAddr() {
		return tenantContextAddr;
	}

	/**
	 * The ID of this tenant context
	 * @return ID
	 */
	public int getID() {
		return id;
	}

	/**
	 * get a description of this tenant sub context
	 * @return info
	 */
	public String getContextInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		// For example, "[3:1]" is tenant 1 of context 3; context must be non-null here.
		sb.append(context.getID());
		sb.append(":");
		sb.append(getID());
		sb.append("]");
		return sb.toString();
	}

}
