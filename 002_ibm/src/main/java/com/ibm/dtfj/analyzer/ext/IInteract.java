/*
 * Supplies a prompt string and runtime jar names, whose lookup may throw FileNotFoundException.
 */
package com.ibm.dtfj.analyzer.ext;

import java.io.FileNotFoundException;

public interface IInteract {

	public String getPrompt();
	
    public String[] getRuntimeJars() throws FileNotFoundException;
    
}
