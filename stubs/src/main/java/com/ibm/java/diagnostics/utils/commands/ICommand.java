/*
 * Stand-in for the interactive dump viewer's command type, which can't be had here. Only the members that the
 * project's commands and the command shell (com.ibm.jvm.dtfjview.Shell) use.
 */
package com.ibm.java.diagnostics.utils.commands;

import com.ibm.java.diagnostics.utils.IContext;

import java.io.PrintStream;
import java.util.List;

/**
 * A command that the user runs against a context.
 */
public interface ICommand {
	/**
	 * @return true if this command answers to the name in the given context
	 */
	public boolean recognises(String command, IContext context);

	/**
	 * Runs the command.
	 * @param command the name it was called by
	 * @param args the words after the name
	 * @param context the context it runs against
	 * @param out where it writes
	 */
	public void run(String command, String[] args, IContext context, PrintStream out) throws CommandException;

	/**
	 * @return one line for each name of this command: the name, its arguments and a short description
	 */
	public List<String> getCommandDescriptions();

	/**
	 * Prints the long description of the command.
	 */
	public void printDetailedHelp(PrintStream out);
}
