package com.ibm.dtfj.analyzer.internal.interfaces;

/**
 * This internal interface allows iterative analysis tasks (including complete scans of all objects
 * in a heap) to provide progress information (how much of the task is done) to the outside.
 */
public interface IProgressListener {

    /**
     * Set the maximum value that later setProgress calls count towards.
     */
    public void setTarget(int max);
    
    public void setProgress(int current);

}
