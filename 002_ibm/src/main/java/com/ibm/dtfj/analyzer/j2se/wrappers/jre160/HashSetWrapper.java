/*
 * Presents a java.util.HashSet from a dump as the key set of its backing HashMap. setParent stores
 * the dump object and rejects anything that is not a HashSet instance. The helper's initialize
 * method, run when getData calls checkInitialization, reads the backingMap field and gets a
 * HashMapWrapper for it. Data160 holds no entries of its own: size and iterator call the map
 * wrapper's getData each time. The map is therefore built on first use, and any DTFJException it
 * raises surfaces as an IllegalStateException.
 */
package com.ibm.dtfj.analyzer.j2se.wrappers.jre160;

import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaObject;

import java.util.Iterator;

public class HashSetWrapper extends com.ibm.dtfj.analyzer.j2se.wrappers.HashSetWrapper {

  private JavaObject theJavaObject;

  public void setParent(Object parent) {
    assert (theJavaObject == null);
    super.setParent(parent);
    theJavaObject = (JavaObject) parent;

    if (!isInstanceOf("java/util/HashSet")) {
      throw new IllegalArgumentException("Attempting to initialize a " + HashSetWrapper.class.getSimpleName() + " with an object of the wrong type: "
          + IdentityStringHelper.buildIdentString(parent));
    }
  }

  public HashSetWrapper() {
    super();
  }

  /**
   * Set only by initialize; the Data160 methods dereference it, so they rely on getData having run
   * first.
   */
  private HashMapWrapper underlyingMap;

  private InitializationHelper initializationHelper = new InitializationHelper(this) {
    public void initialize() throws DTFJException {
      ObjectWrapper ojo = ObjectWrapper.getInstance(getContext(), theJavaObject);
      JavaObject w = ojo.getValueAtPath("backingMap").getJavaObjectValue();
      // HashMapWrapper here is the class in this same package, so the backing map is read with its
      // bucket-chain walk.
      underlyingMap = (HashMapWrapper)getInstance(getContext(), HashMapWrapper.class.getName(), w);
      data160 = new Data160();
    }
  };

  private Data160 data160;

  public class Data160 extends HashSetWrapper.Data {

    public int size() {
      try {
        return underlyingMap.getData().size();
      } catch (DTFJException e) {
        IllegalStateException e2 = new IllegalStateException("Error during " + HashSetWrapper.class.getSimpleName() + " initialization");
        e2.initCause(e);
        throw e2;
      }
    }

    /**
     * The set's elements are the backing map's keys; the map's values are ignored.
     */
    public Iterator iterator() {
      try {
        return underlyingMap.getData().keySet().iterator();
      } catch (DTFJException e) {
        IllegalStateException e2 = new IllegalStateException("Error during " + HashSetWrapper.class.getSimpleName() + " initialization");
        e2.initCause(e);
        throw e2;
      }
    }

  }

  public HashSetWrapper.Data getData() throws DTFJException {
    initializationHelper.checkInitialization();
    return data160;
  }

  /**
   * Rethrows as an unchecked exception, with the cause kept, because iterator() cannot declare
   * DTFJException.
   */
  public Iterator iterator() {
    try {
      return getData().iterator();
    } catch (DTFJException e) {
      IllegalStateException e2 = new IllegalStateException("Error during HashSetWrapper initialization");
      e2.initCause(e);
      throw e2;
    }
  }

  public int size() {
    try {
      return getData().size();
    } catch (DTFJException e) {
      IllegalStateException e2 = new IllegalStateException("Error during HashSetWrapper initialization");
      e2.initCause(e);
      throw e2;
    }
  }

}
