/*
 * Stand-in for the interactive dump viewer's base class of contexts, which can't be had here. It holds the
 * context's commands (the global ones the host adds, and one instance of each plugin that the context lists),
 * runs command lines against them and hands the listeners named by a system property to the plugin manager.
 * Only the members that the project's contexts and the command shell (com.ibm.jvm.dtfjview.Shell) use.
 */
package com.ibm.java.diagnostics.utils;

import com.ibm.java.diagnostics.utils.commands.CommandException;
import com.ibm.java.diagnostics.utils.commands.ICommand;
import com.ibm.java.diagnostics.utils.plugins.ClassListener;
import com.ibm.java.diagnostics.utils.plugins.PluginConfig;
import com.ibm.java.diagnostics.utils.plugins.PluginListenerFactory;
import com.ibm.java.diagnostics.utils.plugins.PluginManager;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A context whose commands come from the host and from the plugins it lists.
 */
public abstract class PluginContext implements IContext {

	protected final Logger logger = Logger.getLogger("com.ibm.java.diagnostics.utils"); //$NON-NLS-1$
	/** commands that the host adds to the context */
	protected final List<ICommand> globalCommands = new ArrayList<ICommand>();
	/** one instance of each plugin command, by class name */
	private final Map<String, ICommand> pluginCommands = new HashMap<String, ICommand>();
	private int id;

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	/**
	 * Takes the host's plugin manager, from which the context lists its plugins.
	 */
	public abstract void initManager(PluginManager manager);

	/**
	 * @return the host's plugins that suit this context
	 */
	public abstract List<PluginConfig> getPluginList();

	/**
	 * @param matchColons true for the one-line description, false for the full (multi-line) one
	 */
	public abstract String toString(boolean matchColons);

	/**
	 * @return the global commands followed by the commands of the listed plugins; a plugin class that cannot
	 * be made into a command is logged and left out
	 */
	public List<ICommand> getCommands() {
		List<ICommand> commands = new ArrayList<ICommand>(globalCommands);
		for (PluginConfig config : getPluginList()) {
			ICommand command = pluginCommands.get(config.getClassName());
			if (command == null) {
				try {
					Class<?> clazz = Class.forName(config.getClassName(), true, getClass().getClassLoader());
					command = (ICommand) clazz.getDeclaredConstructor().newInstance();
				} catch (Exception e) {
					logger.log(Level.WARNING, "Plugin " + config.getClassName() + " is not a command", e); //$NON-NLS-1$ //$NON-NLS-2$
					continue;
				}
				pluginCommands.put(config.getClassName(), command);
			}
			commands.add(command);
		}
		return commands;
	}

	/**
	 * Runs the line with the first command that recognises its first word; a CommandException is printed.
	 */
	public void execute(String line, PrintStream out) {
		String[] words = line.trim().split("\\s+"); //$NON-NLS-1$
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		for (ICommand command : getCommands()) {
			if (command.recognises(words[0], this)) {
				try {
					command.run(words[0], args, this, out);
				} catch (CommandException e) {
					out.println(e.getMessage());
				}
				return;
			}
		}
		out.println("Unrecognised command: " + words[0]); //$NON-NLS-1$
	}

	/**
	 * Hands the listeners of the factories that a system property names (class names separated by commas)
	 * to the plugin manager. A factory that cannot be loaded is logged and skipped.
	 */
	protected void addListeners(PluginManager manager, String property, ClassLoader loader) {
		String names = System.getProperty(property);
		if (names == null) {
			return;
		}
		for (String name : names.split(",")) { //$NON-NLS-1$
			try {
				Class<?> clazz = Class.forName(name.trim(), true, loader);
				PluginListenerFactory factory = (PluginListenerFactory) clazz.getDeclaredConstructor().newInstance();
				for (ClassListener listener : factory.getListeners()) {
					manager.addListener(listener);
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "Plugin listener factory " + name + " could not be loaded", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
}
