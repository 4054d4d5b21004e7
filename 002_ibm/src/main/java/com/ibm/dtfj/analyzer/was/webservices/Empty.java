/*
 * Declares an abstract class with no fields or methods, so it carries no behaviour.
 */
package com.ibm.dtfj.analyzer.was.webservices;

public abstract class Empty {

}
