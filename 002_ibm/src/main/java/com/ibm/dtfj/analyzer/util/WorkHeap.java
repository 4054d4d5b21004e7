package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.internal.interfaces.IDomModel;
import com.ibm.dtfj.analyzer.internal.interfaces.IObjectId;
import com.ibm.dtfj.analyzer.internal.interfaces.IObjectRefs;
import com.ibm.dtfj.analyzer.internal.interfaces.IProgressListener;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaThread;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * This is the main data representation used when processing the whole heap.
 *
 *
 * A typical instance of this class contains the following elements.
 * <ul>
 * <li> A directory of class scanners for traversing the references of an arbitrary <Code>JavaObject</Code>.
 * <li> An <Code>ObjectMarkSet</Code> used to mark which heap object is observed/not observed.
 * <li> A collection of objects used as roots for various calculations. A root can either be a <Code>JavaObject</Code> or
 * a <Code>ContainerObject</code> which wraps a <Code>JavaObject</code>.
 * <li> A hashtable used to map between the internal identifier for a <Code>ContainerObject</Code> and the object itself.
 * This table also contains the link between a <Code>ContainerObject</Code> and all it's cross reference and associated objects
 * such as class, classloader and compressed references.
 * </ul>
 *
 *
 * Objects which are marked but do not have any references are the best definition of a <Code>Leaf</Code> object.
 * For people developing there own <code>ObjectObserver</code>s to traverse the reference tree look out for this.
 *
 */
public class WorkHeap implements ObjectObserver {

	/**
	 * This is the default grain for breaking down the object marking into chunks.
	 * This value is passed down to the <code>ObjectMarkSet</code> used when making an estimate of the total address range.
	 */
	public static final int DEFAULT_GRAIN = 1;
	/**
	 * Each chunk of the work stack has this many slots; slot 0 links to the next chunk, so a chunk
	 * holds 7 pending objects.
	 */
	private static final int DEFAULT_STACK = 8;

	/**
	 * This simple static helper function allows callers to mark all objects referenced from an object stream.
	 * It uses the same class directory as it's caller, it also makes the call so if there is error handling
	 * then the observer would have to take care of it.
	 *
	 * @param itr   The list of objects from which we can traverse.
	 * @param dir   The class directory used to resolve class names for a given <code>JavaObject</code>.
	 * @param grain The object mark set grain used for when marking the objects.
	 *
	 * @return		The object mark set containing all objects referenced (and marked) from the iterator.
	 */
	public static ObjectMarkSet markReferences(final ObjectIterator itr, ClassDirectory dir, int grain) {
		// A missing directory is replaced with an empty one, which still resolves classes on
		// demand through expandClass.
		if(dir == null) dir = new ClassDirectory();
		ClassDirectory directory = dir;
		// The result is a new set, so marks held by any WorkHeap are not touched.
		final ObjectMarkSet marks = new ObjectMarkSet(grain,0);
		// Attach local listener
		ObjectObserver obs = new ObjectObserver() {
			private int nmarks, nvisits;

			public void processObject(Object context, JavaObject obj) {
				if(!marks.isMarked(obj)) {
					marks.setMark(obj);
					nmarks++;
				} else {
					nvisits++;
				}
			}

			public String toString() {
				return "Marks "+nmarks+" visits "+nvisits;
			}
		};
		itr.reset();
		int nobj = 0;
		while(itr.hasNext()) {
			JavaObject obj = itr.next();
			try {
				ClassScanner s = directory.expandClass(obj.getJavaClass());
				s.visitReferences(obj, obs, null);
				nobj++;
			} catch ( CorruptDataException e) {
				e.printStackTrace();
			}
		}
		return marks;
	}

	/**
	 * A simple helper function to check which objects in an iterator are
	 * marked by a given object mark set.
	 * @param itr set of objects to check
	 * @param marks set of active marks
	 * @return number of objects marked
	 */
	public static int countMarkedObjects(ObjectIterator itr, ObjectMarkSet marks) {
		itr.reset();
		int count = 0;
		while(itr.hasNext()) {
			JavaObject obj = itr.next();
			if(marks.isMarked(obj)) count++;
		}
		return count;
	}
	/**
	 * A simple helper function to find the total size for all the objects in an object iterator
	 * @param itr list of objects to use
	 * @return total sizein bytes of the set of objects.
	 */
	public static long totalObjectSize(ObjectIterator itr) {
		itr.reset();
		long size = 0;
		while(itr.hasNext()) {
			JavaObject obj = itr.next();
			try {
				// Arrays and other objects are both measured in bytes with getSize.
				if(obj.isArray()) {
					size += obj.getSize();
				} else {
					size += obj.getSize();
				}
			} catch (Throwable t) { }
		}
		return size;
	}

