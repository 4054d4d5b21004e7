package com.ibm.dtfj.analyzer.was.security.wrappers;

import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaObject;

/**
 *  Wraps a com/ibm/ws/security/util/ByteArray; its 'byteArray' field
 *  is shown masked, as a key.
 */
public class SecurityByteArrayWrapper extends ObjectWrapper {


  /**
   *  We verify that the ObjectWrapper we are wrapping actually looks
   *  like this wrapper's concrete type. If it doesn't, we throw the
   *  wobbly.
   */
  public void setParent(Object parent) {
    super.setParent(parent);

    // Verify that it looks like we think it should
    try {
      // Only the exact class name is accepted, whereas several other wrappers here test with
      // isInstanceOf.
      JavaObject jo = (JavaObject) parent;
      String sig = jo.getJavaClass().getName();

      if ( !sig.equals("com/ibm/ws/security/util/ByteArray") ) {
        //noinspection ThrowableInstanceNeverThrown
        throw new IllegalArgumentException("Attempting to initialize a SecurityByteArrayWrapper with an object of type "+sig);
      }
    } catch( DTFJException e ) {
      // Class name cannot be read, so the type is not checked
    }
  }


  public String getIdentityString() throws DTFJException {
    // The result has the form ByteArray(<masked bytes>).
    StringBuffer buf = new StringBuffer();

    buf.append("ByteArray(");
    // Wrapping the field in KeyWrapper leaves all but a few bytes at each end masked in the
    // identity string.
    ObjectWrapper byteArray = getValueAtPath("byteArray", KeyWrapper.class.getName());
    buf.append(IdentityStringHelper.buildIdentString(byteArray));
    buf.append(")");

    return buf.toString();
  }

}
