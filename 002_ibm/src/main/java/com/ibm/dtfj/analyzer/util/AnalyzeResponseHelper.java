/*
 * Reads values out of an analyzer's key=value result strings. The first entry starting with key=
 * wins; a missing key gives null, or -1 from getIntProperty.
 */
package com.ibm.dtfj.analyzer.util;

/**
 * A helper class to process analyzer "last analyze" responses
 *
 */
public class AnalyzeResponseHelper {
	String analyzerName;
	String[] results;
	public AnalyzeResponseHelper(String analyzerName, String[] results) {
		this.analyzerName = analyzerName;
		this.results = results;
	}
	public String getStringProperty(String key) {
		String key1 = key+"=";
		for (int i=0; i<results.length; i++){
			if (results[i].startsWith(key1)) {
				String value = results[i].substring(key1.length());
				return value;
			}
		}
		return null;
	}
	
	public int getIntProperty(String key) {
		String valueString = getStringProperty(key);
		if (valueString!=null) {
			// A value that is not an integer throws NumberFormatException, and a stored -1 looks
			// the same as a missing key.
			return Integer.parseInt(valueString);
		} else {
			return -1;
		}
		
	}

}
