/*
 * Stand-in for the interactive dump viewer's sub-context type, which can't be had here: a part of a context
 * (a tenant of a multi-tenant runtime) that the user can select. Only the members that the callers use.
 */
package com.ibm.java.diagnostics.utils;

/**
 * A sub-context of a context.
 */
public interface ISubContext {
	/**
	 * @return the number of this sub-context within its context
	 */
	public int getID();

	/**
	 * @return a short description naming the context and the sub-context
	 */
	public String getContextInfo();
}