	private int grain;
	private long size;

	private ClassDirectory dir;

	private ObjectMarkSet marks;
	private Hashtable refBy;

	// Internal data driver table for recursive marking of an object hierarchy
	private Object[] refStack, crntStack, freeStack;
	private int crntIndex;

	// Used to track a hash table of objects within the system.
	private Hashtab table;

	private Vector roots;

	private long markedSize;

	private static final boolean debug = false;	// Should report helper functions be enabled

	public WorkHeap() {
		this(DEFAULT_GRAIN);
	}
	public WorkHeap(ClassDirectory dir) {
		this(DEFAULT_GRAIN);
		this.dir = dir;
	}
	public WorkHeap(int grain) {
		// A size of 0 is passed to the ObjectMarkSet when it is first created.
		this(grain, 0);
	}
	public WorkHeap(int grain, long size) {
		this.grain = grain;
		this.size = size;
	}

	/**
	 * Associate a new <code>ClassDirectory</code> instance with this instance.
	 * This is used whenever the object in this instance needs to be resolved to a class, eg. to traverse
	 * the object hierarchy.
	 *
	 * @param dir	The new directory to use
	 */
	public void setDirectory(ClassDirectory dir) { this.dir = dir; }
	/**
	 * Access the class directory currently in use within this instance.
	 * @return The directory currently in use.
	 *
	 * @throws RuntimeException If no directory has been set, either by the constructor or by a call to <code>setDirectory()
	 */
	public ClassDirectory getDirectory() {
		if(dir == null) throw new RuntimeException("Class directory not set");
		return dir;
	}
	/**
	 * Access the grain being used for this instance.
	 * This will be used when a request is made to mark an object for the first time.
	 *
	 * @return	The grain size in bytes.
	 */
	public int getGrain() { return grain; }

	/**
	 * The mark set and back reference table are created on first use, so the clear and accessor
	 * methods work before any marking.
	 */
	private void initObjs() {
		if(marks == null) {
			marks = new ObjectMarkSet(grain, size);
		}
		if(refBy == null) {
			refBy = new Hashtable();
		}
	}
	/**
	 * Drops any chunks pending from an earlier pass before a new marking pass starts.
	 */
	private void init() {
		refStack = null;
		crntStack = null;
		initObjs();
	}

	/**
	 * Clear the marks associated with this instance, without clearing any references and the hash table.
	 * Object marks are used to identify when an object has been visited, so that when resolving any references
	 * the system can check if the objects at other end of the reference have already been visited.
	 * While clearing these marks is not strictly neccessary in all cases, any requests to mark an object
	 * will result in the object and anything it references being followed. If the object has in fact already been marked it
	 * is wasteful to follow it through again.
	 */
	public void clearMarks() {
		initObjs();
		marks.clear();
		// markedSize counts only the objects marked through markObject, so it is reset together
		// with the marks.
		markedSize = 0;
	}
	/**
	 * This clears the back reference table associated with this instance (without clearing any marks).
	 */
	public void clearReferences() {
		initObjs();
		refBy.clear();
	}
	/**
	 * Clear down all the references from this instance.
	 * This is used to remove all marks and references from this instance.
	 */
	public void clear() {
		clearMarks();
		clearReferences();
	}
	/**
	 * Add a collection of objects to the current mark set.
	 * This is typically used to initially mark the roots of the object hierarchy that are of interest inside
	 * the mark set. This allows more comprehensive graphing functions to be performed.
	 *
	 * @param objs The collection of objects to be marked.
	 */
	public void markShallow(ObjectIterator objs) {
		init();
		objs.reset();
		while(objs.hasNext()) {
			JavaObject obj = objs.next();
			if(!marks.isMarked(obj)) {
				marks.setMark(obj);
			}
		}
	}
	/**
	 * Given a collection of objects clear any marks for those objects.
	 * This method is essentially the inverse opeation of <code>markShallow()</code>
	 *
	 * @param objs The list of objects to be unmarked.
	 */
	public void unmarkShallow(ObjectIterator objs) {
		init();
		objs.reset();
		while(objs.hasNext()) {
			JavaObject obj = objs.next();
			if(marks.isMarked(obj)) {
				marks.clearMark(obj);
			}
		}
	}

