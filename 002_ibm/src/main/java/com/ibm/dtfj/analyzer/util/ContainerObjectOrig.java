/*
 * Holds a compact in-memory record of one heap object: its ID, the IDs it references, the IDs that
 * reference it, its shallow size and its class scanner. The static build factories pick one of two
 * subclasses, which store IDs as int or as long arrays depending on the addressing mode.
 * getSize(Hashtab,int) follows references through the Hashtab and adds each referenced object's
 * total into its referrer, caching the result in size. Equality and hashing use only the ID.
 */
package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.internal.interfaces.IObjectId;
import com.ibm.dtfj.analyzer.internal.interfaces.IObjectRefs;
import com.ibm.dtfj.java.JavaObject;

import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * ContainerObjectOrig
 * Intended to hold data in simple primitive format 
 * which can reside in large short term memory cheaply
 */

public abstract class  ContainerObjectOrig implements IObjectId , IObjectRefs {
	
	
	/**
	 * Picks the int-backed container when the factory reports int addressing, and the long-backed
	 * one otherwise; the overload below makes the same choice from a flag.
	 */
	public static ContainerObjectOrig build(JavaObject obj,long id,ObjectIDFactory fact) {
		if (fact.isIntAddressing()) {
			return new FastObjectInt(obj,id);
		} else {
			return new FastObjectLong(obj,id);
		}
	}
	
	public static ContainerObjectOrig build(JavaObject obj,long id, boolean intAddressing) {
		if (intAddressing) {
			return new FastObjectInt(obj,id);
		} else {
			return new FastObjectLong(obj,id);
		}
	}
	
	/**
	 * Set after construction through setClassScanner and null until then, in which case the
	 * reporting methods print a placeholder name.
	 */
	protected ClassScanner thisCls;
	/**
	 * Cached total from getSize(Hashtab,int); zero means not yet computed, and a nonzero value
	 * also marks an object as already visited during that walk.
	 */
	protected int size;
	
	/**
	 * Construct an object container. Not to be used explicitly.
	 * Will be called by inheritors passing the JavaObject object.
	 * @param obj The object from which to extract data.
	 */
	ContainerObjectOrig(JavaObject obj)  {
		// If the JavaObject cannot report its size, a fixed shallow size of 20 is used so the
		// object still counts toward totals.
		try {
			this.objSize = (int) obj.getSize(); 
		} catch (Exception e) {
			// Arguably this is a nonsense error, and we should
			// do something more sensible here.
			this.objSize = 20;
		}
	}
	
	/** Objects are identified by unique ID **/
	abstract public long getID();

