/*
 * Reads a java.util.LinkedList from a dump into an in-memory LinkedList of element wrappers.
 * setParent stores the dump object and rejects anything that is not a LinkedList instance.
 * initialize, run through getData's checkInitialization, starts at the voidLink sentinel and
 * follows next links until it reaches voidLink again or a null link, collecting each node's data
 * field. A step budget stops the walk on cycles that never return to the sentinel, and the number
 * of elements collected must match the size field. size and iterator rethrow DTFJException as
 * IllegalStateException.
 */
package com.ibm.dtfj.analyzer.j2se.wrappers.jre160;

import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaObject;

import java.util.Iterator;
import java.util.LinkedList;

public class LinkedListWrapper extends com.ibm.dtfj.analyzer.j2se.wrappers.LinkedListWrapper {

  private JavaObject theJavaObject;

  // Note: we know that the parent is a JavaObject because of the pair 'setParent()' and 'initialize()'

  public void setParent(Object parent) {
    assert (theJavaObject == null);
    super.setParent(parent);
    theJavaObject = (JavaObject) parent;

    if (!isInstanceOf("java/util/LinkedList")) {
      throw new IllegalArgumentException("Attempting to initialize a " + LinkedListWrapper.class.getSimpleName() + " with an object of the wrong type: "
          + IdentityStringHelper.buildIdentString(parent));
    }
  }

  private InitializationHelper initializationHelper = new InitializationHelper(this) {
    public void initialize() throws DTFJException {
      ObjectWrapper ojo = ObjectWrapper.getInstance(getContext(), theJavaObject);

      int size = ojo.getValueAtPath("size").getIntegerValue();
      // Example: a size of 3 gives a budget of 6; the counter is tested before it is decremented,
      // so reading an eighth node raises the loop error.
      int maxCount = 2 * size; // Add some slack, but just to prevent infinite loop

      data160 = new Data160();

      // voidLink is the sentinel: the walk begins at its next node and ends on returning to it, so
      // the sentinel itself is never added. For an empty list its next is itself and the loop does
      // not run.
      ObjectWrapper voidLink = ojo.getValueAtPath("voidLink");
      if (voidLink == null) {
        throw new AnalyzerException("LinkedListWrapper.initialize() was expecting a voidLink, found null");
      }

      ObjectWrapper entry = voidLink.getValueAtPath("next");
      while (entry != null && !entry.equals(voidLink)) {
        ObjectWrapper dataField = entry.getValueAtPath("data");
        ObjectWrapper next = entry.getValueAtPath("next");
        data160.linkedList.add(dataField);
        if (next != null) {
          entry = next;
        } else {
          entry = null;
        }
        // With a size of 0 the budget is 0, so the first node passes this check with the counter
        // then at -1, and a second node throws.
        if (maxCount-- < 0) {
          // something very wrong: likely to be in a loop
          throw new AnalyzerException("LinkedListWrapper.initialize() was expecting {0} entries, but found an infinite loop", new Object[] {new Integer(size)});
        }

      }

      // This also catches a chain that ends at a null link too early or runs longer than size
      // without looping.
      if (data160.linkedList.size() != size) {
        throw new AnalyzerException("LinkedListWrapper.initialize() was expecting {0} entries, found {1}", new Object[] {new Integer(size),
            new Integer(data160.linkedList.size())});
      }
    }
  };

  private Data160 data160;

  public class Data160 extends LinkedListWrapper.Data {

    LinkedList linkedList = new LinkedList();

    Data160() {
      super(true);
    }

    public int size() {
      return linkedList.size();
    }

    public ObjectWrapper get(int index) {
      return (ObjectWrapper) linkedList.get(index);
    }

    public Iterator iterator() {
      return linkedList.iterator();
    }

  }

  public Data getData() throws DTFJException {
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
      IllegalStateException e2 = new IllegalStateException("Error during LinkedListWrapper initialization");
      e2.initCause(e);
      throw e2;
    }
  }

  public int size() {
    try {
      return getData().size();
    } catch (DTFJException e) {
      IllegalStateException e2 = new IllegalStateException("Error during LinkedListWrapper initialization");
      e2.initCause(e);
      throw e2;
    }
  }

}