	/**
	 * Scans only objects that are not yet marked. The observer gets the marked target as context
	 * and the referencing object as the object. When mark is set, objects marked here are seen by
	 * later objects in the same pass, so the result depends on iteration order.
	 */
	public void visitIfReferencesMarkedObject(ObjectIterator objs, final ObjectObserver obs, final boolean mark) {
		class CheckRefs implements ObjectObserver {
			boolean referencedMarkedObject;
			public void processObject(Object context, JavaObject target) {
				if(marks.isMarked(target)) {
					JavaObject referencingObj = (JavaObject)context;
					if(obs != null) obs.processObject(target, referencingObj);
					referencedMarkedObject = true;
				}
			}
		}
		CheckRefs checkRefs = new CheckRefs();

		init();
		ClassDirectory dir = getDirectory();
		objs.reset();
		while(objs.hasNext()) {
			JavaObject obj = objs.next();
			if(!marks.isMarked(obj)) {
				try {
					ClassScanner s = dir.expandClass(obj.getJavaClass());
					s.visitReferencesFast(obj, checkRefs, obj);
					if(mark) {
						// The object is marked only after all its references have been scanned,
						// and then the flag is reset for the next object.
						if(checkRefs.referencedMarkedObject) {
							marks.setMark(obj);
							checkRefs.referencedMarkedObject = false;
						}
					}
				} catch ( CorruptDataException e) { }
			}
		}
	}
	/**
	 * Given a collection of objects, visit the referencing class associated with
	 * each object, if the associated class is itself marked then call the supplied
	 * observer with the object in question.
	 * Optionally mark the object as well
	 *
	 * @param objs		Collection of objects to search
	 * @param obs		The observer to notify when a hit is found
	 * @param mark		Should the object be marked as we go
	 * 
	 */
	public void visitIfClassIsMarked(ObjectIterator objs, ObjectObserver obs, boolean mark) {
		init();
		objs.reset();
		while(objs.hasNext()) {
			JavaObject obj = objs.next();
			if(!marks.isMarked(obj)) {
				try {
					JavaObject clsObj = obj.getJavaClass().getObject();
					if(marks.isMarked(clsObj)) {
						if(obs != null) obs.processObject(clsObj, obj);
						if(mark) marks.setMark(obj);
					}
				} catch (Exception e) { }
			}
		}
	}
	/**
	 * Given a collection of objects, visit the referencing classloader associated with
	 * each object, if the associated classloader is itself marked then call the supplied
	 * observer with the object in question.
	 * Optionally mark the object as well
	 *
	 * @param objs		Collection of objects to search
	 * @param obs		The observer to notify when a hit is found
	 * @param mark		Should the object be marked as we go
	 * 
	 */
	public void visitIfClassLoaderIsMarked(ObjectIterator objs, ObjectObserver obs, boolean mark) {
		init();
		objs.reset();
		while(objs.hasNext()) {
			JavaObject obj = objs.next();
			if(!marks.isMarked(obj)) {
				try {
					// Any exception on the way to the loader object, including a null class or
					// loader, lands in the catch below and the object is skipped.
					JavaObject ldrObj = obj.getJavaClass().getClassLoader().getObject();
					if(marks.isMarked(ldrObj)) {
						if(obs != null) obs.processObject(ldrObj, obj);
						if(mark) marks.setMark(obj);
					}
				} catch (Exception e) { }
			}
		}
	}

