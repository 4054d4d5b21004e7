/*
 * Feeds a superset with three structures to ExampleCodeGenerator and checks the full class name
 * and file it derives. The cases are a structure, its pointer class, a structure nested in a
 * structure, and one inside a namespace; each name maps to a path under the output folder.
 */
package com.ibm.j9ddr.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CodeGeneratorTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void worksOutPackageClassAndFile() throws Exception {
		File superset = temp.newFile("superset.txt");
		Files.writeString(superset.toPath(), "struct J9Class\n\tU32 flags\nstruct J9Class::Slot\nstruct vm::J9Object\n");
		File out = temp.newFolder("out");

		List<CodeGenerator.JavaSourceObject> sources = new ExampleCodeGenerator(superset, out, "p").getSourceObjects();

		// structure, its pointer, a structure nested in a structure, a structure in a namespace
		check(sources.get(0), "p.structure.J9Class", new File(out, "structure/J9Class.java"));
		check(sources.get(1), "p.pointer.generated.J9Class", new File(out, "pointer/generated/J9Class.java"));
		check(sources.get(2), "p.structure.J9Class$Slot", new File(out, "structure/J9Class$Slot.java"));
		// Sources come in stub-then-pointer pairs for each structure, so index 4 is the stub of
		// the third structure, vm::J9Object, whose namespace becomes a sub-package.
		check(sources.get(4), "p.structure.vm.J9Object", new File(out, "structure/vm/J9Object.java"));
	}

	private static void check(CodeGenerator.JavaSourceObject source, String className, File file) {
		assertEquals(className, source.getFullClassName());
		assertEquals(file, source.getFile());
	}
}
