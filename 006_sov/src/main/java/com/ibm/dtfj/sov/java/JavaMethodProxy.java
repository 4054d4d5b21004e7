package com.ibm.dtfj.sov.java;

/**
 * A Java method of the image, known by its method block.
 */
public interface JavaMethodProxy {

	public int getCompilationLevel();
}
