package com.ibm.dtfj.analyzer.ext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A script implementation incorporates methods for saving and loading
 * an analyzer script.
 */
public interface IScript {
	/**
	 * Save the analyzers that have been selected.
	 * @throws IOException If a problem occurs in writing the file.
	 */
	public void save(File outputFile, ArrayList selectedAnalyzerNames) throws IOException;

	/**
	 * Loads a script.
	 */
	public IAnalyzerBase build(File inputFile);
}
