package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;

/**
 * 
 * ObjectWrapper made available under the helpers package.
 * 
 */
public class ObjectNavigator extends ObjectWrapper {
}
