package com.ibm.dtfj.data.model;

/**
 * Thrown when the data model can't give the object behind an ID, with the cause that stopped it.
 *
 */
public class DataException extends Exception {

	private static final long serialVersionUID = 4619236311437960155L;

	public DataException(Throwable cause) {
		super(cause);
	}
}
