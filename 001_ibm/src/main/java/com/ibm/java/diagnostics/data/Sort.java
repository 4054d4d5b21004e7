package com.ibm.java.diagnostics.data;

/**
 * Sorts addresses handed to it in chunks, in ascending unsigned order.
 *
 */
public interface Sort {

  /**
   * Add a chunk of addresses and count their digits
   * @param data the chunk
   * @param count how many of its first entries to add
   */
  public void buildLSDMap( long[] data, int count );

  /**
   * Sort the addresses added so far
   */
  public void execute();

  /**
   * @return the addresses in ascending order, as sorted by the last execute()
   */
  public long[] getSortedData();

  /**
   * @return the addresses in the order they were added
   */
  public long[] getUnsortedData();
}
