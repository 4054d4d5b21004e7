/*
 * Holds a JavaLocationProxy set at construction and returns it from getProxy, adding nothing else.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.sov.java.JavaLocationProxy;

/**
 * The face of a JavaLocationProxy.
 */
public class JavaLocationEffigy {

	private JavaLocationProxy proxy;

	public JavaLocationEffigy(JavaLocationProxy proxy) {
		this.proxy = proxy;
	}

	public JavaLocationProxy getProxy() {
		return proxy;
	}
}
