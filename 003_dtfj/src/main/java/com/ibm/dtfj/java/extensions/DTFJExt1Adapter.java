package com.ibm.dtfj.java.extensions;

import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassExt1;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaClassLoaderExt1;
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaFieldExt1;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaObjectExt1;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaRuntimeExt1;
import com.ibm.dtfj.java.JavaRuntimeTenantExt1;

/**
 * The adapter factory for the DTFJ Extension layer.  Takes DTFJ objects that exist in the core DTFJ layer
 * and wraps them to extension implementations (if they aren't already extension types).  Extension types
 * extend core DTFJ object interfaces and use wrapping to implement those.
 *
 */
public class DTFJExt1Adapter {
	/**
	 * Only a JavaRuntime looks at interfaceType; every other choice follows the runtime class of
	 * o. The first matching branch wins. Null or unsupported input gives null. An interfaceType
	 * that differs from the wrapper built fails at the caller's cast.
	 */
	public static <T> T adapt(Object o, Class<T> interfaceType) {
		T result = null;
		// Try adapting to JavaClassExt1
		if (o instanceof JavaClass) {
			if (o instanceof JavaClassExt1) {
				result = (T)o;
			} else {
				result = (T)new JavaClassExt1Impl((JavaClass)o);
			}
		} else if (o instanceof JavaField) {
			if (o instanceof JavaFieldExt1) {
				result = (T)o;
			} else {
				result = (T)new JavaFieldExt1Impl((JavaField)o);
			}	
		} else if (o instanceof JavaObject) {
			if (o instanceof JavaObjectExt1) {
				result = (T)o;
			} else {
				result = (T)new JavaObjectExt1Impl((JavaObject)o);
			}		
		} else if (o instanceof JavaClassLoader) {
			if (o instanceof JavaClassLoaderExt1) {
				result = (T)o;
			} else {
				result = (T)new JavaClassLoaderExt1Impl((JavaClassLoader)o);
			}
		} else if (o instanceof JavaRuntime) {
			if (interfaceType == JavaRuntimeTenantExt1.class) {
				// adapt to JavaRuntimeTenantExt1
				if (o instanceof JavaRuntimeTenantExt1) {
					result = (T)o;
				} else {
					result = (T)new JavaRuntimeTenantExt1Impl((JavaRuntime)o);
				}			
			} else {
				if (o instanceof JavaRuntimeExt1) {
					result = (T)o;
				} else {
					result = (T)new JavaRuntimeExt1Impl((JavaRuntime)o);
				}		
			}

		}
		return result;
	}
}
