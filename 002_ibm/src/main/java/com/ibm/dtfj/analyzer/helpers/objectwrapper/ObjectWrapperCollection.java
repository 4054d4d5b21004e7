/*
 * Holds either the heap objects of one named class or that class's definitions, and gives them out
 * by index as ObjectWrapper entries that are created only when first asked for. The parent key
 * passed to setParent picks the mode through its prefix. The finder lookups run in the
 * InitializationHelper's initialize, which each accessor triggers through checkInitialization
 * before it reads instances. Path lookups, printing, iteration and the report all go through
 * getObjectWrapper. Negative indexes select special modes, such as requiring exactly one instance
 * or checking that every instance yields an equal value.
 */
package com.ibm.dtfj.analyzer.helpers.objectwrapper;

import com.ibm.dtfj.analyzer.base.CollectionAnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.helpers.OneJavaClass;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaClass;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A special kind of Collection object used to represent a collection of object instances of a particular class.
 */

public class ObjectWrapperCollection extends CollectionAnalyzerBase {

	public String getVersion() {
		return "(no version information available)";
	}
	
	private static IReportOptions localOptions = allocateReportOptions(); 

	static {
		// The default of "10" is parsed as an int in produceReport and caps how many instances the
		// report lists.
		localOptions.declareOption(ObjectWrapperCollection.class.getName() +"." + "maxcount" , "10", "Maximum number of instances to display in the report");		 //$NON-NLS-1$ //$NON-NLS-2$
	}

		
	/**
	 * The bare class name is the key, so the collection holds instances of exactly that class.
	 */
	public static ObjectWrapperCollection getObjectInstances(IAnalyzerContext context, String className) {
		return (ObjectWrapperCollection)getInstance(context, ObjectWrapperCollection.class.getName(), className);
	}
	
	/**
	 * setParent strips the "SUBCLASSES:" prefix and sets includeSubClasses, which adds the
	 * instances of every subclass.
	 */
	public static ObjectWrapperCollection getObjectInstancesWithSubClasses(IAnalyzerContext context, String className) {
		return (ObjectWrapperCollection)getInstance(context, ObjectWrapperCollection.class.getName(), "SUBCLASSES:" + className); //$NON-NLS-1$
	}
	
	/**
	 * setParent strips the "STATIC:" prefix and sets isStatic, so the collection holds class
	 * definitions from ClassFinder rather than object instances.
	 */
	public static ObjectWrapperCollection getClassDefinitions(IAnalyzerContext context, String className) {
		return (ObjectWrapperCollection)getInstance(context, ObjectWrapperCollection.class.getName(), "STATIC:" + className); //$NON-NLS-1$
	}
	
	public int getCachingPriority() {
		return 1;
	}
	
	public void setParent(Object parent) {
		String tmp = (String)parent;
		className = tmp;
		// Both prefix tests run against the unmodified key, so only a leading prefix is
		// recognised; for example "SUBCLASSES:java.lang.Thread" drops 11 characters, the length of
		// the prefix, and leaves "java.lang.Thread".
		if (tmp.startsWith("SUBCLASSES:")) { //$NON-NLS-1$
			className = className.substring(11);
			includeSubClasses = true;
		}
		if (tmp.startsWith("STATIC:")) { //$NON-NLS-1$
			// 7 is the length of "STATIC:".
			className = className.substring(7);
			isStatic = true;
		}
		
		// myName keeps the full prefixed key so that error messages show which mode failed.
		myName = "ObjectWrapperCollection(" + tmp + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		super.setParent(parent);		
	}

	private InitializationHelper initializationHelper = new InitializationHelper(this) {
		public void initialize() throws DTFJException {
			if (isStatic) {
				ClassFinder finder = ClassFinder.getInstance(getContext(), getContext().getCurrentJavaRuntime());
				// The finder results are copied into a list so that each entry gets a fixed index
				// matching its slot in navigators.
				instances = new ArrayList(finder.findClasses(className));
				if (includeSubClasses) {
					instances.addAll(finder.findAllSubClasses(className));
				}
			} else {
				ObjectFinder objectFinder = ObjectFinder.getInstance(getContext(), getContext().getCurrentJavaRuntime());
				instances = new ArrayList(objectFinder.findObjects(className, 0));			
				// When the count equals the finder's per-class cap, the result may be cut short,
				// so a warning is logged and the collection is still built from what was found.
				if (instances.size() == objectFinder.getMaxInstancesForClass(className)) {
					logExceptionMessage("", new AnalyzerException("Warning: ObjectWrapperCollection() returned the maximum number of cached instances ({0}) of class {1}, but there may be more instances that were not cached", new Object[]{new Integer(instances.size()), className}), null); //$NON-NLS-1$
				}
				if (includeSubClasses) {
					ClassFinder classFinder = ClassFinder.getInstance(getContext(), getContext().getCurrentJavaRuntime());
					Set subClasses = classFinder.findAllSubClasses(className);
					for (Iterator it = subClasses.iterator(); it.hasNext(); ) {
						JavaClass cls = (JavaClass)it.next();
						// The cap is looked up by canonical class name, while the objects are
						// found by the JavaClass itself.
						String clsname = OneJavaClass.makeCanonicalName(cls.getName());
						Set newInstances = objectFinder.findObjects(cls, 0);
						if (newInstances.size() == objectFinder.getMaxInstancesForClass(clsname)) {
							logExceptionMessage("", new AnalyzerException("Warning: ObjectWrapperCollection() returned the maximum number of cached instances ({0}) of class {1}, but there may be more instances that were not cached", new Object[]{new Integer(newInstances.size()), clsname}), null); //$NON-NLS-1$
						}
						instances.addAll(newInstances);
					}
				}
			}
			// navigators is sized to match instances, so index i in one always refers to the same
			// object as index i in the other.
			if (instances != null) {
				navigators = new ObjectWrapper[instances.size()];
				// TODO: this may be unnecessary
				for (int i=0;i<instances.size();i++) {
					navigators[i] = null;
				}
			}
		}
	};

