package com.ibm.dtfj.analyzer.helpers.objectwrapper;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IMessageLogger;
import com.ibm.dtfj.analyzer.helpers.OneJavaClass;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build a map of all objects, indexed by their class. Keep track of some
 * of the instances per class.
 * 
 * @might discriminate not only by class, but also by generic parameters of the
 *        object
 */
public class ObjectFinder extends SimpleAnalyzerBean {
    
    /* (non-Javadoc)
     * @see com.ibm.dtfj.analyzer.ext.IAnalyzerBean#getVersion()
     */
    public String getVersion() {
        return "1.0.0.20071219";
    }
    
    /*
     * @see com.ibm.dtfj.analyzer.ext.IAnalyzerBean#getShortDescription()
     */
    public String getShortDescription() {
        return getString("ObjectFinder.ShortDesc");
    }
    
    public boolean isPrimaryAnalyzer() {
        return true;
    }
    
    public static ObjectFinder getInstance(IAnalyzerContext context, JavaRuntime parent) {
        return (ObjectFinder)getInstance(context, ObjectFinder.class.getName(), parent);
    }
    
    private JavaRuntime theJavaRuntime;
    
    public void setParent(Object parent) {
        // setParent is expected only once. It creates the pattern list, so addCachingPattern and
        // getMaxInstancesForClass need setParent to have run first.
        assert theJavaRuntime == null;
        super.setParent(parent);
        theJavaRuntime = (JavaRuntime)parent;
        
        // some reasonable number, don't cache too much
        cachedInstancePatterns = new ArrayList();
        // Default caching is up to 100 instances for classes under com., javax. and org. Other
        // classes get 0 unless a superclass matches or a pattern is added.
        cachedInstancePatterns.add(new CachedInstancePattern("^com\\..*", 100));
        cachedInstancePatterns.add(new CachedInstancePattern("^javax\\..*", 100));
        cachedInstancePatterns.add(new CachedInstancePattern("^org\\..*", 100));
    }
    
    public int getCachingPriority() { return 10; }
    
    /**
     * Find the first maxcount objects of the given class.
     * @param maxcount
     * @return a set of found JavaObject's
     * @throws DTFJException
     */
    public Set/*of JavaObject*/ findObjects(JavaClass cls, int maxcount) throws DTFJException {
        initialize();
        
        // The lookup depends on JavaClass equality with the classes recorded during the scan.
        ObjectInfo info = (ObjectInfo) objectsTable.get(cls);
        if (info == null) {
            getLogger().log
                (Level.FINEST, "findObjects({0}) - class not found in objectsTable", cls.getName());
            return new LinkedHashSet();
        } else if (info.maxCachedInstances <= 0) {
            getLogger().log
                (Level.FINEST, "findObjects({0}) - class found in objectsTable, but not caching instances", 
                        cls.getName());
            throw new AnalyzerException("findObjects({0}) - class found in objectsTable, but not caching instances",
                    new Object[]{ cls.getName() });
        } else if (info.instances == null || info.instances.isEmpty()) {
                return new LinkedHashSet();
        } else {
            int size = info.instances.size();
            // maxcount 0 means every cached instance, not every heap instance. The result is never
            // larger than the class's cache limit.
            if (maxcount == 0 || maxcount >= size) {
                return new LinkedHashSet(info.instances);
            } else {
                // The instances list keeps scan order, so this returns the earliest-scanned
                // maxcount objects.
                Set s = new LinkedHashSet(maxcount);
                for (int i=0; i<maxcount; i++) {
                    s.add(info.instances.get(i));
                }
                return s;
            }
        }
    }
    
    public int getObjectCount(JavaClass cls) throws DTFJException {
        initialize();
        
        ObjectInfo info = (ObjectInfo) objectsTable.get(cls);
        if (info == null) {
            getLogger().log
                (Level.FINEST, "getObjectCount({0}) - class not found in objectsTable", cls.getName());
            // An unknown class and a class with no scanned instances both give 0.
            return 0;
        } else {
            return info.count;
        }
    }


