/*
 * Stand-in for the interactive dump viewer's structured output builder, which can't be had here. It builds the
 * XML form of what is added: containers become elements, attributes are encoded, data is written as given
 * (the callers encode it). Only the members that the callers use.
 */
package com.ibm.java.diagnostics.utils;

import com.ibm.java.diagnostics.utils.commands.BaseCommand;

/**
 * Builds structured output as XML.
 */
public class OutputBuilder {

	private final StringBuilder out = new StringBuilder();
	/** true while the start tag of the last container is open for attributes */
	private boolean tagOpen = false;

	public void startContainer(String name) {
		closeTag();
		out.append('<').append(name);
		tagOpen = true;
	}

	/**
	 * Adds an attribute to the container just started.
	 */
	public void addAttribute(String name, String value) {
		out.append(' ').append(name).append("=\"").append(BaseCommand.encode(value)).append('"'); //$NON-NLS-1$
	}

	public void addData(String data) {
		closeTag();
		out.append(data);
	}

	public void addData(OutputBuilder data) {
		merge(data);
	}

	public void endContainer(String name) {
		closeTag();
		out.append("</").append(name).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Appends everything built by another builder at the current position.
	 */
	public void merge(OutputBuilder other) {
		closeTag();
		out.append(other.toString());
	}

	private void closeTag() {
		if (tagOpen) {
			out.append('>');
			tagOpen = false;
		}
	}

	@Override
	public String toString() {
		return out.toString();
	}
}
