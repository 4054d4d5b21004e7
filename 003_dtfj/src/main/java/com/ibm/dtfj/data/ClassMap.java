/*
 * Names each class by its address, then, as heap objects are visited, pairs each object with its
 * class's address and sums object sizes per class into a histogram. The histogram has one slot per
 * class in the tree and is sized on the first visit, so the tree must be set and filled before any
 * visit. J9DataModel meets this by calling setTree and seal before it walks the heap.
 */
package com.ibm.dtfj.data;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.messages.MessageTypeData;
import com.ibm.java.diagnostics.data.BasicMap;
import com.ibm.java.diagnostics.data.Tree;

import java.util.logging.Level;

/**
 * Caches useful information about Java classes
 *
 */
public class ClassMap extends BasicMap {

  private static final long serialVersionUID = 5588909473619537933L;

  public ClassMap( Tree tree ) {
    super( tree );
  }

  public ClassMap( Tree tree, int blockSize ) {
    super( tree, blockSize );
  }

  /**
   * Add a class to the map
   * 
   * @param jc
   */
  public void add( JavaClass jc ) {
    long address = jc.getID().getAddress();
    try {
      add( address, jc.getName() );
    } catch ( CorruptDataException e ) {
      // A class whose name cannot be read still gets an entry at its address, so that lookups by
      // address keep working.
      add( address, MessageTypeData.CORRUPT_CLASS.getMessage() );
    }
  }

  private long[] heapHistogram = null;

  /**
   * Marks the class for this JavaObject as in use
   * 
   * @param jo
   */
  public void visit( JavaObject jo ) {
    JavaClass jc = null;
    long size = 0;

    try {
      jc = jo.getJavaClass();
      size = jo.getSize();
    } catch ( Exception e ) {
      logger.log( Level.WARNING, MessageTypeData.ERROR_CLASS_CORRUPT.getMessage(), e );
      // If the class or size of an object cannot be read, the object adds neither a pair nor
      // bytes.
      return;
    }
    long key = jc.getID().getAddress();
    long value = jo.getID().getAddress();
    store( key, value );
    
    if(heapHistogram == null) {
      int nodeCount = tree.getItemCount();
      heapHistogram = new long[nodeCount];
    }
    int tindex = tree.find( key );
    // The slot is the class's position in the tree. For example, two objects of 24 and 40 bytes in
    // the same class add 64 to that slot.
    heapHistogram[tindex] += size;
  }

  /**
   * Sums all class slots, and returns 0 if no object has been visited yet.
   */
  public long getUsedHeap() {
    long total = 0;
    if(heapHistogram != null) {
      int i=0;
      while (i < heapHistogram.length) {
        total += heapHistogram[i++];
      }
      return total;
    }
    return total;
  }
  
  /**
   * The classID is the class's index in the tree, not a model ID.
   */
  public long getUsedHeap(int classID) {
    if(heapHistogram != null) {
      return heapHistogram[classID];
    }
    return 0L;
  }

  public boolean isHistogramAvailable() {
    if(heapHistogram != null) {
      return true;
    }
    return false;
  }
  
}
