/*
 * Reads a java.util.ArrayList object from a dump into an in-memory list of ObjectWrapper entries.
 * setParent records the dump object and rejects anything that is not an ArrayList instance.
 * getData asks the initialization helper to check initialization before it returns data160, and
 * the helper's initialize method is what builds data160. That method reads the firstIndex and
 * lastIndex fields, copies the live slice of the backing array and wraps each element. size and
 * iterator delegate to the built Data160 and rethrow any DTFJException as an
 * IllegalStateException.
 */
package com.ibm.dtfj.analyzer.j2se.wrappers.jre160;

import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaObject;

import java.util.ArrayList;
import java.util.Iterator;

public class ArrayListWrapper extends com.ibm.dtfj.analyzer.j2se.wrappers.ArrayListWrapper {

  private JavaObject theJavaObject;
  // Note: we know that the parent is a JavaObject because of the pair 'setParent()' and 'initialize()'

  public void setParent(Object parent) {
    // setParent is meant to be called once per wrapper; with assertions enabled, a second call
    // fails here because theJavaObject is already set.
    assert (theJavaObject == null);
    super.setParent(parent);
    theJavaObject = (JavaObject) parent;

    if (!isInstanceOf("java/util/ArrayList")) {
      throw new IllegalArgumentException("Attempting to initialize a " + ArrayListWrapper.class.getSimpleName() + " with an object of the wrong type: "
          + IdentityStringHelper.buildIdentString(parent));
    }
  }

  private InitializationHelper initializationHelper = new InitializationHelper(this) {
    public void initialize() throws DTFJException {
      ObjectWrapper ojo = ObjectWrapper.getInstance(getContext(), theJavaObject);

      int firstIndex = ojo.getValueAtPath("firstIndex").getIntegerValue();
      int lastIndex = ojo.getValueAtPath("lastIndex").getIntegerValue();
      // Example: a firstIndex of 2 and a lastIndex of 5 give a size of 3, which covers the
      // elements in array slots 2, 3 and 4.
      int size = lastIndex - firstIndex; // the size is not stored as a field, so derive it from the indices

      data160 = new Data160(size);

      ObjectWrapper array = ojo.getValueAtPath("array");
      // With no backing array nothing is added, so the size check below fails unless size is zero.
      if (array != null) {
        if (!array.getJavaObjectValue().isArray()) {
          throw new AnalyzerException("ArrayListWrapper.initialize() was expecting an array of entries");
        }
        JavaObject[] contents = new JavaObject[size];
        // Copies size elements starting at array slot firstIndex into contents starting at slot 0,
        // so contents[i] holds the element at array index firstIndex + i.
        array.getJavaObjectValue().arraycopy(firstIndex, contents, 0, size);
        for (int i=0;i<size;i++) {
          ObjectWrapper entry = ObjectWrapper.getInstance(getContext(), contents[i]);
          data160.arrayList.add(entry);
        }
      }
      if (data160.arrayList.size() != size) {
        throw new AnalyzerException("ArrayListWrapper.initialize() was expecting {0} entries, found {1}",
            new Object[] {new Integer(size), new Integer(data160.arrayList.size())});
      }
    }
  };

  private Data160 data160;

  /**
   * Holds the wrapped elements in the order of the array slice, so get(0) returns the element that
   * was at array slot firstIndex.
   */
  public class Data160 extends ArrayListWrapper.Data {
    ArrayList arrayList;

    Data160(int size) {
      arrayList = new ArrayList(size);
    }

    public int size() {
      return arrayList.size();
    }

    public ObjectWrapper get(int index) {
      return (ObjectWrapper) arrayList.get(index);
    }

    public Iterator iterator() {
      return arrayList.iterator();
    }

  }

  public ArrayListWrapper.Data getData() throws DTFJException {
    initializationHelper.checkInitialization();
    return data160;
  }

  /**
   * iterator() cannot declare the checked DTFJException, so it is rethrown as an
   * IllegalStateException with the original kept as its cause.
   */
  public Iterator iterator() {
    try {
      return getData().iterator();
    } catch (DTFJException e) {
      IllegalStateException e2 = new IllegalStateException("Error during ArrayListWrapper initialization");
      e2.initCause(e);
      throw e2;
    }
  }

  public int size() {
    try {
      return getData().size();
    } catch (DTFJException e) {
      IllegalStateException e2 = new IllegalStateException("Error during ArrayListWrapper initialization");
      e2.initCause(e);
      throw e2;
    }
  }

}
