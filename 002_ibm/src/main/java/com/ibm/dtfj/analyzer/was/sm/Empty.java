/*
 * Declares an abstract class with no members, which nothing can instantiate directly.
 */
package com.ibm.dtfj.analyzer.was.sm;

public abstract class Empty {
}
