/*
 * Wraps a DTFJ JavaRuntime. The plain runtime calls are forwarded unchanged, and searches are
 * added over class loaders, heaps, monitors and threads. Each search walks the runtime's iterators
 * and skips entries that cannot be read. Bad entries go into the inherited corruptData collection,
 * and caught exceptions go into the exceptions collection. Most searches then call
 * notifyCorruptDataListeners once before returning. findObjects works in two passes:
 * scanClassloaders pairs criteria with matching classes, and scanHeaps then collects instances of
 * those classes.
 */
package com.ibm.dtfj.java.extensions;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassExt1;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaClassLoaderExt1;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaMonitor;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaObjectExt1;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaRuntimeExt1;
import com.ibm.dtfj.java.JavaThread;
import com.ibm.dtfj.java.JavaVMInitArgs;
import com.ibm.dtfj.java.extensions.search.SearchClassResultImpl;
import com.ibm.dtfj.java.search.SearchClassCriteria;
import com.ibm.dtfj.java.search.SearchClassResult;
import com.ibm.java.diagnostics.core.NumberUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class JavaRuntimeExt1Impl extends AbstractExt1Impl implements JavaRuntimeExt1 {

	/**
	 * The runtime that every forwarding method and search reads from. It is protected so that a
	 * subclass can reach the unfiltered runtime even after it overrides the forwarding methods.
	 */
	protected JavaRuntime javaRuntime;
	
	/**
	 * Match modes, chosen from where "*" appears in a search string. ALL is used only by
	 * getObjects.
	 */
	private static final int CONTAINS = 1;
	private static final int STARTS_WITH = 2;
	private static final int ENDS_WITH = 3;
	private static final int EQUALS = 4;
	private static final int ALL = 5;
	
	public JavaRuntimeExt1Impl(JavaRuntime runtime) {
		javaRuntime = runtime;
		// Runs once per wrapper, before any search method can append to the inherited error
		// collections.
		setupErrorListenerCollections();
	}
	
	/**
	 * Returns a set of JavaClassExt1 objects whose name matches the supplied descriptor.
	 * @param searchString The search term
	 * @param superclassCheck Whether or not to check superclasses
	 * @return The set of JavaClassExt1 objects matching the parameters
	 */
	public Set<JavaClassExt1> getJavaClasses(String searchString, boolean superclassCheck) {
		// The TreeSet orders results by the natural ordering of the wrapped classes, and it keeps
		// only one of any two classes that compare equal.
		SortedSet<JavaClassExt1> result = new TreeSet<JavaClassExt1>();
		boolean displayAll = false;
		
		int compareMode = EQUALS;
		String compareString = "";
		// A lone "*" selects every class. With superclassCheck, the string is always matched
		// literally, so "java.*" is looked for as an exact name.
		if("*".equals(searchString)) {
			displayAll = true;
		} else if(superclassCheck){
			compareMode = EQUALS;
			compareString = searchString;
		} else {
			// Wildcards are read only at the ends. "*Map*" gives CONTAINS "Map", "*Map" gives
			// ENDS_WITH "Map" and "java.util.*" gives STARTS_WITH "java.util.". The string "**"
			// gives CONTAINS "", which matches every name.
			if(searchString.startsWith("*") && searchString.endsWith("*")) {
				compareMode = CONTAINS;
				compareString = searchString.substring(1, searchString.length() - 1);
			} else if(searchString.startsWith("*")) {
				compareMode = ENDS_WITH;
				compareString = searchString.substring(1, searchString.length());
			} else if(searchString.endsWith("*")) {
				compareMode = STARTS_WITH;
				compareString = searchString.substring(0, searchString.length() - 1);
			} else {
				compareMode = EQUALS;
				compareString = searchString;
			}
		}
		
		Iterator<?> javaClassLoaders = javaRuntime.getJavaClassLoaders();
		while(javaClassLoaders.hasNext()) {
			Object oJavaClassLoader = javaClassLoaders.next();
			// Corrupt loaders are recorded and skipped, so one bad loader does not stop the scan
			// of the others.
			if(oJavaClassLoader instanceof CorruptData) {
				corruptData.add(new CorruptDataExt1Impl((CorruptData) oJavaClassLoader, "Bad JavaClassLoader. CorruptData: " + oJavaClassLoader.toString()));
				continue;
			}
			JavaClassLoader javaClassLoader = (JavaClassLoader) oJavaClassLoader;
			
			Iterator<?> javaClasses = javaClassLoader.getDefinedClasses();
			while(javaClasses.hasNext()) {
				Object oJavaClass = javaClasses.next();
				if(oJavaClass instanceof CorruptData) {
					corruptData.add(new CorruptDataExt1Impl((CorruptData) oJavaClass, "Bad JavaClass. CorruptData: " + oJavaClass.toString()));
					continue;
				}
				// Each defined class is wrapped fresh on every call, so the result holds new
				// wrapper objects each time.
				JavaClassExt1 javaClassExt1 = new JavaClassExt1Impl((JavaClass) oJavaClass);
				// A failure while reading one class's name or superclass chain is recorded, and
				// only that class is dropped from the result.
				try {
					if (displayAll) {
						result.add(javaClassExt1);
					} else {
						String className = javaClassExt1.getName();
						
						switch (compareMode) {
						case EQUALS:
							if (compareString.equals(className)) {
								result.add(javaClassExt1);
							} else if (  superclassCheck 
									  && javaClassExt1.checkSuperclassFor(compareString)) {
								result.add(javaClassExt1);
							}
							break;
						case CONTAINS:
							if (className.indexOf(compareString) != -1) {
								result.add(javaClassExt1);
							}
							break;
						case STARTS_WITH:
							if (className.startsWith(compareString)) {
								result.add(javaClassExt1);
							}
							break;
						case ENDS_WITH:
							if (className.endsWith(compareString)) {
								result.add(javaClassExt1);
							}
							break;
						default:
							break;
						}
					}
				} catch(Exception e) {
					exceptions.add(e);
				}
			}
		}
		// Listeners hear about everything recorded in this scan only once, after the whole scan.
		notifyCorruptDataListeners();
		return result;
	}

	/**
	 * Parses addr with NumberUtils, turns it into a pointer in the VM's address space and wraps
	 * the object found there. A parse failure or a read failure is recorded and gives null.
	 */
	public JavaObjectExt1 createJavaObject(String addr) {
		JavaObjectExt1 result = null;
		try {
			long x = NumberUtils.toLong(addr);
			JavaObject jo = javaRuntime.getObjectAtAddress(javaRuntime.getJavaVM().getAddressSpace().getPointer(x));
			result = new JavaObjectExt1Impl(jo);
		} catch (Exception e) {
			exceptions.add(e);
		}
		notifyCorruptDataListeners();
		return result;
	}	
	
	/**
	 * Uses the same wildcard rules as getJavaClasses, except that "*" and the literal word "all"
	 * both select ALL. With superclassCheck, even "*" is matched as an exact class name.
	 */
	public Iterator<JavaObjectExt1> getObjects(String searchString, boolean superclassCheck)  {
		int compareMode;
		String compareString = null;
		if (superclassCheck) {
			compareMode = EQUALS;
			compareString = searchString;
		} else {
			if(searchString.equals("*")) {
				compareMode = ALL;
			} else if(searchString.startsWith("*") && searchString.endsWith("*")) {
				compareMode = CONTAINS;
				compareString = searchString.substring(1, searchString.length() - 1);
			} else if(searchString.startsWith("*")) {
				compareMode = ENDS_WITH;
				compareString = searchString.substring(1, searchString.length());
			} else if(searchString.endsWith("*")) {
				compareMode = STARTS_WITH;
				compareString = searchString.substring(0, searchString.length() - 1);
			} else if(searchString.equals("all")) {
				compareMode = ALL;
			} else {
				compareMode = EQUALS;
				compareString = searchString;
			}
		}		
		
		// The whole heap is walked and matching objects are collected before the iterator is
		// returned, so a broad pattern holds every match in memory at once.
		List<JavaObjectExt1> objects = new ArrayList<JavaObjectExt1>();
		
		Iterator<?> javaHeaps = javaRuntime.getHeaps();
		while(javaHeaps.hasNext()){
			Object oHeap = javaHeaps.next();
			if(oHeap instanceof CorruptData) {
				corruptData.add(new CorruptDataExt1Impl((CorruptData) oHeap, "Couldn't get the Java heaps in this dump. CorruptData: " + oHeap.toString()));
				continue;
			}
			JavaHeap javaHeap = (JavaHeap)oHeap;
			Iterator<?> javaObjects = javaHeap.getObjects();
			while(javaObjects.hasNext()) {
				Object o = javaObjects.next();
				if(o instanceof CorruptData) {
					corruptData.add(new CorruptDataExt1Impl((CorruptData) o, "Bad JavaObject. CorruptData: " + o.toString()));
					continue;
				}
				JavaObject javaObject = (JavaObject) o;
				try {
					// Objects are matched by the name of their class. If the class cannot be read,
					// the failure is recorded and only that object is skipped.
					JavaClass javaClass = javaObject.getJavaClass();
					String className = javaClass.getName();
					switch (compareMode) {
					case EQUALS:
						if (compareString.equals(className)) {
							objects.add(new JavaObjectExt1Impl(javaObject));
						} else if (  superclassCheck 
								  && JavaClassExt1Impl.checkSuperclassFor(javaClass, compareString)) {
							objects.add(new JavaObjectExt1Impl(javaObject));
						}
						break;
					case CONTAINS:
						if (className.indexOf(compareString) != -1) {
							objects.add(new JavaObjectExt1Impl(javaObject));
						}
						break;
					case STARTS_WITH:
						if (className.startsWith(compareString)) {
							objects.add(new JavaObjectExt1Impl(javaObject));
						}
						break;
					case ENDS_WITH:
						if (className.endsWith(compareString)) {
							objects.add(new JavaObjectExt1Impl(javaObject));
						}
						break;
					case ALL:
						objects.add(new JavaObjectExt1Impl(javaObject));
						break;
					default:
						break;
					}
				} catch(Exception e) {
					exceptions.add(e);
				}
			}
		}
		notifyCorruptDataListeners();
		return objects.iterator();
	}
	
	/**
	 * Collects every monitor whose name equals systemMonitorName. The list is empty when none
	 * match.
	 */
	public List<JavaMonitor> getJavaMonitorForSystemMonitor(String systemMonitorName) {
		ArrayList<JavaMonitor> result = new ArrayList<JavaMonitor>();
		Iterator javaMonitors = javaRuntime.getMonitors();
		while(javaMonitors.hasNext()) {
			Object oMonitor = javaMonitors.next();
			if(oMonitor instanceof CorruptData) {
				corruptData.add(new CorruptDataExt1Impl((CorruptData) oMonitor, "Couldn't get this Monitor from this dump. CorruptData: " + oMonitor.toString()));
				continue;
			}
			JavaMonitor javaMonitor = (JavaMonitor)oMonitor;
			try {
				if(systemMonitorName.equals(javaMonitor.getName())) {
					result.add(javaMonitor);
				}
			} catch (Exception e) {
				exceptions.add(e);
			}
		}		
		notifyCorruptDataListeners();
		return result;
	}
	
	/**
	 * Returns the first monitor whose ID address equals address, or null after a full pass finds
	 * none. Listeners are notified on both exits.
	 */
	public JavaMonitor getJavaMonitorForSystemMonitor(long address) {
		Iterator javaMonitors = javaRuntime.getMonitors();
		while(javaMonitors.hasNext()) {
			Object oMonitor = javaMonitors.next();
			if(oMonitor instanceof CorruptData) {
				corruptData.add(new CorruptDataExt1Impl((CorruptData) oMonitor, "Couldn't get this Monitor from this dump. CorruptData: " + oMonitor.toString()));
				continue;
			}
			JavaMonitor javaMonitor = (JavaMonitor)oMonitor;
			try {
				if(javaMonitor.getID().getAddress() == address) {
					notifyCorruptDataListeners();
					return javaMonitor;
				}
			} catch (Exception e) {
				exceptions.add(e);
			}
		}		
		notifyCorruptDataListeners();
		return null;
	}
	
	/**
	 * Matches with javaObject.equals on each monitor's object and returns the first hit, or null.
	 */
	public JavaMonitor getJavaMonitorForObject(JavaObject javaObject) {
		Iterator javaMonitors = javaRuntime.getMonitors();
		while(javaMonitors.hasNext()) {
			Object oMonitor = javaMonitors.next();
			if(oMonitor instanceof CorruptData) {
				corruptData.add(new CorruptDataExt1Impl((CorruptData) oMonitor, "Couldn't get this Monitor from this dump. CorruptData: " + oMonitor.toString()));
				continue;
			}
			JavaMonitor javaMonitor = (JavaMonitor)oMonitor;
			if(javaObject.equals(javaMonitor.getObject())) {
				notifyCorruptDataListeners();
				return javaMonitor;
			}
		}
		notifyCorruptDataListeners();
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public List<SearchClassResult> findObjects(List<SearchClassCriteria> criteria) {
		// First pass: turn the criteria into one result per matching class.
		List<SearchClassResult> results = scanClassloaders(criteria);
		// If no class matched, the heap walk is skipped, because no heap object could be counted.
		if(results.size() > 0) {
			scanHeaps(results);
		}
		notifyCorruptDataListeners();
		return results;
	}

	@SuppressWarnings("unchecked")
	private List<SearchClassResult> scanClassloaders(List<SearchClassCriteria> criteria) {
		// The index found in criteria picks the criteria object that is stored with each result,
		// and scanHeaps later finds results by class address.
		List<SearchClassResult> results = new DataArrayList<SearchClassResult>();
		// This goes through this.getJavaClassLoaders, so a subclass override narrows which loaders
		// are scanned.
		Iterator<?> loaders = getJavaClassLoaders();
		Object obj;
		while(loaders.hasNext()) {
			obj = loaders.next();
			if(obj  instanceof JavaClassLoader) {
				JavaClassLoader loader = (JavaClassLoader) obj;
				
				Iterator<?> classes = loader.getDefinedClasses();
				while(classes.hasNext()) {
					obj = classes.next();
					// Class entries that are not JavaClass instances are skipped without being
					// recorded.
					if(obj instanceof JavaClass) {
						JavaClass clazz = (JavaClass)obj;
						try {		
							int index = criteria.indexOf(clazz.getName());
							if(index != -1) {
								JavaClassExt1 jcx = DTFJExt1Adapter.adapt(clazz, JavaClassExt1.class);
								SearchClassResultImpl result = new SearchClassResultImpl(criteria.get(index), jcx);
								results.add(result);
							}
						} catch (CorruptDataException e) {
							exceptions.add(e);
						}
					}					
				}
			} else {
				// Any loader entry that is not a JavaClassLoader is treated as CorruptData.
				corruptData.add(new CorruptDataExt1Impl((CorruptData) obj, "Bad CLassLoader. CorruptData: " + obj.toString()));
				continue;
			}
		}
		return results;
	}
	
	@SuppressWarnings("unchecked")
	private void scanHeaps(List<SearchClassResult> results) {
		JavaHeap heap;
		JavaObject jo;
		// Reached through this.getHeaps, so a subclass can change which heaps are walked.
		Iterator<?> heaps = getHeaps();
		Object obj;
		while(heaps.hasNext()) {
			obj = heaps.next();
			if(obj instanceof CorruptData) {
				corruptData.add(new CorruptDataExt1Impl((CorruptData) obj, "Error when iterating over JavaHeaps. CorruptData: " + obj.toString()));
				continue;
			}
			heap = (JavaHeap) obj;
			Iterator<?> objects = heap.getObjects();
			while(objects.hasNext()) {
				obj = objects.next();
				if(obj instanceof JavaObject) {
					jo = (JavaObject)obj;
					try {
						JavaClass jc = jo.getJavaClass();
						long address = jc.getID().getAddress();
						// The class address is boxed to look up the result built for that class in
						// scanClassloaders. An index of -1 means the object's class was not
						// searched for.
						int index = results.indexOf(address);
						if(index != -1) {
							SearchClassResult result = results.get(index);
							int max = result.getCriteria().getMax();
							// Caps the instances kept per class. With max 10, the eleventh and
							// later instances are skipped, though the heap walk still goes on.
							// UNLIMITED turns the cap off.
							if(max != SearchClassCriteria.UNLIMITED && result.getCount() >= max) {
								continue;
							}
							JavaObjectExt1 jox = DTFJExt1Adapter.adapt(jo, JavaObjectExt1.class);
							SearchClassResultImpl ri = (SearchClassResultImpl) results.get(index);
							ri.addResult(jox);
						}
					} catch (Exception e) {
						exceptions.add(e);
					}
				} else {
					// Any heap entry that is not a JavaObject is treated as CorruptData.
					corruptData.add(new CorruptDataExt1Impl((CorruptData) obj, "Bad object on the heap. CorruptData: " + obj.toString()));
				}
			}
		}
	}
	
	/**
	 * Iterates over the class loaders of the runtime and asks each one for a class
	 * at the given address. Returns the first class found, or null if no class loader
	 * knows a class at that address.
	 * @param address The pointer to try and retrieve a class at
	 * @return The retrieved JavaClass instance
	 */
	public JavaClassExt1 getJavaClassAtAddress(ImagePointer address) {
		Iterator<?> javaClassLoaders = javaRuntime.getJavaClassLoaders();
		while(javaClassLoaders.hasNext()) {
			Object oJavaClassLoader = javaClassLoaders.next();
			if(oJavaClassLoader instanceof CorruptData) {
				corruptData.add(new CorruptDataExt1Impl((CorruptData) oJavaClassLoader, "Bad JavaClassLoader. CorruptData: " + oJavaClassLoader.toString()));
				continue;
			}
			// Each loader is wrapped so that findClass can be asked about the address. The first
			// loader that answers decides the result.
			JavaClassLoaderExt1 javaClassLoaderExt1 = new JavaClassLoaderExt1Impl((JavaClassLoader)oJavaClassLoader);						
			JavaClass javaClass = javaClassLoaderExt1.findClass(address);
			if(javaClass != null) {
				notifyCorruptDataListeners();
				return new JavaClassExt1Impl(javaClass);
			}
		}
		notifyCorruptDataListeners();
		return null;
	}
	
	/**
	 * Reads the object at objectaddress and returns the class loader of that object's class.
	 * DataUnavailable, other read failures and a corrupt class each go into their own collection
	 * and give null.
	 */
	public JavaClassLoaderExt1 getJavaClassLoaderAtAddress(ImagePointer objectaddress) {
		JavaObject jo = null;
		try {
			jo = getObjectAtAddress(objectaddress);
		} catch(DataUnavailable e) {
			dataUnavailable.add(e);
			notifyCorruptDataListeners();
			return null;
		} catch (Exception e) {
			exceptions.add(e);
			notifyCorruptDataListeners();
			return null;
		}
		try {
			JavaClass jc = jo.getJavaClass();
			return DTFJExt1Adapter.adapt(jc.getClassLoader(), JavaClassLoaderExt1.class);
		} catch (CorruptDataException e) {
			corruptData.add(new CorruptDataExt1Impl(e.getCorruptData(), "getJavaClassLoaderAtAddress"));
			notifyCorruptDataListeners();
			return null;
		}
	}
	
	/**
	 * Finds a thread by the address of its JNIEnv and returns the first match, or null. Threads
	 * whose JNIEnv cannot be read are skipped without being recorded, and no listeners are
	 * notified.
	 */
	public JavaThread getJavaThread(long address) {
		Iterator<?> javaThreads = javaRuntime.getThreads();
		while(javaThreads.hasNext()) {
			Object oThread = javaThreads.next();
			if (oThread instanceof JavaThread) {
				JavaThread javaThread = (JavaThread)oThread;
				try {
					if(javaThread.getJNIEnv().getAddress() == address) {
						return javaThread;
					}
				} catch (CorruptDataException e) {
					continue;
				}
			}
		}
		return null;		
	}
	
	/**
	 * equals and hashCode both delegate to the wrapped runtime, which keeps them consistent. A
	 * wrapper passed as arg0 is unwrapped first.
	 */
	public boolean equals(Object arg0) {
		if (arg0 instanceof JavaRuntimeExt1Impl) {
			arg0 = ((JavaRuntimeExt1Impl) arg0).javaRuntime;
		}
		return javaRuntime.equals(arg0);
	}
	/**
	 * Plain forwards to the wrapped runtime follow. getJavaClassLoaders, getHeaps and
	 * getObjectAtAddress are also called through this object by the searches above, so subclass
	 * overrides change those searches. getJavaClasses and getJavaClassAtAddress read javaRuntime
	 * directly.
	 */
	public Iterator getCompiledMethods() {
		return javaRuntime.getCompiledMethods();
	}
	public String getFullVersion() throws CorruptDataException {
		return javaRuntime.getFullVersion();
	}
	public Iterator getHeapRoots() {
		return javaRuntime.getHeapRoots();
	}
	public Iterator<?> getHeaps() {
		return javaRuntime.getHeaps();
	}
	public Properties getJITProperties() throws DataUnavailable,
			CorruptDataException {
		return javaRuntime.getJITProperties();
	}
	public Iterator<?> getJavaClassLoaders() {
		return javaRuntime.getJavaClassLoaders();
	}
	public ImagePointer getJavaVM() throws CorruptDataException {
		return javaRuntime.getJavaVM();
	}
	public JavaVMInitArgs getJavaVMInitArgs() throws DataUnavailable,
			CorruptDataException {
		return javaRuntime.getJavaVMInitArgs();
	}
	public Iterator getMemoryCategories() throws DataUnavailable {
		return javaRuntime.getMemoryCategories();
	}
	public Iterator getMemorySections(boolean arg0) throws DataUnavailable {
		return javaRuntime.getMemorySections(arg0);
	}
	public Iterator getMonitors() {
		return javaRuntime.getMonitors();
	}
	public JavaObject getObjectAtAddress(ImagePointer arg0)
			throws CorruptDataException, IllegalArgumentException,
			MemoryAccessException, DataUnavailable {
		return javaRuntime.getObjectAtAddress(arg0);
	}
	public Iterator<?> getThreads() {
		return javaRuntime.getThreads();
	}
	public Object getTraceBuffer(String arg0, boolean arg1)
			throws CorruptDataException {
		return javaRuntime.getTraceBuffer(arg0, arg1);
	}
	public String getVersion() throws CorruptDataException {
		return javaRuntime.getVersion();
	}
	public int hashCode() {
		return javaRuntime.hashCode();
	}
	public boolean isJITEnabled() throws DataUnavailable, CorruptDataException {
		return javaRuntime.isJITEnabled();
	}
	public long getStartTime() throws DataUnavailable, CorruptDataException {
		return javaRuntime.getStartTime();
	}
	public long getStartTimeNanos() throws DataUnavailable, CorruptDataException {
		return javaRuntime.getStartTimeNanos();
	}

}
