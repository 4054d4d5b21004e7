/*
 * Runs the viewer shell's native command on dump descriptions from the test resources and checks
 * what it prints. With the DDR reader on, it prints the platform, the library state and two memory
 * sections. With it off, there are no sections. When the first context is corrupt, it reports a
 * 32-bit Linux platform with libraries missing.
 */
package com.ibm.j9ddr.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.jvm.dtfjview.ShellRun;

import org.junit.Test;

/**
 * The native side of the viewer contexts: platform, pointer size, missing libraries and memory sections.
 */
public class NativeContextTest {

	@Test
	public void platformLibrariesAndSectionsThroughDDR() throws Exception {
		String out = ShellRun.run("/viewer/two-runtimes.xml", true, "native");
		// Taking the second piece after splitting on the prompt "> " drops what the shell prints
		// before the first command, so only the native command's output is compared.
		assertEquals("<native asid=\"0x0\" process=\"0x1092\"><platform>Linux 64bit</platform>\n</native>\n"
				+ "native libraries: present\n"
				+ "memory sections: 2\n"
				+ "  0x00000000007ff000 0x1000 main stack\n"
				+ "  0x0000000000100000 0x10000 heap segment\n", out.split("> ")[1]);
	}

	@Test
	public void withoutDDRThereAreNoSections() throws Exception {
		String out = ShellRun.run("/viewer/two-runtimes.xml", false, "native");
		assertTrue(out, out.contains("memory sections: 0\n"));
	}

	@Test
	public void librariesAreMissingOnLinuxWhenTheFirstIsCorrupt() throws Exception {
		String out = ShellRun.run("/viewer/no-libraries.xml", false, "native");
		assertTrue(out, out.startsWith("*0 : <corrupt context>\n"));
		assertTrue(out, out.contains("<platform>Linux 32bit</platform>"));
		assertTrue(out, out.contains("native libraries: missing\n"));
	}
}
