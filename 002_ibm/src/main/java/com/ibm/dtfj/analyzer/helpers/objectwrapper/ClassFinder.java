package com.ibm.dtfj.analyzer.helpers.objectwrapper;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IMessageLogger;
import com.ibm.dtfj.analyzer.helpers.OneJavaClass;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaRuntime;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;

/**
 * <P>An Analyzer Bean implementing the Analyzer Helper pattern to provide
 * access to objects of type JavaClass, relaying the DTFJ information about 
 * classes.</P>
 **/

public class ClassFinder extends SimpleAnalyzerBean {

	/**
	 * Fixed version string reported for this analyzer.
	 */
	public String getVersion() {
		return "1.0.0.20080118";
	}

	public String getShortDescription() {
		return getString("ClassFinder.ShortDesc");
	}

	public boolean isPrimaryAnalyzer() {
		return true;
	}

	/**
	 * Get an instance of the analyzer bean.
	 * 
	 * @param context	the context used to store the bean instance
	 * @return the analyzer
	 */
	public static ClassFinder getInstance(IAnalyzerContext context, JavaRuntime parent) {
		return (ClassFinder) getInstance(context, ClassFinder.class.getName(), parent);
	}

	private JavaRuntime theJavaRuntime;
	
	public void setParent(Object parent) {
		// The runtime is bound once per instance; every lookup and the whole class index belong to
		// this one runtime.
		assert(theJavaRuntime == null);
		super.setParent(parent);
		theJavaRuntime = (JavaRuntime) parent;
	}

	public int getCachingPriority() {
		return 10;
	}

	/**
	 * For this analyzer, values are ArrayLists containing instances of DTFJ JavaClass.
	 */
	private HashMap classNames = null;	
	private HashMap classInfoByObjectIDs = null;
	private HashMap classInfoByClassIDs = null;
	private HashMap interfaceNameToJavaClass = null;
	private DTFJException classListInitializationProblem = null;
	
	private void registerError(JavaClass cls, Exception e) {
		countMinorInitializationProblems += 1;
		logExceptionMessage(MessageFormat.format(getString("Error_during_ClassFinder_initialization_for_class_{0}"), new Object[] { cls }), e, null);
	}
	private int countMinorInitializationProblems = 0;
	
	private int countClasses = 0;
	
	/**
	 * HashMap of ClassInfo, key: 
	 * 		classInfoByObjectIDs: ObjectId of JavaClass 
	 * 		classInfoByClassIDs:  ClassId
	 */
	private class ClassInfo {
		JavaClass cls;				// DTFJ JavaClass object

		/** 
		 * The direct subclasses (first level) found for this class, as JavaClass objects.
		 * The deeper nesting levels can be derived from this information.
		 */
		Set/*of JavaClass*/ subClasses;
		
		ClassInfo(JavaClass cls) {
			this.cls = cls;
			subClasses = new LinkedHashSet();
		}
	}
	
	/**
	 * Classes are keyed by the ID of their class object, with a second index by class ID. With
	 * create false this never adds anything and returns null for an unknown class. If the object
	 * ID is already present, the class-ID index is left unchanged.
	 */
	private ClassInfo findClassInfo(JavaClass cls, boolean create) throws DTFJException {
		ImagePointer id = cls.getObject().getID();
		ImagePointer clsid = cls.getID();
		ClassInfo classInfo = (ClassInfo) classInfoByObjectIDs.get(id);
		if (classInfo == null && create) {
			classInfo = new ClassInfo(cls);
			classInfoByObjectIDs.put(id, classInfo);
			classInfoByClassIDs.put(clsid, classInfo);
			if (getLogger().isLoggable(Level.FINEST)) {
				getLogger().finest("{ClassFinder Entering ID id=" + id + "/clsid=" + clsid + "/addr=" + id.getAddress()
						+ "/class=" + cls 
						+ "/obj=" + cls.getObject() + "}");
			}
		}
		return classInfo;
	}
	
