/*
 * Stand-in for the interactive dump viewer (the host program that loads the project's contexts and commands),
 * which can't be had here. The host's part only: it opens a dump through the dump API (the factory named by
 * the system property com.ibm.dtfj.image.factoryclass, by default the stand-in com.ibm.dtfj.image.j9.ImageFactory
 * that reads a dump description), builds a DTFJContext for each Java runtime (a CorruptContext for a corrupt
 * runtime entry, or for a process without runtimes), adds the tenants that a process's "tenants" property lists
 * (addresses separated by commas), hands every context the plugin manager (plugin classes named, separated by
 * commas, by the system property com.ibm.java.diagnostics.plugins), registers DAPluginRunner for the analyzers
 * named with "da", and runs the lines the user types against the selected context.
 *
 * Usage: Shell [-ddr] <dump>    (-ddr reads the processes through the DDR stand-in, which lists memory sections)
 */
package com.ibm.jvm.dtfjview;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageFactory;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.j9.SessionProperties;
import com.ibm.dtfj.j9.SystemProperties;
import com.ibm.dtfj.java.ITenantSubContext;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.plugins.CorruptContext;
import com.ibm.dtfj.plugins.DTFJContext;
import com.ibm.j9ddr.plugins.NativeContext;
import com.ibm.j9ddr.view.dtfj.image.J9DDRImageProcess;
import com.ibm.java.diagnostics.core.NumberUtils;
import com.ibm.java.diagnostics.idde.da.commands.DAPluginRunner;
import com.ibm.java.diagnostics.utils.ISubContext;
import com.ibm.java.diagnostics.utils.OutputBuilder;
import com.ibm.java.diagnostics.utils.SubContext;
import com.ibm.java.diagnostics.utils.commands.ICommand;
import com.ibm.java.diagnostics.utils.plugins.PluginConfig;
import com.ibm.java.diagnostics.utils.plugins.PluginManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Shell {

	public static final String PLUGINS_PROPERTY = "com.ibm.java.diagnostics.plugins";
	private static final String DEFAULT_FACTORY = "com.ibm.dtfj.image.j9.ImageFactory";
	private static final String ANALYZER_PACKAGE = "com.ibm.dtfj.analyzer.";
	/** the Java level in a runtime's version: the first "major.minor.micro", else the first "major.minor" */
	private static final Pattern[] VERSIONS = { Pattern.compile("(\\d+)\\.(\\d+)\\.\\d+"), Pattern.compile("(\\d+)\\.(\\d+)") };

	private final List<NativeContext> contexts = new ArrayList<NativeContext>();
	private final Set<String> analyzers = new HashSet<String>();
	private final PrintStream out;
	private NativeContext selected;

	/**
	 * Opens the dump and builds its contexts; the first one is selected.
	 */
	public Shell(File dump, boolean ddr, PrintStream out) throws Exception {
		this.out = out;
		String factoryName = System.getProperty(SystemProperties.SYSPROP_FACTORY, DEFAULT_FACTORY);
		ImageFactory factory = (ImageFactory) Class.forName(factoryName).getDeclaredConstructor().newInstance();
		Image image = factory.getImage(dump);
		PluginManager manager = new PluginManager();
		String plugins = System.getProperty(PLUGINS_PROPERTY, "");
		for (String name : plugins.split(",")) {
			if (name.trim().length() > 0) {
				manager.addPlugin(new PluginConfig(name.trim()));
			}
		}
		for (Iterator spaces = image.getAddressSpaces(); spaces.hasNext();) {
			Object space = spaces.next();
			if (!(space instanceof ImageAddressSpace)) {
				continue;
			}
			for (Iterator procs = ((ImageAddressSpace) space).getProcesses(); procs.hasNext();) {
				Object proc = procs.next();
				if (proc instanceof ImageProcess) {
					ImageProcess process = (ImageProcess) proc;
					if (ddr) {
						process = J9DDRImageProcess.open((ImageAddressSpace) space, process);
					}
					addContexts(image, (ImageAddressSpace) space, process);
				}
			}
		}
		for (NativeContext context : contexts) {
			context.setID(contexts.indexOf(context));
			context.getProperties().setProperty(SessionProperties.CORE_FILE_PATH_PROPERTY, dump.getPath());
			context.getProperties().setProperty(SessionProperties.IMAGE_FACTORY_PROPERTY, factoryName);
			context.initManager(manager);
		}
		if (!contexts.isEmpty()) {
			selected = contexts.get(0);
		}
	}

	private void addContexts(Image image, ImageAddressSpace space, ImageProcess process) throws Exception {
		int before = contexts.size();
		for (Iterator runtimes = process.getRuntimes(); runtimes.hasNext();) {
			Object runtime = runtimes.next();
			if (runtime instanceof JavaRuntime) {
				int major = 0;
				int minor = 0;
				try {
					String version = ((JavaRuntime) runtime).getVersion();
					for (Pattern pattern : VERSIONS) {
						Matcher m = pattern.matcher(version);
						if (m.find()) {
							major = Integer.parseInt(m.group(1));
							minor = Integer.parseInt(m.group(2));
							break;
						}
					}
				} catch (CorruptDataException e) {
					// the level stays 0.0
				}
				DTFJContext context = new DTFJContext(major, minor, image, space, process, (JavaRuntime) runtime);
				String tenants = process.getProperties().getProperty("tenants");
				if (tenants != null) {
					for (String address : tenants.split(",")) {
						context.addTenantContext(NumberUtils.toLong(address.trim()));
					}
				}
				contexts.add(context);
			} else if (runtime instanceof CorruptData) {
				contexts.add(new CorruptContext(image, space, process));
			}
		}
		if (contexts.size() == before) {
			contexts.add(new CorruptContext(image, space, process));
		}
	}

	public static void main(String[] args) throws Exception {
		boolean ddr = args.length == 2 && args[0].equals("-ddr");
		if (args.length != (ddr ? 2 : 1)) {
			System.err.println("Usage: Shell [-ddr] <dump>");
			System.exit(1);
		}
		Shell shell = new Shell(new File(args[args.length - 1]), ddr, System.out);
		shell.run(new BufferedReader(new InputStreamReader(System.in)));
	}

	/**
	 * Lists the contexts, then runs the lines read until "quit" or the end of input.
	 */
	public void run(BufferedReader in) throws Exception {
		execute("context");
		while (true) {
			out.print("> ");
			out.flush();
			String line = in.readLine();
			if (line == null || line.trim().equals("quit") || line.trim().equals("exit")) {
				return;
			}
			if (line.trim().length() > 0) {
				execute(line.trim());
			}
		}
	}

	/**
	 * Runs one line: the shell's own commands (context, plugins, native, da, help), else the selected
	 * context's commands.
	 */
	public void execute(String line) {
		String[] words = line.split("\\s+");
		if (words[0].equals("context")) {
			context(words);
		} else if (selected == null) {
			out.println("No context");
		} else if (words[0].equals("plugins")) {
			for (PluginConfig config : selected.getPluginList()) {
				out.println(config.getClassName());
			}
		} else if (words[0].equals("native")) {
			printNative();
		} else if (words[0].equals("da")) {
			da(words);
		} else if (words[0].equals("help")) {
			help(words);
		} else {
			selected.execute(line, out);
		}
	}

	/**
	 * context: list; context -full / -xml / -ob: the text, XML and output builder forms; context n[:m]:
	 * select context n (and its sub-context m).
	 */
	private void context(String[] words) {
		if (words.length > 1 && !words[1].startsWith("-")) {
			String[] ids = words[1].split(":");
			int id = Integer.parseInt(ids[0]);
			if (id < 0 || id >= contexts.size()) {
				out.println("No context " + id);
				return;
			}
			selected = contexts.get(id);
			selected.getProperties().remove("subcontext");
			if (ids.length > 1) {
				int sub = Integer.parseInt(ids[1]);
				if (sub < 0 || sub >= selected.getSubContexts().size()) {
					out.println("No sub-context " + words[1]);
					return;
				}
				selected.getProperties().put("subcontext", sub);
			}
		}
		String form = words.length > 1 && words[1].startsWith("-") ? words[1] : "";
		for (NativeContext context : contexts) {
			String mark = context == selected ? "*" : " ";
			if (form.equals("-xml")) {
				out.print(context.toXML(null, null));
			} else if (form.equals("-ob")) {
				OutputBuilder builder = new OutputBuilder();
				context.toString(builder, null, null);
				out.print(builder);
			} else {
				out.println(mark + context.getID() + " : " + context.toString(!form.equals("-full")));
				ISubContext current = context.getSelectedSubContext();
				for (SubContext sub : context.getSubContexts()) {
					String address = sub instanceof ITenantSubContext
							? " tenant at 0x" + Long.toHexString(((ITenantSubContext) sub).getTenantContextAddr()) : "";
					out.println("   " + (sub == current ? "*" : " ") + sub.getContextInfo() + address);
				}
			}
		}
	}

	/**
	 * The native side of the selected context: its output builder form, missing libraries and memory sections.
	 */
	private void printNative() {
		OutputBuilder builder = new OutputBuilder();
		selected.toString(builder);
		out.print(builder);
		out.println("native libraries: " + (selected.hasMissingLibraries() ? "missing" : "present"));
		out.println("memory sections: " + selected.getMemorySections().size());
		for (ImageSection section : selected.getMemorySections()) {
			out.println(String.format("  0x%016x 0x%x %s", section.getBaseAddress().getAddress(), section.getSize(),
					section.getName()));
		}
	}

	/**
	 * da &lt;analyzer&gt; [options]: registers DAPluginRunner under the analyzer's name in every context (once),
	 * then runs it in the selected context. The analyzer is a class name, or one under com.ibm.dtfj.analyzer.
	 */
	private void da(String[] words) {
		if (words.length < 2) {
			out.println("Usage: da <analyzer> [options]    analyzers registered: " + analyzers);
			return;
		}
		String name = words[1];
		if (!analyzers.contains(name)) {
			String className = name;
			try {
				Class.forName(className);
			} catch (ClassNotFoundException e) {
				className = ANALYZER_PACKAGE + name;
			}
			DAPluginRunner runner;
			try {
				runner = new DAPluginRunner(name, new PluginConfig(className));
			} catch (RuntimeException e) {
				out.println("No analyzer " + name + ": " + e.getCause());
				return;
			}
			for (NativeContext context : contexts) {
				context.addGlobalCommand(runner);
			}
			analyzers.add(name);
		}
		selected.execute(String.join(" ", Arrays.copyOfRange(words, 1, words.length)), out);
	}

	/**
	 * help: the commands of the selected context; help &lt;command&gt;: its short and long description.
	 */
	private void help(String[] words) {
		if (words.length == 1) {
			out.println("context [-full|-xml|-ob|<n>[:<m>]], plugins, native, da <analyzer> [options], help [command], quit");
		}
		for (ICommand command : selected.getCommands()) {
			if (words.length == 1) {
				for (String description : command.getCommandDescriptions()) {
					out.println(description);
				}
			} else if (command.recognises(words[1], selected)) {
				for (String description : command.getCommandDescriptions()) {
					out.println(description);
				}
				command.printDetailedHelp(out);
				return;
			}
		}
	}
}
