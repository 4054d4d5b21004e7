/*
 * Records one heap object as a node in a reference graph: the object kept in thisCls (normally its
 * JavaClass), its own byte size, the IDs of objects it refers to, and a count of objects referring
 * to it. build chooses a subclass that stores the ID and refs as int or long values, depending on
 * the factory's addressing mode. getSize(table, lev) finds each referred object by ID in a
 * SimpleHashtable, sums their sizes recursively and caches the total in size, which getSize() then
 * returns. equals and hashCode depend only on getID.
 */
package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.internal.ClassNameHelper;
import com.ibm.dtfj.analyzer.internal.interfaces.IObjectId;
import com.ibm.dtfj.analyzer.internal.interfaces.IObjectSize;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaObject;

/**
 * This is a quick 'n' dirty class graph tracker
 */

public abstract class SimpleObject implements IObjectId,IObjectSize
{
  /**
   * Recursion cap for getSize; a call deeper than this returns the cached size, which is 0 if it
   * was never computed.
   */
  private static final int MAX_DEPTH = 500;
  
  /**
   * Size of this object alone; the size field holds the total including referred objects once
   * getSize has run.
   */
  private int objSize; // used for size calculation
  
  protected Object thisCls;
  protected int size;
  protected int refBy;

  static public SimpleObject build(JavaObject obj,long id,ObjectIDFactory fact)
  {
    // The int variant keeps the ID and each ref in 4 bytes instead of 8.
    if(fact.isIntAddressing())
      return new SimpleObjectInt(obj,id);
    else
      return new SimpleObjectLong(obj,id);
  }

  
  SimpleObject(JavaObject obj)
  { try
    { thisCls=obj.getJavaClass();
      // If the class or size cannot be read, the object is counted as 20 bytes.
      objSize=(int)obj.getSize();
    }
    catch(Exception e)
    { objSize=20;
    }
  }

  // for building classes representing system objects that are not JavaClass
  SimpleObject(Object obj,int size)
  { thisCls=obj;
    objSize=size;
  }
  
  public void setObject(Object obj)
  { thisCls=obj;
  }

  public Object getObject()
  { return thisCls;
  }
  
  
  /**
   * add a reference to this object
  */
  public void addRefBy()
  { refBy++;
  }

  /**
   * Get the number of references to this object
   * @return number of references
  */
  public int getRefByCount()
  { return refBy;
  }
  
  /**
   * The cast fails with ClassCastException if thisCls holds an object that is not a JavaClass.
   */
  public JavaClass getJavaClass() throws CorruptDataException
  { return (JavaClass)thisCls;
  }
  
  @Override
  public boolean equals(Object obj)
  { if(obj instanceof SimpleObject)
    { return (getID()==((SimpleObject)obj).getID());
    }
    return false;
  }
  
  /**
   * Casting to int keeps only the low 32 bits, so IDs differing only above that share a hash code
   * while equals still tells them apart.
   */
  @Override
  public int hashCode()
  { return (int)getID();
  }
  
  /**
   * Get the ID of this object
   * @return the id
   */
  public abstract long getID();
 
  public abstract void addRef(long id);
  public abstract int countRefs();
  
  public abstract long getRef(int indx);

  public abstract void check();

  /**
   * Get the memory reclaimed if this object was freed (including all referred objects)
   * @return size of contents, 0 if unknown
   */
  public long getSize()
  { return size;
  }  
    
  /**
   * Example: objSize 16 with refs to A (24) and B (8), neither having refs, gives size 16+24+8=48
   * on the first call; later calls return 48 without walking. Refs not found in the table add
   * nothing.
   */
  public long getSize(SimpleHashtable table,int lev)
  { if(lev<=MAX_DEPTH)
    { if(size==0)
      { // add up referred object sizes
        // Setting size before the loop means a cycle back to this object finds size non-zero and
        // returns the partial sum instead of recursing again; an object reached from several
        // referrers is added once per referrer.
        size=objSize;
        for(int i=0;i<countRefs();i++)
        { SimpleObject obj1=(SimpleObject)table.getObject(getRef(i));
          if(obj1!=null)
            size+=obj1.getSize(table,lev+1);
        }
      }
      return size;
    }
    else
      return size;
  }

  
  /**
   * Prints each referred object one level deeper, recursing while lev is below maxlev.
   */
  private void showRefs(SimpleHashtable table,int lev,int maxlev)
  {
    for(int i=0;i<countRefs();i++)
    { SimpleObject obj1=(SimpleObject)table.getObject(getRef(i));
      obj1.showInfo(lev+1);
      if(lev<maxlev)
        obj1.showRefs(table,lev+1,maxlev);
    } 
  }
  
