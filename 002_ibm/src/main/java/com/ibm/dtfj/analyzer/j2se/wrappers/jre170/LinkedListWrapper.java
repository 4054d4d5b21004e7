/*
 * Under jre170, inherits every behavior of the jre160 LinkedListWrapper unchanged.
 */
package com.ibm.dtfj.analyzer.j2se.wrappers.jre170;

public class LinkedListWrapper  extends com.ibm.dtfj.analyzer.j2se.wrappers.jre160.LinkedListWrapper {

}
