package com.ibm.java.diagnostics.data;

import java.io.Serializable;

/**
 * A sorted, indexed set of addresses: each address held has an index, its place in ascending
 * order. Addresses are compared as unsigned numbers, as the addresses of a dump are.
 *
 */
public interface Tree extends Serializable {

  /**
   * Load the tree with addresses, replacing what it held
   * @param values addresses in ascending (unsigned) order
   */
  public void bulkLoad( long[] values );

  /**
   * Find the index of an address
   * @param value the address
   * @return the index of the address, or -1 if the tree doesn't hold it
   */
  public int find( long value );

  /**
   * Get the address at an index
   * @param index from 0 to getItemCount() - 1
   * @return the address
   * @throws IllegalArgumentException if no address has this index
   */
  public long getValue( int index );

  /**
   * @return the number of addresses held
   */
  public int getItemCount();
}