	/**
	 * Add a reference to this object.
	 */
	abstract public void addRef(long refID);
	/** Get the number of references */
	abstract public int getRefCount();
	/** Get reference index specified */
	abstract public long getRef(int indx);
	/** Set surrounding class object */
	public void setClassScanner(ClassScanner s) {
		thisCls = s;
	}
	/** Get surrounding class object */
	public ClassScanner getClassScanner() {
		return thisCls;
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof ContainerObjectOrig) {
			// Two containers are equal only when their IDs match, whatever their storage width or
			// contents.
			return this.getID() == ((ContainerObjectOrig)obj).getID();
		}
		return false;
	}
	public int hashCode() {
		// Equal IDs give equal hashes, so hashCode stays consistent with equals.
		return (int)this.getID();
	}
	
	/** Add a referencing object. */
	abstract public void addRefBy(long id);
	/** Get number of reference by references* */
	abstract public int getRefByCount();
	/** Get the specified object referencing us.*/
	abstract public long getRefBy(int indx);
	/* For debugging. Throw exception if container is badly set up.*/
	public abstract void check();
	
	/**
	 * Returns only the cached total, which is zero until getSize(Hashtab,int) has reached this
	 * object.
	 */
	public long getSize() {
		return this.size;
	}
	
	/** Find the size of this object plus the sizes of the objects it references,
	 * caching the result.
	 */ 
	public long getSize(Hashtab table,int lev) {
		// Iterative depth-first walk with an explicit stack, so deep reference chains cannot
		// overflow the call stack; pos[d] holds the next reference index for the object at stack
		// depth d.
		if (size == 0) {
			try {			
				size =  objSize;
			} catch (Exception e) {
				if (size == 0) size = 1;
				System.out.println("Exception in getSize "+e);
				e.printStackTrace();
			}
			ArrayList stack = new ArrayList();
			int[] pos = new int[16];
			stack.add(this);
			while (!stack.isEmpty()) {
				int top = stack.size() - 1;
				ContainerObjectOrig cur = (ContainerObjectOrig) stack.get(top);
				if (pos[top] < cur.getRefCount()) {
					ContainerObjectOrig obj = (ContainerObjectOrig) table.getObject(cur.getRef(pos[top]));
					// A referenced object still at zero is seeded with its shallow size and
					// pushed; setting the size first marks it visited, so a cycle back to it adds
					// its partial size instead of looping.
					if (obj.size == 0) {
						obj.size = obj.objSize;
						// Doubles the index array when the stack is about to outgrow it, for
						// example from 16 to 32 slots.
						if (top + 1 == pos.length) {
							int[] temp = new int[pos.length * 2];
							System.arraycopy(pos,0,temp,0,pos.length);
							pos = temp;
						}
						pos[top + 1] = 0;
						stack.add(obj);
					} else {
						// An object that already has a size is added directly. Example: A (10)
						// refs B (5), which refs C (3); C is pushed and popped, B becomes 8, and A
						// becomes 18.
						cur.size += obj.size;
						pos[top]++;
					}
				} else {
					// Once all of cur's references are consumed, its finished total is folded into
					// its parent, and the parent moves on to its next reference.
					stack.remove(top);
					if (top > 0) {
						ContainerObjectOrig parent = (ContainerObjectOrig) stack.get(top - 1);
						parent.size += cur.size;
						pos[top - 1]++;
					}
				}
			}
		}		
		return size;
	}
	private void showRefs(Hashtab table,int lev,int maxlev) {
		for (int i=0;i<this.getRefCount();++i) {
			ContainerObjectOrig obj = (ContainerObjectOrig) table.getObject(this.getRef(i));
			obj.showInfo(lev+1);
			if (lev < maxlev) {
				obj.showRefs(table,lev+1,maxlev);
			}
		}		
	}
	private void showInfo(int lev) {
		for (int i=0;i<lev;++i) {
			System.out.print("  ");
		}
		String name = "ERROR";
		int len= this.getRefCount();
		try {
			if (thisCls != null)name = thisCls.getName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println(this.getID()+" size "+size+" "+name+" refs "+len);
	}
	
	/**
	 * Gives the class name, or "No class" without a scanner, followed by the reference count in
	 * brackets and the cached total.
	 */
	public String fullString() {
		String name = "No class";
		int len = this.getRefCount();
		try {
			if (thisCls != null)name = thisCls.getName();
		} catch (Exception e) {
			System.out.println("Exception in fullString "+e);
		}
		return name +" ["+len+"] "+size;
	}
	/**
	 * Shallow size read once in the constructor, which seeds size when the walk first reaches this
	 * object.
	 */
	private int objSize = 0;


	/**
	 * Stores the ID and every reference as int, half the memory of the long form; the casts
	 * truncate IDs outside the int range.
	 */
	static class FastObjectInt extends ContainerObjectOrig {

		private int id;
		private int[] refs;
		private int[] refBy;
		
		FastObjectInt(JavaObject obj,long id) {
			super(obj);
			this.id = (int) id;
		}
		
		public long getID() {
			return id;
		}

		
		/**
		 * Zero is rejected because check treats a zero entry as a broken container. Each add
		 * copies the array into one that is a slot longer, so the array length always equals the
		 * reference count.
		 */
		public void addRef(long id) {
			if (id == 0) throw new RuntimeException("add zero ref");
			if (refs == null) {
				refs = new int[1];
				refs[0] = (int) id;
			} else {
				int[] temp = new int[refs.length + 1];
				System.arraycopy(refs,0,temp,0,refs.length);
				temp[refs.length] = (int)id;
				refs = temp;
			}
		}

		
		public int getRefCount() {
			if (refs != null) {
				return refs.length;
			} else {
				return 0;
			}
		}

		
		public long getRef(int indx) {
			// indx must be below getRefCount.
			return refs[indx];
		}
		/**
		 * Uses the same append-by-copy scheme as addRef, in a separate array for back references.
		 */
		public void addRefBy(long id) {
			if (id == 0) throw new RuntimeException("add zero refBy");
			if (refBy == null) {
				refBy = new int[1];
				refBy[0] = (int)id;
			} else {
				int[] temp = new int[refBy.length + 1];
				System.arraycopy(refBy,0,temp,0,refBy.length);
				temp[refBy.length] = (int)id;
				refBy = temp;
			}			
		}
		public int getRefByCount() {
			if (refBy == null) return 0;
			return refBy.length;
		}
		public long getRefBy(int indx) {
			return refBy[indx];
		}

		/**
		 * Throws on any zero reference; a container with no references passes.
		 */
		public void check() {
			if (refs == null) return;
			for (int i=0;i<refs.length;++i) {
				if (refs[i] == 0) throw new RuntimeException(" zero ref");
			}		
		}

		public String toString() {
			int len = 0;
			if (refs != null) {
				len = Array.getLength(refs);
			}
			return "Obj "+ Long.toString(id) +" ["+len+"] "+this.size;
		}
	}
	/**
	 * Same layout as the int form, but keeps full 64-bit IDs and references.
	 */
	static class FastObjectLong extends ContainerObjectOrig {

		private long id;
		private long[] refs;
		private long[] refBy;
		
		FastObjectLong(JavaObject obj,long id) {
			super(obj);
			this.id = id;
		}
		
		public long getID() {
			return id;
		}

		
		public void addRef(long id) {
			if (id == 0) throw new RuntimeException("add zero ref");
			if (refs == null) {
				refs = new long[1];
				refs[0] = id;
			} else {
				long[] temp = new long[refs.length + 1];
				System.arraycopy(refs,0,temp,0,refs.length);
				temp[refs.length] = id;
				refs = temp;
			}
		}

		
		public int getRefCount() {
			if (refs == null) return 0;
			return refs.length;
		}

		
		public long getRef(int indx) {
			return refs[indx];
		}
		public void addRefBy(long id) {
			if (id == 0) throw new RuntimeException("add zero refBy");
			if (refBy == null) {
				refBy = new long[1];
				refBy[0] = id;
			} else {
				long[] temp = new long[refBy.length + 1];
				System.arraycopy(refBy,0,temp,0,refBy.length);
				temp[refBy.length] = id;
				refBy = temp;
			}			
		}
		public int getRefByCount() {
			if (refBy == null) return 0;
			return refBy.length;
		}
		public long getRefBy(int indx) {
			return refBy[indx];
		}

		public void check() {
			if (refs == null) return;
			for (int i=0;i<refs.length;++i) {
				if (refs[i] == 0) throw new RuntimeException(" zero ref");
			}		
		}

		public String toString() {
			int len = 0;
			if (refs != null) {
				len = Array.getLength(refs);
			}
			return "Obj "+ Long.toString(id) +" ["+len+"] "+this.size;
		}
	}

}
