package com.ibm.dtfj.java;

/**
 * Details of corrupt data encountered during an operation.
 *
 */
public interface CorruptDataExt1
{	
	/**
	 * Information on operation being performed when data corruption occurred
	 * @return String containing operation being performed when data corruption occurred
	 */
	public String getOperation();
}
