package com.ibm.dtfj.sov.nativeXML;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * The C types of a symbol file, one record per type as Generator reads them: the type number,
 * the number of the type it is built on, the size in bytes, the name and a description whose
 * first character gives the kind of type:
 * <ul>
 * <li>empty: a basic type such as int (these have negative type numbers)</li>
 * <li><code>*</code>: a pointer to the base type</li>
 * <li><code>t</code>: a typedef of the base type</li>
 * <li><code>a</code><i>count</i>: an array of <i>count</i> elements of the base type</li>
 * <li><code>s</code> or <code>u</code>: a struct or union, followed by its fields, each
 * <code>name:type,bitOffset,bitSize;</code></li>
 * </ul>
 * The XML holds the named structs and unions with their fields, and the typedefs:
 * <pre>
 * &lt;structures&gt;
 *   &lt;struct name="ClData" size="16"&gt;
 *     &lt;field name="cache" type="ClassCacheEntry*" offset="8" size="8"/&gt;
 *   &lt;/struct&gt;
 *   &lt;typedef name="ClDataPtr" type="ClData*"/&gt;
 * &lt;/structures&gt;
 * </pre>
 */
public class AllCtypes {

	/** Integer type number to CType, in type number order */
	private TreeMap types = new TreeMap();

	private static class CType {
		int typeNum;
		int baseType;
		int size;
		String name;
		String description;
		/** the fields of a struct or union, as Field */
		ArrayList fields = new ArrayList();
	}

	private static class Field {
		String name;
		int type;
		int bitOffset;
		int bitSize;
		/** the name of the field's type, set by postProcess */
		String typeName;
	}

	public void create(int typeNum, int baseType, int size, String name, String description) {
		CType t = new CType();
		t.typeNum = typeNum;
		t.baseType = baseType;
		t.size = size;
		t.name = name == null ? "" : name;
		t.description = description == null ? "" : description;
		types.put(Integer.valueOf(typeNum), t);
	}

	/**
	 * One line per record, as read: type number, base type, size, name and description.
	 */
	public void dumpAllTypes(PrintStream out) {
		for (Iterator it = types.values().iterator(); it.hasNext();) {
			CType t = (CType)it.next();
			out.println(t.typeNum + " " + t.baseType + " " + t.size + " '" + t.name + "' '" + t.description + "'");
		}
	}

	/**
	 * Splits the fields of the structs and unions out of their descriptions and names their types.
	 * A field that does not read as name:type,bitOffset,bitSize is reported and left out.
	 */
	public void postProcess() {
		for (Iterator it = types.values().iterator(); it.hasNext();) {
			CType t = (CType)it.next();
			if (!isAggregate(t)) {
				continue;
			}
			if (t.name.length() == 0) {
				t.name = typedefName(t.typeNum);
			}
			String parts[] = t.description.substring(1).split(";");
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].length() == 0) {
					continue;
				}
				int colon = parts[i].indexOf(':');
				String numbers[] = parts[i].substring(colon + 1).split(",");
				try {
					if (colon <= 0 || numbers.length != 3) {
						throw new NumberFormatException(parts[i]);
					}
					Field f = new Field();
					f.name = parts[i].substring(0, colon);
					f.type = Integer.parseInt(numbers[0]);
					f.bitOffset = Integer.parseInt(numbers[1]);
					f.bitSize = Integer.parseInt(numbers[2]);
					t.fields.add(f);
				} catch (NumberFormatException e) {
					System.err.println("Bad field '" + parts[i] + "' in type " + t.typeNum + " " + t.name);
				}
			}
		}
		for (Iterator it = types.values().iterator(); it.hasNext();) {
			CType t = (CType)it.next();
			for (Iterator f = t.fields.iterator(); f.hasNext();) {
				Field field = (Field)f.next();
				field.typeName = typeName(field.type, 0);
			}
		}
	}

	private static boolean isAggregate(CType t) {
		return t.description.startsWith("s") || t.description.startsWith("u");
	}

	/** The name of the first typedef of the given type, or "" if there is none. */
	private String typedefName(int typeNum) {
		for (Iterator it = types.values().iterator(); it.hasNext();) {
			CType t = (CType)it.next();
			if (t.description.startsWith("t") && t.baseType == typeNum && t.name.length() > 0) {
				return t.name;
			}
		}
		return "";
	}

	/**
	 * The C name of a type: its own name, or for a pointer or array the name of what it is built
	 * on with "*" or "[count]" after it. Types that can't be named (missing, or pointers that
	 * lead round in a loop) are "?".
	 */
	private String typeName(int typeNum, int depth) {
		CType t = (CType)types.get(Integer.valueOf(typeNum));
		if (t == null || depth > 32) {
			return "?";
		}
		if (t.description.startsWith("*")) {
			return typeName(t.baseType, depth + 1) + "*";
		}
		if (t.description.startsWith("a")) {
			return typeName(t.baseType, depth + 1) + "[" + t.description.substring(1) + "]";
		}
		if (t.name.length() > 0) {
			return t.name;
		}
		if (isAggregate(t)) {
			return t.description.startsWith("s") ? "struct" : "union";
		}
		return "?";
	}

	/**
	 * Writes the named structs and unions with their fields, then the typedefs whose names
	 * differ from the type they stand for. Field offsets and sizes are in bytes; a bit-field
	 * gives its bits as bitOffset and bitSize instead of a size.
	 */
	public void dumpAllTypesAsXML(PrintStream out) {
		out.println("<?xml version=\"1.0\"?>");
		out.println("<structures>");
		for (Iterator it = types.values().iterator(); it.hasNext();) {
			CType t = (CType)it.next();
			if (!isAggregate(t) || t.name.length() == 0) {
				continue;
			}
			String kind = t.description.startsWith("s") ? "struct" : "union";
			out.println("\t<" + kind + " name=\"" + escape(t.name) + "\" size=\"" + t.size + "\">");
			for (Iterator f = t.fields.iterator(); f.hasNext();) {
				Field field = (Field)f.next();
				out.print("\t\t<field name=\"" + escape(field.name) + "\" type=\"" + escape(field.typeName)
						+ "\" offset=\"" + (field.bitOffset / 8) + "\"");
				if (field.bitOffset % 8 == 0 && field.bitSize % 8 == 0) {
					out.println(" size=\"" + (field.bitSize / 8) + "\"/>");
				} else {
					out.println(" bitOffset=\"" + field.bitOffset + "\" bitSize=\"" + field.bitSize + "\"/>");
				}
			}
			out.println("\t</" + kind + ">");
		}
		for (Iterator it = types.values().iterator(); it.hasNext();) {
			CType t = (CType)it.next();
			if (t.description.startsWith("t") && t.name.length() > 0) {
				String target = typeName(t.baseType, 0);
				if (!target.equals(t.name)) {
					out.println("\t<typedef name=\"" + escape(t.name) + "\" type=\"" + escape(target) + "\"/>");
				}
			}
		}
		out.println("</structures>");
		out.flush();
	}

	private static String escape(String s) {
		return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
	}
}