	private String className;
	private boolean isStatic = false;
	private boolean includeSubClasses = false;
	private String myName;
	private List instances;
	
	/**
	 * A cache that runs parallel to instances; a null slot means that wrapper has not been created
	 * yet.
	 */
	private ObjectWrapper[] navigators;

	public static final int INDEX_SINGLETON = -1;
	public static final int INDEX_ALL_EQUAL = -2;
	/*
	 * INDEX_ALL_INSTANCES passed to "printValueAtPath" means print all instances
	 * in turn in the normal way.
	 */
	public static final int INDEX_ALL_INSTANCES = -5;
	
	/**
	 * For index 0 or above, the wrapper is made on first request and cached; an index past the end
	 * fails on the array access. INDEX_SINGLETON requires exactly one instance. Every other
	 * negative index, including INDEX_ALL_EQUAL and INDEX_ALL_INSTANCES, is rejected here.
	 */
	public ObjectWrapper getObjectWrapper(int index) throws DTFJException, IllegalArgumentException {
		initializationHelper.checkInitialization();
		if (index >= 0) {
			ObjectWrapper nav = navigators[index];
			if (nav == null) {
				nav = ObjectWrapper.getInstance(getContext(), instances.get(index));
				navigators[index] = nav;
			}
			return nav;
		}
		else if (index == INDEX_SINGLETON) {
			if (instances.size() != 1) {
				throw new AnalyzerException("Not a singleton: {0} requested singleton instance, but there are actually {1} instances", new Object[] {myName, new Integer(instances.size())}); //$NON-NLS-1$
			}
			return getObjectWrapper(0);
		}
		else {
			throw new IllegalArgumentException("Invalid special function index: " + index);
		}
	}
	
	public ObjectWrapper getObjectWrapper(int index, String wrapperName) throws DTFJException, IllegalArgumentException {
		return getObjectWrapper(index).getObjectWrapper(wrapperName);
	}
	
	/**
	 * Wraps the checked DTFJException in an IllegalArgumentException with the cause attached, so
	 * callers that don't declare DTFJException can use this collection-style accessor.
	 */
	public Object get(int index) throws IllegalStateException, IllegalArgumentException {
		if (index < 0) {
			throw new IllegalArgumentException("Invalid special function index: " + index);
		}
		try {
			return getObjectWrapper(index);
		} catch (DTFJException e) {
			IllegalArgumentException e2 = new IllegalArgumentException("Error during ObjectWrapperCollection initialization");
			e2.initCause(e);
			throw e2;
		}
	}

	public ObjectWrapper getValueAtPath(String path, int index) throws DTFJException {
		initializationHelper.checkInitialization();
		// The empty check comes first, so every mode fails with the same message on an empty
		// collection and INDEX_ALL_EQUAL can safely read index 0.
		if (instances == null || instances.size() == 0) {
			throw new AnalyzerException("{0} contains no instances", new Object[] {myName});
		}
		
		if (index >= 0) {
			return getObjectWrapper(index).getValueAtPath(path);
		}
		else if (index == INDEX_SINGLETON) {
			if (instances.size() != 1) {
				throw new AnalyzerException("Not a singleton: {0} requested singleton instance, but there are actually {1} instances", new Object[] {myName, new Integer(instances.size())}); //$NON-NLS-1$
			}
			return getObjectWrapper(0).getValueAtPath(path);
		}
		else if (index == INDEX_ALL_EQUAL) {
			// With INDEX_ALL_EQUAL, values A, A, B throw at i=2, naming instances 0 and 2. If
			// every value is null, null is returned. A non-null first value against a null one
			// also throws, because equals(null) is false.
			ObjectWrapper firstValue = getObjectWrapper(0).getValueAtPath(path);
			for (int i=1; i<instances.size(); i++) {
				ObjectWrapper otherValue = getObjectWrapper(i).getValueAtPath(path);
				if ((firstValue == null && otherValue != null)
						|| (firstValue != null && !firstValue.equals(otherValue))) {
					throw new AnalyzerException("{0}({1}, INDEX_ALL_EQUAL) found multiple values; first value from {2}={3}, other value from {4}={5}", new Object[] {myName, path, instances.get(0), firstValue, instances.get(i), otherValue}); //$NON-NLS-1$
				}
			}
			return firstValue;
		}
		else {
			throw new IllegalArgumentException("Invalid special function index: " + index);
		}
	}
	
