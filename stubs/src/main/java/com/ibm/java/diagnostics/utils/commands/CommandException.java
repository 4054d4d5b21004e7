/*
 * Stand-in for the interactive dump viewer's command failure, which can't be had here. Only the members that
 * the callers use.
 */
package com.ibm.java.diagnostics.utils.commands;

/**
 * Thrown by a command that failed.
 */
public class CommandException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommandException(String message, Throwable cause) {
		super(message, cause);
	}
}
