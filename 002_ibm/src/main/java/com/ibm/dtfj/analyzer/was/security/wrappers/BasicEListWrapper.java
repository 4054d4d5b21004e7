package com.ibm.dtfj.analyzer.was.security.wrappers;

import com.ibm.dtfj.analyzer.helpers.base.CollectionWrapperBase;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ArrayWrapper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.image.DTFJException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Wraps an org/eclipse/emf/common/util/BasicEList (or a subclass): the list's
 * elements are the first 'size' slots of its 'data' array.
 */
public class BasicEListWrapper extends CollectionWrapperBase {

  /**
   * Set by initializationHelper; read it only after checkInitialization.
   */
  private List elements;


  /**
   *  We verify that the ObjectWrapper we are wrapping actually looks
   *  like this wrapper's concrete type. If it doesn't, we throw the
   *  wobbly.
   */
  public void setParent(Object parent) {
    super.setParent(parent);

    // Verify that it looks like we think it should
    if ( !isInstanceOf("org/eclipse/emf/common/util/BasicEList") ) {
      //noinspection ThrowableInstanceNeverThrown
      throw new IllegalArgumentException("Attempting to initialize a BasicEListWrapper with an object of the wrong type: "+
                                         IdentityStringHelper.buildIdentString(this));
    }
  }


  private InitializationHelper initializationHelper = new InitializationHelper(this) {

      // The data array may be longer than the list, or null when the list is empty.
      public void initialize() throws DTFJException {
        int size = getValueAtPath("size").getIntegerValue();
        ArrayWrapper data = (ArrayWrapper) getValueAtPath("data", ArrayWrapper.class.getName());

        elements = new ArrayList(size);
        if ( data != null ) {
          List all = Arrays.asList(data.getData());
          elements.addAll(all.subList(0, Math.min(size, all.size())));
        }

        if ( elements.size() != size ) {
          throw new AnalyzerException("BasicEListWrapper.initialize() was expecting {0} entries, found {1}",
                                      new Object[] { new Integer(size), new Integer(elements.size()) });
        }
      }
    };


  public Iterator iterator() {
    try {
      initializationHelper.checkInitialization();
    } catch( DTFJException e ) {
      IllegalStateException ise = new IllegalStateException("Error during BasicEListWrapper initialization");
      ise.initCause(e);
      throw ise;
    }

    return elements.iterator();
  }


  public int size() {
    // iterator() runs the initialization, and reports its failure.
    iterator();
    return elements.size();
  }

}
