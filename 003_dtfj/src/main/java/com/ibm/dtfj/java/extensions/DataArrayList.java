package com.ibm.dtfj.java.extensions;

import java.util.ArrayList;

/**
 * A list whose look-ups ask each element whether it equals the argument, so that elements can
 * be found by a key of another type: a search criteria by a class name, a search result by a
 * class address.
 *
 * @param <E> The class type to be stored in the list
 */
public class DataArrayList<E> extends ArrayList<E> {

	private static final long serialVersionUID = 2675214370945021871L;

	/**
	 * Gives the index of the first element whose equals(o) is true, or -1 if none is.
	 * @param o the key to look for
	 * @return the index, or -1
	 */
	@Override
	public int indexOf(Object o) {
		for (int i = 0; i < size(); i++) {
			E e = get(i);
			if (e == null ? o == null : e.equals(o)) {
				return i;
			}
		}
		return -1;
	}
}