    /** Get the instance size recorded for the given class.
     * @param cls
     * @return the size of the first scanned instance, or 0 if the class is unknown
     * @throws DTFJException
     */
    public long getInstanceSize(JavaClass cls) throws DTFJException {
        initialize();
        
        ObjectInfo info = (ObjectInfo) objectsTable.get(cls);
        if (info == null) {
            getLogger().log
                (Level.FINEST, "getInstanceSize({0}) - class not found in objectsTable", cls.getName());
            // An unknown class gives 0, the same as a size that could not be read.
            return 0;
        } else {
            return info.instanceSize;
        }
    }
    
    /**
     * The count covers the class itself plus each subclass that ClassFinder finds through the
     * class object's ID.
     */
    public int getObjectCountIncludingSubclasses(JavaClass cls) throws DTFJException {
        initialize();
        
        int count = 0;
        
        count += getObjectCount(cls);
        
        // subclasses
        ImagePointer id = cls.getObject().getID();
        Set/*of JavaClass*/ subClasses = theClassFinder.findAllSubClassesByObjectID(id);
        for (Iterator it=subClasses.iterator(); it.hasNext();) {
            JavaClass subCls = (JavaClass) it.next();
            count += getObjectCount(subCls);
        }
        
        return count;
    }
    
    public int getObjectCountIncludingSubclasses(String clsname) throws DTFJException {
        clsname = OneJavaClass.makeCanonicalName(clsname);
        initialize();
        
        int count = 0;
        
        Set/*of JavaClass*/ classes = theClassFinder.findClasses(clsname);
        // A class that is not found is only logged; the method then returns 0.
        if (classes.size() == 0) {
            String msg = "ObjectFinder.getObjectCountIncludingSubclasses() did not find a definition for class " + clsname;
            getLogger().fine(msg);
        }
        for (Iterator it=classes.iterator(); it.hasNext();) {
            JavaClass cls = (JavaClass) it.next();
            count += getObjectCountIncludingSubclasses(cls);
        }

        return count;
    }
    
    /**
     * Print the number of objects of the given class including subclasses.
     * 
     * @might use line "&lt;label&gt;" + pad + value
     * @param out
     * @param label
     * @param clsname
     * @return
     */
    public int printObjectCountIncludingSubclasses(IAnalysisReport out, String label, String clsname) {
        int count = 0;
        try {
            clsname = OneJavaClass.makeCanonicalName(clsname);
            count = getObjectCountIncludingSubclasses(clsname);
            // A count of 0 is ambiguous, so the class lookup is repeated to tell "no such class"
            // (printed as " 0" with a note) apart from a class with no instances.
            if (count == 0) {
                Set/*of JavaClass*/ classes = theClassFinder.findClasses(clsname);
                if (classes.size() == 0) {
                    out.printField(label, " 0", null, 
                        "Did not find a definition for class "+clsname);
                    return 0;
                }
            }
            out.printField(label, count);
            return count;
        } catch (DTFJException e) {
            logExceptionMessage(label, e, out);
            // -1 tells the caller a DTFJException happened, not a real count.
            return -1;
        }
    }
    
    /**
     * Find the first maxcount objects of instances of the given class.
     * For the most generic class java.lang.Object, this will return up to
     * maxcount objects of the heap. Note that calling this method for
     * java.lang.Object can use up a lot of memory !
     * 
     * @might search and merge into result-set the subclasses only if desired.
     * @param clsname the canonical name of the class
     * @param maxcount if maxcount != 0, this determines the
     *        maximum number of objects loaded, to limit
     *        memory/time. If maxcount is 0, all objects
     *        are searched.
     * @throws DTFJException
     */
    public Set/*of JavaObject*/ findObjects(String clsname, int maxcount) throws DTFJException {
        clsname = OneJavaClass.makeCanonicalName(clsname);
        initialize();
        
        Set/*of JavaObject*/ resultSet = new LinkedHashSet();
        
        Set/*of JavaClass*/ classes = theClassFinder.findClasses(clsname);
        if (classes.size() == 0) {
            String msg = "ObjectFinder.findObjects() did not find a definition for class " + clsname;
            getLogger().fine(msg);
        }
        for (Iterator it=classes.iterator(); it.hasNext();) {
            JavaClass cls = (JavaClass) it.next();
            Set objects = findObjects(cls, maxcount);
            // maxcount applies to each JavaClass separately, so when several classes share the
            // name the merged set can exceed maxcount. If any one class is not caching, its
            // findObjects call throws and nothing is returned.
            resultSet.addAll(objects);
        }
        
        return resultSet;
    }
    
