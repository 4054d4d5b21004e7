package com.ibm.java.diagnostics.data;

/**
 * Least significant digit radix sort of addresses, a byte a digit. The digit counts are built as
 * the chunks come in, so execute() only distributes; a byte that is the same in every address
 * needs no pass.
 *
 */
public class RadixSortLSD implements Sort {

  private static final int DIGITS = 8;
  private static final int RADIX = 256;

  private final int rangeSize;
  private long[] data;
  private int size = 0;
  private long[] sorted = new long[0];
  private final int[][] counts = new int[DIGITS][RADIX];

  /**
   * @param rangeSize the size of the chunks the caller hands in; the buffer grows by it
   */
  public RadixSortLSD( int rangeSize ) {
    this.rangeSize = rangeSize;
    this.data = new long[rangeSize];
  }

  public void buildLSDMap( long[] range, int count ) {
    if ( size + count > data.length ) {
      long[] grown = new long[data.length + Math.max( rangeSize, count )];
      System.arraycopy( data, 0, grown, 0, size );
      data = grown;
    }
    for ( int i = 0; i < count; i++ ) {
      long value = range[i];
      data[size++] = value;
      for ( int d = 0; d < DIGITS; d++ ) {
        counts[d][digit( value, d )]++;
      }
    }
  }

  public void execute() {
    long[] from = getUnsortedData();
    long[] to = new long[size];
    int[] start = new int[RADIX];
    for ( int d = 0; d < DIGITS; d++ ) {
      int[] count = counts[d];
      if ( size == 0 || count[digit( from[0], d )] == size ) {
        continue;
      }
      int position = 0;
      for ( int b = 0; b < RADIX; b++ ) {
        start[b] = position;
        position += count[b];
      }
      for ( int i = 0; i < size; i++ ) {
        long value = from[i];
        to[start[digit( value, d )]++] = value;
      }
      long[] swap = from;
      from = to;
      to = swap;
    }
    sorted = from;
  }

  private static int digit( long value, int d ) {
    return (int) ( value >>> ( d * 8 ) ) & 0xff;
  }

  public long[] getSortedData() {
    return sorted;
  }

  public long[] getUnsortedData() {
    long[] result = new long[size];
    System.arraycopy( data, 0, result, 0, size );
    return result;
  }
}
