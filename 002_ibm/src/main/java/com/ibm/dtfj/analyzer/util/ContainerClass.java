package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaObject;

import java.util.Vector;

/**
 * Per-class container object for the AnalysisEngine.
 *
 */
public class ContainerClass extends ContainerExtra 
{

	/**
	 * Basic field scanner and data
	 */
	protected ClassScanner scanner;

	/**
	 * Per-class loader, if any.
	 */
	protected ContainerClassLoader loader;

	/**
	 * Vector of container objects for all instances of this class.
	 */
	protected Vector instances;

	/**
	 * Create a container object for a class.
	 * @param cls the DTFJ class being represented.
	 * @param table the hash table for active classes.
	 * @return the container.
	 */
	public static ContainerClass build(JavaClass cls,Hashtab table) {
		// If the class object cannot be read, obj stays null and the class maps to the shared
		// container with id 0.
		JavaObject obj=null;
		ContainerClass ret = null;
		try {
			obj = cls.getObject();
		}
		catch (CorruptDataException e) {
			// Continue without a backing object
		}
		ContainerObject tr = ContainerObject.build(obj,table);
	
		// The class facet points back at this container only when it was built for it. A loader
		// facet may sit on top, with the class facet chained beneath it.
		if (tr.cls!=null && tr.cls.relatedObject==tr) {
			// The class object already exists
			if (tr.cls instanceof ContainerClassLoader) {
				// This object is itself a class loader
				ContainerClassLoader load = (ContainerClassLoader) tr.cls;
				ret = (ContainerClass) load.chainedExtra;
			}
			else {
				ret = (ContainerClass) tr.cls;
			}
		}
		else {
			// Need to create a class object
			ret = new ContainerClass(tr,tr.cls);
			ret.scanner = new ClassScanner(cls); // Scan the class
			// This is paired before the loader is built, so a nested build that reaches this
			// object finds the class facet instead of creating a second one.
			tr.cls = ret; // Pair up the class and object
	        JavaClassLoader jldr = null;
			try {
				jldr = cls.getClassLoader();
			}
			catch (CorruptDataException e) {
				e.printStackTrace();
			}
			// A null loader, either bootstrap or unreadable, maps to the shared bootstrap
			// container.
			ret.loader =ContainerClassLoader.build(jldr,table); // Also create the loader
		}
		return ret;
	}

	/**
	 * Construct a per-class container object.
	 * @param rel the related container object.
	 * @param cls the original class container.
	 */
	ContainerClass(ContainerObject rel, ContainerExtra cls) {
		super(rel,cls);
	}

	/**
	 * Set the class scanner describing the class.
	 * @param s the scanner.
	 */
	public void setClassScanner(ClassScanner s) {
		scanner = s;
	}

	/**
	 * Get the class scanner describing the class.
	 * @return the scanner.
	 */
	public ClassScanner getClassScanner() {
		return scanner;
	}

	/**
	 * The source is not used, because every object of this class shares one scanner.
	 */
	public ClassScanner getClassScanner(ContainerObject source) {
		return scanner;
	}

	/**
	 * Get the name of the underlying class.
	 * @return the Java name.
	 */
	public String getName() {
		if (scanner!=null) {
			return scanner.getName();
		}
		else {
			return "null scanner";
		}
	}

	public String getClassname(ContainerObject source) {
		// For the class object itself, the name of its own class comes from the chained facet.
		// Instances get the scanned class name.
		if (source==relatedObject) {
			if (chainedExtra!=null) {
				return chainedExtra.getClassname(source);
			}
			return "Unknown class";
		}
		else {
			return scanner!=null?scanner.getName():"Unknown class";
		}
	}


	/**
	 * The vector is created only when the first instance is added, so classes with no instances
	 * have no vector.
	 */
	public void addInstance(ContainerObject obj) {
		if (instances==null) {
			instances = new Vector();
		}
		instances.add(obj);
	}
	public int countInstances() {
		if (instances==null) {
			return 0;
		}
		else {
			return instances.size();
		}
	}
	public ContainerObject getInstance(int indx) {
		if (instances==null) {
			return null;
		}
		else {
			// indx must lie within 0 to countInstances() - 1, or the Vector throws.
			return (ContainerObject) instances.get(indx);
		}
	}

	public String fullString() {
		String name = getName();
		int len = relatedObject.getRefCount();
		return name+" ["+len+"] "+relatedObject.size;
	}
}
