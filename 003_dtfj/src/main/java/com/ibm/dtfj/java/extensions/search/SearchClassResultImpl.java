package com.ibm.dtfj.java.extensions.search;

import com.ibm.dtfj.java.JavaClassExt1;
import com.ibm.dtfj.java.JavaObjectExt1;
import com.ibm.dtfj.java.search.SearchClassCriteria;
import com.ibm.dtfj.java.search.SearchClassResult;

import java.util.HashSet;
import java.util.Set;

/**
 * Native implementation of the search class result
 *
 */
public class SearchClassResultImpl implements SearchClassResult {

	/** The criteria we were given */
	private final SearchClassCriteria criteria;
	/** The class instances that match */
	private final Set<JavaObjectExt1> instances = new HashSet<JavaObjectExt1>();
	/** The address of the matched class */
	private final long address;
	/** The count of class instances */
	private int count = 0;
	/** The matched class */
	private final JavaClassExt1 clazz;
	
	/**
	 * New search class result implementation
	 * @param criteria The search criteria used
	 * @param clazz The matched class
	 */
	public SearchClassResultImpl(SearchClassCriteria criteria, JavaClassExt1 clazz) {
		this.criteria = criteria;
		// The address is read once here, so a null clazz fails at construction rather than later.
		this.address = clazz.getID().getAddress();
		this.clazz = clazz;
	}

	/**
	 * Get the corresponding class
	 * @return the class
	 */
	public JavaClassExt1 getClazz() {
		return this.clazz;
	}
	
	/**
	 * The count goes up on every call, even when jo is already in the set, so getCount() can
	 * exceed getInstances().size().
	 */
	public void addResult(JavaObjectExt1 jo) {
		this.instances.add(jo);
		this.count += 1;		
	}

	@Override
	public SearchClassCriteria getCriteria() {
		return this.criteria;
	}

	public Set<JavaObjectExt1> getInstances() {
		return this.instances;
	}

	public long getAddress() {
		return this.address;
	}

	public boolean isComplete() {
		// A maximum of -1 means no limit, and then this returns false whatever the count.
		if(criteria.getMax() != SearchClassCriteria.UNLIMITED && count >= criteria.getMax()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if(o == null) {
			return false;
		}
		// A Long matches when it equals the class address; another result matches on criteria
		// alone.
		if(o instanceof Long) {
			long compareTo = ((Long)o).longValue();
			if(this.address == compareTo) {
				return true;
			}
			return false;
		}

		if(o instanceof SearchClassResultImpl) {
			return this.criteria.equals(((SearchClassResultImpl)o).criteria);
		}
		if(o instanceof String) {
			return this.criteria.equals(o);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes on criteria only, which agrees with equals between two results.
		return this.criteria.hashCode();
	}

	@Override
	public String toString() {
		return new StringBuilder("Search result for ")
			.append(this.criteria.getName())
			.append(" matched with address 0x").append(Long.toHexString(this.address))
			.toString();
	}

	@Override
	public int getCount() {
		return this.count;
	}

	
}
