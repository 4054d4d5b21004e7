package com.ibm.dtfj.analyzer.util;

/**
 * Superclass for facets that can be added to a ContainerObject.
 *
 */
public abstract class ContainerExtra 
{
	/** The underlying container for the object being represented. */
	protected ContainerObject relatedObject;
	/** Any data that is chained to the container. */
	protected ContainerExtra chainedExtra;

	/**
	 * Create a generic container facet.
	 * @param rel the original container. 
	 * @param chain any existing facet data.
	 */
	protected ContainerExtra(ContainerObject rel, ContainerExtra chain) {
		// Facets form a chain. The newest one is held in ContainerObject.cls, and older ones are
		// reachable through chainedExtra.
		relatedObject = rel;
		chainedExtra = chain;
	}

	/**
	 * Get the class name from a container object.
	 * @param from the object to be examined.
	 * @return the canonical class name or some indication of the failure.
	 */
	public abstract String getClassname(ContainerObject from);
	
	/** 
	 * Get the class scanner for a container object.
	 * @param from the object to be examined.
	 * @return the ClassScanner or null if unavailable.
	 */
	public abstract ClassScanner getClassScanner(ContainerObject from);
}
