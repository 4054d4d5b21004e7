/*
 * Checks how RuntimeParameters parses command-line arguments. Arguments from the given start index
 * on are sorted into options, which begin with "-", and analyzers or scripts. A "-#" argument and
 * an empty string are dropped, and a later option replaces an earlier one of the same name. An
 * option's name and value are split at ':' or '=', and getIntValue falls back to its default when
 * the value is missing or not a number. The second test covers splitParams quoting and the
 * toString form.
 */
package com.ibm.dtfj.analyzer.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RuntimeParametersTest {
	@Test
	public void optionsAndAnalyzersAreSortedAndTheLastOptionWins() {
		// Start index 1 skips "core.dmp", so it is neither an option nor an analyzer.
		RuntimeParameters p = new RuntimeParameters(new String[] { "core.dmp", "-format:xml", "a.sml", "-#comment", "",
				"-head", "-depth=5", "-out=a:b", "-format:text", "b.Analyzer" }, 1);
		assertArrayEquals(new String[] { "a.sml", "b.Analyzer" }, p.getAnalyzers());
		assertEquals(5, p.countParameters());
		assertEquals("text", p.getValue("format", null));
		assertTrue(p.parameterExists("head"));
		assertNull("an option without a value", p.getValue("head", "dflt"));
		assertEquals("dflt", p.getValue("tail", "dflt"));
		assertEquals(5, p.getIntValue("depth", 0));
		// The split happens at ':' before any '=', so "-out=a:b" has the name "out=a" and the
		// value "b".
		assertEquals("':' splits before '='", "b", p.getValue("out=a", null));
		// "text" is not a number, and "head" has no value, so both return the default 7.
		assertEquals(7, p.getIntValue("format", 7));
		assertEquals(7, p.getIntValue("head", 7));
		assertFalse(p.parameterExists("comment"));
	}

	@Test
	public void aParameterStringSplitsOnSpacesOutsideQuotes() {
		// A backslash before a space keeps the space, double quotes group words, single quotes
		// keep a double quote inside, a backslash before any other character stays, and spaces at
		// the ends are dropped.
		assertArrayEquals(new String[] { "-f:a b", "c d", "e\"f", "x\\y", "-g" },
				RuntimeParameters.splitParams("  -f:a\\ b  \"c d\" 'e\"f' x\\y -g "));
		RuntimeParameters p = new RuntimeParameters("-format:html-isa '-f:my report.html' Header");
		assertEquals("my report.html", p.getValue("f", null));
		// Each option prints as " name=value" and the analyzers follow.
		assertEquals(" format=html-isa f=my report.html Header", p.toString());
	}
}