	/**
	 * Create and fill the HashMaps on first use (they are null up to then).
	 */
	private void initialize() throws DTFJException {
		// A failed initialization is not retried; the same exception is rethrown on every later
		// call.
		if (classListInitializationProblem != null) {
			throw classListInitializationProblem;
		}
		// Null maps mean initialization has not run yet, so the index is built only once per
		// instance.
		if (classNames == null && classInfoByObjectIDs == null && classInfoByClassIDs == null) {
			classNames = new HashMap();
			classInfoByObjectIDs = new HashMap();
			classInfoByClassIDs = new HashMap();
			interfaceNameToJavaClass = new HashMap();
			countClasses = 0;
			try {
				// There are three phases: defined classes, then cached classes not yet seen, then
				// subclass links. Progress is reported every 1000 items.
				getContext().notifyAnalysisPhase(this, 1, 3);
				Iterator it1 = theJavaRuntime.getJavaClassLoaders();
				JavaClassLoader clr;
				while ((clr = (JavaClassLoader) getNextValidObject(it1, "JavaRuntime.getJavaClassLoaders()", (IAnalysisReport) null)) != null) {
					Iterator it2 = clr.getDefinedClasses();
					JavaClass cls;
					while ((cls = (JavaClass) getNextValidObject(it2, "JavaClassLoader.getDefinedClasses()", (IAnalysisReport) null)) != null) {
						countClasses += 1;
						if (countClasses % 1000 == 0) {
							getContext().notifyAnalysisProgress(this, countClasses, 0);
						}
						registerOneClass(cls);
					}
				}
				getContext().notifyAnalysisPhase(this, 2, 3);
				int countMissedClasses = 0;
				int count2 = 0;
				Iterator itD1 = theJavaRuntime.getJavaClassLoaders();
				JavaClassLoader clrD;
				while ((clrD = (JavaClassLoader) getNextValidObject(itD1, "JavaRuntime.getJavaClassLoaders()", (IAnalysisReport) null)) != null) {
					Iterator/*of JavaClass*/ it2 = clrD.getCachedClasses();
					JavaClass cls;
					while ((cls = (JavaClass) getNextValidObject(it2, "JavaClassLoader.getCachedClasses()", (IAnalysisReport) null)) != null) {
						try {
							// Register cached classes that were not found among the defined classes.
							ClassInfo clsinfo = findClassInfo(cls, false);
							if (clsinfo == null) {
								countClasses += 1;
								getLogger().finer("Found a class in a classloader cache but not defined in any classloader: " + cls.getName());
								countMissedClasses += 1;
								registerOneClass(cls);
							}
							count2 += 1;
							if (count2 % 1000 == 0) {
								getContext().notifyAnalysisProgress(this, count2, 0);
							}
						} catch (Exception e) {
							registerError(cls, e);
						}
					}
				}
				if (countMissedClasses > 0) {
					logMessage(IMessageLogger.LEVEL_DBDA_DUMP_MINOR, "ClassFinder initialization: Found {0} classes in a classloader cache but not defined in any classloader (registering them anyway as a workaround)" , new Object[] {new Integer(countMissedClasses)}, (IAnalysisReport) null);
				}
				getContext().notifyAnalysisPhase(this, 3, 3);
				int count3 = 0;
				// Linking runs only after both registration phases, so a superclass is found by
				// object ID wherever it was registered. A missing superclass counts as a minor
				// problem and the loop goes on.
				for (Iterator/*of ClassInfo*/ itS = classInfoByObjectIDs.values().iterator(); itS.hasNext(); ) {
					ClassInfo clsinfo= (ClassInfo) itS.next();
					try {
						JavaClass supercls = clsinfo.cls.getSuperclass();
						if (supercls != null) {
							ClassInfo superclsinfo = findClassInfo(supercls, false);
							if (superclsinfo == null) {
								throw new AnalyzerException("ClassFinder found {0} has undefined superclass {1}, " , new Object[] {IdentityStringHelper.buildIdentString(clsinfo.cls), IdentityStringHelper.buildIdentString(supercls)});
							}
							superclsinfo.subClasses.add(clsinfo.cls);
						}
						count3 += 1;
						if (count3 % 1000 == 0) {
							getContext().notifyAnalysisProgress(this, count3, 0);
						}
					} catch (Exception e) {
						registerError(clsinfo.cls, e);
					}
					
					// Each implementing class is also added to its interface's subclasses, so
					// subclass queries on an interface return its implementors.
					for (Iterator ifcs = clsinfo.cls.getInterfaces(); ifcs.hasNext(); ) {
						String name = OneJavaClass.makeCanonicalName((String) ifcs.next());
						JavaClass ifc = findInterface(name);
						if (ifc != null) {
							// The interface came from classNames, which only holds classes already
							// registered by object ID, so this lookup finds an entry.
							ClassInfo ifcinfo = findClassInfo(ifc, false);
							ifcinfo.subClasses.add(clsinfo.cls);
						}
						count3 += 1;
						if (count3 % 1000 == 0) {
							getContext().notifyAnalysisProgress(this, count3, 0);
						}
					}
				}
			} catch (DTFJException e) {
				// The failure is remembered, so later calls rethrow it instead of returning a
				// partial index.
				this.logExceptionMessage("", e, (IAnalysisReport) null);
				classListInitializationProblem = e;
				classNames = null;
				classInfoByObjectIDs = null;
				throw classListInitializationProblem;
			}
			// Per-class failures are only counted, not thrown; one summary message warns that
			// lookups may be incomplete.
			if (countMinorInitializationProblems > 0) {
				logMessage(IMessageLogger.LEVEL_DBDA_DUMP_MINOR, "Encountered_{0}_problems_during_ClassFinder_initialization_-_class_lookups_may_be_unreliable", new Object[] {new Integer(countMinorInitializationProblems)}, (IAnalysisReport) null);
			}
		}
	}
	