    /**
     * Find a single object given JavaObject ID (pointer to where the
     * raw data of the object starts). In a complete heap dump,
     * there would be only one object with the given ID.
     * 
     * @param id
     * @return the found object, or null
     * @throws DTFJException
     */
    public JavaObject findObjectByObjectID(ImagePointer id) throws DTFJException {
        initialize();
        
        long addr = id.getAddress();
        
        // first search the cached instances
        for (Iterator itc = objectsTable.values().iterator(); itc.hasNext();) {
            ObjectInfo oi = (ObjectInfo)itc.next();
            ArrayList instances = oi.instances;
            if (instances != null) {
                for (int i=0; i<instances.size(); i++) {
                    JavaObject o = (JavaObject)instances.get(i);
                    if (o.getID().getAddress() == addr) {
                        return o;
                    }
                }
            }
        }
        
        // then run through all objects in all the heaps
        for (Iterator ith = getContext().getCurrentJavaRuntime().getHeaps(); ith.hasNext();) {
            JavaHeap h= (JavaHeap)ith.next();
            for (Iterator ito = h.getObjects(); ito.hasNext();) {
                Object o = ito.next();
                // Heap iterators can yield entries that are not JavaObjects. Those are skipped,
                // not cast.
                if (o instanceof JavaObject) {
                    if (((JavaObject)o).getID().getAddress() == addr) {
                        return (JavaObject) o;
                    }
                }
            }
        }
        // null means no object at that address was found in the cache or the heaps.
        return null;
    }
    
    /**
     * Print up to maxcount instances of the given class name.
     * 
     * For the most generic class java.lang.Object, this will print the first 
     * maxcount objects of the heap. Note that calling this method for
     * java.lang.Object can use up a lot of memory !
     * 
     * @might search and merge into result-set the subclasses only if desired.
     * @might print a summary if there are more than maxcount instances.
     * @param out
     * @param clsname the canonical name of the class
     * @param maxcount print a maximum of maxcount instances. If maxcount=0,
     *                 do not limit the number of printed instances.
     * @might accept other ways of ending the display 
     */
    public void printOneClass(IAnalysisReport out, String clsname, int maxcount) {
        // it stays null when findObjects throws, so the loop below is skipped after the error is
        // logged.
        Iterator it = null;
        int count = 0;
        
        try {
            clsname = OneJavaClass.makeCanonicalName(clsname);
            Set objects = findObjects(clsname, maxcount);
            it = objects.iterator();
        } catch (DTFJException e) {
            logExceptionMessage("findObjects", e, out);
        }

        while (it != null && it.hasNext()) {
            // The set from findObjects(String) can hold up to maxcount objects for each class with
            // this name. This check caps the printed total: with maxcount 2, count 0 and 1 print
            // and count 2 returns.
            if (maxcount != 0 && count++ >= maxcount) {
                return;
            }
            JavaObject obj = (JavaObject) it.next();
            out.printIdent(obj);
        }
    }
    
    /** 
     * Get the number of objects of the given class.
     * 
     * when called without generic parameter list,
     * return the total object count by aggregating all parametrizations of
     * the generic class
     * @param clsname the canonical name of the class
     * @return the object count
     * @might allow to specify generic type parameters in the query
     * @leak always take canonical name, translate "." "/"
     */
    public int getObjectCount(String clsname) throws DTFJException {
        clsname = OneJavaClass.makeCanonicalName(clsname);
        initialize();
        int count = 0;
        
        Set/*of JavaClass*/ classes = theClassFinder.findClasses(clsname);
        // Each JavaClass with this canonical name is summed, for example each parametrization of a
        // generic class.
        if (classes.size() == 0) {
            String msg = "ObjectFinder.getObjectCount() did not find a definition for class " + clsname;
            getLogger().fine(msg);
        }
        for (Iterator it=classes.iterator(); it.hasNext();) {
            JavaClass cls = (JavaClass) it.next();
            count += getObjectCount(cls);
        }
        return count;
    }
    
