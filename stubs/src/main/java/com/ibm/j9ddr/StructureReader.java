/*
 * Stand-in for the DDR library's StructureReader (com.ibm.j9ddr), which reads the superset file listing the
 * structures of a VM build and can't be had. Only the members that the project calls. It reads a plain text
 * superset (see the README):
 *   - blank lines and lines starting with '#' are skipped;
 *   - "struct <name>" starts a structure; <name> is in CTypeParser's blob form, e.g. vm::Pool<J9Class>::Entry;
 *   - an indented line is a field or constant of the structure above it; no caller reads them, so they are
 *     not kept.
 * A structure named twice is kept once. Any other line is an error naming its line number.
 */
package com.ibm.j9ddr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class StructureReader {

	private static final String STRUCT = "struct ";

	private final List<StructureDescriptor> structures = new ArrayList<StructureDescriptor>();
	private final Set<String> names = new LinkedHashSet<String>();

	public StructureReader(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		int lineNumber = 0;
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			lineNumber++;
			String text = line.trim();
			if (text.isEmpty() || text.startsWith("#")) {
				continue;
			}
			if (Character.isWhitespace(line.charAt(0))) {
				if (structures.isEmpty()) {
					throw new IOException("Superset line " + lineNumber + ": member outside a structure: " + text);
				}
				continue;
			}
			String name = text.startsWith(STRUCT) ? text.substring(STRUCT.length()).trim() : "";
			if (name.isEmpty()) {
				throw new IOException("Superset line " + lineNumber + ": expected struct <name>: " + text);
			}
			if (names.add(name)) {
				structures.add(new StructureDescriptor(name));
			}
		}
	}

	/** @return the structures in the order of the file */
	public List<StructureDescriptor> getStructures() {
		return structures;
	}

	/** @return the names of the structures, in blob form */
	public Set<String> getStructureNames() {
		return names;
	}

	/** One structure of the superset */
	public static class StructureDescriptor {
		private final String name;

		StructureDescriptor(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
