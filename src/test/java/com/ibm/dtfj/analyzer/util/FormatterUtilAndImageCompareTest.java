/*
 * Tests two command-line utilities. The first saves the XML report of the Empty analyzer to a
 * temporary file, runs FormatterUtil.main on it with -format:text while System.out points at a
 * buffer, and checks the text headings. The second edits compare.xml by text replacement into a
 * second description and loads both with the J9 ImageFactory. It checks that ImageCompare returns
 * 0 and prints nothing for identical images, then checks the differences it prints and counts for
 * the edited one and in both argument orders.
 */
package com.ibm.dtfj.analyzer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.dtfj.analyzer.AnalyzerRun;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.j9.ImageFactory;

public class FormatterUtilAndImageCompareTest {
	/**
	 * The folder and its files are removed after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void formatterUtilReformatsASavedXmlReport() throws Exception {
		String saved = AnalyzerRun.run("stubs/dumps/javacore1.xml", "-format:xml", "com.ibm.dtfj.analyzer.jvm.Empty");
		File xml = tmp.newFile("report.xml");
		Files.write(xml.toPath(), saved.getBytes("UTF-8"));
		// The console stream is kept so the finally block can restore it even if main throws.
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on, and the output is encoded as UTF-8 to match the decoding below.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			FormatterUtil.main(new String[] { xml.getPath(), "-format:text" });
		} finally {
			System.setOut(console);
		}
		String text = out.toString("UTF-8");
		assertTrue(text, text.contains("==== Analysis results ===="));
		assertTrue(text, text.contains("Results from  Analyzer=com.ibm.dtfj.analyzer.jvm.Empty:\n    Analyzer full name: com.ibm.dtfj.analyzer.jvm.Empty"));
	}

	@Test
	public void imageCompareReportsTheDifferencesOfTwoImages() throws Exception {
		String name = AnalyzerRun.resource("/com/ibm/dtfj/analyzer/util/compare.xml");
		File other = tmp.newFile("other.xml");
		String text = new String(Files.readAllBytes(Paths.get(name)), "UTF-8");
		// Four edits: the host name, the -Xmx option, removal of the heap "second", and removal of
		// the signal name attribute.
		Files.write(other.toPath(), text.replace("cmphost", "otherhost").replace("value=\"-Xmx32m\"", "value=\"-Xmx20m\"")
				.replace("<heap name=\"second\"/>", "").replace("signalName=\"SIGABRT\"", "").getBytes("UTF-8"));
		ImageFactory factory = new ImageFactory();
		Image one = factory.getImage(new File(name));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageCompare same = new ImageCompare(new PrintStream(out, true));
		// A second load of the same file compares equal.
		assertEquals(0, same.compare(one, factory.getImage(new File(name)), true));
		assertEquals("", out.toString());

		// The buffer is reused; it is still empty after the identical comparison.
		ImageCompare cmp = new ImageCompare(new PrintStream(out, true));
		int diffs = cmp.compare(one, factory.getImage(other), true);
		String report = out.toString();
		assertTrue(report, report.contains("Difference 1\n  Context:Image:\n  hostname cmphost != otherhost"));
		assertTrue(report, report.contains("Context:Image:addr spaces:processes:runtimes:heaps:first:first:\n  after 1 matches Image 1 has 1 more heaps"));
		assertTrue(report, report.contains("Context:Image:addr spaces:processes:runtimes:init args:\n  option -Xmx32m != -Xmx20m"));
		assertTrue(report, report.contains("Context:Image:addr spaces:processes:\n  Missing information signal name"));
		assertEquals(report, 3, diffs);	// a longer list is shown, not counted
		out.reset();
		cmp.compare(one, factory.getImage(other), true);	// the same instance again starts from the image's context
		assertTrue(out.toString(), out.toString().contains(" Context:Image:\n  hostname cmphost != otherhost"));
		out.reset();
		// With the arguments swapped, the extra heap is reported as belonging to Image 2.
		new ImageCompare(new PrintStream(out, true)).compare(factory.getImage(other), one, true);
		assertTrue(out.toString(), out.toString().contains("after 1 matches Image 2 has 1 more heaps"));
	}
}