    /** 
     * Print out the number of objects of the given class,
     * including all parametrizations of a generic class.
     * 
     * @might use line "&lt;label&gt;" + pad + value
     * @param out
     * @param label 
     * @param clsname the canonical name of the class
     * @return total object count for this class; -1 if DTFJException
     * @might allow to specify generic type parameters in the query
     * @leak always take canonical name, translate "." "/"
     */
    public int printObjectCount(IAnalysisReport out, String label, String clsname) {
        int count = 0;
        try {
            clsname = OneJavaClass.makeCanonicalName(clsname);
            count = getObjectCount(clsname);
            // As in printObjectCountIncludingSubclasses, a 0 is checked again to see whether the
            // class exists at all.
            if (count == 0) {
                Set/*of JavaClass*/ classes = theClassFinder.findClasses(clsname);
                if (classes.size() == 0) {
                    out.printField(label, " 0", null, 
                        "Did not find a definition for class "+clsname);
                    return 0;
                }
            }
            out.printField(label, count);
            return count;
        } catch (DTFJException e) {
            logExceptionMessage(label, e, out);
            // -1 tells the caller a DTFJException happened, not a real count.
            return -1;
        }
    }
    
    /** 
     * Print summary information as follows:
     * Total object instances scanned =xxx
     * Total object instances cached  =xxx
     * Total distinct classes scanned =xxx
     * Total single objects           =xxx
     * Total class objects            =xxx
     * Total primitive arrays         =xxx
     * Total object arrays            =xxx
     * Objects: 
     * <Class name> <object count> <cached count>
     * <Class name> <object count> <cached count>
     */
    public IAnalysisReport produceReport() {
        IAnalysisReport out = allocateReport(null);
        
        try {
            initialize();
        } catch (DTFJException ex) {
            logExceptionMessage("Objects Table Initialization Problem", ex, out);
            return out;
        }

        Iterator it = null;

        out.printField("Total object instances scanned", countInstancesScanned);
        out.printField("Total object instances cached", countInstancesCached);
        out.printField("Total distinct classes scanned", countDistinctClassesScanned);
        out.printField("Total single objects", countSingleObjects);
        out.printField("Total class objects", countClassObjects);
        out.printField("Total primitive arrays", countPrimitiveArrays);
        out.printField("Total object arrays", countObjectArrays);
        
        out.startSection("Objects");
        out.startFormatSection("FORMAT_COLUMNS", "8 1 1");
        out.printLiteral("  Class");
        out.printLiteral("Count");
        out.printLiteral("Cached instances");
        out.endSection();

        
        it = objectsTable.values().iterator();
        while (it != null && it.hasNext()) {
            ObjectInfo info = (ObjectInfo) it.next();
            out.startSection("Object", "TAG_HIDETITLE");
            out.startFormatSection("FORMAT_COLUMNS", "8 1 1");
            out.printIdent(info.cls);
            out.startFormatSection("FORMAT_VERBATIM");
            out.printField("count", info.count);
            out.endSection();
            // instances is null when the limit is 0, so 0 is printed instead of reading its size.
            if (info.maxCachedInstances > 0) {
                out.startFormatSection("FORMAT_VERBATIM");
                out.printField("cached instances", info.instances.size());
                out.endSection();
            } else {
                out.startFormatSection("FORMAT_VERBATIM");
                out.printField("cached instances", 0L);
                out.endSection();
            }
            out.endSection();
            out.endSection();
        }
        out.endSection();
        
        return out;
    }
    
    
    /**
     * Per-class info: how many instances scanned; optionally, gather less than all instances. 
     */
    private HashMap/*of JavaClass to ObjectInfo*/ objectsTable = null;
    
    /** save potential initialization problems in this field; if not null, throw problem again */
    private DTFJException objectsTableInitializationProblem = null;
    
