/*
 * Records each class loader under the address of its own heap object, with the loader's string
 * form as the value, and then pairs each loader-object address with the addresses of the classes
 * it defines. Unreadable data in either step is logged as a warning, and that loader or class is
 * skipped.
 */
package com.ibm.dtfj.data;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.messages.MessageTypeData;
import com.ibm.java.diagnostics.data.BasicMap;
import com.ibm.java.diagnostics.data.Tree;

import java.util.logging.Level;

public class ClassLoaderMap extends BasicMap {

  private static final long serialVersionUID = -8332470486176343084L;

  public ClassLoaderMap( Tree tree ) {
    super( tree );
  }

  public ClassLoaderMap( Tree tree, int blockSize ) {
    super( tree, blockSize );
  }

  /**
   * Add a classloader to the map
   * @param loader
   */
  public void add( JavaClassLoader loader ) {
    try {
      // The key is the address of the loader's heap object. If that object is corrupt, the loader
      // is not added at all.
      long address = loader.getObject().getID().getAddress();
      add( address, loader.toString() );
    } catch ( CorruptDataException e ) {
      logger.log( Level.WARNING, MessageTypeData.ERROR_CLASSLOADER_STORE.getMessage(), e );
    }
  }


  /**
   * Marks the classloader of this class as in use
   * @param jc
   */
  public void visit( JavaClass jc ) {
    JavaClassLoader jl = null;

    try {
      // If no loader is returned, the dereference on the next line throws, and the broad catch
      // logs the failure instead of storing anything.
      jl = jc.getClassLoader();
      // The key matches the one used in add, so a class is linked to the same entry as its loader.
      long key = jl.getObject().getID().getAddress();
      long value = jc.getID().getAddress();
      store( key, value );
    } catch ( Exception e ) {
      logger.log( Level.WARNING, MessageTypeData.ERROR_CLASSLOADER_CORRUPT.getMessage(), e );
    }
  }

}
