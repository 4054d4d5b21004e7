/*
 * Rebuilds a java.util.HashMap from a dump as a LinkedHashMap from key wrappers to value wrappers.
 * setParent stores the dump object and rejects anything that is not a HashMap instance. getData
 * runs checkInitialization on the helper, whose initialize method walks every bucket of
 * elementData and follows each chain through the entries' next fields. It then compares the number
 * of entries visited with the elementCount field. entrySet exposes the result and rethrows
 * DTFJException as IllegalStateException.
 */
package com.ibm.dtfj.analyzer.j2se.wrappers.jre160;

import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class HashMapWrapper extends com.ibm.dtfj.analyzer.j2se.wrappers.HashMapWrapper {

  private JavaObject theJavaObject;

  public void setParent(Object parent) {
    assert (theJavaObject == null);
    super.setParent(parent);
    theJavaObject = (JavaObject) parent;

    if (!isInstanceOf("java/util/HashMap")) {
      throw new IllegalArgumentException("Attempting to initialize a " + HashMapWrapper.class.getSimpleName() + " with an object of the wrong type: "
          + IdentityStringHelper.buildIdentString(parent));
    }
  }

  public HashMapWrapper() {
    super();
  }

  private InitializationHelper initializationHelper = new InitializationHelper(this) {
    public void initialize() throws DTFJException {
      ObjectWrapper ojo = ObjectWrapper.getInstance(getContext(), theJavaObject);

      // elementCount is the expected number of mappings, and it also sets the initial capacity of
      // the map.
      int elementCount = ojo.getValueAtPath("elementCount").getIntegerValue();

      data160 = new Data160(elementCount);

      ObjectWrapper elementData = ojo.getValueAtPath("elementData");

      if (!elementData.getJavaObjectValue().isArray()) {
        throw new AnalyzerException("HashMapWrapper.initialize() was expecting an array of entries");
      }

      int arraySize = elementData.getJavaObjectValue().getArraySize();

      JavaObject[] contents = new JavaObject[arraySize];

      elementData.getJavaObjectValue().arraycopy(0, contents, 0, arraySize);

      int entryCount = 0;
      for (int i = 0; i < arraySize; i++) {

        ObjectWrapper entry = ObjectWrapper.getInstance(getContext(), contents[i]);

        // Walks one bucket chain: each entry adds its key and value, then the walk moves to next
        // until next is null. Example: a bucket holding entries A then B makes two puts and adds 2
        // to entryCount.
        while (entry != null) {
          ObjectWrapper key = entry.getValueAtPath("key");
          ObjectWrapper value = entry.getValueAtPath("value");
          ObjectWrapper next = entry.getValueAtPath("next");
          // entryCount counts the entries visited rather than the distinct keys held in hashMap,
          // so two entries whose key wrappers are equal still count twice.
          data160.hashMap.put(key, value);
          entryCount++;
          if (next != null) {
            entry = next;
          } else {
            entry = null;
          }
        }
      }
      // A mismatch means the chain walk and the stored count disagree, and initialize fails with
      // AnalyzerException.
      if (entryCount != elementCount) {
        throw new AnalyzerException("HashMapWrapper.initialize() was expecting {0} entries, found {1}", new Object[] { new Integer(elementCount), new Integer(entryCount) });
      }
    }
  };

  private Data160 data160;

  public class Data160 extends HashMapWrapper.Data {

    HashMap hashMap;

    Data160(int size) {
      // The field is typed as HashMap but holds a LinkedHashMap, so iteration follows the
      // bucket-then-chain order of the walk.
      hashMap = new LinkedHashMap(size);
    }

    public int size() {
      return hashMap.size();
    }

    public ObjectWrapper get(ObjectWrapper key) {
      return (ObjectWrapper) hashMap.get(key);
    }

    public Set keySet() {
      return hashMap.keySet();
    }

    public Set entrySet() {
      return hashMap.entrySet();
    }

  }

  public HashMapWrapper.Data getData() throws DTFJException {
    initializationHelper.checkInitialization();
    return data160;
  }

  public Set entrySet() {
    try {
      return getData().entrySet();
    } catch (DTFJException e) {
      IllegalStateException e2 = new IllegalStateException("Error during " + HashMapWrapper.class.getSimpleName() + " initialization");
      e2.initCause(e);
      throw e2;
    }
  }

}
