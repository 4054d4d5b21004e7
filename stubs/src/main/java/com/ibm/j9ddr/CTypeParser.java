/*
 * Stand-in for the DDR library's CTypeParser (com.ibm.j9ddr), which parses the C type names of the superset and
 * can't be had. Only the members that the project calls. It parses the blob form of a name (see the README):
 *   - segments joined by "::"; the last is the type's name, the ones before it its fragment (enclosing
 *     namespaces or structures), e.g. vm::J9Class::Slot;
 *   - a segment may carry a template argument list in angle brackets, e.g. Pool<J9Class>; "::" inside the
 *     brackets doesn't split. The first templated segment with all segments before it is the type's template,
 *     so vm::Pool<J9Class>::Entry and vm::Pool<J9Class>::Iterator share the template vm::Pool<J9Class>.
 * In Java form the fragment's segments are joined by '.' (JAVA_DOT) or '/' (JAVA_SLASH).
 */
package com.ibm.j9ddr;

import java.util.ArrayList;
import java.util.List;

public class CTypeParser {

	/** The forms of a type name or fragment */
	public enum TypeFormat {
		BLOB("::"),
		JAVA_DOT("."),
		JAVA_SLASH("/");

		private final String separator;

		TypeFormat(String separator) {
			this.separator = separator;
		}
	}

	private final JavaType javaType;

	private CTypeParser(String blob) {
		javaType = new JavaType(split(blob, TypeFormat.BLOB));
	}

	public static CTypeParser fromBlob(String blob) {
		return new CTypeParser(blob);
	}

	public boolean hasTemplate() {
		return javaType.getTemplate() != null;
	}

	public JavaType getJavaType() {
		return javaType;
	}

	/** Splits at the format's separator, outside angle brackets; an empty text has no segments */
	private static List<String> split(String text, TypeFormat format) {
		List<String> segments = new ArrayList<String>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '<') {
				depth++;
			} else if (c == '>') {
				depth--;
			} else if (depth == 0 && text.startsWith(format.separator, i)) {
				segments.add(text.substring(start, i).trim());
				start = i + format.separator.length();
				i = start - 1;
			}
		}
		if (!text.isEmpty()) {
			segments.add(text.substring(start).trim());
		}
		return segments;
	}

	private static String join(List<String> segments, TypeFormat format) {
		return String.join(format.separator, segments);
	}

	/** The Java form of a parsed type: a name within a fragment */
	public static class JavaType {
		private final List<String> fragment;
		private final String name;
		private final String template;

		JavaType(List<String> segments) {
			fragment = segments.isEmpty() ? segments : segments.subList(0, segments.size() - 1);
			name = segments.isEmpty() ? "" : segments.get(segments.size() - 1);
			String found = null;
			for (int i = 0; i < segments.size() && found == null; i++) {
				if (segments.get(i).indexOf('<') != -1) {
					found = join(segments.subList(0, i + 1), TypeFormat.BLOB);
				}
			}
			template = found;
		}

		public String getName() {
			return name;
		}

		public boolean hasPackageFragment() {
			return !fragment.isEmpty();
		}

		/** @return this type's fragment in the given form; empty when it has none */
		public String getPackageFragment(TypeFormat format) {
			return join(fragment, format);
		}

		/** @return the given fragment, written in form from, rewritten in form to */
		public String getPackageFragment(TypeFormat from, String text, TypeFormat to) {
			return join(split(text, from), to);
		}

		/** @return the type's template, or null when it has none */
		public String getTemplate() {
			return template;
		}
	}
}
