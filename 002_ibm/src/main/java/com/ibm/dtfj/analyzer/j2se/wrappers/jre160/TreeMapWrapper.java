/*
 * Rebuilds a java.util.TreeMap from a dump into a LinkedHashMap whose entries follow in-order tree
 * sequence. setParent checks that the dump object is a TreeMap instance. getData's
 * checkInitialization runs initialize, which picks one of two node layouts from the root. In one
 * layout nodes hold key and value arrays bounded by left_idx and right_idx; in the other each node
 * holds a single key and value. It walks the tree with an explicit stack rather than recursion,
 * and the number of entries added must equal the size field. entrySet rethrows DTFJException as
 * IllegalStateException.
 */
package com.ibm.dtfj.analyzer.j2se.wrappers.jre160;

import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ArrayWrapper;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class TreeMapWrapper extends com.ibm.dtfj.analyzer.j2se.wrappers.TreeMapWrapper {

  private JavaObject theJavaObject;

  public static TreeMapWrapper getInstance(IAnalyzerContext context, JavaObject parent) {
    // Passes this class's name to the inherited getInstance factory and casts the result to
    // TreeMapWrapper.
    return (TreeMapWrapper)getInstance(context, TreeMapWrapper.class.getName(), parent);
  }

  public void setParent(Object parent) {
    assert (theJavaObject == null);
    super.setParent(parent);
    theJavaObject = (JavaObject) parent;

    if (!isInstanceOf("java/util/TreeMap")) {
      throw new IllegalArgumentException("Attempting to initialize a " + TreeMapWrapper.class.getSimpleName() + " with an object of the wrong type: "
          + IdentityStringHelper.buildIdentString(parent));
    }
  }

  /** Initialiser for TreeMapWrappers */
  private InitializationHelper initializationHelper = new InitializationHelper(this) {

    /**
     * Traverses the tree in order and fills the data map with its entries.
     * 
     * @throws DTFJException
     */
    public void initialize() throws DTFJException {

      // A node on the traversal path. left and right are cleared once their subtree has been
      // pushed, so they double as progress markers. isTraversed reports whether the node's own
      // entries are already in the map. newEntry builds a child of the same layout, so the layout
      // chosen at the root is used for the whole tree.
      abstract class Entry {
        ObjectWrapper left;
        ObjectWrapper right;

        abstract Entry newEntry(ObjectWrapper ow) throws DTFJException;

        abstract int putAll(java.util.Map theMap);

        abstract boolean isTraversed();

        abstract void setTraversed();
      }

      // Holds the Entry objects on the path from the root to the node being processed.
      Stack stack = new Stack();

      ObjectWrapper ojo = ObjectWrapper.getInstance(getContext(), theJavaObject);

      int size = ojo.getValueAtPath("size").getIntegerValue();
      data = new Data160(size);

      ObjectWrapper root = ojo.getValueAtPath("root");

      // process a root node
      if (root != null) {

        // try the structure where a node holds arrays of keys and values
        try {
          // If reading keys throws DTFJException or yields null, nothing is pushed and the
          // single-entry layout is tried next.
          ObjectWrapper keys = root.getValueAtPath("keys");
          if (keys != null) {
            class EntryNew extends Entry {
              ObjectWrapper[] keys;
              ObjectWrapper[] values;
              int left_idx;
              int right_idx;

              EntryNew(ObjectWrapper ow) throws DTFJException {
                left = ow.getValueAtPath("left");
                keys = ( (ArrayWrapper)ow.getValueAtPath("keys", ArrayWrapper.class.getName())).getData();
                values = ( (ArrayWrapper)ow.getValueAtPath("values", ArrayWrapper.class.getName())).getData();
                left_idx = ow.getValueAtPath("left_idx").getIntegerValue();
                right_idx = ow.getValueAtPath("right_idx").getIntegerValue();
                right = ow.getValueAtPath("right");
              }

              @Override
              Entry newEntry(ObjectWrapper ow) throws DTFJException {
                return new EntryNew(ow);
              }

              @Override
              int putAll(java.util.Map theMap) {
                // Only slots left_idx through right_idx inclusive hold entries. Example: left_idx
                // 1 and right_idx 3 put slots 1, 2 and 3 and return 3. If right_idx is below
                // left_idx, nothing is put and 0 is returned.
                for (int i = left_idx; i <= right_idx; i++) {
                  theMap.put(keys[i], values[i]);
                }
                return right_idx >= left_idx ? right_idx - left_idx + 1 : 0;
              }

              @Override
              boolean isTraversed() {
                // setTraversed nulls the key array, so a null keys field means this node's entries
                // have already been added.
                return keys == null;
              }

              @Override
              void setTraversed() {
                keys = null;
                values = null;
              }
            }

            stack.push(new EntryNew(root));
          }
        } catch (DTFJException e) {
          // ignore
        }

        // structure with a single key and value per node
        if (stack.isEmpty()) {
          class EntryOld extends Entry {
            ObjectWrapper key;
            ObjectWrapper value;

            EntryOld(ObjectWrapper ow) throws DTFJException {
              left = ow.getValueAtPath("left");
              key = ow.getValueAtPath("key");
              value = ow.getValueAtPath("value");
              right = ow.getValueAtPath("right");
            }

            @Override
            Entry newEntry(ObjectWrapper ow) throws DTFJException {
              return new EntryOld(ow);
            }

            @Override
            int putAll(java.util.Map theMap) {
              theMap.put(key, value);
              return 1;
            }

            @Override
            boolean isTraversed() {
              // setTraversed nulls the key, so a null key here means this node's entry has already
              // been added.
              return key == null;
            }

            @Override
            void setTraversed() {
              key = null;
              value = null;
            }
          }
          stack.push(new EntryOld(root));
        }
      }

      int entryCount = 0;
      // Each pass looks at the top node: it descends left first, then adds the node's own entries,
      // then descends right, then pops. Example: a root R with only a left child L pushes L, adds
      // L, pops L, adds R and pops R, so the map order is L then R.
      while (!stack.isEmpty()) {
        Entry o = (Entry)stack.peek();
        if (o.left != null) {
          stack.push(o.newEntry(o.left));
          o.left = null;
        } else if (!o.isTraversed()) {
          // putAll returns how many entries the node added, which is what is compared with size at
          // the end.
          entryCount += o.putAll(data.theMap);
          o.setTraversed();
        } else if (o.right != null) {
          stack.push(o.newEntry(o.right));
          o.right = null;
        } else {
          stack.pop();
        }
      }

      // A mismatch between the entries walked and the size field fails initialization with
      // AnalyzerException.
      if (entryCount != size)
        throw new AnalyzerException("TreeMapWrapper.initialize() was expecting {0} entries, found {1}", new Object[] { new Integer(size), new Integer(entryCount) });
    }
  };

  /** Holder for the expanded TreeMap data */
  private Data160 data;

  /** The expanded TreeMap */
  class Data160 extends TreeMapWrapper.Data {

    /**
     * A LinkedHashMap keeps insertion order, so keySet and entrySet iterate in the tree's in-order
     * sequence.
     */
    final Map theMap = new LinkedHashMap();

    Data160(int size) {}

    public int size() {
      return theMap.size();
    }

    public ObjectWrapper get(ObjectWrapper key) {
      return (ObjectWrapper)theMap.get(key);
    }

    public Set keySet() {
      return theMap.keySet();
    }

    public Set entrySet() {
      return theMap.entrySet();
    }
  }

  public Data getData() throws DTFJException {
    initializationHelper.checkInitialization();
    return data;
  }

  /**
   * entrySet cannot declare DTFJException, so a failure from getData is rethrown as
   * IllegalStateException with the original kept as its cause.
   */
  public Set entrySet() {
    try {
      return getData().entrySet();
    } catch (DTFJException e) {
      IllegalStateException e2 = new IllegalStateException("Error during " + TreeMapWrapper.class.getSimpleName() + " initialization");
      e2.initCause(e);
      throw e2;
    }
  }

}
