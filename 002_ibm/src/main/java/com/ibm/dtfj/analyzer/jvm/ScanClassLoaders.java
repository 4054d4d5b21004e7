/*
 * Builds a report of the class loaders in the current Java runtime and of the class names that
 * more than one definition was found for. produceReport first calls initialize, which fills two
 * sorted maps: allClassLoaders, keyed by each loader's identity string, and allClasses, keyed by
 * class name and holding one ClassDef per definition found. The report then lists every loader
 * together with its "parent" field, followed by every class name whose definition list does not
 * have exactly one entry, and ends with the single and multiple counts. The report reads only
 * those maps, so initialize must run before any listing.
 */
package com.ibm.dtfj.analyzer.jvm;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.helpers.OneJavaClass;
import com.ibm.dtfj.analyzer.helpers.OneJavaClassLoader;
import com.ibm.dtfj.analyzer.helpers.OneJavaObject;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.AddressFormatter;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * JVM analyzer to find all classloaders.
 */
public class ScanClassLoaders extends SimpleAnalyzerBean {

	public String getVersion() {
		return "0.0.1.20070629-EXPERIMENTAL(alpha)";
	}

	public String getShortDescription() {
		return getString("ScanClassLoaders.ShortDesc");
	}

	public boolean isPrimaryAnalyzer() {
		return true;
	}

	private JavaRuntime theJavaRuntime;

	/**
	 * The assert allows binding to a runtime only once, and the cast throws ClassCastException for
	 * any parent that is not a JavaRuntime.
	 */
	public void setParent(Object parent) {
		assert (theJavaRuntime == null);
		super.setParent(parent);
		theJavaRuntime = (JavaRuntime) parent;
	}

	/**
	 * Value type of allClassLoaders. Of its fields, initialize sets only name and object, and the
	 * report reads only those two.
	 */
	private class AllClassLoadersEntry {
		String name;
		OneJavaClassLoader parent;
		ArrayList children;
		JavaObject object;

		AllClassLoadersEntry(OneJavaClassLoader thisClassLoader) {
			parent = null;
			children = new ArrayList();
		}

		AllClassLoadersEntry(String name) {
			this.name = name;
			parent = null;
			children = new ArrayList();
		}
	}

	/**
	 * Sorted by key, so loaders print in string order. put replaces an existing entry, so loaders
	 * that share a key keep only the last one seen.
	 */
	private TreeMap allClassLoaders = new TreeMap();

	/**
	 * All definitions found under one class name, across every loader. The report uses the list's
	 * size to decide single versus multiple.
	 */
	private class AllClassesEntry {
		String className;
		ArrayList classDefs;

		AllClassesEntry(String name) {
			className = name;
			classDefs = new ArrayList();
		}
	}

	/**
	 * One definition of a class by one loader. The IDs are the addresses of the image pointers,
	 * and the loader ID stays 0 when the loader has no object or reading it failed.
	 */
	private class ClassDef {
		JavaClass theJavaClass;
		JavaClassLoader theJavaClassLoader;
		long theJavaClassID;
		long theJavaClassLoaderID;
		String theJavaClassLoaderName;
		long crc;
	}

	private TreeMap allClasses = new TreeMap();

