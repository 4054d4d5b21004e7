/*
 * Writes superset text to a temporary file, runs TemplateRegistryGenerator's main on it, and reads
 * back the properties registry written into the output directory. The checks are that each
 * distinct template name gets one __T name, and that a second run into the same directory keeps
 * the earlier names and numbers new ones after them.
 */
package com.ibm.j9ddr.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TemplateRegistryGeneratorTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void namesEachTemplateOnce() throws Exception {
		File out = new File(temp.getRoot(), "out");
		run("struct J9Class\nstruct vm::Pool<J9Class>::Entry\nstruct vm::Pool<J9Class>::Iterator\nstruct Pool<J9Method>\n", out);

		Properties registry = load(new File(out, TemplateRegistryGenerator.DEFAULT_REGISTRY_NAME));
		// Entry and Iterator of vm::Pool<J9Class> share one template and the plain J9Class has
		// none, so four structures give two entries, numbered in order of first appearance.
		assertEquals(2, registry.size());
		assertEquals("__T0", registry.getProperty("vm::Pool<J9Class>"));
		assertEquals("__T1", registry.getProperty("Pool<J9Method>"));
	}

	@Test
	public void keepsTheNamesOfAnEarlierRun() throws Exception {
		File out = temp.newFolder("out");
		run("struct A<int>\nstruct B<int>\n", out);
		run("struct C<int>\nstruct B<int>\n", out);

		Properties registry = load(new File(out, TemplateRegistryGenerator.DEFAULT_REGISTRY_NAME));
		assertEquals("__T0", registry.getProperty("A<int>"));
		assertEquals("__T1", registry.getProperty("B<int>"));
		assertEquals("__T2", registry.getProperty("C<int>"));
	}

	private void run(String superset, File out) throws Exception {
		File file = temp.newFile();
		Files.writeString(file.toPath(), superset);
		TemplateRegistryGenerator.main(new String[] {file.getPath(), out.getPath()});
	}

	private static Properties load(File file) throws Exception {
		Properties registry = new Properties();
		FileInputStream in = new FileInputStream(file);
		registry.load(in);
		in.close();
		return registry;
	}
}
