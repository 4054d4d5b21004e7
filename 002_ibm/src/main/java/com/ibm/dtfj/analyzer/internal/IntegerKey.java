package com.ibm.dtfj.analyzer.internal;

/**
 * A mutable int with value equality, whose hash is the int itself. Changing the key with setKey
 * while the object is in a hash table leaves it under its old hash.
 */
public class IntegerKey {

	private int key;
	public IntegerKey(int i){
		key=i;
	}
	
	/**
	 * @return the key
	 */
	public int getKey() {
		return key;
	}

	/**
	 * @param iKey the key to set
	 */
	public void setKey(int iKey) {
		key = iKey;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		// For example 7 prints as ":7".
		return ":" + key;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		return key;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		return ((obj != null) && (obj instanceof IntegerKey) && ((IntegerKey) obj).key == key);
	}
}