	private void initialize() {
		/* Process ClassLoaders */
		Iterator it = getContext().getCurrentJavaRuntime()
				.getJavaClassLoaders();
		JavaClassLoader jcl;
		// The loop ends when getNextValidObject returns null.
		while ((jcl = (JavaClassLoader) getNextValidObject(it,
				"JavaRuntime.getJavaClassLoaders", null)) != null) {
			String classLoaderName;
			try {
				JavaObject clo = jcl.getObject();
				// A loader with no Java object is keyed "null", and one whose lookup throws is
				// keyed "<exception>". Every such loader therefore collapses onto one map entry.
				if (clo != null) {
					classLoaderName = IdentityStringHelper.buildIdentString(
							jcl, getLogger());
				} else {
					classLoaderName = "null";
				}
			} catch (DTFJException e) {
				logExceptionMessage("", e, null);
				classLoaderName = "<exception>";
			}
			AllClassLoadersEntry entry = new AllClassLoadersEntry(
					classLoaderName);
			allClassLoaders.put(classLoaderName, entry);

			JavaObject classLoaderObj = null;
			// When the object is present, classLoaderName is replaced by the loader object's class
			// name. Each ClassDef records that name, and the report prints it beside the hex
			// loader ID; otherwise the identity string is kept.
			long classLoaderID = 0;
			try {
				/* What is the java.lang.ClassLoader instance of this object */

				classLoaderObj = jcl.getObject();
				entry.object = classLoaderObj;
				if (classLoaderObj != null) {
					classLoaderID = classLoaderObj.getID().getAddress();
					classLoaderName = classLoaderObj.getJavaClass().getName();
				}
			} catch (DTFJException e) {
				logExceptionMessage("", e, null);
			}

			/*
			 * Enumerate all classes that this ClassLoader defines
			 */
			Iterator it2 = jcl.getDefinedClasses();
			JavaClass cls;
			// Reset for each loader, so duplicate suppression works only within one loader's
			// sequence of classes.
			ClassDef previous = null;
			while ((cls = (JavaClass) getNextValidObject(it2,
					"JavaClassLoader.getDefinedClasses", null)) != null) {
				try {
					String clsname = cls.getName();
					if (clsname == null) {
						throw new UnexpectedNullException("Class name");
					}
					AllClassesEntry entry2 = (AllClassesEntry) allClasses
							.get(clsname);
					if (entry2 == null) {
						entry2 = new AllClassesEntry(clsname);
						allClasses.put(clsname, entry2);
					}

					ClassDef def = new ClassDef();
					def.theJavaClass = cls;
					ImagePointer id = cls.getID();
					if (id == null) {
						throw new UnexpectedNullException("Class ID");
					}
					def.theJavaClassID = id.getAddress();
					def.theJavaClassLoaderID = classLoaderID;
					def.theJavaClassLoaderName = classLoaderName;

					/*
					 * Skip the same class returned several times in a row
					 * under the same classloader.
					 */
					if (previous == null
							|| previous.theJavaClassID != def.theJavaClassID) {
						entry2.classDefs.add(def);
					}
					previous = def;
				} catch (DTFJException e) {
					logExceptionMessage("", e, null);
				}
			}
		}
	}

	public IAnalysisReport produceReport() {
		initialize();

		IAnalysisReport out = allocateReport(this);
		printReportInfoHeader(out);

		out.startSection("Listing all ClassLoaders");
		IReportOptions subOptions = allocateReportOptions();
		// Enables field output for OneJavaObject on these sub-options.
		subOptions
				.setOption(OneJavaObject.class.getName() + ".fields=enabled");

		Iterator it = allClassLoaders.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry me = (Map.Entry) it.next();
			AllClassLoadersEntry entry = (AllClassLoadersEntry) me.getValue();
			JavaObject obj = entry.object;
			// The name line is printed for every loader, but the detail section is opened only
			// when a loader object exists.
			out.printField("ClassLoader", entry.name);
			if (obj != null) {
				ObjectWrapper ojo = ObjectWrapper
						.getInstance(getContext(), obj);

				out.startSection("ClassLoader");
				out.printIdent(obj);

				ObjectWrapper parent;
				try {
					// The parent is read from the loader object's "parent" field. A null wrapper
					// prints "null", and a DTFJException is logged while the section is still
					// closed afterwards.
					parent = ojo.getValueAtPath("parent");
					if (parent != null) {
						out.printIdent("Parent", parent.getJavaObjectValue());
					} else {
						out.printField("Parent", "null");
					}
				} catch (DTFJException e) {
					logExceptionMessage("Parent", e, out);
				}
				out.endSection();
			}
		}
		out.endSection();

		out.startSection("Listing all classes loaded more than once");
		int countSingle = 0, countMultiple = 0;
		it = allClasses.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry me = (Map.Entry) it.next();
			AllClassesEntry entry = (AllClassesEntry) me.getValue();
			// Exactly one definition counts as single. Any other size, including zero, is counted
			// and listed as multiple.
			if (entry.classDefs.size() == 1) {
				countSingle++;
			} else {
				countMultiple++;

				out.startSection("Class: " + entry.className);
				for (int i = 0; i < entry.classDefs.size(); i++) {
					ClassDef def = (ClassDef) entry.classDefs.get(i);
					// Each definition prints one three-column row: the hex class ID, the checksum,
					// and name@hexID for the loader. A checksum failure is logged and the row is
					// still completed.
					out.startFormatSection("FORMAT_COLUMNS", "1 1 1");
					out.printFieldHex("ID", def.theJavaClassID);
					OneJavaClass ojcl = OneJavaClass.getInstance(getContext(),
							def.theJavaClass);
					try {
						out.printField("CRC", ojcl.getChecksum());
					} catch (DTFJException e) {
						logExceptionMessage("CRC", e, out);
					}
					out.printField("Classloader", def.theJavaClassLoaderName
							+ "@"
							+ AddressFormatter
									.toHexString(def.theJavaClassLoaderID));
					out.endSection();
				}
				out.endSection();
			}
		}
		out.printField("Number of classes found more than once", countMultiple);
		out.printField("Number of classes found only once", countSingle);
		out.endSection();

		return out;
	}
}