	/**
	 * Add a collection of objects to the current mark set.
	 * This is typically used to track the reference hierarchy of a set of objects. The mark set can the be used
	 * to check for cross references.
	 *
	 * @param objs The collection of objects to be marked.
	 */
	public void markDeep(ObjectIterator objs) {
		init();
		objs.reset();
		while(objs.hasNext()) {
			JavaObject obj = objs.next();
			// markObject pushes each reference onto the chunk stack through processObject instead
			// of recursing, so deep object graphs do not grow the Java call stack.
			markObject(obj);
			// Draining after each root keeps the number of full chunks bounded to what one root
			// produces.
			handleStack();	// Clear out any sub-elements we may have built up
		}
		// Objects still in the partly filled current chunk are marked here.
		finishStack();
	}
	// Given a collection of objects, mark all the objects they reference.
	public void markRefsFrom(ObjectIterator objs) {
		init();
		// Throws a RuntimeException if no directory has been set.
		ClassDirectory dir = getDirectory();
		objs.reset();
		while(objs.hasNext()) {
			JavaObject obj = objs.next();
			ClassScanner s;
			try {
				s = dir.expandClass(obj.getJavaClass());
				// This instance is the observer, so each reference goes onto the chunk stack and
				// is then marked deeply. The iterated objects themselves are marked only if
				// something reaches them.
				s.visitReferencesFast(obj, this, this);
			} catch (CorruptDataException e) { }
			handleStack();	// Clear out any sub-elements we may have built up
		}
		finishStack();
	}
	/**
	 * Access the actual object marks for a given set of heap objects.
	 * This will return a reference to the object marks.
	 * Since the object marks in this instance are used by calls such as <code>markRefsFrom</code> as workspace,
	 * they may change after this call.
	 * For a consistant independant set of marks see <code>getMarks()</code>
	 *
	 * @see #getMarks()
	 * @return The object mark set currently tracking objects.
	 */
	public ObjectMarkSet getActualMarks() {
		initObjs();
		return marks;
	}
	/**
	 * Return an object mark set representing the current objects that have been marked.
	 * This is logically the same as a call to <code>getActualMarks()</code> except it creates a copy of the mark set,
	 * thus ensuring it remains consistant.
	 *
	 * @return An object mark set containing the marks from this instance.
	 * @see #getActualMarks()
	 */
	public ObjectMarkSet getMarks() {
		initObjs();
		// A copy, so later marking passes do not change the returned set.
		return new ObjectMarkSet(marks);
	}

	private void buildTable() {
		// Built once; later calls keep the existing entries.
		if(table != null) return;
		table = new Hashtab(100000, 5, 10);
	}

