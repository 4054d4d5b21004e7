/*
 * Stand-in for the interactive dump viewer's base class of sub-contexts, which can't be had here. The project's
 * sub-contexts (TenantSubContext) extend it; it adds nothing to ISubContext.
 */
package com.ibm.java.diagnostics.utils;

/**
 * Base class of the sub-contexts that a context lists.
 */
public abstract class SubContext implements ISubContext {
}
