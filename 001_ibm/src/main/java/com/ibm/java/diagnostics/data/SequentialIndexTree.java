package com.ibm.java.diagnostics.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree over a sorted array of addresses. The array is cut into leaves of leafSize addresses;
 * above them each level holds the first address of every node of the level below, and a node
 * groups up to order entries. A find descends the levels to one leaf and scans it; the index of
 * an address is its place in the array, so getValue needs no search.
 *
 */
public class SequentialIndexTree implements Tree {

  private static final long serialVersionUID = -2101937845533402915L;

  private final int order;
  private final int leafSize;
  private long[] values = new long[0];
  /**
   * levels.get(0) holds the first address of each leaf; each higher level holds the first entry
   * of each group of order entries below it. The top level has at most order entries.
   */
  private List<long[]> levels = new ArrayList<long[]>();

  /**
   * @param order the most entries a node above the leaves groups (at least 2)
   * @param leafSize the number of addresses in a leaf
   */
  public SequentialIndexTree( int order, int leafSize ) {
    this.order = order;
    this.leafSize = leafSize;
  }

  public void bulkLoad( long[] data ) {
    values = data.clone();
    levels = new ArrayList<long[]>();
    long[] level = firstOfEach( values, leafSize );
    levels.add( level );
    while ( level.length > order ) {
      level = firstOfEach( level, order );
      levels.add( level );
    }
  }

  private static long[] firstOfEach( long[] entries, int groupSize ) {
    long[] result = new long[( entries.length + groupSize - 1 ) / groupSize];
    for ( int i = 0; i < result.length; i++ ) {
      result[i] = entries[i * groupSize];
    }
    return result;
  }

  public int find( long value ) {
    if ( values.length == 0 ) {
      return -1;
    }
    // The top level is one node; below it, entry i of a level heads node i of the next one down.
    int node = 0;
    for ( int l = levels.size() - 1; l >= 0; l-- ) {
      long[] level = levels.get( l );
      int groupSize = ( l == levels.size() - 1 ) ? level.length : order;
      node = lastNotAbove( level, node * groupSize, Math.min( level.length, node * groupSize + groupSize ), value );
      if ( node == -1 ) {
        return -1;
      }
    }
    int end = Math.min( values.length, node * leafSize + leafSize );
    for ( int i = node * leafSize; i < end; i++ ) {
      if ( values[i] == value ) {
        return i;
      }
    }
    return -1;
  }

  /**
   * @return the last index in [start, end) whose entry is not above value, or -1
   */
  private static int lastNotAbove( long[] entries, int start, int end, long value ) {
    int result = -1;
    for ( int i = start; i < end && Long.compareUnsigned( entries[i], value ) <= 0; i++ ) {
      result = i;
    }
    return result;
  }

  public long getValue( int index ) {
    if ( index < 0 || index >= values.length ) {
      throw new IllegalArgumentException( "No entry " + index + " in a tree of " + values.length );
    }
    return values[index];
  }

  public int getItemCount() {
    return values.length;
  }
}
