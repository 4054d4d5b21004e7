/*
 * Wraps a dumped file repository, rejecting other types when the parent is set, and reports its
 * state as a single print group of selected fields.
 */
package com.ibm.dtfj.analyzer.was.sm.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;

public class FileRepositoryWrapper extends ObjectWrapper {

	public void setParent(Object parent) {
		super.setParent(parent);
		if (!isInstanceOf("com/ibm/ws/management/repository/FileRepository")) {
			throw new IllegalArgumentException(
					"Attempting to initialize a FileRepository with an object of the wrong type: "
							+ IdentityStringHelper.buildIdentString(parent));
		}
	}

	/**
	 * The fields are printed into a group opened on the report, but the outer report is what is
	 * returned, so the group must be closed before returning.
	 */
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(getParent());
		IAnalysisReport out2 = startPrintGroup(out, "", null, MODE_NONE, null);
		// The mbeanName label is filled from the nested _canonicalName field rather than from the
		// object itself.
		printValueAtPath(out2,"mbeanName","mbeanName/_canonicalName");
		// The epoch is rendered through ConfigEpochWrapper, so it appears as a date.
		printValueAtPath(out2,"repositoryEpoch","repositoryEpoch",ConfigEpochWrapper.class.getName());
		printValueAtPath(out2,"repositoryDir","repositoryDir");
		printValueAtPath(out2,"initialized","initialized");
		printValueAtPath(out2,"repositoryLock/repositoryLocked","repositoryLock/repositoryLocked");
		// Closes the group opened above; it takes no argument, so it pairs with the most recent
		// startPrintGroup.
		endPrintGroup();
		return out;
	}
	
	
}
