package com.ibm.dtfj.plugins;

import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.j9ddr.plugins.NativeContext;
import com.ibm.java.diagnostics.utils.ISubContext;
import com.ibm.java.diagnostics.utils.SubContext;
import com.ibm.java.diagnostics.utils.plugins.PluginConfig;
import com.ibm.java.diagnostics.utils.plugins.PluginManager;

import java.util.Collections;
import java.util.List;

/**
 * Trivial subclass of NativeContext that provides empty / default implementations
 * of all methods.  Should be used to represent a core file that is too damaged 
 * for other contexts to instantiate.
 * 
 *
 */
public class CorruptContext extends NativeContext {

	/**
	 * Construct a new trivial native context
	 */
	public CorruptContext(Image currentImage, ImageAddressSpace currentAs,
			ImageProcess currentProc) {
		super(currentImage,currentAs,currentProc);
	}

	
	/**
	 * Returns the same text whether or not the full form is requested.
	 */
	public String toString(boolean full) {
		return "<corrupt context>"; //$NON-NLS-1$
	}

	/**
	 * Doing nothing here leaves the context with no plugins.
	 */
	public void initManager(PluginManager manager) {
		// no plugins to deal with here
	}
	
	public List<PluginConfig> getPluginList() {
		// Immutable empty list; callers cannot add to it.
		return Collections.emptyList();
	}

	@Override
	public List<SubContext> getSubContexts() {
		return Collections.emptyList();
	}
	
	/**
	 * Callers must handle null, since this context never has a selected subcontext.
	 */
	public ISubContext getSelectedSubContext() {
		// we dont have any subcontexts
		return null;
	}

}