    private class ObjectInfo {
        /** the instances store will contain up to so many elements. 
         * This value which may be 0, i.e. do not cache instances. */
        int maxCachedInstances;
        
        /** the class object that parametrizes this infoholder */
        JavaClass cls; 
        
        /** the list of instances; is null if not caching. */
        ArrayList/*of JavaObject*/ instances; 
        
        /** the count of how many objects were scanned */
        int count; 
        
        /** the size, in bytes, of the first scanned instance */
        long instanceSize;
    }
    
    /**
     * When an exception occurs during initialize,
     * log the error and count it as a minor initialization problem.
     *  
     * @param cls
     * @param e
     */
    private void registerError(JavaClass cls, Exception e) { 
        countMinorInitializationProblems++;
        logExceptionMessage
          (MessageFormat.format(getString("Error_during_ObjectFinder_initialization_for_class_{0}"), cls),
           e, null);
    }

    /**
     * When an exception occurs during initialize,
     * log the error and count it as a minor initialization problem.
     *  
     * @param obj
     * @param e
     */
    private void registerError(JavaObject obj, Exception e) {
        countMinorInitializationProblems++;
        logExceptionMessage
          (MessageFormat.format(getString("Error_during_ObjectFinder_initialization_for_object_{0}"), obj),
           e, null);
    }

    private int countMinorInitializationProblems = 0;
    
    
    /** A list of "named" max allowed instances counts for some classes matching a canonical name pattern */
    private ArrayList cachedInstancePatterns;
    
    /** one "named" max allowed instances count for a class matched by a canonical name pattern */
    private class CachedInstancePattern {
        String regex;
        Matcher matcher;
        int maxCachedInstances;
        
        CachedInstancePattern(String regex, int maxCachedInstances) {
            this.regex = regex;
            // The matcher is created once and reset with each class name before it is used.
            matcher = Pattern.compile(regex).matcher(""); // create quasi-harmless matcher
            this.maxCachedInstances = maxCachedInstances;
        }
    }
    
    /**
     * Set the maximum number of cached instances for all classes
     * matching the regex pattern.
     * 
     * If this object is already "ready" since getObjectCount etc. were
     * already accessed, discard all previous results and set a new heap
     * scan in motion.
     * 
     * @param regex a regular expression; / will be translated to .
     * @param maxInstances
     */
    public void addCachingPattern(String regex, int maxInstances) {
        // Each "/" becomes an escaped dot, so "com/foo" matches only a literal "com.foo". An
        // unescaped "." would match any character.
        regex = regex.replace("/", "\\.");
        CachedInstancePattern cip = new CachedInstancePattern(regex, maxInstances);
        cachedInstancePatterns.add(cip);
        // A non-null table means a scan already ran without this pattern. Resetting makes the next
        // query rescan the heap. Before any scan, the pattern simply applies to the first one.
        if (objectsTable != null) {
            logMessage
              (IMessageLogger.LEVEL_DBDA_TOOL_MINOR, 
               "ObjectFinder: performing a new heap scan due to new pattern {0}", regex, null);
            resetInitialization();
        }
    }
    
    /** If the canonical name does not match any pattern,
     * return 0 - do not gather any instances.
     * 
     * @param clsname the class name whose instances may be cached
     * @return
     */
    public int getMaxInstancesForClass(String clsname) {
        clsname = OneJavaClass.makeCanonicalName(clsname);
        // 0 means no instances are cached when no pattern matches.
        int ret = 0;
        for (Iterator it=cachedInstancePatterns.iterator(); it.hasNext(); ) {
            CachedInstancePattern cip = (CachedInstancePattern)it.next();
            // When several patterns match, the highest count wins, so a later pattern with a
            // smaller count cannot lower a limit. matches() needs the whole name to match, which
            // is why the default patterns end in ".*". The shared matcher is reset with the name
            // on every call.
            if (cip.matcher.reset(clsname).matches() && cip.maxCachedInstances > ret) {
                ret = cip.maxCachedInstances;
            }
        }
        return ret;
    }
    
