package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.internal.Named;
import com.ibm.dtfj.analyzer.internal.Numbered;

import java.lang.reflect.Array;
import java.util.Iterator;

/**
 * 
 * This is a basic vector class including some numbered object helpers
 *
 */
public class SimpleVector
{ // helpers - return the index or -1 if not found
  
  /**
   * Matching is by identity, not equals. If obj is already present, its index is returned even
   * when no slot is free. Otherwise obj goes into the first null slot. -1 means there was no free
   * slot or the array was null.
   */
  public static int addUniqueObject(Object[] vect,Object obj)
  // insert an object at the first available slot, else return -1
  // note - does not expand any vector - must be pre-allocated and a slot free
  { if(obj==null)
      throw new RuntimeException("Null object");

    int slot=-1;
    // findObject part
    if(vect!=null)
    { for(int i=0;i<vect.length;i++)
      { if(vect[i]==obj)
          return i;
        if(vect[i]==null&&slot<0)
          slot=i; // found place to insert
      }
      if(slot>=0)
      { vect[slot]=obj;
        return slot;
      }
    }
    return -1;
  }

  
  public static int addObject(Object[] vect,Object obj)
  // insert an object at the first available slot, else return -1
  // note - does not expand any vector - must be pre-allocated and a slot free
  { if(obj==null)
      throw new RuntimeException("Null object");

    if(vect!=null)
    { for(int i=0;i<vect.length;i++)
      { if(vect[i]==null)
        { vect[i]=obj;
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * When no slot is free, the entry at index 0 is dropped, the rest shift down one, and obj goes
   * in the last slot. For example, [A,B,C] plus D gives [B,C,D].
   */
  public static int appendObject(Object[] vect,Object obj)
  { int slot=addObject(vect,obj);

    // A zero-length array makes addObject return -1 and has no slot 0 to drop.
    if(vect.length==0)
      throw new RuntimeException("Zero length vector");

    if(slot==-1)
    { // compress and then we add at the end
      vect[0]=null;
      compressNullSlots(vect);
      slot=vect.length-1;
      vect[slot]=obj;
    }
    return slot;
  }
  
  
  
  public static Object[] addObjectOrExtend(Object[] vect,Object obj)
  // add an object at the first available emtpy, else extend the vector
  // vector must not be null (but can be empty)
  { if(addObject(vect,obj)>=0)
      return vect;
    // need to extend
    if(vect==null)
      throw new RuntimeException("Null vector - can't extend");

    // The runtime component type is reused, so a String[] passed in comes back as a String[] and
    // can be cast back.
    Class componentType=vect.getClass().getComponentType();
    // The array grows by one slot per call.
    Object[] newvect=(Object[])Array.newInstance(componentType,vect.length+1);

    System.arraycopy(vect,0,newvect,0,vect.length);
    newvect[newvect.length-1]=obj;
    return newvect;
  }

  /**
   * Ensure that the array has a size of at least 'size' 
   * @param vect
   * @param size desired size
   * @return array of the desired size
   */
  public static Object[] ensureCapacity(Object[] vect,int size)
  { if(vect==null)
      throw new RuntimeException("Null vector - can't extend");
    
    // The same array is returned when it is already large enough. Otherwise a copy is returned
    // whose extra slots are null.
    if(vect.length>=size)
      return vect;
    
    Class componentType=vect.getClass().getComponentType();
    Object[] newvect=(Object[])Array.newInstance(componentType,size);
    System.arraycopy(vect,0,newvect,0,vect.length);
    return newvect;
  }

  
  public static String[] addStringItem(String[] vect,String obj)
  { if(addObject(vect,obj)>=0)
      return vect;
    // need to extend
    if(vect==null)
      throw new RuntimeException("Null vector - can't extend");

    String[] newvect=new String[vect.length+1];
    System.arraycopy(vect,0,newvect,0,vect.length);
    newvect[newvect.length-1]=obj;
    return newvect;
  }

  
  /**
   * The remaining entries keep their order and the freed slots end up null at the tail. For
   * example, deleting X from [A,X,B,X] gives [A,B,null,null] and returns 2. opos is the next write
   * position.
   */
  public static  int deleteObjectAndCompress(Object[] vect,Object obj)
  // remove an object and compress - return number found (normally 1)
  { if(vect==null)
      return 0;
    int ans=0;
    int opos=0;
    for(int i=0;i<vect.length;i++)
    { if(vect[i]==obj)
      { vect[i]=null;
        ans++;
      }
      else
      { if(i>opos)
        { vect[opos++]=vect[i];
          vect[i]=null;
        }
        else
          opos++;
      }
    }
    return ans;
  }

  public static  int deleteObject(Object[] vect,Object obj)
  { // same as above, but without compressing
    if(vect==null)
      return 0;

    int ans=0;

    for(int i=0;i<vect.length;i++)
    { if(vect[i]==obj)
      { vect[i]=null;
          ans++;
      }
    }
    return ans;
  }



  /**
   * [null,A,null,B] becomes [A,B,null,null] and the call returns 2.
   */
  public static int compressNullSlots(Object[] vect)
  { // remove any null slots and compress - return number found
    if(vect==null)
      return 0;
    int ans=0;
    int opos=0;
    for(int i=0;i<vect.length;i++)
    { if(vect[i]==null)
      { ans++;
      }
      else
      { if(i>opos)
        { vect[opos++]=vect[i];
          vect[i]=null;
        }
        else
          opos++;
      }
    }
    return ans;
  }

  public static int countItems(Object[] vect)
  //  count the non-null slots
  { if(vect==null)
      return 0;
    int ans=0;
    for(int i=0;i<vect.length;i++)
    { if(vect[i]!=null)
        ans++;
    }
    return ans;
  }

  /**
   * Non-null entries are packed from index 0. Slots in dest past the copied count keep their old
   * contents.
   */
  public static Object[] copyNonNullSlots(Object[] src,Object[] dest)
  // copy all non-null slots from src to dest, return dest
  // WARNING: no check to ensure dest is large enough to hold all items copied
  { if(src==null)
      return dest;
    int opos=0;
    for(int i=0;i<src.length;i++)
    { if(src[i]!=null)
        dest[opos++]=src[i];
    }
    return dest;
  }
  
  
  public static int findNullSlot(Object[] vect)
  { // first slot that is null
    if(vect==null)
      return -1;
    for(int i=0;i<vect.length;i++)
    { if(vect[i]==null)
        return i;
    }

    return -1;
  }

  /**
   * The distinct negative codes let callers tell a null array or null item apart from a plain
   * miss.
   */
  public static int findObject(Object[] vect,Object item)
  // find the index of the first occurrence of object
  //  -2 is vector is null
  //  -3 if item is null;
  //  -1 if not found;
  { if(vect==null)
      return -2;

    if(item==null)
      return -3;

    for(int i=0;i<vect.length;i++)
    { if(vect[i]==item)
        return i;
    }

    return -1;
  }

  public static Named findByName(Named[] vect,String name)
  // find an object by name
  { if(vect==null)
      return null;

    // A null name never matches.
    for(int i=0;i<vect.length;i++)
    { if(vect[i]!=null&&vect[i].getName().equals(name)) return vect[i];
    }

    return null;
  }
  
  public static int findIndexByName(Named[] vect,String name)
  // find index of object at with name
  { if(vect==null)
      return -1;

    for(int i=0;i<vect.length;i++)
    { if(vect[i]!=null&&vect[i].getName().equals(name)) return i;
    }

    return -1;
  }

  public static int findIndexByName(String[] vect,String name)
  // find index of object at with name
  { if(vect==null)
    return -1;
  
    for(int i=0;i<vect.length;i++)
    { if(vect[i]!=null&&vect[i].equals(name)) return i;
    }
  
    return -1;
  }

  public static Numbered findByNumber(Numbered[] vect,int num)
  // find an object by number
  { if(vect==null)
    return null;
    
    for(int i=0;i<vect.length;i++)
    { if(vect[i]!=null&&vect[i].getNumber()==num) return vect[i];
    }
    
    return null;
  }
  
  public static int findIndexByNumber(Numbered[] vect,int num)
  // find index of object at with number
  { if(vect==null)
    return -1;
    
    for(int i=0;i<vect.length;i++)
    { if(vect[i]!=null&&vect[i].getNumber()==num) return i;
    }
    
    return -1;
  }

  /**
   * While scanning, each slot takes the entry before it. A hit at i therefore shifts slots 0 to
   * i-1 down one and puts the hit at 0. For example, looking up C in [A,B,C,D] gives [C,A,B,D].
   */
  public static Numbered findByNumberLRU(Numbered[] vect,int num)
  // find an object by number and move it to position zero (LRU mode)
  { if(vect==null)
      return null;
    
    // The array needs at least one slot, since slot 0 is read before the loop.
    Numbered prev=vect[0];
    if(findIndexByNumber(vect,num)<0)
      return null;
    
    for(int i=0;i<vect.length;i++)
    { if(vect[i]!=null&&vect[i].getNumber()==num)
      { // move to front
        vect[0]=vect[i];
        vect[i]=prev;
        return vect[0];
      }
      Numbered temp=vect[i];
      vect[i]=prev;                 
      prev=temp;
    }
    
    return null;
  }

  public static Object findObjectLRU(Object[] vect,Object obj)
  // move the found object to position zero (LRU mode)
  // will not find null entries
  { if(vect==null)
      return null;
    
    Object prev=vect[0];
    if(findObject(vect,obj)<0)
      return null;
    
    for(int i=0;i<vect.length;i++)
    { if(vect[i]==obj)
      { // move to front
        vect[0]=vect[i];
        vect[i]=prev;
        return vect[0];
      }
      Object temp=vect[i];
      vect[i]=prev;                 
      prev=temp;
    }
    return null;
  }

  
  public static Object[] concatenate(Object[] vect1,Object[] vect2)
  { // note - vector 2 must be the same type as vector 1
    if(vect1!=null&&vect2!=null)
    {
      // The elements of vect2 must be storable in vect1's component type, or arraycopy throws
      // ArrayStoreException.
      Class componentType=vect1.getClass().getComponentType();
      int len1=vect1.length;
      int len2=vect2.length;
      Object[] ret=(Object[])Array.newInstance(componentType,len1+len2);
      System.arraycopy(vect1,0,ret,0,len1);
      System.arraycopy(vect2,0,ret,len1,len2);
      return ret;
    }
    else
      throw new RuntimeException("Vectors must not be null");
  }

  
  /**
   * Both inputs are compressed in place, so the caller's arrays come back with their nulls moved
   * to the end.
   */
  public static Object[] concatenateNonNull(Object[] vect1,Object[] vect2)
  { // note - vector 2 must be the same type as vector 1
    if(vect1!=null&&vect2!=null)
    {
      // all vectors compacted first
      Class componentType=vect1.getClass().getComponentType();

      // compress the vectors
      int len1=vect1.length-compressNullSlots(vect1);
      // The length used is the array length minus its nulls. For example, a length-5 array with 2
      // nulls contributes 3 entries.
      int len2=vect2.length-compressNullSlots(vect2);

      Object[] ret=(Object[])Array.newInstance(componentType,len1+len2);
      System.arraycopy(vect1,0,ret,0,len1);
      System.arraycopy(vect2,0,ret,len1,len2);
      return ret;
    }
    else
      throw new RuntimeException("Vectors must not be null");
  }
  
  /**
   * Every entry must be non-null, because getName is called on each one.
   */
  public static String[] toStringVector(Named[] vect)
  { if(vect==null)
      return new String[0];
    String[] ret=new String[vect.length];
    for(int i=0;i<vect.length;i++)
      ret[i]=vect[i].getName();
    return ret;
  }
  
  public static String toString(Object[] vect)
  //  dump a vector to a string
  { StringBuffer temp=new StringBuffer();
    
    if(vect==null)
      temp.append("null");
    else
    { temp.append("[");
      for(int i=0;i<vect.length;i++)
      { if(vect[i]!=null)
        { if(i>0)
            temp.append(",");
          temp.append(vect[i].toString());
        }
        else
          temp.append(i>0?",null":"null");
      }
      temp.append("]");
    }
    
    return temp.toString();    
  }
  
/**
 * Get a string representation of a char array
 * @param  data  data to output
 * @return  String representation
 */
  public static String toString(char[] data) {
	  StringBuffer buf = new StringBuffer();
	  if (data == null) {
		  buf.append("null");
	  } else {
		  buf.append("[");
		  // An empty array prints as "[length=0]", so it differs from the output for null.
		  if (data.length == 0) {
			  buf.append("length=0");
		  }
		  for (int i = 0; i < data.length; i++) {
			  if (i > 0) {
				  buf.append(", ");
			  }
			  buf.append(data[i]);
		  }
		  buf.append("]");
	  }
	  return buf.toString();
  }
  
/**
 * Get a string representation of a byte array
 * @param  data  data to output
 * @return  String representation
 */
  public static String toString(byte[] data) {
	  StringBuffer buf = new StringBuffer();
	  if (data == null) {
		  buf.append("null");
	  } else {
		  buf.append("[");
		  if (data.length == 0) {
			  buf.append("length=0");
		  }
		  for (int i = 0; i < data.length; i++) {
			  if (i > 0) {
				  buf.append(", ");
			  }
			  buf.append(Byte.toString(data[i]));
		  }
		  buf.append("]");
	  }
	  return buf.toString();
  }
  
/**
 * Get a string representation of a short array
 * @param  data  data to output
 * @return  String representation
 */
  public static String toString(short[] data) {
	  StringBuffer buf = new StringBuffer();
	  if (data == null) {
		  buf.append("null");
	  } else {
		  buf.append("[");
		  if (data.length == 0) {
			  buf.append("length=0");
		  }
		  for (int i = 0; i < data.length; i++) {
			  if (i > 0) {
				  buf.append(", ");
			  }
			  buf.append(Short.toString(data[i]));
		  }
		  buf.append("]");
	  }
	  return buf.toString();
  }
  
/**
 * Get a string representation of a int array
 * @param  data  data to output
 * @return  String representation
 */
  public static String toString(int[] data) {
	  StringBuffer buf = new StringBuffer();
	  if (data == null) {
		  buf.append("null");
	  } else {
		  buf.append("[");
		  if (data.length == 0) {
			  buf.append("length=0");
		  }
		  for (int i = 0; i < data.length; i++) {
			  if (i > 0) {
				  buf.append(", ");
			  }
			  buf.append(Integer.toString(data[i]));
		  }
		  buf.append("]");
	  }
	  return buf.toString();
  }
  
/**
 * Get a string representation of a float array
 * @param  data  data to output
 * @return  String representation
 */
  public static String toString(float[] data) {
	  StringBuffer buf = new StringBuffer();
	  if (data == null) {
		  buf.append("null");
	  } else {
		  buf.append("[");
		  if (data.length == 0) {
			  buf.append("length=0");
		  }
		  for (int i = 0; i < data.length; i++) {
			  if (i > 0) {
				  buf.append(", ");
			  }
			  buf.append(Float.toString(data[i]));
		  }
		  buf.append("]");
	  }
	  return buf.toString();
  }
  
/**
 * Get a string representation of a long array
 * @param  data  data to output
 * @return  String representation
 */
  public static String toString(long[] data) {
	  StringBuffer buf = new StringBuffer();
	  if (data == null) {
		  buf.append("null");
	  } else {
		  buf.append("[");
		  if (data.length == 0) {
			  buf.append("length=0");
		  }
		  for (int i = 0; i < data.length; i++) {
			  if (i > 0) {
				  buf.append(", ");
			  }
			  buf.append(Long.toString(data[i]));
		  }
		  buf.append("]");
	  }
	  return buf.toString();
  }
  
/**
 * Get a string representation of a double array
 * @param  data  data to output
 * @return  String representation
 */
  public static String toString(double[] data) {
	  StringBuffer buf = new StringBuffer();
	  if (data == null) {
		  buf.append("null");
	  } else {
		  buf.append("[");
		  if (data.length == 0) {
			  buf.append("length=0");
		  }
		  for (int i = 0; i < data.length; i++) {
			  if (i > 0) {
				  buf.append(", ");
			  }
			  buf.append(Double.toString(data[i]));
		  }
		  buf.append("]");
	  }
	  return buf.toString();
  }
  
/**
 * Get a string representation of a String array
 * @param  data  data to output
 * @return  String representation
 */
  public static String toString(String[] data) {
	  StringBuffer buf = new StringBuffer();
	  if (data == null) {
		  buf.append("null");
	  } else {
		  buf.append("[");
		  if (data.length == 0) {
			  buf.append("length=0");
		  }
		  for (int i = 0; i < data.length; i++) {
			  if (i > 0) {
				  buf.append(", ");
			  }
			  // Each element is quoted, so a null element prints as "null" inside quotes.
			  buf.append("\"");
			  buf.append(data[i]);
			  buf.append("\"");
		  }
		  buf.append("]");
	  }
	  return buf.toString();
  }

  // dummy iterator routines
  static class SimpleIterator implements Iterator
  { 
    private Object[] vect;
    private int indx;
    
    SimpleIterator(Object[] vect)
    { this.vect=vect;
      // indx starts at -1 because next() increments before reading. remove() nulls the slot of the
      // last returned item instead of shortening the array.
      indx=-1;
    }
    
    @Override
    public boolean hasNext()
    { return indx<vect.length-1;
    }
    
    @Override
    public Object next()
    { return vect[++indx];
    }
    
    @Override
    public void remove()
    { vect[indx]=null;
    }
  }
  
  public static Iterator getIterator(Object[] vect)
  { return new SimpleIterator(vect);
  }
}
