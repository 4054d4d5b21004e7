/*
 * Runs the command shell over a description holding two runtimes and one corrupt entry. Output is
 * split on the "> " prompt, so element i holds the answer to the i-th command and element 0 holds
 * what comes before the first prompt. The tests check the text, XML and builder listings of
 * contexts and tenants, and which plugin commands each context accepts.
 */
package com.ibm.dtfj.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.BaseCommand;
import com.ibm.jvm.dtfjview.Shell;
import com.ibm.jvm.dtfjview.ShellRun;

import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

/**
 * The viewer contexts that the command shell builds for a description with a 1.6 runtime, a 1.7 runtime (both
 * with two tenants) and a corrupt runtime entry, and the plugins they list.
 */
public class DTFJContextTest {

	/**
	 * A resource path on the test class path.
	 */
	private static final String DUMP = "/viewer/two-runtimes.xml";

	/** a plugin command for the 1.6 level only: it tells which context it ran in */
	@DTFJPlugin(version = "1.6")
	public static class SixOnly extends BaseCommand {
		/**
		 * The command name is registered in the constructor.
		 */
		public SixOnly() {
			addCommand("sixonly", "", "runs in 1.6 contexts");
		}

		public void run(String command, String[] args, IContext context, PrintStream out) {
			out.println("sixonly ran in context " + context.getID());
		}

		public void printDetailedHelp(PrintStream out) {
		}
	}

	@After
	public void noPlugins() {
		// Cleared after every test so a plugin list set by one test does not reach the next.
		System.clearProperty(Shell.PLUGINS_PROPERTY);
	}

	@Test
	public void textFormsListContextsTenantsAndTheSelection() throws Exception {
		String out = ShellRun.run(DUMP, false, "context 0:1", "context -full");
		String selected = out.split("> ")[1];
		// "*" marks the selected runtime and tenant. The corrupt entry keeps its index and is
		// shown as "<corrupt context>".
		assertEquals("*0 : JRE 1.6.0 Linux amd64-64 build 20110203\n"
				+ "    [0:0] tenant at 0x7e000\n"
				+ "   *[0:1] tenant at 0x7e100\n"
				+ " 1 : JRE 1.7.0 Linux amd64-64 build 20120101\n"
				+ "    [1:0] tenant at 0x7e000\n"
				+ "    [1:1] tenant at 0x7e100\n"
				+ " 2 : <corrupt context>\n", selected);
		// In the -full form the version moves to its own tab-indented line.
		assertTrue(out, out.split("> ")[2].startsWith("*0 : \n\t\tJRE 1.6.0 Linux amd64-64 build 20110203\n    [0:0]"));
	}

	@Test
	public void xmlAndBuilderFormsHoldVersionVmAddressAndTenants() throws Exception {
		String out = ShellRun.run(DUMP, false, "context -xml", "context -ob");
		String xml = out.split("> ")[1];
		String built = out.split("> ")[2];
		// Tenant addresses appear in decimal: 0x7e000 is 516096 and 0x7e100 is 516352.
		assertTrue(xml, xml.startsWith("<jvm corrupt=\"false\">\n<version>JRE 1.6.0 Linux amd64-64 build 20110203</version>\n"
				+ "<id>5000</id>\n<tenant>\n<id>0</id>\n<address>516096</address>\n</tenant>\n"
				+ "<tenant>\n<id>1</id>\n<address>516352</address>\n</tenant>\n</jvm>\n"));
		assertTrue(xml, xml.contains("<version>JRE 1.7.0 Linux amd64-64 build 20120101</version>\n<id>9000</id>"));
		assertTrue(xml, xml.contains("<native asid=\"0x0\" process=\"0x1092\"  >\n<platform>Linux 64bit</platform>\n</native>"));
		// the builder form carries the same content, markup aside
		assertEquals(xml.replaceAll("\\s", ""), built.replaceAll("\\s", ""));
	}

	@Test
	public void pluginsAreListedByTheirAnnotationAndRunInTheirContexts() throws Exception {
		// The shell reads its plugin class names from this property.
		System.setProperty(Shell.PLUGINS_PROPERTY, SixOnly.class.getName());
		String out = ShellRun.run(DUMP, false, "plugins", "sixonly", "context 1", "plugins", "sixonly",
				"context 2", "sixonly");
		String[] answers = out.split("> ");
		// "plugins" lists one class name per line in the 1.6 context.
		assertEquals(SixOnly.class.getName() + "\n", answers[1]);
		assertEquals("sixonly ran in context 0\n", answers[2]);
		// In the 1.7 context the list is empty, and the command is unknown there.
		assertEquals("", answers[4]);
		assertEquals("Unrecognised command: sixonly\n", answers[5]);
		// The corrupt context accepts the command no more than the 1.7 one.
		assertEquals("Unrecognised command: sixonly\n", answers[7]);
		assertFalse(out.contains("ran in context 1"));
	}
}
