/*
 * Under jre170, inherits every behavior of the jre160 ArrayListWrapper unchanged.
 */
package com.ibm.dtfj.analyzer.j2se.wrappers.jre170;

public class ArrayListWrapper  extends com.ibm.dtfj.analyzer.j2se.wrappers.jre160.ArrayListWrapper {

}
