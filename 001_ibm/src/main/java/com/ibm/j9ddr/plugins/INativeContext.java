package com.ibm.j9ddr.plugins;

import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.java.diagnostics.utils.IContext;

import java.util.Properties;

/**
 * A viewer context over the native side of a dump: the image, the address space and the process that the
 * context stands for, and the context's properties.
 */
public interface INativeContext extends IContext {

	/**
	 * Return the image that holds this context
	 */
	Image getImage();

	/**
	 * Return the address space of this context
	 */
	ImageAddressSpace getAddressSpace();

	/**
	 * Return the process of this context
	 */
	ImageProcess getProcess();

	/**
	 * Return the properties of this context, which commands and plugins share
	 */
	Properties getProperties();
}
