package com.ibm.dtfj.java;

import com.ibm.dtfj.image.DataUnavailable;

import java.util.List;

/**
 * Provide listener for errors experienced for a resource.
 * 
 */
public interface ErrorListenerExt1
{	
	/**
	 * Provide details of corrupt data encountered during a candidate operation
	 * @param corruptions the corrupt data encountered
	 */
	public void handleCorruptData(List<CorruptDataExt1> corruptions);
	/**
	 * Both callbacks take lists, so one call can report several problems at once.
	 */
	public void handleException(List<Throwable> exceptions);
	public void handleDataUnavailable(List<DataUnavailable> exceptions);
}
