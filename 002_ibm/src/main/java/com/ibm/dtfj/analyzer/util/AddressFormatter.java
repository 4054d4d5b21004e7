/*
 * Formats an address as 0x plus upper-case hex, zero-padded to 8 digits when it is below
 * 0x100000000 and to 16 when it is larger or negative; for example, 255 gives 0x000000FF.
 */
package com.ibm.dtfj.analyzer.util;

public class AddressFormatter 
{
  public static String toHexString(long addr)
  {
    String buf = Long.toHexString(addr).toUpperCase();
    int charwidth;
    if ( addr < 0 || addr >= 0x100000000L ) { // 8 bytes
      charwidth = 16;
    } else {
      charwidth = 8;
    }

    int bufwidth = buf.length();
    if (bufwidth < charwidth) {
      buf = ("0000000000000000").substring(0,charwidth - bufwidth) + buf;
    } else if (bufwidth > charwidth) {
      // conversion to string has widened it, so chop it
      buf = buf.substring(bufwidth - charwidth);
    }
    
    return "0x" + buf;    
  }
}