	public void printValueAtPath(IAnalysisReport out, String label, String path, int index) {
		// With INDEX_ALL_INSTANCES, this recurses once per index; each failure is logged into the
		// report under the label instead of thrown, so one bad instance does not stop the rest.
		if (index == INDEX_ALL_INSTANCES) {
			for (int i=0;i<size();i++) {
				printValueAtPath(out,label,path,i);
			}
		}
		else {
			try {
				ObjectWrapper val = getValueAtPath(path,index);
				if (val != null) {
					val.printValueAtPath(out, label, null);
				}
				else {
					// A null value at the path is printed as the literal text "null".
					out.printField(label,"null");
				}
			} catch (Exception e) {
				logExceptionMessage(label, e, out);
			}
		}
	}
	
	/**
	 * Follows the same index handling as printValueAtPath, but hands each resolved value to the
	 * named analyzer's report.
	 */
	public void printReportAtPath(IAnalysisReport out, String label, String path, String analyzerName, int index) {
		if (index == INDEX_ALL_INSTANCES) {
			for (int i=0;i<size();i++) {
				printReportAtPath(out,label,path,analyzerName,i);
			}
		}
		else { 
			try {
				ObjectWrapper val = getValueAtPath(path,index);
				if (val != null) {
					val.printReportAtPath(out, label, null, analyzerName);
				}
				else {
					out.printField(label,"null");
				}
			} catch (Exception e) {
				logExceptionMessage(label, e, out);
			}
		}
	}

	public Iterator iterator() {
		try {
			// Initialization runs when the iterator is created, so a failure surfaces here as an
			// IllegalArgumentException rather than later in next.
			initializationHelper.checkInitialization();
			class ONCIterator implements Iterator {
				int curIndex = 0;
			
				public Object next() {
					if (curIndex >= instances.size()) {
						throw new NoSuchElementException();
					}
					try {
						ObjectWrapper nav = getObjectWrapper(curIndex);
						// curIndex advances only after the wrapper is obtained, so a failed next
						// leaves the position unchanged.
						curIndex++;
						return nav;
					} catch (DTFJException e) {
						IllegalArgumentException e2 = new IllegalArgumentException("Error during ObjectWrapperCollection initialization");
						e2.initCause(e);
						throw e2;
					}
				}
				
				public boolean hasNext() {
					return (curIndex < instances.size());
				}
			
				public void remove() {
					throw new UnsupportedOperationException("Iterator.remove() not supported for ObjectWrapperCollection");
				}		
			}
			
			return new ONCIterator();
		} catch (DTFJException e) {
			IllegalArgumentException e2 = new IllegalArgumentException("Error during ObjectWrapperCollection initialization");
			e2.initCause(e);
			throw e2;
		}
	}

	public int size() {
		try {
			initializationHelper.checkInitialization();
			// A null list after initialization is reported as size 0.
			if (instances == null) {
				return 0;
			}
			else {
				return instances.size();
			}
		} catch (DTFJException e) {
			IllegalArgumentException e2 = new IllegalArgumentException("Error during ObjectWrapperCollection initialization");
			e2.initCause(e);
			throw e2;
		}
	}
	
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(null);
		try {
			int numItems = size();
			int count;
			
			// For example, 25 items with the default maxcount of 10 gives count 10: ten idents are
			// listed, then "Omitted items" 15.
			int maxCount = Integer.parseInt(localOptions.getGlobalOption(ObjectWrapperCollection.class.getName() + "." + "maxcount")); //$NON-NLS-1$ //$NON-NLS-2$
			if (numItems > maxCount) {
				count = maxCount;
			}
			else {
				count = numItems;
			}
			out.printField("Number of items", numItems); //$NON-NLS-1$
			out.startSection("Items", "TAG_HIDETITLE"); //$NON-NLS-1$ //$NON-NLS-2$
			
			for (int i=0;i<count;i++) {
				// Prints the identity of each wrapper's underlying object, not its fields.
				out.printIdent(getObjectWrapper(i).getParent());
				}
				if  (numItems > count) {
					// The verbatim section is opened and closed inside the Items section, before
					// that section ends.
					out.startFormatSection("FORMAT_VERBATIM"); //$NON-NLS-1$
					out.printLiteral("... "); //$NON-NLS-1$
					out.printField("Omitted items", numItems-count); //$NON-NLS-1$
					out.printLiteral(" additional items omitted ..."); //$NON-NLS-1$
					out.endSection();
				}
			out.endSection();
		} catch (DTFJException e) {
			logExceptionMessage("Error enumerating ObjectWrapperCollection entries", e, out); //$NON-NLS-1$
		}
		return out;
	}
}
