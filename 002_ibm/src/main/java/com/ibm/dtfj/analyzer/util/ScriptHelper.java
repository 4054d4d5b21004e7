package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.ext.IAnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IScript;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ScriptHelper {
	
	/**
	 * The first line of the file is the header, and its second space- or tab-separated token names
	 * an IScript class. A header "x pkg.Engine" gives items[1] = "pkg.Engine". Returns null when
	 * the file is missing, the header has one token, or loading fails.
	 */
	public static IScript getScriptEngine(File file, ClassLoader classLoader) {
		if (file.isFile()) {
			BufferedReader input = null;
			String header = null;
			try {
				input = new BufferedReader(new FileReader(file));
				header = input.readLine();
			} catch (IOException e) {
				/* ignore */
			} finally {
				try {
					if (input != null) {
						input.close();
					}
				} catch (IOException e) {
					/* ignore */
				}
			}
			if (header != null) {
				String[] items = header.split("[ \t]"); //$NON-NLS-1$
				if (items.length > 1) {
					try {
						Class cls;
						// With no loader, the class is resolved by Class.forName.
						if (classLoader == null) {
							cls = Class.forName(items[1]);
						} else {
							cls = classLoader.loadClass(items[1]);
						}
						if (cls != null && IScript.class.isAssignableFrom(cls)) {
							// The class needs an accessible no-argument constructor. Any failure
							// here yields null.
							return (IScript) cls.newInstance();
						}
					} catch (Exception e) {
						/* ignore */
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * 
	 * @param fileName the file name for the script file
	 * @param classLoader the ClassLoader to use when loading the script file
	 * @return the IAnalyzerBase object produced by the script
	 */
	public static IAnalyzerBase getAsScript(String fileName, ClassLoader classLoader) {
		if (fileName == null) {
			return null;
		}
		File file = new File(fileName);
		IScript eng = getScriptEngine(file, classLoader);
		return eng == null ? null : eng.build(file);
	}

}
