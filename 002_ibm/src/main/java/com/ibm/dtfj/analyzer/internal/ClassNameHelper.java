/*
 * Normalises a class name given in source form, slash-separated form or JVM descriptor form. Array
 * names keep their leading brackets and get a descriptor element type: a letter for primitives, or
 * L...; for references. Other names come back as plain dotted names. Two static tables map
 * primitive keywords to descriptor letters and back, and both branches of makeCanonicalName
 * consult them.
 */
package com.ibm.dtfj.analyzer.internal;

import java.util.Hashtable;

/**
 * Provide utilities related to class namings.
 */

public class ClassNameHelper {
	public static Hashtable<String, String> primitiveClassNames;
	public static Hashtable<String, String> primitiveClassNamesForArray;
	
	static {
		primitiveClassNames = new Hashtable<String, String>();
		primitiveClassNames.put("boolean", "Z");
		primitiveClassNames.put("byte", "B");
		primitiveClassNames.put("char", "C");
		primitiveClassNames.put("short", "S");
		primitiveClassNames.put("int", "I");
		primitiveClassNames.put("long", "J");
		primitiveClassNames.put("float", "F");
		primitiveClassNames.put("double", "D");
		primitiveClassNames.put("void", "V");
		
		primitiveClassNamesForArray = new Hashtable<String, String>();
		primitiveClassNamesForArray.put("Z", "boolean");
		primitiveClassNamesForArray.put("B", "byte");
		primitiveClassNamesForArray.put("C", "char");
		primitiveClassNamesForArray.put("S", "short");
		primitiveClassNamesForArray.put("I", "int");
		primitiveClassNamesForArray.put("J", "long");
		primitiveClassNamesForArray.put("F", "float");
		primitiveClassNamesForArray.put("D", "double");
		primitiveClassNamesForArray.put("V", "void");
	}
	
	/**
	 * Gets the canonical name of the class.
	 * 
	 * @param className - input class name
	 * 
	 * @return canonical form
	 */
	public static String makeCanonicalName(String className) {
		if (className == null) {
			return null;
		}
		
		if (className.startsWith("[")) {
			// array, check the number of dimensions
			int k = 0;
			// Counts the leading '[' characters, so k is the number of dimensions; for "[[I" k is
			// 2 and the element part is "I".
			while (k < className.length()) {
				if (className.charAt(k) == '[') {
					++k;
				}
				else {
					break;
				}
			}
			StringBuffer buf = new StringBuffer();
			buf.append(className.substring(0, k));
			
			String baseClassName = className.substring(k);
			// The element part is resolved in one of three ways. A keyword becomes its letter
			// ("[int" gives "[I"), and an existing letter is kept ("[[I" stays "[[I"). Anything
			// else is wrapped as L...; unless already wrapped, so "[java/lang/String" gives
			// "[Ljava.lang.String;" after the slash replacement.
			String outName = primitiveClassNames.get(baseClassName);
			if (outName == null) {
				outName = primitiveClassNamesForArray.get(baseClassName);
				if (outName == null) {
					if (baseClassName.startsWith("L") && baseClassName.endsWith(";")) {
						outName = baseClassName;
						baseClassName = className.substring(1, className.length() - 2);
					}
					else {
						outName = "L" + baseClassName + ";";
					}
				}
				else {
					outName = baseClassName;
				}
			}
			buf.append(outName);
			
			return buf.toString().replace('/', '.');
		}
		else {
			// Outside arrays a letter turns into its keyword ("I" gives "int"), and an L...;
			// descriptor loses its wrapper. So "Ljava/lang/String;" and "java/lang/String" both
			// give "java.lang.String".
			String baseClassName = primitiveClassNamesForArray.get(className);
			if (baseClassName == null) {
				if (className.startsWith("L") && className.endsWith(";")) {
					baseClassName = className.substring(1, className.length() - 1);
				}
				else {
					baseClassName = className;
				}
			}
			return baseClassName.replace('/', '.');
		}
	}
}
