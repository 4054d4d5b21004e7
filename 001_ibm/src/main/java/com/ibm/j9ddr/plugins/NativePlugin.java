/*
 * Runtime-visible annotation giving a native plugin its version and package, default vm.
 */
package com.ibm.j9ddr.plugins;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface NativePlugin {
	public String pkg() default "vm";
	public String version();
}