	/**
	 * The same canonical name from several class loaders adds several entries to that name's list.
	 * A failure is counted and does not stop the scan.
	 */
	private void registerOneClass(JavaClass cls) throws DTFJException {
		try {
			findClassInfo(cls, true);
			String clsname = OneJavaClass.makeCanonicalName(cls.getName());
			ArrayList v = (ArrayList) classNames.get(clsname);
			if (v == null) {
				v = new ArrayList();
				classNames.put(clsname, v);
			}
			v.add(cls);
			if (getLogger().isLoggable(Level.FINEST)) {
				ImagePointer id = cls.getObject().getID();
				getLogger().finest("{ClassFinder Entering Name=" + clsname + "   id=" + id + "   addr=" + id.getAddress()
					+ "   class=" + cls 
					+ "   obj=" + cls.getObject() + "}");
			}
		} catch (Exception e) {
			registerError(cls, e);
		}
	}
	
	/**
	 * @param ifcName  name of the interface
	 * @return the JavaClass defining the interface, or null if none is found
	 */
	private JavaClass findInterface(String ifcName) {
		// The chosen definition is cached per canonical name. If there are several, the first is
		// kept. Interface sets are compared ignoring order: {A,B} matches {B,A}, but {A} does not
		// match {A,B}. A mismatch is recorded, yet the first definition is still returned.
		ifcName = OneJavaClass.makeCanonicalName(ifcName);
		JavaClass cls = (JavaClass) interfaceNameToJavaClass.get(ifcName);
		if (cls == null) {
			Collection classes = (Collection) classNames.get(ifcName);
			if (classes == null || classes.size() == 0) {
				AnalyzerException e = new AnalyzerException("Did_not_find_a_JavaClass_definition_for_interface_{0}", new Object[] {ifcName});
				// There is no class to name here, so null is passed and the message shows only the
				// interface name.
				registerError(null, e);
				return null;
			} else if (classes.size() == 1) {
				cls = (JavaClass) classes.iterator().next();
				interfaceNameToJavaClass.put(ifcName, cls);
			} else {
				Iterator itc = classes.iterator();
				cls = (JavaClass) itc.next();
				interfaceNameToJavaClass.put(ifcName, cls);
				HashSet ifcs1 = new HashSet();
				for (Iterator iti = cls.getInterfaces(); iti.hasNext(); ) {
					String name = OneJavaClass.makeCanonicalName((String) iti.next());
					ifcs1.add(name);
				}
				while (itc.hasNext()) {
					JavaClass cls2 = (JavaClass) itc.next();
					HashSet ifcs2 = new HashSet();
					for (Iterator iti2 = cls2.getInterfaces(); iti2.hasNext(); ) {
						String name = OneJavaClass.makeCanonicalName((String) iti2.next());
						ifcs2.add(name);
					}
					if (ifcs2.size() != ifcs1.size() || ! (ifcs1.containsAll(ifcs2))) {
						AnalyzerException e = new AnalyzerException("Found_multiple_JavaClass_definitions_for_interface_{0}", new Object[] {ifcName});
						registerError(cls, e);
						return cls;	// registerError remembers the error, the problem is ignored, the user has to deal with the problem
					}
				}
				// Apparently all the found interface definitions behave identically ==> choose the first
			}
		}
		return cls;
	}
	
