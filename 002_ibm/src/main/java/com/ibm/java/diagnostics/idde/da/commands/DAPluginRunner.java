/*
 * A jdmpview command that runs one analyzer class, named in the plugin config, against the current
 * dump. The constructor creates that class once, only to get its help text. Each run builds a
 * fresh ImageContext from the arguments with -noLog put first. It then wraps the command's context
 * in a DAImage and runs the analyzer by class name. Finally it prints the report and the elapsed
 * time.
 */
package com.ibm.java.diagnostics.idde.da.commands;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerBase;
import com.ibm.dtfj.analyzer.internal.ImageContext;
import com.ibm.dtfj.analyzer.util.RuntimeParameters;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.CommandException;
import com.ibm.java.diagnostics.utils.plugins.PluginConfig;
import com.ibm.jvm.dtfjview.commands.BaseJdmpviewCommand;

import java.io.PrintStream;

public class DAPluginRunner extends BaseJdmpviewCommand {

	/**
	 * Stays null when the configured class is not an IAnalyzerBase, and the help methods then give
	 * nothing.
	 */
	private IAnalyzerBase analyzer;

	public DAPluginRunner(String name, PluginConfig config) {
		setConfig(config);
		// Must follow setConfig, because init reads the class name from the config.
		init();
		if (analyzer == null) {
			addCommand(name, "", ""); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			addCommand(name, "", analyzer.getShortDescription()); //$NON-NLS-1$
		}
	}

	public void run(String command, String[] args, IContext context, PrintStream out) throws CommandException {
		long start = System.currentTimeMillis();
		// For example, the args {"-x"} become {"-noLog", "-x"}.
		String[] newargs = new String[args.length + 1];
		newargs[0] = "-noLog"; //$NON-NLS-1$
		System.arraycopy(args, 0, newargs, 1, args.length);
		RuntimeParameters parms = new RuntimeParameters(newargs, 0);
		try {
			ImageContext icontext = new ImageContext(parms);
			// DAImage presents exactly one address space, one process and one runtime taken from
			// the current context.
			DAImage image = new DAImage(ctx);
			icontext.setImage(image, null);
			icontext.setClassLoader(getClass().getClassLoader());
			IAnalysisReport report = icontext.runAnalyzer(getConfig().getClassName());
			out.print(report.toString());
		} catch (Throwable e) {
			// The trace goes to the command output first. A CommandException is rethrown
			// unchanged; anything else is wrapped.
			e.printStackTrace(out);
			if (e instanceof CommandException) {
				throw (CommandException) e;
			}
			throw new CommandException(MessageTypeDABridge.ERROR_COMMAND_FAILED.getMessage(command), e);
		}
		// Reached only when the analysis succeeded.
		out.println(MessageTypeDABridge.COMMAND_COMPLETE_TIME.getMessage(System.currentTimeMillis()
				- start));
	}

	private void init() {	
		try {
			Class<?> clazz = Class.forName(getConfig().getClassName());
			// Needs an accessible no-argument constructor. Any failure becomes a RuntimeException,
			// so building the command fails.
			Object instance = clazz.newInstance();
			if (instance instanceof IAnalyzerBase) {
				analyzer = ((IAnalyzerBase) instance);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public void printDetailedHelp(PrintStream out) {
		if (analyzer == null) {
			return;
		}
		out.println(analyzer.getLongDescription());
	}
	
	public String getDetailedHelp() {
		if (analyzer == null) {
			return ""; //$NON-NLS-1$
		}
		return analyzer.getLongDescription();
	}
}