	/**
	 * This runs through an iterator of objects and builds a map of the references between these objects.
	 * The references and back references are stored in 2 internal arrays.
	 *
	 * @param objs		The collection of objects to be mapped.
	 */
	public void buildReferenceTablesOrig(ObjectIterator objs) {

		if(table == null) buildTable();
		objs.reset();

		ObjectObserver obs = new ObjectObserver() {
			private int handled;

			// The context is the container of the referencing object. Each reference is recorded
			// in both directions, by ID.
			public void processObject(Object context, JavaObject obj) {
				ContainerObjectOrig other = findObjectOrig(obj);
				ContainerObjectOrig referencing = (ContainerObjectOrig)context;
				referencing.addRef(other.getID());
				other.addRefBy(referencing.getID());
				handled++;
			}
			public String toString() { return "Handled "+handled; }
		};
		while(objs.hasNext()) {
			JavaObject jobj = objs.next();
			ContainerObjectOrig obj = findObjectOrig(jobj);
			// The scanner is cached on the container so each object's class is expanded at most
			// once. Objects whose class cannot be read get no scanner and no outgoing references.
			ClassScanner s = obj.getClassScanner();
			if(s == null) {
				try {
					JavaClass javaClass = jobj.getJavaClass();
					if(javaClass != null) {
						// Uses the dir field directly rather than getDirectory().
						s = dir.expandClass(javaClass);
						obj.setClassScanner(s);
					}
				} catch (CorruptDataException e) { }
			}
			if(s != null) {
				s.visitReferencesFast(jobj, obs, obj);
			}
		}
	}
	/**
	 * Objects without a cached scanner are skipped, so this only checks objects already processed
	 * by buildReferenceTablesOrig. Each missing forward or back edge is printed.
	 */
	public void checkReferenceCountsOrig(ObjectIterator objs) {
		if(table == null) buildTable();
		objs.reset();
		ObjectObserver obs = new ObjectObserver() {
			private int handled, maxRefs, maxRefBy, errors;
			public void processObject(Object context, JavaObject obj) {
				ContainerObjectOrig other = findObjectOrig(obj);
				ContainerObjectOrig referencing = (ContainerObjectOrig)context;
				maxRefs = Math.max(maxRefs, referencing.getRefCount());
				boolean found = false;
				for(int i = 0; i < referencing.getRefCount() && !found; i++) {
					if(referencing.getRef(i) == other.getID()) found = true;
				}
				if(!found) { System.out.println("Not found 1"); errors++; }
				maxRefBy = Math.max(maxRefBy, other.getRefByCount());
				found = false;
				for(int i = 0; i < other.getRefByCount() && !found; i++) {
					if(other.getRefBy(i) == referencing.getID()) found = true;
				}
				if(!found) { System.out.println("Not found 2"); errors++; }
				handled++;
			}
			public String toString() { return "Handled "+handled+" max refs "+maxRefs+" max by "+maxRefBy; }
		};
		while(objs.hasNext()) {
			JavaObject jobj = objs.next();
			ContainerObjectOrig obj = findObjectOrig(jobj);
			ClassScanner s = obj.getClassScanner();
			if(s == null) continue;
			s.visitReferencesFast(jobj, obs, obj);
		}
	}
	private ContainerObjectOrig findObjectOrig(JavaObject jobj) {
		ImagePointer id = jobj.getID();
		long objid;
		// An object without an ID is keyed under address 0.
		if(id == null) {
			objid = 0;
		} else {
			objid = id.getAddress();
		}
		ContainerObjectOrig obj = (ContainerObjectOrig)table.getObject(objid);
		if(obj == null) {
			// The second lookup inside the lock stops two callers from both creating a container
			// for the same address.
			synchronized(this) {
				obj = (ContainerObjectOrig)table.getObject(objid);
				if(obj == null) {
					obj = ContainerObjectOrig.build(jobj, objid, true);
					table.putObject(obj);
				}
			}
		}
		return obj;
	}
	public void buildReferenceTables(ObjectIterator objs, boolean handleClassRefs, IProgressListener prog) {

		if(table == null) buildTable();
		// Throws a RuntimeException if no directory has been set.
		ClassDirectory dir = getDirectory();
		objs.reset();

		ObjectObserver obs = new ObjectObserver() {
			private int handled;

			public void processObject(Object context, JavaObject obj) {
				ContainerObject other = findObject(obj);
				ContainerObject referencing = (ContainerObject)context;
				referencing.addRef(other);
				other.addRefBy(referencing);
				handled++;
			}
			public String toString() { return "Handled "+handled; }
		};
		int count = 0;
		while(objs.hasNext()) {
			// Progress reports the number of objects started, beginning at 0.
			if(prog != null) prog.setProgress(count++);
			
			JavaObject jobj = objs.next();
			ContainerObject obj = findObject(jobj);
			ClassScanner s = obj.getClassScanner();
			if(s != null) {
				s.visitReferencesFast(jobj, obs, obj);
			}
			// Adds an edge from each object to its class object, so classes are reachable in the
			// reference graph and in the dominator calculation.
			if(handleClassRefs) {
				try {
					JavaClass javaClass = jobj.getJavaClass();
					if(javaClass != null) {
						JavaObject clsObj = javaClass.getObject();
						ContainerObject thisCls = findObject(clsObj);
						obj.addRef(thisCls);
						thisCls.addRefBy(obj);
					}
				} catch ( CorruptDataException e) { }
			}
		}
	}

	public void checkReferenceCounts(ObjectIterator objs) {
		// The table is created by the reference building methods, so one of them must run first.
		if(table == null) throw new RuntimeException("Cross references not built yet");
		objs.reset();
		ObjectObserver obs = new ObjectObserver() {
			private int handled, maxRefs, maxRefBy, errors;
			public void processObject(Object context, JavaObject obj) {
				ContainerObject other = findObject(obj);
				ContainerObject referencing = (ContainerObject)context;
				maxRefs = Math.max(maxRefs, referencing.getRefCount());
				boolean found = false;
				for(int i = 0; i < referencing.getRefCount() && !found; i++) {
					if(referencing.getRefObject(i) == other) found = true;
				}
				if(!found) {
					System.out.println("Not found 1 "+referencing.getRefCount());
					System.out.println(referencing.getID()+" : "+referencing.cls.getClassname(referencing));
					System.out.println(other.getID()+" : "+other.cls.getClassname(other));
					errors++;
				}
				maxRefBy = Math.max(maxRefBy, other.getRefByCount());
				found = false;
				for(int i = 0; i < other.getRefByCount() && !found; i++) {
					if(other.getRefByObject(i) == referencing) found = true;
				}
				if(!found) {
					System.out.println("Not found 2 "+other.getRefByCount());
					System.out.println(referencing.getID()+" : "+referencing.cls.getClassname(referencing));
					System.out.println(other.getID()+" : "+other.cls.getClassname(other));
					errors++;
				}
				handled++;
			}
			public String toString() { return "Handled "+handled+" max refs "+maxRefs+" max by "+maxRefBy; }
		};
		while(objs.hasNext()) {
			JavaObject jobj = objs.next();
			ContainerObject obj = findObject(jobj);
			ClassScanner s = obj.getClassScanner();
			if(s == null) continue;
			s.visitReferencesFast(jobj, obs, obj);
		}
	}

