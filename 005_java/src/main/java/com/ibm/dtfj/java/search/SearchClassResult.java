package com.ibm.dtfj.java.search;

import com.ibm.dtfj.java.JavaClassExt1;
import com.ibm.dtfj.java.JavaObjectExt1;

import java.util.Set;

/**
 * Holds the result of an object scan.
 *
 */
public interface SearchClassResult extends SearchResult
{
	JavaClassExt1 getClazz();
	
	SearchClassCriteria getCriteria();
	
	/**
	 * Returned as a Set, so equal instances are held only once.
	 */
	Set<JavaObjectExt1>getInstances();
}