    /** If the canonical name does not match any pattern,
     * return 0 - do not gather any instances.
     * On the other hand, if the object's class matches some pattern,
     * also return > 0 - we want some instances, even of the subclass.
     * @param cls
     * @return
     * @throws DTFJException
     */
    public int getMaxInstancesForClass(JavaClass cls) throws DTFJException {
        int ret = 0; 
        
        JavaClass superCls = cls;
        try {
            while (superCls != null) {
                String clsname = OneJavaClass.makeCanonicalName(superCls.getName());
                int ret1 = getMaxInstancesForClass(clsname);
                if (ret1 > ret) {
                    ret = ret1;
                }
                // The walk ends when getSuperclass returns null at the root of the chain.
                superCls = superCls.getSuperclass();
            }
        } catch (Exception e) {
            // superCls is the class whose name or superclass lookup failed. The highest limit
            // found below it in the chain is still returned.
            registerError(superCls, e);
        }
        
        return ret;
    }

    private int countInstancesScanned = 0;
    
    private int countInstancesCached = 0;
    
    private int countDistinctClassesScanned = 0;
    
    private int countSingleObjects = 0;
    
    private int countObjectArrays = 0;
    
    private int countPrimitiveArrays = 0;
    
    private int countClassObjects = 0;
    
    private ClassFinder theClassFinder = null;
    
    /**
     * Initialize the hashtable of objects: Scan
     * all the objects of the current JavaRuntime and store the data
     * in objectsTable. For each JavaClass c stored in objectsTable,
     * get(c) returns the ObjectInfo holding the instance count
     * and the cached instances of that class.
     * 
     * Each ObjectInfo will have a maximal number of instances (which could be 0), 
     * and some instances will be cached. Some instances will be cached for the
     * purpose of possible later analysis of a few instances of each class. 
     * @throws DTFJException 
     */
    private void initialize() throws DTFJException {
        // A saved initialization problem is rethrown on every call until resetInitialization
        // clears it.
        if (objectsTableInitializationProblem != null) {
            throw objectsTableInitializationProblem;
        }
        
        // A non-null table marks a finished scan, so the heap is walked only once until a reset.
        if (objectsTable != null) {
            return;
        } 

        // ClassFinder is fetched here because every name-based lookup after the scan goes through
        // it.
        theClassFinder = ClassFinder.getInstance(getContext(), theJavaRuntime);

        // The counters below are built up with ++ and +=, so they must be zeroed before each scan
        // or a rescan would add to old totals. The reset nulls objectsTable, so the map has to be
        // created after it.
        resetInitialization();
        
        objectsTable = new java.util.HashMap();
        
        Iterator ith = theJavaRuntime.getHeaps();
        IAnalyzerContext context = getContext();
        context.notifyAnalysisPhase(this, 1, 2);
        for (JavaHeap heap; (heap = (JavaHeap)getNextValidObject(ith, "JavaRuntime.getHeaps()", null)) != null; ) {
            Iterator ito = heap.getObjects();
            for (JavaObject obj; 
                 (obj = (JavaObject)getNextValidObject(ito, "JavaHeap.getObjects()", null)) != null; ) {
                // A failure on one object is counted as a minor problem and the scan goes on. If
                // it happens before put(), the class is not recorded, and its next object tries
                // again.
                try {
                    JavaClass cls = obj.getJavaClass();
                    ObjectInfo info = (ObjectInfo) objectsTable.get(cls);
                    if (info == null) {
                        info = new ObjectInfo();
                        info.cls = cls;
                        info.count = 0;
                        // Only the first instance's size is kept. For array classes, where each
                        // object can have its own length, it may not represent the other
                        // instances.
                        info.instanceSize = obj.getSize();
                        // This walks the whole superclass chain, so a class is cached when it or
                        // any superclass matches a pattern. For example, a class outside
                        // com/javax/org that extends a com.* class still gets 100 cached
                        // instances.
                        info.maxCachedInstances = getMaxInstancesForClass(cls);
                        if (info.maxCachedInstances > 0) {
                            info.instances = new ArrayList();
                        } else {
                            info.instances = null;
                        }
                        objectsTable.put(cls, info);
                        countDistinctClassesScanned++;
                    }
                    // Because count starts at 0 and is raised only after this check, each class
                    // caches exactly its first maxCachedInstances objects in heap order. When the
                    // limit is 0, the test 0 < 0 fails, so the null instances list is never
                    // touched.
                    if (info.count < info.maxCachedInstances) {
                        info.instances.add(obj);
                        countInstancesCached++;
                    }
                    
                    info.count++;
                    countInstancesScanned++;
                    // Progress is reported every 10000 scanned objects.
                    if (countInstancesScanned % 10000 == 0) {
                        context.notifyAnalysisProgress(this, countInstancesScanned, 0);
                    }
                } catch (Exception e) {
                    registerError(obj, e);
                }
            }
        }
        context.notifyAnalysisPhase(this, 2, 2);
        // Phase 2 sorts the per-class counts into primitive arrays, object arrays, class objects
        // and single objects. A class that throws here is left out of all four totals.
        int count2 = 0;
        for (Iterator iti = objectsTable.values().iterator(); iti != null && iti.hasNext();) {
            ObjectInfo info = (ObjectInfo)iti.next();
            try {
                if (info.cls.isArray()) {
                    JavaClass comp = info.cls.getComponentType();
                    if (com.ibm.dtfj.analyzer.helpers.OneJavaClass.isPrimitive(comp)) {
                        countPrimitiveArrays += info.count;
                    } else {
                        countObjectArrays += info.count;
                    }
                } else if (OneJavaClass.isClass(info.cls)) {
                    countClassObjects += info.count;
                } else {
                    countSingleObjects += info.count;
                }
                count2++;
                if (count2 % 10000 == 0) {
                    context.notifyAnalysisProgress(this, count2, 0);
                }
            } catch (Exception e) {
                registerError(info.cls, e);
            }
        }
        
        // Minor problems are reported once, as a single major message, after both phases finish.
        if (countMinorInitializationProblems > 0) {
            logMessage
              (IMessageLogger.LEVEL_DBDA_DUMP_MAJOR, 
               "Encountered_{0}_problems_during_ObjectFinder_initialization_-_object_lookups_may_be_unreliable",
               new Object[]{new Integer(countMinorInitializationProblems)}, null);
        }
    }
    
