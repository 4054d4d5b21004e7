/*
 * Stand-in for the interactive dump viewer's context type, which can't be had here: one Java runtime (or
 * process) of the open dump, against which the user's command lines run. Only the members that the project's
 * classes and the command shell (com.ibm.jvm.dtfjview.Shell) call.
 */
package com.ibm.java.diagnostics.utils;

import java.io.PrintStream;
import java.util.List;

/**
 * A context of the open dump.
 */
public interface IContext {
	/**
	 * @return the number the host gave this context
	 */
	public int getID();

	/**
	 * @return the sub-contexts (tenants) of this context
	 */
	public List<? extends SubContext> getSubContexts();

	/**
	 * @return the selected sub-context, or null if none is selected
	 */
	public ISubContext getSelectedSubContext();

	/**
	 * Runs a command line against this context.
	 * @param line the command and its arguments, separated by blanks
	 * @param out where the command writes
	 */
	public void execute(String line, PrintStream out);
}