	/**
	 * Find the classes corresponding to a class name.
	 * 
	 * @param clsname     the name of the class to look up
	 * @return      a Set of DTFJ JavaClass objects found. 
	 * 	Note: not all returned JavaClass objects implement the same class (as there can be different versions of a class
	 *  when multiple different classloaders are used).
	 *  A version is no criterion for distinction here (in other stages a specified version may still be of interest however).
	 *  Subtypes are not returned.
	 */
	public Set/*of JavaClass*/ findClasses(String clsname) throws DTFJException {
		// The result is a new set, so callers may change it. An unknown name gives an empty set,
		// never null.
		clsname = OneJavaClass.makeCanonicalName(clsname);
		initialize();
		Collection classes = (Collection) classNames.get(clsname);
		if (classes != null) {
			return new LinkedHashSet(classes);
		} else {
			return new LinkedHashSet/*of JavaClass*/();
		}
	}

	/**
	 * Find all the classes.
	 * 
	 * @return Set of JavaClass objects found. 
	 * 	Note: not all returned JavaClass objects implement the same class (as there can be different versions of a class
	 *  when multiple different classloaders are used).
	 *  Subtypes are also returned.
	 */
	public Set/*of JavaClass*/ findAllClasses() throws DTFJException {
		initialize();
		// This covers classes registered from both phases, including classes found only in a
		// loader cache.
		Iterator it = classInfoByObjectIDs.values().iterator();
		Set ret = new LinkedHashSet/*of JavaClass*/();
		while (it.hasNext()) {
			ClassInfo ci = (ClassInfo) it.next();
			ret.add(ci.cls);
		}
		return ret;
	}


	/**
	 * Find the direct subclasses of a class identified by its name.
	 * 
	 * @param clsname 	the name of the class to look up
	 * @return      a Set of DTFJ JavaClass objects. The set is empty iff no subclasses are found.
	 */
	public Set/*of JavaClass*/ findDirectSubClasses(String clsname) throws DTFJException {
		clsname = OneJavaClass.makeCanonicalName(clsname);
		initialize();
		Set resultSet = new LinkedHashSet/*of JavaClass*/();
		// Subclasses of every same-named class, across all loaders, are merged into one set.
		Set classes = findClasses(clsname);
		for (Iterator it = classes.iterator(); it.hasNext(); ) {
			JavaClass cls = (JavaClass) it.next();
			ImagePointer id = cls.getObject().getID();
			resultSet.addAll(findDirectSubClassesByObjectID(id));
		}
		return resultSet;
	}
	
