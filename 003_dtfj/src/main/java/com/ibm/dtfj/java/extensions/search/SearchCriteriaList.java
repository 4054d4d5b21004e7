package com.ibm.dtfj.java.extensions.search;

import com.ibm.dtfj.java.extensions.DataArrayList;
import com.ibm.dtfj.java.search.SearchCriteria;

/**
 * List of search criteria
 *
 * @param <E> The class type to be stored in the list
 */
public class SearchCriteriaList<E extends SearchCriteria> extends DataArrayList<E> {
	
	private static final long serialVersionUID = -4473892408432479935L;
	
	private final Class<? extends SearchCriteria> clazz;

	/**
	 * Construct a new list to hold search criteria
	 * @param clazz The interface class whose implementation is instantiated when a new element is requested
	 */
	public SearchCriteriaList(Class<? extends SearchCriteria> clazz) {
		super();
		try {
			// The implementation is found by naming convention: SearchClassCriteria becomes
			// com.ibm.dtfj.java.extensions.search.SearchClassCriteriaImpl.
			String classname = "com.ibm.dtfj.java.extensions.search." + clazz.getSimpleName() + "Impl";
			this.clazz = (Class<? extends SearchCriteria>) Class.forName(classname);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Unable to find implementation class for " + clazz.getName(), e);
		}
	}

	/**
	 * Create a new element and add it
	 * @param params The parameters used to initialise the new element
	 */
	public void add(Object... params) {
		try {
			// The implementation needs an accessible no-argument constructor; the parameters are
			// applied afterwards through initialise.
			SearchCriteria item = this.clazz.newInstance();
			item.initialise(params);
			super.add((E)item);
		} catch( Exception e) {
			// Unchecked exceptions pass through unchanged; checked ones are wrapped.
			if(e instanceof RuntimeException) {
				throw (RuntimeException)e;
			}
			throw new RuntimeException("Exception adding criteria to list", e);
		}
	}

	
	
}
