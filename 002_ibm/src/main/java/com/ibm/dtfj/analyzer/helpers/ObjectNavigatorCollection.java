package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapperCollection;

/**
 * 
 * ObjectWrapperCollection made available under the helpers package.
 * 
 */
public class ObjectNavigatorCollection extends ObjectWrapperCollection {
}
