package com.ibm.java.diagnostics.data;

import com.ibm.java.diagnostics.core.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Maps addresses to names, and the entries of a tree to the addresses stored against them (for
 * example the objects of each class). Names are added first; once the tree of the added
 * addresses is set, seal() indexes the names by tree index, and store() files addresses under
 * the tree index of their key.
 *
 */
public class BasicMap implements Serializable {

  private static final long serialVersionUID = 1645530939476385437L;

  private static final int DEFAULT_BLOCK_SIZE = 16;

  protected static final Logger logger = LoggerFactory.getLoggerFor( LoggerFactory.loggers.DTFJ );

  /** The tree whose indexes key the names and the stored addresses */
  protected Tree tree;
  /** The stored addresses of an entry grow by this many at a time */
  private final int blockSize;
  private final Map<Long, String> names = new HashMap<Long, String>();
  private int entries = 0;
  /** The names by tree index, built by seal() */
  private String[] indexedNames = new String[0];
  /** The addresses stored against each tree index, and how many each holds */
  private long[][] stored = null;
  private int[] storedCount = null;

  public BasicMap( Tree tree ) {
    this( tree, DEFAULT_BLOCK_SIZE );
  }

  public BasicMap( Tree tree, int blockSize ) {
    this.tree = tree;
    this.blockSize = blockSize;
  }

  public void setTree( Tree tree ) {
    this.tree = tree;
  }

  /**
   * Add a name for an address
   * @param address
   * @param name
   */
  public void add( long address, String name ) {
    names.put( address, name );
    entries++;
  }

  /**
   * @return the number of names added
   */
  public int getNumberOfEntries() {
    return entries;
  }

  /**
   * @param address
   * @return the name added for this address, or null
   */
  public String get( long address ) {
    return names.get( address );
  }

  /**
   * Index the names by the tree's indexes; call once the tree holds the added addresses.
   */
  public void seal() {
    indexedNames = new String[tree.getItemCount()];
    for ( int i = 0; i < indexedNames.length; i++ ) {
      indexedNames[i] = names.get( tree.getValue( i ) );
    }
  }

  /**
   * @param name
   * @return the tree indexes of the addresses with this name, in ascending order
   */
  public List<Integer> find( String name ) {
    List<Integer> result = new ArrayList<Integer>();
    for ( int i = 0; i < indexedNames.length; i++ ) {
      if ( name.equals( indexedNames[i] ) ) {
        result.add( i );
      }
    }
    return result;
  }

  /**
   * Store an address against the tree entry of a key
   * @param key an address the tree holds
   * @param value the address to store
   * @throws IllegalArgumentException if the tree doesn't hold the key
   */
  public void store( long key, long value ) {
    int index = tree.find( key );
    if ( index == -1 ) {
      throw new IllegalArgumentException( "0x" + Long.toHexString( key ) + " is not in the map" );
    }
    if ( stored == null ) {
      stored = new long[tree.getItemCount()][];
      storedCount = new int[stored.length];
    }
    long[] block = stored[index];
    if ( block == null || storedCount[index] == block.length ) {
      long[] grown = new long[storedCount[index] + blockSize];
      if ( block != null ) {
        System.arraycopy( block, 0, grown, 0, storedCount[index] );
      }
      stored[index] = grown;
    }
    stored[index][storedCount[index]++] = value;
  }

  /**
   * @param index a tree index
   * @return the number of addresses stored against it
   */
  public int getObjectCount( int index ) {
    if ( stored == null ) {
      return 0;
    }
    return storedCount[index];
  }

  /**
   * @param objectTree the tree of the stored addresses
   * @param index a tree index of this map
   * @return the objectTree indexes of the addresses stored against the index
   */
  public int[] getObjectIds( Tree objectTree, int index ) {
    int[] result = new int[getObjectCount( index )];
    for ( int i = 0; i < result.length; i++ ) {
      result[i] = objectTree.find( stored[index][i] );
    }
    return result;
  }
}
