package com.ibm.dtfj.java;

import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.search.SearchClassCriteria;
import com.ibm.dtfj.java.search.SearchClassResult;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * An extension of {@link com.ibm.dtfj.java.JavaRuntime}
 * 
 */
public interface JavaRuntimeExt1 extends JavaRuntime
{
	/**
	 * Provides a set of classes.
	 * 
	 * @param className
	 * @param includeSubclasses true if all subclasses of {className} are required.
	 * @return Set of {@link JavaClassExt1} instances.
	 */
	public Set<JavaClassExt1> getJavaClasses(String className, boolean includeSubclasses);

	public Iterator<JavaObjectExt1> getObjects(String arrayTypeclassName,
			boolean isStrict);
	

	/**
	 * Provides the Java monitors for a system monitor class name.
	 * 
	 * @param monitorClassName
	 * @return List of {@link JavaMonitor} instances.
	 */
	public List<JavaMonitor> getJavaMonitorForSystemMonitor(String monitorClassName);
	
	
	/**
	 * Unlike the name-based overload, a lookup by raw address yields one monitor, not a list.
	 */
	public JavaMonitor getJavaMonitorForSystemMonitor(long address);

	public JavaMonitor getJavaMonitorForObject(JavaObject returnObject);

	public JavaClassExt1 getJavaClassAtAddress(ImagePointer address);

	public JavaClassLoaderExt1 getJavaClassLoaderAtAddress(ImagePointer address);

	public void addErrorListener(ErrorListenerExt1 listener);

	public void removeErrorListener(ErrorListenerExt1 listener);


	/**
	 * Takes the address as a String, unlike the lookups here that take an ImagePointer or a long.
	 */
	public JavaObjectExt1 createJavaObject(String address);

	/**
	 * A means of searching for one or more candidate objects.
	 * 
	 * @param criteria
	 *            the search criteria
	 * @return the search results
	 */
	public List<SearchClassResult> findObjects(List<SearchClassCriteria> criteria);
	
	
	/**
	 * Threads are found by a raw long address, while classes and loaders take an ImagePointer.
	 */
	public JavaThread getJavaThread(long address);

}
