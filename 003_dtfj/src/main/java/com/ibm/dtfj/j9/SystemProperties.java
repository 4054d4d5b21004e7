package com.ibm.dtfj.j9;

/**
 * Some system properties of interest to the diagview
 *
 */
public interface SystemProperties {
	/**
	 * Property providing name of launcher
	 */
	public static final String SYSPROP_LAUNCHER = "com.ibm.jvm.dtfjview.launcher";

	/**
	 * Property providing the name of a non-default DTFJ factory
	 */
	public static final String SYSPROP_FACTORY = "com.ibm.dtfj.image.factoryclass";

	/**
	 * Property that controls whether the headless main should call System.exit or not
	 */
	public static final String SYSPROP_NOSYSTEMEXIT = "com.ibm.jvm.dtfjview.nosystemexit";

}
