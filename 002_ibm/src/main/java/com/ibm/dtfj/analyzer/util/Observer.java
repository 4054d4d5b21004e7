/*
 * Callback interface that receives one object ID per call.
 */
package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.internal.interfaces.IObjectId;

public interface Observer
{
	public void callback(IObjectId objID);
}
