/*
 * Tests the Generator command line. It reads a symbol file, or a dump description that names one,
 * and prints XML for its types on standard output and errors on standard error. run swaps
 * System.out and System.err, captures both and restores them in a finally block. Symbol files are
 * written by SymbolFile into a temporary folder.
 */
package com.ibm.dtfj.sov.nativeXML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeneratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs Generator.main and returns {stdout, stderr} */
	static String[] run(String... args) throws Exception {
		// Kept so both streams are restored even if main throws.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		// Autoflush, so everything printed reaches the buffers before they are read.
		System.setOut(new PrintStream(o, true));
		System.setErr(new PrintStream(e, true));
		try {
			Generator.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return new String[] {o.toString(), e.toString()};
	}

	private File file(String name, byte[] content) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), content);
		return f;
	}

	@Test
	public void symbolFileInAsciiAndEbcdicGivesTheXmlOfItsTypes() throws Exception {
		String ascii = run(file("a.syms", SymbolFile.bytes(SymbolFile.CLASS_LOADER_TYPES, false)).getPath())[0];
		// The same records in Cp037. -debug adds a trace of the records on standard error.
		String[] ebcdic = run(file("e.syms", SymbolFile.bytes(SymbolFile.CLASS_LOADER_TYPES, true)).getPath(), "-debug");
		// Bit positions become bytes: loader is 0,64 giving offset 0 and size 8, cache is 64
		// giving 8, and count is 128,32 giving 16 and 4. A "*" record is its base type's name plus
		// "*".
		assertTrue(ascii, ascii.contains("<struct name=\"ClData\" size=\"24\">\n"
				+ "\t\t<field name=\"loader\" type=\"void*\" offset=\"0\" size=\"8\"/>\n"
				+ "\t\t<field name=\"cache\" type=\"ClassCacheEntry*\" offset=\"8\" size=\"8\"/>\n"
				+ "\t\t<field name=\"count\" type=\"int\" offset=\"16\" size=\"4\"/>\n"
				+ "\t</struct>"));
		// The description "t" makes a typedef to the base type.
		assertTrue(ascii, ascii.contains("<typedef name=\"ClDataT\" type=\"ClData\"/>"));
		// a record with no description and a non-negative type number is dropped
		assertFalse(ascii, ascii.contains("dropped"));
		// The encoding flag lets both files give identical XML.
		assertEquals(ascii, ebcdic[0]);
		// The debug trace shows type number, base, size, and the quoted name and description.
		assertTrue(ebcdic[1], ebcdic[1].contains("6 0 24 'ClData' 'sloader:4,0,64;"));
	}

	@Test
	public void dumpGivesTheXmlOfTheTypesItCarries() throws Exception {
		File syms = file("types.syms", SymbolFile.bytes(SymbolFile.CLASS_LOADER_TYPES, false));
		// The symbols attribute holds only the file name, and both files sit in the same folder.
		File dump = file("core.sdff", ("<image systemType=\"AIX\"><typedefs symbols=\"" + syms.getName()
				+ "\"/></image>").getBytes("US-ASCII"));
		assertEquals(run(syms.getPath())[0], run(dump.getPath())[0]);
	}

	@Test
	public void fieldsAreBytesOrBitsAndBadOnesAreReported() throws Exception {
		Object[][] types = {{-1, 0, 4, "int", ""}, {1, 0, 4, "Flags", "sa:-1,0,3;b:-1,3,5;c:-1,8,8;junk;"}};
		String[] r = run(file("bits.syms", SymbolFile.bytes(types, false)).getPath());
		// Fields that are not whole, byte-aligned bytes keep bitOffset and bitSize. Here a starts
		// at bit 0 and is 3 bits wide.
		assertTrue(r[0], r[0].contains("<field name=\"a\" type=\"int\" offset=\"0\" bitOffset=\"0\" bitSize=\"3\"/>"));
		// c starts at bit 8 and is 8 bits wide, so it becomes offset 1 and size 1.
		assertTrue(r[0], r[0].contains("<field name=\"c\" type=\"int\" offset=\"1\" size=\"1\"/>"));
		// A field with no ':' is reported with its type number and name, and the rest of the type
		// is still printed.
		assertTrue(r[1], r[1].contains("Bad field 'junk' in type 1 Flags"));
	}

	@Test
	public void unnamedStructTakesItsTypedefsName() throws Exception {
		// Type 1 has no name. Typedef 2, "Foo", points at it and gives it its name.
		Object[][] types = {{-1, 0, 4, "int", ""}, {1, 0, 4, "", "sa:-1,0,32;"}, {2, 1, 4, "Foo", "t"}};
		String xml = run(file("unnamed.syms", SymbolFile.bytes(types, false)).getPath())[0];
		assertTrue(xml, xml.contains("<struct name=\"Foo\" size=\"4\">"));
		assertFalse(xml, xml.contains("type=\"struct\""));
	}

	@Test
	public void unknownFileGivesItsError() throws Exception {
		// The file has no JVMSYMS magic, so only an error is written.
		File f = file("notes.txt", "plain text, no symbols here at all".getBytes("US-ASCII"));
		String[] r = run(f.getPath());
		assertEquals("", r[0]);
		assertEquals("Unrecognized symbol file " + f.getPath(), r[1].trim());
	}

	@Test
	public void stringTableOutsideTheFileGivesItsError() throws Exception {
		byte[] syms = SymbolFile.bytes(SymbolFile.CLASS_LOADER_TYPES, false);
		// Offset 32 follows the 8 magic bytes and six ints, which makes it the string-table size
		// field.
		ByteBuffer.wrap(syms).putInt(32, syms.length); // the string table's size runs past the file's end
		File f = file("short.syms", syms);
		String[] r = run(f.getPath());
		assertEquals("", r[0]);
		assertEquals("Invalid string table in symbol file " + f.getPath(), r[1].trim());
	}
}