    /** discard previous scan results, to enable new scan */
    private void resetInitialization() {
        // Nulling the table is what makes the next initialize() run a new heap scan.
        objectsTable = null;
        objectsTableInitializationProblem = null;

        countMinorInitializationProblems = 0;
        countInstancesScanned = 0;
        countInstancesCached = 0;
        countDistinctClassesScanned = 0;
        countSingleObjects = 0;
        countObjectArrays = 0;
        countPrimitiveArrays = 0;
        countClassObjects = 0;
    }

    /**
     * @return Returns the countClassObjects.
     * @throws DTFJException  
     */
    public int getCountClassObjects() throws DTFJException {
        initialize();
        return countClassObjects;
    }
    
    /** 
     * @return Returns the countDistinctClassesScanned.
     * @throws DTFJException  
     */
    public int getCountDistinctClassesScanned() throws DTFJException {
        initialize();
        return countDistinctClassesScanned;
    }
    
    /** 
     * @return Returns the countInstancesCached.
     * @throws DTFJException  
     */
    public int getCountInstancesCached() throws DTFJException {
        initialize();
        return countInstancesCached;
    }
    
    /**
     * @return Returns the countInstancesScanned.
     * @throws DTFJException  
     */
    public int getCountInstancesScanned() throws DTFJException {
        initialize();
        return countInstancesScanned;
    }
    
    /**
     * @return Returns the countObjectArrays.
     * @throws DTFJException  
     */
    public int getCountObjectArrays() throws DTFJException {
        initialize();
        return countObjectArrays;
    }
    
    /**
     * @return Returns the countPrimitiveArrays.
     * @throws DTFJException  
     */
    public int getCountPrimitiveArrays() throws DTFJException {
        initialize();
        return countPrimitiveArrays;
    }
    
    /**
     * @return Returns the countSingleObjects.
     * @throws DTFJException  
     */
    public int getCountSingleObjects() throws DTFJException {
        initialize();
        return countSingleObjects;
    }
    
}
