/*
 * Stand-in for the interactive dump viewer's base class of the commands that work on a Java runtime, which
 * can't be had here: it answers only in DTFJ contexts, keeps the context it was last recognised in (ctx) for
 * run, and holds the plugin description it was made from. Only the members that the callers use.
 */
package com.ibm.jvm.dtfjview.commands;

import com.ibm.dtfj.plugins.IDTFJContext;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.BaseCommand;
import com.ibm.java.diagnostics.utils.plugins.PluginConfig;

/**
 * A command on the Java runtime of a DTFJ context.
 */
public abstract class BaseJdmpviewCommand extends BaseCommand {

	/** the context that the command is about to run in */
	protected IDTFJContext ctx;
	private PluginConfig config;

	public void setConfig(PluginConfig config) {
		this.config = config;
	}

	public PluginConfig getConfig() {
		return config;
	}

	/**
	 * Answers to its names in DTFJ contexts only, and keeps that context for run.
	 */
	@Override
	public boolean recognises(String command, IContext context) {
		if (!(context instanceof IDTFJContext) || !super.recognises(command, context)) {
			return false;
		}
		ctx = (IDTFJContext) context;
		return true;
	}
}
