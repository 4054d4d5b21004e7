package com.ibm.dtfj.plugins;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * RUNTIME retention keeps the annotation readable by reflection; version has no default and must
 * always be given.
 */
@Retention(RetentionPolicy.RUNTIME)
/** Annotation intended for use with DTFJ plugins, describing the
 * version of the plugin and the kinds of context it applies to.
 *
 */
public @interface DTFJPlugin {
	/**
	 * @return string representing the version of the plugin
	 */
	String version();
	/**
	 * @return true if this plugin applies to processes whose JRE can be determined
	 */
	boolean runtime() default true;
	/**
	 * @return true if this plugin applies to a system where we can determine the image being viewed
	 */
	boolean image() default true;
	/**
	 * @return whether the output of this plugin is cached across repeat invocations
	 */
	boolean cacheOutput() default false;

}
