package com.ibm.dtfj.analyzer.ext;

import com.ibm.dtfj.image.DTFJException;

/**
 * Implement this to allow cached properties of a specified "parent" object to be synthesized and presented.
 *
 */
public interface IWrapper {
	/**
	 * Sets the parent object that this wrapper describes.
	 * @param parentElement the parent object.
	 * @throws IllegalArgumentException if the supplied parentElement is of a type inappropriate to the analyser
	 */
	public void setParent(Object parentElement) throws IllegalArgumentException;
	/**
	 * In SimpleAnalyzerBean this is null until setParent succeeds, since setParent refuses null.
	 */
	public Object getParent();
	/**
	 * Fetches an identity string, such as the toString() of the parent, 
	 * for use in presenting a token for the parent.
	 * @return the identity string, or null if it cannot be obtained.
	 */
	public String getIdentityString() throws DTFJException;
}
