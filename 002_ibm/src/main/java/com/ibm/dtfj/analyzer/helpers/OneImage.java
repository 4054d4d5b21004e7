/*
 * Wraps an Image and forwards the report and every query to a delegate of the dtfj10 OneImage
 * class, which is loaded through the context when setParent runs. Only an instance whose runtime
 * class is exactly OneImage loads a delegate. A subclass must therefore supply these methods
 * itself. For a plain instance, setParent must come before any other call.
 */
package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.runtime.ManagedRuntime;

public class OneImage extends SimpleAnalyzerBean {
	/**
	 * Return an instance of this analyzer bean, with parameters specified, 
	 * from the system instance cache
	 * @param context
	 * @return
	 */
	public static OneImage getInstance(IAnalyzerContext context, Image parent) {
		return (OneImage)getInstance(context, OneImage.class.getName(), parent);
	}

	/**
	 * Assigned only for exact OneImage instances in setParent; for any subclass it stays null.
	 */
	private OneImage delegate = null;
	
	public void setParent(Object parent) {
		super.setParent(parent);
		/*
		 * Only this base class loads a delegate: the dtfj10.OneImage analyzer
		 * provides report generation and all other methods offered here.
		 */
		if (this.getClass().equals(OneImage.class)) {
			// The cast relies on the loaded dtfj10 analyzer being a OneImage. Its own class is not
			// OneImage itself, so its setParent skips this branch and delegation stops after one
			// level.
			delegate = (OneImage)getContext().loadAnalyzer(
					com.ibm.dtfj.analyzer.helpers.dtfj10.OneImage.class.getName(), parent);
		}
	}

	public IAnalysisReport produceReport() {
		return delegate.produceReport();
	}

	
	/**
	 * This and every method below pass their arguments through unchanged, with indices selecting
	 * the address space, then the process, then the runtime.
	 */
	public ImageAddressSpace getAddressSpace(int targetAddressSpace) {
		return delegate.getAddressSpace(targetAddressSpace);
	}

	public int getNumAddressSpaces() {
		return delegate.getNumAddressSpaces();
	}

	public int getNumProcesses() {
		return delegate.getNumProcesses();
	}

	public int getNumProcesses(int targetAddressSpace) {
		return delegate.getNumProcesses(targetAddressSpace);
	}

	public int getNumRuntimes() {
		return delegate.getNumRuntimes();
	}

	public int getNumRuntimes(int targetAddressSpace, int targetProcess) {
		return delegate.getNumRuntimes(targetAddressSpace, targetProcess);
	}

	public ImageProcess getProcess(int targetAddressSpace, int targetProcess) {
		return delegate.getProcess(targetAddressSpace, targetProcess);
	}

	public ManagedRuntime getRuntime(int targetAddressSpace, int targetProcess,
			int targetRuntime) {
		return delegate.getRuntime(targetAddressSpace, targetProcess, targetRuntime);
	}

	public void scanAllRuntimes() {
		delegate.scanAllRuntimes();
	}
}
