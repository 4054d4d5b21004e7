/*
 * Stand-in for the interactive dump viewer's base class of commands, which can't be had here: the names a
 * command answers to, with their descriptions, and the XML encoding of text. Only the members that the callers
 * use.
 */
package com.ibm.java.diagnostics.utils.commands;

import com.ibm.java.diagnostics.core.PluginUtilsXML;
import com.ibm.java.diagnostics.utils.IContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A command that answers to the names added with addCommand.
 */
public abstract class BaseCommand implements ICommand {

	/** name -> { argument description, short description } */
	private final Map<String, String[]> commands = new LinkedHashMap<String, String[]>();

	/**
	 * Makes the command answer to a name.
	 */
	public void addCommand(String name, String argDescription, String helpDescription) {
		commands.put(name, new String[] { argDescription, helpDescription });
	}

	public boolean recognises(String command, IContext context) {
		return commands.containsKey(command);
	}

	public List<String> getCommandDescriptions() {
		List<String> lines = new ArrayList<String>();
		for (Map.Entry<String, String[]> entry : commands.entrySet()) {
			lines.add(entry.getKey() + " " + entry.getValue()[0] + " - " + entry.getValue()[1]); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return lines;
	}

	/**
	 * Encodes text for XML output (the project's PluginUtilsXML does the work).
	 */
	public static String encode(String text) {
		return PluginUtilsXML.encode(text);
	}
}