	/**
	 * Find the internal object supporting <code>jobj</code>.
	 * If it has not been observed and wrapped internally, it will be added at this time.
	 *
	 * @see #buildReferenceTables(ObjectIterator, boolean, IProgressListener)
	 *
	 * @param jobj The <code>JavaObject</code> for which an internal object is required.
	 * @return	The wrapped object.
	 */
	public ContainerObject findObject(JavaObject jobj) {
		return ContainerObject.build(jobj, table);
	}

	/**
	 * Return the current list of roots.
	 * These are objects which have no other objects referening them, there may be more than one.
	 *
	 * @see #setRootsAsUnreferenced()
	 *
	 * @return Vector of <code>ContainerObject</code>s which are the roots of the current heap.
	 */
	public Vector getRoots() { return roots; }
	/**
	 * Appends to any roots already present instead of replacing them. An object counts as a root
	 * only if nothing in the table references it.
	 */
	public void setRootsAsUnreferenced() {
		if(roots == null) roots = new Vector();
		ContainerObjectObserver obs = new ContainerObjectObserver() {
			public void processObject(Hashtab table, IObjectId obj) {
				int refs = ((ContainerObject)obj).getRefByCount();
				if(refs == 0) {
					roots.add(obj);
				}
			}
		};
		table.visitContents(obs);
	}

	public void addToRootSet(Vector r) {
		if(r == null) return;
		if(roots == null) roots = new Vector();
		for(int i = 0; i < r.size(); i++) {
			Object entry = r.get(i);
			// Raw JavaObject entries are wrapped in their container so the root list holds
			// containers. Entries of other types are added as they are.
			if(entry instanceof JavaObject) entry = findObject((JavaObject)entry);
			if(!roots.contains(entry)) roots.add(entry);
		}
	}
	public void addToRootSet(JavaObject r) {
		if(r == null) return;
		ContainerObject r1 = findObject(r);
		addToRootSet(r1);
	}

	public void addToRootSet(ContainerObject r) {
		if(r == null) return;
		if(roots == null) roots = new Vector();
		if(!roots.contains(r)) roots.add(r);
	}

