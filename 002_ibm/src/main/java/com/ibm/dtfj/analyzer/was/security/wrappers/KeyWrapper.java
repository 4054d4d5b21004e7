package com.ibm.dtfj.analyzer.was.security.wrappers;

import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaObject;

/**
 * Abstraction of a 'key', which we define to be a byte [] array.
 * 
 * The identity string shows only a few bytes from each end of the
 * array; the rest is masked.
 */
public class KeyWrapper extends ObjectWrapper {


  /**
   * Controls how many key bytes are displayed in the identity string:
   * arrays of at least twice this size show half this many bytes (in hex)
   * from each end.
   */
  private static final int MAX_KEY_BYTES = 10;


  /**
   *  We verify that the ObjectWrapper we are wrapping actually looks
   *  like this wrapper's concrete type. If it doesn't, we throw the
   *  wobbly.
   */
  public void setParent(Object parent) {
    super.setParent(parent);

    // Verify that it looks like we think it should
    try {
      // The cast throws ClassCastException if the parent is not a JavaObject. Only the exact class
      // name "[byte" is accepted.
      JavaObject jo = (JavaObject) parent;
      String sig = jo.getJavaClass().getName();

      if ( !sig.equals("[byte") ) {
        //noinspection ThrowableInstanceNeverThrown
        throw new IllegalArgumentException("Attempting to initialize a KeyWrapper with an object of type "+sig);
      }
    } catch( DTFJException e ) {
      // Class name cannot be read, so the type is not checked
    }
  }

  /**
   * This uses the default display, but suppresses most of the 'key' hex
   * dump.
   */
  public String getIdentityString() throws DTFJException {
    StringBuffer buf = new StringBuffer(80);
    JavaObject jo = getJavaObjectValue();
    int size = jo.getArraySize();

    int printSize;

    // With MAX_KEY_BYTES at 10, an array of 20 or more bytes shows 5 bytes from each end. A
    // 12-byte array shows 3, and an array of under 4 bytes shows only the mask.
    if ( size >= 2*MAX_KEY_BYTES ) {
      printSize = MAX_KEY_BYTES/2;
    } else {
      printSize = size / 4; // at most a quarter of the bytes from each end
    }

    // Let's print out n bytes from the front
    if ( printSize > 0 ) {
      byte [] head = new byte[printSize];
      jo.arraycopy(0,head,0,printSize);

      for ( int i=0; i<printSize; i++ ) {
        String b = Integer.toHexString(head[i]&0xFF); // treat as unsigned
        if ( b.length() < 2 ) { // handle leading zeros
          buf.append("0");
        }
        buf.append(b);
      }
    }

    buf.append("..(masked)..");

    // Let's print out n bytes from the back
    if ( printSize > 0 ) {
      byte [] tail = new byte[printSize];
      // Starting at size-printSize shows the last printSize bytes. printSize is never more than
      // size/2, so the head and tail never overlap.
      jo.arraycopy(size-printSize, tail,0,printSize);

      for ( int i=0; i<printSize; i++ ) {
        String b = Integer.toHexString(tail[i]&0xFF); // treat as unsigned
        if ( b.length() < 2 ) { // handle leading zeros
          buf.append("0");
        }
        buf.append(b);
      }
    }

    return buf.toString();
  }


}