  private void showInfo(int lev)
  { String name="ERROR";
    int len=countRefs();
    
    // Indents two spaces per level.
    for(int i=0;i<lev;i++)
      System.out.print("  ");
    try
    { if(thisCls instanceof JavaClass)
        name=ClassNameHelper.makeCanonicalName(((JavaClass)thisCls).getName());
    }
    catch(Exception e)
    { e.printStackTrace();
    }
    System.out.println( getID()+" size "+size+" "+name+" refs "+len);
  }
  
  @Override
  public String toString()
  { String name="No class";
    int len=countRefs();

    try
    { if(thisCls instanceof JavaClass)
      name=ClassNameHelper.makeCanonicalName(((JavaClass)thisCls).getName());
    }
    catch(Exception e)
    {
      System.out.println("Exception in fullString "+e);
    }
    // Gives text such as "java.lang.String [2] 48": class name, ref count, cached size.
    return name+" ["+len+"] "+size;
  }
  
  // 32 bit object table - 4 byte ID and 4 byte refs
  static class SimpleObjectInt extends SimpleObject
  {
    private int id;
    private int[] refs;
      
    SimpleObjectInt(JavaObject obj,long id)
    { super(obj);
      // Only the low 32 bits of the ID are kept.
      this.id=(int)id;
    }
    
    // for building system class objects that are not JavaClass instances
    public SimpleObjectInt(Object obj,int size,long id)
    { super(obj,size);
      this.id=(int)id;
    }
    
    @Override
    public long getID()
    { return id;
    }

    @Override
    public void addRef(long id)
    { if(id==0)
        throw new RuntimeException("add zero ref");
        if(id<=0)
        throw new RuntimeException("add -ve ref");
      if(refs==null)
      { refs=new int[1];
        refs[0]=(int)id;
      }
      else
      { int temp[]=new int[refs.length+1];
        // Each add copies the array into one a slot longer, so n adds copy about n²/2 elements in
        // total.
        System.arraycopy(refs,0,temp,0,refs.length);
        temp[refs.length]=(int)id;
        refs=temp;
      }
    }
   
    @Override
    public int countRefs()
    {
      if(refs==null)
        return 0;
      return refs==null?0:refs.length;
    }

    @Override
    public long getRef(int indx)
    { return refs[indx];
    }
    
    @Override
    public void check()
    {
      // A null array means no refs, so there is nothing to check.
      if(refs==null)
        return;
      for(int i=0;i<refs.length;i++)
      { if(refs[i]==0)
          throw new RuntimeException(" zero ref");
      }
    }
  }
    
  /**
   * Stores the full 64-bit ID and refs in long values.
   */
  static class SimpleObjectLong extends SimpleObject
  {
    private long id;
    private long[] refs;
    
    SimpleObjectLong(JavaObject obj,long id)
    { super(obj);
      this.id=id;
    }

    // for building system class objects that are not JavaClass instances
    public SimpleObjectLong(Object obj,int size,long id)
    { super(obj,size);
      this.id=id;
    }

    @Override
    public long getID()
    { return id;
    }

    @Override
    public void addRef(long id)
    { if(id==0)
      throw new RuntimeException("add zero ref");
      if(id<0)
      throw new RuntimeException("add -ve ref");
      if(refs==null)
      { refs=new long[1];
        refs[0]=id;
      }
      else
      { long temp[]=new long[refs.length+1];
        System.arraycopy(refs,0,temp,0,refs.length);
        temp[refs.length]=id;
        refs=temp;
      }
    }
   
    @Override
    public int countRefs()
    { return refs==null?0:refs.length;
    }

    @Override
    public long getRef(int indx)
    { return refs[indx];
    }    
   @Override
   public void check()
    {
      if(refs==null)
        return;
      // Throws on the first ref equal to zero.
      for(int i=0;i<refs.length;i++)
      { if(refs[i]==0l)
          throw new RuntimeException(" zero ref");
      }
    }
    
  }
  
}
