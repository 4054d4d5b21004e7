package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaObject;

import java.util.Vector;

/**
 * Per-classloader container object for the AnalysisEngine.
 */
public class ContainerClassLoader extends ContainerExtra {
	/** The list of classes loaded by this loader */
	protected Vector loadedClasses;

	/** The underlying class loader */
	protected com.ibm.dtfj.java.JavaClassLoader loader;

	/** A special loader for the bootstrap classes */
	static ContainerClassLoader bootloader;
	
	/**
	 * A null loader always maps to one static container, created on first use, with no related
	 * object and no chained facet, and shared across all tables.
	 */
	public static ContainerClassLoader build(JavaClassLoader ldr,Hashtab table) {
		JavaObject obj = null;
		ContainerClassLoader ret = null;
		if (ldr==null) {
			if (bootloader==null) {
				bootloader = new ContainerClassLoader(null,null);
			}
			ret = bootloader;
		}
		else {
			try {
				obj = ldr.getObject();
			}
			catch (CorruptDataException e) {
			}
			ContainerObject tr = ContainerObject.build(obj,table);
			// Only the top facet is checked. If it is not already a loader facet, a new one is
			// stacked over any existing class facet.
			if (!(tr.cls instanceof ContainerClassLoader)) {
				ret = new ContainerClassLoader(tr,tr.cls);
				tr.cls = ret;
			}
			else {
				// Reuse the loader container already attached
				ret = (ContainerClassLoader) tr.cls;
			}
		}
		return ret;
	}
	
	/**
	 * Construct a class loader container.
	 * @param rel related container.
	 * @param cls extra data linked from the container.
	 */
	ContainerClassLoader(ContainerObject rel, ContainerExtra cls) {
		super(rel,cls);
	}

	/**
	 * Record the addition of a class to this loader.
	 * @param cls the class container added to the loader.
	 */
	public void addLoadedClass(ContainerClass cls) {
		// The vector is created only when the first class is recorded.
		if (loadedClasses==null) {
			loadedClasses = new Vector();
		}
		loadedClasses.add(cls);
	}
	public int countLoadedClasses() {
		if (loadedClasses==null) {
			return 0;
		}
		return loadedClasses.size();
	}
	public ContainerClass getLoadedClass(int indx) {
		if (loadedClasses==null) {
			return null;
		}
		return (ContainerClass) loadedClasses.get(indx);
	}

	public String fullString() {
		String name = getClassname(relatedObject);
		if (relatedObject==null) {
			return name;
		}
		int len = relatedObject.getRefCount();
		return name+" ["+len+"] "+relatedObject.size;
	}

	public ClassScanner getClassScanner(ContainerObject from) {
		if (chainedExtra != null) {
			// Questions are answered for the loader object itself, via its own class facet,
			// whatever object is passed in.
			return chainedExtra.getClassScanner(relatedObject);
		}
		else {
			System.out.println("Null myClass on loader "+this);
			return null;
		}
	}

	public String getClassname(ContainerObject from) {
		if (chainedExtra!=null) {
			return chainedExtra.getClassname(relatedObject);
		}
		else {
			return "Null loader class "+this;
		}
	}
}
