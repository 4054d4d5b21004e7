package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.internal.interfaces.IObjectId;
import com.ibm.dtfj.analyzer.internal.interfaces.IObjectRefs;
import com.ibm.dtfj.analyzer.internal.interfaces.IObjectSize;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaObject;

/**
 * Container class for simple Java objects.
 */
public class ContainerObject extends BaseObject implements IObjectId, IObjectRefs, IObjectSize {
    /** Extra information attached to the container object */
    protected ContainerExtra cls;
    /** Total size of associated live objects */
    protected long size;
    /** Size of the object instance being tracked. */
    private int objSize;
    /** Base address of tracked object. */
    private long objID;

    /**
     * Build a container for a given object.
     * @param obj an underlying JavaObject or null for no backing.
     * @param id the unique ID for the object.
     * @return the new ContainerObject.
     */
    public static ContainerObject build(JavaObject obj, long id) {
        return new ContainerObject(obj,null,id);
    }

    /**
     * The key is the object's address, or 0 when there is no object or ID. Unbacked objects
     * therefore share one container.
     */
    public static ContainerObject build(JavaObject obj, Hashtab table) {
        ContainerObject ret = null;
        long id = obj!=null&&obj.getID()!=null?obj.getID().getAddress():0;
        ret = (ContainerObject)table.getObject(id);
        if (ret==null) {
            ContainerClass cls = null;
            ret = new ContainerObject(obj,cls,id);
            // The container is entered in the table before its class is built, so a recursive
            // build that reaches this id finds it instead of looping.
            table.putObject(ret);
            // Only backed objects have class information
            if (obj!=null) {
                try {
                    JavaClass jcls = obj.getJavaClass();
                    if(jcls!=null)
                    {
                        cls = ContainerClass.build(jcls,table); // Class may get built by this call
                    }
                }
                catch (Exception e) {
                }
            }
            // The facet is set only after the class build. If the class cannot be resolved, the
            // container keeps a null facet.
            ret.cls = cls;
        }
        return ret;
    }

    /**
     * Construct a container.
     * @param obj the JavaObject.
     * @param cls the related class, if any.
     * @param id the unique identifier of the object.
     */
    ContainerObject(JavaObject obj, ContainerClass cls, long id) {
        if (obj!=null) {
            try {
                // The size is truncated to int. An unreadable size falls back to 20, and an
                // unbacked container keeps 0.
                objSize = (int) obj.getSize();
            }
            catch (Exception e) {
                objSize = 20;
            }
        }
        this.cls = cls;
        objID = id;
    }

    /**
     * Copy constructor for the linked object.
     * @param obj the tracked object.
     */
    ContainerObject(ContainerObject obj) {
        super(obj);
        // The copy shares the same facet object rather than a duplicate.
        cls = obj.cls;
        size = obj.size;
        objSize = obj.objSize;
        objID = obj.objID;
    }

    public void addRefBy(ContainerObject obj) {
        addRelatedFrom(obj);
    }
    public int getRefByCount() {
        return getTotalRelatedFrom();
    }
    public long getRefBy(int indx) {
        return ((ContainerObject)getRelatedFrom(indx)).getID();
    }
    public ContainerObject getRefByObject(int indx) {
        return (ContainerObject) getRelatedFrom(indx);
    }

    public void setClass(ContainerClass c) {
        // This always throws. The facet is attached through the cls field by the build methods.
        throw new RuntimeException("Obsolete");
    }
    public String getClassname() {
        if (cls!=null) {
            return cls.getClassname(this);
        }
        else {
            return "null cls";
        }
    }
    public void setClassScanner(ClassScanner s) {
        throw new RuntimeException("Obsolete");
    }
    public ClassScanner getClassScanner() {
        if (cls!=null) {
            return cls.getClassScanner(this);
        }
        else {
            return null;
        }
    }

    public boolean equals(Object obj) {
        // Equality depends only on the ID, so all containers with id 0 are equal.
        if (obj instanceof ContainerObject) {
            return this.getID() == ((ContainerObject)obj).getID();
        }
        return false;
    }

    public int hashCode() {
        // Only the low 32 bits of the address are kept. For example, 0x100000010 hashes to 0x10,
        // which stays consistent with equals.
        return (int) getID();
    }

    public long getID() {
        return objID;
    }

    public void addRef(ContainerObject ref) {
        addRelatedTo(ref);
    }

    public int getRefCount() {
        return getTotalRelatedTo();
    }

    public long getRef(int indx) {
        return ((ContainerObject)getRelatedTo(indx)).getID();
    }

    public ContainerObject getRefObject(int indx) {
        return (ContainerObject) getRelatedTo(indx);
    }

    public void check() {
    }

    /**
     * Get the size of the object.
     * @return the size.
     */
    public long getObjectSize() {
        return objSize;
    }

    /**
     * Set the size of the object.
     * @param size the size.
     */
    public void setObjectSize(long size) {
        // The guard keeps the narrowing cast below from wrapping sizes above 2147483647.
        if (size>Integer.MAX_VALUE) {
            throw new RuntimeException("Object too large "+size);
        }
        objSize = (int)size;
    }

    /**
     * Get the effective size of the object's associated objects.
     * @return the size.
     */
    public long getSize() {
        return size;
    }

    /**
     * Set the effective size of the object.
     * @param s the size of the object.
     */
    public void setEffectiveSize(long s) {
        size = s;
    }

    // No recursion into referenced objects
    public long getSize(int lev) {
        // A size of 0 means the effective size has not been set, so the object's own size is used.
        // lev is not consulted.
        if (size == 0) {
            try {
                size = objSize;
            }
            catch (Exception e) {
                if (size == 0) {
                    size = 1;
                }
                System.out.println("Exception in getSize "+e);
                e.printStackTrace();
            }
            for (int i=0;i<getRefCount();i++) {
            }
        }
        return size;
    }

    /**
     * Recursion is bounded by maxlev rather than by visited tracking, so a reference cycle is
     * printed repeatedly up to that depth.
     */
    private void showRefs(Hashtab table, int lev, int maxlev) {
        for (int i = 0; i < getRefCount(); i++) {
            ContainerObject obj = getRefObject(i);
            obj.showInfo(lev+1);
            if (lev<maxlev) {
                obj.showRefs(table,lev+1,maxlev);
            }
        }
    }

    private void showInfo(int lev) {
        // Each level is indented by two spaces.
        for (int i=0;i<lev;i++) {
            System.out.print("  ");
        }
        String name = "ERROR";
        int len = getRefCount();
        try {
            if (cls!=null) {
                name = cls.getClassname(this);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println(getID()+" size "+size+" "+name+" refs "+len);
    }
    public String fullString() {
        String name = "No class";
        int len = getRefCount();
        try {
            if (cls!=null) {
                name = cls.getClassname(this);
            }
        }
        catch (Exception e) {
            System.out.println("Exception in fullString "+e);
        }
        // The result has the form "name [refs] size", for example "Thing [2] 48".
        return name+" ["+len+"] "+size;
    }

    public String toString() {
        return fullString();
    }
}
