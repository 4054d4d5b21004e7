/*
 * Adds to a name counter the smallest, largest and mean element count of the arrays recorded
 * through addSize.
 */
package com.ibm.dtfj.analyzer.util;

public class ArrayCount extends CountedName {
  /**
   * Starts at MAX_VALUE so the first addSize sets it; if nothing is added, getMinElements returns
   * MAX_VALUE.
   */
  private int minElements = Integer.MAX_VALUE;
  private int maxElements;
  private int totalElements;
  
  public ArrayCount(String name) {
    super(name);    
  }
  
  public void addSize(int size) {
    increment();
    
    minElements = Math.min(minElements,size);
    maxElements = Math.max(maxElements,size);
    totalElements+=size;
  }

  public int getMinElements() {
    return minElements;
  }

  public int getMaxElements() {
    return maxElements;
  }
  
  public int getAverageElements() {
    if (getCount()==0) {
      return 0;
    } else {
      // Integer division truncates: sizes 3 and 4 give 3.
      return totalElements/getCount();
    }
  }
}
