/*
 * Wraps a dumped node agent info object, rejecting any other type when the parent is set, and
 * identifies it by node and server name.
 */
package com.ibm.dtfj.analyzer.was.sm.wrappers;

import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.image.DTFJException;

public class DeploymentManagerNodeAgentInfoWrapper extends ObjectWrapper {

	/**
	 * The type is checked only after super.setParent runs; a mismatch throws
	 * IllegalArgumentException with the parent's identity string.
	 */
	public void setParent(Object parent) {
		super.setParent(parent);
		if (!isInstanceOf("com/ibm/ws/management/deploymentmanager/DeploymentManager$NodeAgentInfo")) {
			throw new IllegalArgumentException(
				"Attempting to initialize a DeploymentManagerNodeAgentInfoWrapper with an object of the wrong type: "
				+ IdentityStringHelper.buildIdentString(parent));
		}
	}
	
    public String getIdentityString() throws DTFJException {
    	String nodeName = getValueAtPath("nodeName").getStringValue();
    	String serverName = getValueAtPath("serverName").getStringValue();
    	// Node and server names are joined by a slash, so node1 and server1 give node1/server1.
    	return nodeName+"/"+serverName;
    }
	
}
