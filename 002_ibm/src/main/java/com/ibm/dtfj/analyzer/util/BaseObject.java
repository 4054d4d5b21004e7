/*
 * A node of an object graph used in dominator calculations, holding a numeric identity, outgoing
 * and incoming references, and dominator and semi-dominator links. Each reference set is kept in
 * the smallest form that fits: null when empty, the node itself for one, a BaseObject array for a
 * few, and a Vector once the array has grown past MAX_LEN. Every add, count and get method
 * branches on that runtime type, so the two fields must hold only these forms and be changed only
 * through these methods or cleared to null.
 */
package com.ibm.dtfj.analyzer.util;

import java.util.Vector;

/**
 * 
 * It is important to keep this class as compact as possible in memory.
 *
 */
public class BaseObject {
  /**
   * An array longer than this many slots is moved to a Vector on the next add.
   */
  private static final int MAX_LEN = 10;
  private int dfsnum;
  /** Referenced Objects */
  protected Object relatedTo;
  /** Referencing Objects */
  protected Object relatedFrom;
  /** Used during Dominator calculations */
  protected BaseObject dominator;
  /** Used during Dominator calculations */
  protected BaseObject semiDominator;
  
  public BaseObject() {
  }

  /**
   * Copies field values only, so a Vector held in relatedTo or relatedFrom becomes the same
   * instance in both nodes, and adds to it through either node are seen by both.
   */
  protected BaseObject(BaseObject obj) {
    dfsnum = obj.dfsnum;
    relatedTo = obj.relatedTo;
    relatedFrom = obj.relatedFrom;
    dominator = obj.dominator;
    semiDominator = obj.semiDominator;    
  }
  
  public int getIdent() {
    return dfsnum;
  }
  
  public void setIdent(int ident) {
    dfsnum = ident;
  }  
  
  /**
   *  relatedTo is held as a single object, a small array or a Vector to minimize
   *  the memory usage of this field. A single reference is stored directly, a
   *  few references in an array, and once the array is longer than MAX_LEN it is
   *  converted to a Vector.
   */  
  public void addRelatedTo(BaseObject rel) {
    if (relatedTo==null) {
      relatedTo = rel;
    } else if (relatedTo instanceof Vector) {
      Vector v = (Vector)relatedTo;
      v.add(rel);
    } else if (relatedTo instanceof BaseObject) {
      // Second reference: turn the single stored node into a two-element array.
      BaseObject[] ret = new BaseObject[2];
      ret[0]=(BaseObject)relatedTo;
      ret[1]=rel;
      relatedTo = ret;
    } else if (((BaseObject[])relatedTo).length>MAX_LEN) {
      relatedTo = buildVector(relatedTo);      
      Vector v = (Vector)relatedTo;
      v.add(rel);
    } else {
      BaseObject[] set = (BaseObject[])relatedTo;
      // The result replaces the field because SimpleVector may hand back a different, larger
      // array.
      relatedTo = SimpleVector.addObjectOrExtend(set,rel);
    }
  } 
  
  private Vector buildVector(Object obj) {
    BaseObject[] objs = (BaseObject[])obj;
    Vector ret = new Vector(objs.length);
    for (int i=0; i<objs.length; i++) {
      if (objs[i]!=null) {
        ret.add(objs[i]);
      }
    }
    return ret;
  }

  /**
   * Uses the same storage scheme as addRelatedTo, applied to incoming references.
   */
  public void addRelatedFrom(BaseObject rel) {
    if (relatedFrom==null) {
      relatedFrom = rel;
    } else if (relatedFrom instanceof Vector) {
      Vector v = (Vector)relatedFrom;
      v.add(rel);
    } else if (relatedFrom instanceof BaseObject) {
      BaseObject[] ret = new BaseObject[2];
      ret[0]=(BaseObject)relatedFrom;
      ret[1]=rel;
      relatedFrom = ret;
    } else if (((BaseObject[])relatedFrom).length>MAX_LEN) {
      relatedFrom = buildVector(relatedFrom);      
      Vector v = (Vector)relatedFrom;
      v.add(rel);
    } else {
      BaseObject[] set = (BaseObject[])relatedFrom;
      relatedFrom = SimpleVector.addObjectOrExtend(set,rel);
    }    
  }
  
  public int getTotalRelatedTo() {
    if (relatedTo==null) {
      return 0;
    } else if (relatedTo instanceof BaseObject) {
      return 1;
    } else if (relatedTo instanceof Vector) {
      Vector v = (Vector)relatedTo;
      return v.size();
    } else {
      BaseObject[] set = (BaseObject[])relatedTo;
      // In array form the count is the array length, which includes any null slots the array
      // holds.
      return set.length;
    }
  }
  
  /**
   * For a single stored node only index 0 is valid. The Vector and array forms throw their own
   * index exceptions when out of range, and the array form returns null for an empty slot.
   */
  public BaseObject getRelatedTo(int indx) {
    if (relatedTo==null) {
      throw new RuntimeException("Out of range "+indx);
    } else if (relatedTo instanceof BaseObject) {
      if (indx==0) {
        return (BaseObject)relatedTo;
      } else {
        throw new RuntimeException("Out of range "+indx);
      }
    } else if (relatedTo instanceof Vector) {
      Vector v = (Vector)relatedTo;
      return (BaseObject)v.get(indx);
    } else {
      BaseObject[] set = (BaseObject[])relatedTo;
      return set[indx];
    }
  }

  public int getTotalRelatedFrom() {
    if (relatedFrom==null) {
      return 0;
    } else if (relatedFrom instanceof BaseObject) {
      return 1;
    } else if (relatedFrom instanceof Vector) {
      Vector v = (Vector)relatedFrom;
      return v.size();
    } else {
      BaseObject[] set = (BaseObject[])relatedFrom;
      return set.length;
    }
  }
  
  public BaseObject getRelatedFrom(int indx) {
    if (relatedFrom==null) {
      throw new RuntimeException("Out of range "+indx);
    } else if (relatedFrom instanceof BaseObject) {
      if (indx==0) {
        return (BaseObject)relatedFrom;
      } else {
        throw new RuntimeException("Out of range "+indx);
      }
    } else if (relatedFrom instanceof Vector) {
      Vector v = (Vector)relatedFrom;
      return (BaseObject)v.get(indx);
    } else {
      BaseObject[] set = (BaseObject[])relatedFrom;
      return set[indx];
    }
  }
  
  /**
   * Resetting to null puts the node back in the empty form, so the next add starts again with a
   * single stored reference.
   */
  public void clearRelatedTo() {
    relatedTo = null;
  }
  
  public void clearRelatedFrom() {
    relatedFrom = null;
  }
  
  public BaseObject getDominator() {
    return dominator;
  }
  
  public void setDominator(BaseObject d) {
    dominator = d;
  }
  
  public BaseObject getSemiDominator() {
    return semiDominator;
  }
  
  public void setSemiDominator(BaseObject d) {
    semiDominator = d;
  }  
}