	public void buildDominators(IProgressListener prog) {
		Dominator d = new Dominator();
		
		IDomModel m = new IDomModel() {
			public int getIdent(Object obj) { return ((ContainerObject)obj).getIdent(); }
			// No single primary root is supplied; the root array below is used instead.
			public Object getPrimaryRoot() { return null; }
			public Object getRelatedFrom(Object obj, int indx) { return ((ContainerObject)obj).getRelatedFrom(indx); }
			public Object getRelatedTo(Object obj, int indx) { return ((ContainerObject)obj).getRelatedTo(indx); }
			public Object[] getRoots() {
				// If no roots have been set, every unreferenced object becomes a root.
				if(roots == null) setRootsAsUnreferenced();
				return roots.toArray();
			}
			public int getTotalRelatedFrom(Object obj) { return ((ContainerObject)obj).getTotalRelatedFrom(); }
			public int getTotalRelatedTo(Object obj) { return ((ContainerObject)obj).getTotalRelatedTo(); }
			public void setDominator(Object obj, Object dom) { ((ContainerObject)obj).setDominator((ContainerObject)dom); }
			public void setIdent(Object obj, int ident) { ((ContainerObject)obj).setIdent(ident); }
			public void setSemiDominator(Object obj, Object dom) { ((ContainerObject)obj).setSemiDominator((ContainerObject)dom); }
		};
		// Capacity is the table size plus the roots plus 10; for example 3 roots and 1000 entries
		// give 1013.
		int size = 10;
		if(roots != null) size += roots.size();
		if(table != null) size += table.size();
		d.dominator(size, m, 1, prog);
	}
	/**
	 * Sections whose size cannot be read are reported and count as 0.
	 */
	long getSize(Iterator sects) {
		long ret = 0;
		if(sects != null) {
			while(sects.hasNext()) {
				try {
					ImageSection s = (ImageSection)sects.next();
					ret += s.getSize();
				} catch ( Exception e) {
					System.out.println("Failed getting image section size "+e);
				}
			}
		}
		return ret;
	}
	/**
	 * The table must already hold containers, and prog must be non-null whenever any class or
	 * thread object is found in it.
	 */
	public void calculateSizes(Iterator loaders, Iterator threads, IProgressListener prog) {
		int count = 0;
		if(loaders != null) {
			while(loaders.hasNext()) {
				try {
					JavaClassLoader ldr = (JavaClassLoader)loaders.next();
					Iterator defined = new DTFJIterator(ldr.getDefinedClasses());
					if(defined != null) {
						while(defined.hasNext()) {
							JavaClass cls = (JavaClass)defined.next();
							JavaObject obj = cls.getObject();
							if(obj != null) {
								ImagePointer id = obj.getID();
								long lid = id.getAddress();
								ContainerObject co = (ContainerObject)table.getObject(lid);
								// Class objects not held in the table get no extra size.
								if(co == null) continue;	// Skip objects not held in the table
								long sizeB = 0, sizeC = 0;
								Iterator methods = new DTFJIterator(cls.getDeclaredMethods());
								if(methods != null) {
									while(methods.hasNext()) {
										JavaMethod met = (JavaMethod)methods.next();
										sizeB += getSize(new DTFJIterator(met.getBytecodeSections()));
										sizeC += getSize(new DTFJIterator(met.getCompiledSections()));
									}
								}
								// A class object is charged with the bytecode and compiled code
								// sizes of all its declared methods.
								co.setObjectSize(co.getObjectSize()+sizeB+sizeC);
								count++;
								prog.setProgress(count);
							}
						}
					}
				} catch ( Exception e) {
					// A failure stops the rest of that loader's classes, but the other loaders are
					// still processed.
					System.out.println("Failed on classloader with "+e);
				}
			}
		}
		if(threads != null) {
			while(threads.hasNext()) {
				try {
					JavaThread thr = (JavaThread)threads.next();
					JavaObject obj = thr.getObject();
					if(obj != null) {
						ImagePointer id = obj.getID();
						long lid = id.getAddress();
						ContainerObject co = (ContainerObject)table.getObject(lid);
						if(co == null) continue;	// Skip objects not held in the table
						long size = getSize(thr.getStackSections());
						long sizeI = 0;
						ImageThread img = thr.getImageThread();
						if(img != null) sizeI = getSize(img.getStackSections());
						// A thread object is charged with both its Java stack and native stack
						// sections.
						co.setObjectSize(co.getObjectSize()+size+sizeI);
						count++;
						prog.setProgress(count);
					}
				} catch ( Exception e) {
					System.out.println("Failed on thread with "+e);
				}
			}
		}
		// Walks from each entry up its dominator chain, starting with the entry itself, and adds
		// the entry's object size to every object on the chain. The walk ends where getDominator
		// returns null. Dominators must already be built for the sizes to reach the dominating
		// objects.
		table.visitContents(new ContainerObjectObserver() {
			int count = 0;
			public void processObject(Hashtab table, IObjectId obj) {
				ContainerObject o = (ContainerObject)obj;
				long size = o.getObjectSize();
				while(o != null) {
					o.setEffectiveSize(o.getSize()+size);
					o = (ContainerObject)o.getDominator();
					prog.setProgress(++count);
				}
			}
		});
	}
	public void reportReferences(ObjectIterator objs, IAnalysisReport report) {
		if(table == null) throw new RuntimeException("Cross references not built yet");
		objs.reset();
		while(objs.hasNext()) {
			JavaObject jobj = objs.next();
			long objid = jobj.getID().getAddress();
			// A depth limit of 2 prints each object followed by its direct references and
			// referrers, one level deep.
			showObject("", objid, report, 0, 2);
		}
	}
	private void showObject(String hdr, long objid, IAnalysisReport report, int depth, int maxDepth) {
		if(table == null) throw new RuntimeException("Cross references not built yet");
		if(depth >= maxDepth) return;
		IObjectRefs obj = (IObjectRefs)table.getObject(objid);
		int refby = obj.getRefByCount();
		int refs = obj.getRefCount();
		StringBuffer buf = new StringBuffer();
		// Indents two spaces per level. A line reads like "  0 --> Name(id) {refs,refby}".
		for(int i = 0; i < depth; i++) buf.append("  ");
		buf.append(hdr);
		buf.append(obj.getClassScanner().getName()+"("+objid+")");
		buf.append(" {"+refs);
		buf.append(","+refby+"}");
		report.printLiteral(buf.toString());
		for(int i = 0; i < refs; i++) {
			showObject(i+" --> ", obj.getRef(i), report, depth+1, maxDepth);
		}
		for(int i = 0; i < refby; i++) {
			showObject(i+" <-- ", obj.getRefBy(i), report, depth+1, maxDepth);
		}
	}

