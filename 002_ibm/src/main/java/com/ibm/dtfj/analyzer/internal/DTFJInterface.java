/*
 * Opens one jar and reports whether it holds a class, mapping a dotted name such as "a.b.C" to the
 * entry "a/b/C.class"; list prints every entry to standard output.
 */
package com.ibm.dtfj.analyzer.internal;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.jar.JarFile;

public class DTFJInterface {
    private JarFile jar;

    DTFJInterface(File name) {
	if (name != null) {
	    try {
		// On failure jar stays null, so list prints nothing and contains returns false.
		jar = new JarFile(name);
	    }
	    catch(IOException e) {
		e.printStackTrace();
	    }
	}
    }

    public void list() {
	if (jar == null) {
	    return;
	}
	Enumeration entries = jar.entries();
	while(entries.hasMoreElements()) {
	    Object entry = entries.nextElement();
	    System.out.println("Entry " + entry);
	}
    }

    public boolean contains(String name) {
	if ((jar == null) || (name == null)) {
	    return false;
	}
	String fname = name.replace('.', '/') + ".class";

	return(jar.getJarEntry(fname) != null);
    }

}
