package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.internal.RootBase;
import com.ibm.dtfj.analyzer.internal.RootDef;
import com.ibm.dtfj.analyzer.internal.RootLocal;
import com.ibm.dtfj.analyzer.internal.RootRegister;
import com.ibm.dtfj.analyzer.internal.interfaces.IObjectSize;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImageRegister;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaStackFrame;
import com.ibm.dtfj.java.JavaThread;

import java.util.Vector;

/**
 * A set of root objects, sorted in decreasing size order.
 */
public class RootSet
{
    /** Maximum number of roots to store in the set */
    private int maxSize;
    /** maintain the set in size order, largest first */
    private Vector roots = new Vector();
    /** Minimum size for an entry in the set, if overflowed */
    private long crntMin;
    
    /**
     * Create the RootSet with a given maximium size
     * @param maxSize maximum number of roots to store, 0 for no limit 
     */
    public RootSet(int maxSize)
    {
        super();
        // A positive value caps the set, and 0 keeps every root. A negative value means nothing is
        // ever stored, since low < maxSize never holds.
        this.maxSize = maxSize;
    }
    
    /**
     * Add a JavaLocal root
     * @param thr thread containing root
     * @param frame stack frame containing root
     * @param obj root object being referenced
     */
    public void addRoot(JavaThread thr,JavaStackFrame frame,IObjectSize obj)
    {
        // The size check runs before the root object is built, so rejected objects cost nothing
        // more.
        if (tooSmall(obj.getSize()))
            return;
        RootLocal def = new RootLocal(thr,frame,obj);
        addRoot(def,obj);
    }
    
    /**
     * Add a root held in a register
     * @param thr thread containing root
     * @param reg register containing root
     * @param obj root object being referenced
     */
    public void addRoot(JavaThread thr,ImageRegister reg,IObjectSize obj)
    {
        if (tooSmall(obj.getSize()))
            return;
        RootRegister def = new RootRegister(thr,reg,obj);
        addRoot(def,obj);
    }
    
    /**
     * Add a class root
     * @param cls class containing root
     * @param fld field containing root, null if fld not display
     * @param obj root object being referenced
     */
    public void addRoot(JavaClass cls,JavaField fld,IObjectSize obj)
    {
        if (tooSmall(obj.getSize()))
            return;
        RootDef def = new RootDef(cls,fld,obj);
        addRoot(def,obj);
    }

    /**
     * Fast check first to test if we have too many roots and the given
     * size is below the minimum required to be part of the set.
     * @param size size of object requested be inserted 
     */
    private boolean tooSmall(long size)
    {
        // Until the set holds maxSize roots, every object is accepted.
        if (roots.size() < maxSize)
            return false; 
        if (size < crntMin)
            return true;
        return false;
    }
    
    /**
     * Insert the root into the set, in the correct place by size (largest first)
     * @param def RootBase object - JavaLocal, Register or Class root
     * @param obj IObjectSize version of JavaObject
     */
    private void addRoot(RootBase def,IObjectSize obj)
    {
        long objSize = obj.getSize();
        
        // simple binary search for the correct insert place
        int low = 0;
        int high = roots.size();
        int point = 0;
        while (high > low)
        {
            point = (high+low)/2;
            long tsize = ((RootBase)roots.get(point)).getSize();
            // Roots are kept largest first, so the search moves right past every larger root and
            // stops at the first root of equal or smaller size. Ties go in front of existing equal
            // roots. For example, with sizes [100,50,50,10], inserting 50 gives low 1.
            if (objSize < tsize)
                low = point+1;
            else
                high = point;
        }
        // In a full set, low equals maxSize when the new object is smaller than every stored root,
        // e.g. maxSize 3 holding [100,50,10] and size 5, and it is not added. Otherwise the set
        // grows to maxSize+1 and the truncation below drops the smallest root from the end.
        if (maxSize == 0 || low < maxSize)
            roots.add(low,def);

        // if set is overflowed, truncate to the max size
        if (maxSize > 0 && roots.size() > maxSize)
            roots.setSize(maxSize);
    }
    
    /**
     * Display the roots until a minimum size or count has been displayed or the
     * set has been exhausted.  Roots are displayed in decreasing size order. 
     * @param report destination for output  
     * @param minSize minimum (object) size to display
     * @param minRoots minimum number of roots to display
     */
    public void showRoots(IAnalysisReport report,long minSize,int minRoots)
    {
        int ctr = 0;
        int corrupt = 0;
        for (int i=0; i<roots.size(); i++)
        {
            RootBase obj = (RootBase)roots.get(i);
            // Roots of at least minSize are always shown. Smaller ones are shown only until ctr
            // passes minRoots, so with minRoots 5 at least six roots are shown when the set has
            // them.
            if (ctr > minRoots && obj.getSize() < minSize)
                return;
            
            try
            {
                obj.addToReport(report);
            }
            catch (CorruptDataException e)
            {
                // A root that fails with corrupt data still counts toward ctr and so toward
                // minRoots.
                corrupt++;
            }
            ctr++;
        }
        if (corrupt > 0)
            report.printField("Total corrupt roots", corrupt);
    }
    
    /**
     * Count the roots at or above the size given
     * @param minSize minimum object size in bytes to count
     * @return number of roots with size >= minSize
     */
    public int countRoots(long minSize)
    {
        int ctr = 0;
        for (int i=0; i<roots.size(); i++)
        {
            long size = ((RootBase)roots.get(i)).getSize();
            // The set is in decreasing size order, so the first root below minSize ends the count.
            if (size < minSize)
                break;
            ctr++;
        }
        return ctr;
    }

    /**
     * Calculate the size of the largest root object in the currently calculated set
     * @return bytes used by largest object in set or 0 if set empty
     */
    public long maxRootSize()
    {
        if (roots.size() > 0)
        {
            // Index 0 is the largest root because insertion keeps decreasing size order.
            return ((RootBase)roots.get(0)).getSize();
        }
        return 0;
    }
    
    /**
     * Display the roots in a simple format
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer("[");
        
        for (int i=0; i<roots.size(); i++)
        {
            if (i > 0)
                buf.append(",");
            RootBase obj = (RootBase)roots.get(i);
            buf.append(obj);
        }
        buf.append("]");
        return buf.toString();
    }
    
    /**
     * Return the object at the given index 
     * @param indx index of the root in the set
     */
    public RootBase get(int indx)
    {
        // Vector.get throws ArrayIndexOutOfBoundsException for an index outside 0..size-1.
        RootBase ret = (RootBase)roots.get(indx);
        return ret;
    }
   
}
