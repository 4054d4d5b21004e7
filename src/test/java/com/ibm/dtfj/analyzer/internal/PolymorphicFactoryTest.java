/*
 * Opens descriptions through OpenDump and checks the attributes of each runtime's context. It then
 * asks AnalyzerContext which class it builds for a base analyzer name. The last test turns up
 * PolymorphicFactory's logging to capture every class name it tries for a name that does not
 * exist.
 */
package com.ibm.dtfj.analyzer.internal;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

import com.ibm.dtfj.analyzer.AnalyzerRun;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;

/**
 * The analyzer class chosen for a name by the context's attributes, which the description's version strings
 * (jre142, jre160) and the dump API's runtime package (sov, j9) decide.
 */
public class PolymorphicFactoryTest {
	private static final String TWO_RUNTIMES = AnalyzerRun.resource("/com/ibm/dtfj/analyzer/base/tworuntimes.xml");
	private static final String PKG = "com.ibm.dtfj.analyzer.";

	/**
	 * The cast to AnalyzerContext reaches loadAnalyzerTemplate. PKG is stripped so results compare
	 * as short names, for example com.ibm.dtfj.analyzer.jvm.jre142.SystemProperties becomes
	 * jvm.jre142.SystemProperties.
	 */
	private static String chosen(IAnalyzerContext context, String name) {
		return ((AnalyzerContext)context).loadAnalyzerTemplate(PKG + name).getClass().getName().substring(PKG.length());
	}

	@Test
	public void theRuntimeVersionChoosesTheJreVariant() {
		IAnalyzerContext java6 = OpenDump.context(TWO_RUNTIMES, null, "0.0.0");
		IAnalyzerContext java142 = OpenDump.context(TWO_RUNTIMES, null, "0.0.1");
		assertEquals(Arrays.asList("dtfj18", "First Context", "j9", "jre160"), java6.getContextAttributes());
		assertEquals(Arrays.asList("dtfj18", "Last Context", "j9", "jre142"), java142.getContextAttributes());
		assertEquals("jvm.jre142.SystemProperties", chosen(java142, "jvm.SystemProperties"));
		assertEquals("jvm.SystemProperties", chosen(java6, "jvm.SystemProperties"));
		assertEquals("j2se.wrappers.jre160.HashMapWrapper", chosen(java6, "j2se.wrappers.HashMapWrapper"));
		assertEquals("j2se.wrappers.HashMapWrapper", chosen(java142, "j2se.wrappers.HashMapWrapper"));
		// A name that already holds a variant segment loads as given. helpers.OneImage has no
		// variant for these attributes, so the base class is chosen.
		assertEquals("helpers.dtfj10.OneImage", chosen(java6, "helpers.dtfj10.OneImage"));
		assertEquals("helpers.OneImage", chosen(java6, "helpers.OneImage"));
	}

	@Test
	public void theSovRuntimeChoosesTheSovVariants() {
		// The sov reader is named explicitly for this description. Its single runtime's context
		// carries both loop markers, and sov replaces j9 among its attributes.
		IAnalyzerContext sov = OpenDump.context("stubs/dumps/sov142.sdff", "com.ibm.dtfj.image.sov.ImageFactory", "0.0.0");
		assertEquals(Arrays.asList("dtfj18", "First Context", "Last Context", "sov", "jre142"), sov.getContextAttributes());
		assertEquals("helpers.sov.OneJavaObject", chosen(sov, "helpers.OneJavaObject"));
		assertEquals("helpers.sov.OneImageSection", chosen(sov, "helpers.OneImageSection"));
		assertEquals("jvm.jre142.SystemProperties", chosen(sov, "jvm.SystemProperties"));
	}

	@Test
	public void namesAreTriedFromAllAttributesDownToNone() throws Exception {
		IAnalyzerContext java142 = OpenDump.context(TWO_RUNTIMES, null, "0.0.1");
		PolymorphicFactory factory = new PolymorphicFactory();
		factory.setLogLevel(4);	// each name tried goes to System.err
		PrintStream err = System.err;
		ByteArrayOutputStream tried = new ByteArrayOutputStream();
		// System.err is swapped to capture the trace and is restored in finally, even if
		// buildAnalyzer throws.
		System.setErr(new PrintStream(tried, true, "UTF-8"));
		try {
			// p.Missing does not exist, so every candidate name is tried.
			factory.buildAnalyzer(java142, "p.Missing");
		} finally {
			System.setErr(err);
		}
		// the loop markers (First/Last Context) are skipped, which repeats some names: their first tries count
		Set<String> order = new LinkedHashSet<String>(Arrays.asList(tried.toString("UTF-8").replace("Try to load analyzer class ", "").split("\n")));
		// The attributes dtfj18, j9 and jre142 are inserted in their own order, and every subset
		// is tried from all three down to none. For example, the first name is
		// p.dtfj18.j9.jre142.Missing and the last is the bare p.Missing.
		assertEquals(Arrays.asList("p.dtfj18.j9.jre142.Missing", "p.dtfj18.j9.Missing", "p.dtfj18.jre142.Missing",
				"p.dtfj18.Missing", "p.j9.jre142.Missing", "p.j9.Missing", "p.jre142.Missing", "p.Missing"),
				new ArrayList<String>(order));
	}
}