	/**
	 * Find all subclasses of a class identified by its name.
	 * 
	 * @param clsname 	the name of the class to look up
	 * @return      a Set of DTFJ JavaClass objects. The set is empty iff no subclasses are found.
	 */
	public Set/*of JavaClass*/ findAllSubClasses(String clsname) throws DTFJException {
		clsname = OneJavaClass.makeCanonicalName(clsname);
		initialize();
		Set resultSet = new LinkedHashSet/*of JavaClass*/();
		Set classes = findClasses(clsname);
		for (Iterator it = classes.iterator(); it.hasNext(); ) {
			JavaClass cls = (JavaClass) it.next();
			ImagePointer id = cls.getObject().getID();
			resultSet.addAll(findAllSubClassesByObjectID(id));
		}
		return resultSet;
	}
	
	public void printOneClass(IAnalysisReport out, String clsname) {
		clsname = OneJavaClass.makeCanonicalName(clsname);
		Iterator classes = null;
		try {
			Set s = findClasses(clsname);
			// A lookup failure is logged to the report and nothing is printed for this class.
			if (s != null) {
				classes = s.iterator();
			}
		} catch (DTFJException e) {
			logExceptionMessage("findClasses", e, out);
		}
		while (classes != null && classes.hasNext()) {
			JavaClass cls = (JavaClass) classes.next();
			out.printIdent(cls);
		}
	}
	
	public JavaClass findClassByObjectID(ImagePointer id) throws DTFJException {
		initialize();
		ClassInfo classInfo = (ClassInfo) classInfoByObjectIDs.get(id);
		if (classInfo != null) {
			return classInfo.cls;
		} else {
			return null;
		}
	}
	
	public JavaClass findClassByClassID(ImagePointer clsid) throws DTFJException {
		initialize();
		ClassInfo classInfo = (ClassInfo) classInfoByClassIDs.get(clsid);
		if (classInfo != null) {
			return classInfo.cls;
		} else {
			return null;
		}
	}

	public Set/*of JavaClass*/ findDirectSubClassesByObjectID(ImagePointer id) throws DTFJException {
		initialize();
		ClassInfo classInfo = (ClassInfo) classInfoByObjectIDs.get(id);
		// The id must be the object ID of a registered class.
		return new LinkedHashSet/*of JavaClass*/(classInfo.subClasses);
	}
	
	/**
	 * Recursion depth follows the depth of the hierarchy. The set keeps one copy of a class
	 * reached through both a superclass and an interface.
	 */
	public Set/*of JavaClass*/ findAllSubClassesByObjectID(ImagePointer id) throws DTFJException {
		initialize();
		Set/*of JavaClass*/ directSubClasses = findDirectSubClassesByObjectID(id);
		Set/*of JavaClass*/ resultSet = new LinkedHashSet/*of JavaClass*/(directSubClasses);
		for (Iterator it = directSubClasses.iterator(); it.hasNext(); ) {
			JavaClass cls = (JavaClass) it.next();
			ImagePointer id2 = cls.getObject().getID();
			resultSet.addAll(findAllSubClassesByObjectID(id2));
		}
		return resultSet;
	}

	public int getCountClasses() throws DTFJException {
		initialize();
		return countClasses;
	}
	
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(null);
		try {
			initialize();
		} catch (DTFJException ex) {
			logExceptionMessage("Classes", ex, out);
		}
		// This is printed even when initialization failed; the logged exception above then
		// explains the count.
		out.printField("Total classes", countClasses);
		
		out.startSection(null);
		// classNames is null after a failed initialization, so the section is left empty in that
		// case.
		for (Iterator it = (classNames != null) ? classNames.values().iterator() : null; it != null && it.hasNext(); ) {
			ArrayList v = (ArrayList) it.next();
			for (int i = 0; i < v.size(); i += 1) {
				out.printIdent("Class", v.get(i));
			}
		}
		out.endSection();
		
		return out;
	}
	
}