	public ObjectMarkSet markRoots() {
		// A referenced-by count of at most 0 selects the objects that nothing references.
		return markOnReferencedByCount(0, false);
	}
	public ObjectMarkSet markOnReferenceCount(int limit, final boolean above) {
		if(table == null) throw new RuntimeException("Cross references not built yet");
		final ObjectMarkSet ret = new ObjectMarkSet(grain, size);
		ContainerObjectObserver obs = new ContainerObjectObserver() {
			private int count, objCount;
			public void processObject(Hashtab table, IObjectId obj) {
				int refs = ((IObjectRefs)obj).getRefCount();
				// With above set the count must be strictly greater than limit, otherwise at most
				// limit. For a limit of 2, above selects 3 or more and the other mode 0 to 2.
				if((above && refs > limit) || (!above && refs <= limit)) {
					ret.setMark(obj.getID());
					count++;
				}
				objCount++;
			}
			public String toString() { return "Total obj "+objCount+" marked "+count; }
		};
		table.visitContents(obs);
		return ret;
	}
	public ObjectMarkSet markOnReferencedByCount(int limit, final boolean above) {
		if(table == null) throw new RuntimeException("Cross references not built yet");
		final ObjectMarkSet ret = new ObjectMarkSet(grain, size);
		ContainerObjectObserver obs = new ContainerObjectObserver() {
			private int count, objCount;
			public void processObject(Hashtab table, IObjectId obj) {
				int refs = ((IObjectRefs)obj).getRefByCount();
				if((above && refs > limit) || (!above && refs <= limit)) {
					ret.setMark(obj.getID());
					count++;
				}
				objCount++;
			}
			public String toString() { return "Total obj "+objCount+" marked "+count; }
		};
		table.visitContents(obs);
		return ret;
	}
	public void processObject(Object context, JavaObject obj) {
		// The first chunk is created lazily. Index 0 is reserved for the chunk link.
		if(crntStack == null) {
			crntStack = new Object[DEFAULT_STACK];
			crntIndex = 1;
		}
		if(crntIndex >= crntStack.length) {
			// Current stack is full, push it and take a free or new one
			crntStack[0] = refStack;
			refStack = crntStack;
			if(freeStack != null) {
				crntStack = freeStack;
				freeStack = (Object[])freeStack[0];
			} else {
				crntStack = new Object[DEFAULT_STACK];
			}
			crntIndex = 1;
		}
		crntStack[crntIndex++] = obj;
	}

	/**
	 * Returns and reports the number of objects in this work heap.
	 * If no marks exist this function will always return 0.
	 * @return The number of marked objects.
	 */
	public long countMarks() {
		// Returns 0 before any marking work has created the mark set.
		if(marks == null) return 0;
		return marks.countMarks();
	}

	public String toString() {
		return "Heap size "+markedSize+" objects "+countMarks();
	}
	public Hashtab getObjectTable() { return table; }

	private void handleStack() {
		while(refStack != null) {
			Object crnt[] = refStack;
			refStack = (Object[])crnt[0];
			// Empty slots hold null and stale slots hold objects that are already marked;
			// markObject returns early for both.
			for(int i = 1; i < crnt.length; i++) {
				markObject((JavaObject)crnt[i]);
			}
			// Drained chunks go onto the free list to be reused by processObject.
			crnt[0] = freeStack;
			freeStack = crnt;
		}
	}
	private void finishStack() {
		while(crntStack != null) {
			refStack = crntStack;
			crntStack = null;
			handleStack();
		}
		// The free list is dropped after each pass so the chunks can be garbage collected.
		freeStack = null;
	}
	private void markObject(JavaObject obj) {
		if(obj == null) return;
		// The mark is set before the references are scanned, so cycles in the object graph end
		// here.
		if(!marks.isMarked(obj)) {
			marks.setMark(obj);
			ClassDirectory dir = getDirectory();
			try {
				markedSize += obj.getSize();
			} catch ( Exception e) { }
			try {
				ClassScanner s = dir.expandClass(obj.getJavaClass());
				s.visitReferencesFast(obj, this, this);
			} catch ( Exception e) { }
		}
	}
	private void showObject(String msg, JavaObject obj) {
	}

}
