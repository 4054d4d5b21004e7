/*
 * Walks a DTFJ dump image from the top down and calls accessors on each object it can reach,
 * throwing away the values. The point is only to find out whether reading each one fails. The path
 * runs image, address spaces, processes, then modules, threads and runtimes, and on to Java class
 * loaders, classes, fields, heaps, objects and monitors. Failed reads go to handleError, and
 * elements of an unexpected type go to handleTypeError, both inherited from AnalyzerBase.
 * doAnalysis starts the walk from the context's current image and then reads three totals back
 * from the base class. The rule tables registered in the constructor refer to those totals by the
 * same key names.
 */
package com.ibm.dtfj.analyzer.jvm;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalyze;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageModule;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.ImageRegister;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.image.ImageStackFrame;
import com.ibm.dtfj.image.ImageSymbol;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.java.JavaMonitor;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaThread;
import com.ibm.dtfj.java.JavaVMInitArgs;
import com.ibm.dtfj.runtime.ManagedRuntime;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;

public class DataCheck extends AnalyzerBase implements IAnalyze {
	/**
	 * Default rule set. Each entry names one of the result keys that doAnalysis emits, then a
	 * condition and an outcome. Each of the three keys appears twice: once with a "> 0" test and
	 * once with a "!?" test.
	 */
	private static String[] analysisRules = {
	    "corruptData \t\t>  0 FATAL",
	    "corruptData \t\t!? \t FATAL",
	    "unavailableData \t>  0 ERROR",
	    "unavailableData \t!?   FATAL",
	    "otherErrors \t\t>  0 FATAL",
	    "otherErrors \t\t!?   FATAL",
	};
	/**
	 * Single-entry rule sets. Each one tests a single key, so a caller can choose to judge one
	 * error category alone.
	 */
	private static String[] anyCorruptData = {
	    "corruptData \t\t>  0 TRUE",
	};
	private static String[] anyUnavailableData = {
	    "unavailableData \t>  0 TRUE",
	};
	private static String[] anyOtherErrors = {
	    "otherErrors \t\t>  0 TRUE",
	};
	
	/**
	 * Registers the four rule sets under the names used to select them; only "default" covers all
	 * three keys together.
	 */
	public DataCheck() {
		defineRule("default",analysisRules);
		defineRule("any_unavailable_data", anyUnavailableData);
		defineRule("any_corrupt_data", anyCorruptData);
		defineRule("any_other_errors", anyOtherErrors);
	}
	
	public String getShortDescription() {
		return getString("DBDA_DTFJDataCheck_shortDescription");
	}
	
	public String getVersion() {
		return "1.0.0.00";
	}
	
	/**
	 * The walk runs once, and its totals are read back only after it finishes. The totals come out
	 * in a fixed order: corruptData, unavailableData, otherErrors. For example, if
	 * getTotalCorruptDataErrors returns 2, ret[0] is "corruptData=2".
	 */
	public String[] doAnalysis() {
	    String[] ret = new String[3];
		Image im = getContext().getCurrentImage();
		analyseImage(im);
		
		ret[0] = "corruptData=" + getTotalCorruptDataErrors();
		ret[1] = "unavailableData=" + getTotalDataUnavailable();
		ret[2] = "otherErrors=" + getTotalOtherErrors();
		
		return ret;
	}
	
	// private methods to analyse Image and members
	private void analyseImage(Image im) {
		String msg;
		// Each group of queries has its own try block. A failure in one group is reported, and the
		// later groups still run.
		try {
			// All seven basic queries share one try block. The first one that throws skips the
			// rest, so at most one "Basic information missing" is reported for the lot.
			im.getCreationTime();
			im.getInstalledMemory();
			im.getProcessorCount();
			im.getSystemType();
			im.getSystemSubType();
			im.getProcessorType();
			im.getProcessorSubType();
		} catch (DTFJException e) {
			msg = "Basic information missing";
			handleError(msg, e);
		} catch (NullPointerException e) {
			msg = "NullPointerException thrown in analyseImage";
			handleError(msg, e);		
		}
		
		try {
			im.getHostName();
		} catch (DTFJException e) {
			msg = "Unknown host name";
			handleError(msg, e);		
		} catch (NullPointerException e) {
			msg = "NullPointerException thrown in analyseImage";
			handleError(msg, e);		
		}
		
		try {
			// The loop reads every IP address only to force each element to be fetched; the
			// elements themselves are not examined.
			Iterator it = im.getIPAddresses();
			while (it.hasNext()) {
				Object obj = it.next();
			}
		} catch (DTFJException e) {
			msg = "No IP addresses";
			handleError(msg, e);		
		} catch (NullPointerException e) {
			msg = "NullPointerException thrown in analyseImage";
			handleError(msg, e);		
		}
		
		try {
			// Address spaces are walked depth first; each one is fully processed by showSpace
			// before the next is fetched.
			Iterator it = im.getAddressSpaces();
			while (it.hasNext()) {
				Object addrsp = it.next();
				showSpace(addrsp);
			}
		} catch (NoSuchElementException e) {
			msg = "No address spaces";
			handleError(msg, e);		
		} catch (NullPointerException e) {
			msg = "NullPointerException thrown in analyseImage";
			handleError(msg, e);		
		}
	}
	
	private void showSpace(Object addrsp) {
		if (addrsp instanceof ImageAddressSpace) {
			ImageAddressSpace sp = (ImageAddressSpace)addrsp;
			// The current process is fetched once. The flag passed on compares by reference, so it
			// is true only for the very same object the iterator returns.
			ImageProcess crntProc = sp.getCurrentProcess();
			Object proc;
			Iterator it = sp.getProcesses();
			while (it.hasNext()) {
				proc = it.next();
				showProcess(proc, (proc==crntProc));
			}
			// The image sections of the address space are checked only after all of its processes.
			it = sp.getImageSections();
			while (it.hasNext()) {
				Object sect = it.next();
				showImageSection(sect);
			}
		} else {
			handleTypeError("Not an address space", addrsp);
		}
	}
	
	private void showProcess(Object proc, boolean current) {
		// Each process attribute is probed in its own try block, so a missing command line does
		// not stop the checks on threads or libraries.
		if (proc instanceof ImageProcess) {
			ImageProcess p = (ImageProcess)proc;
			String msg;
			try {
				p.getCommandLine();
			} catch (DTFJException e) {
				msg = "no command line";
				handleError(msg, e);		
			}
			
			try {
				Properties prop = p.getEnvironment();
				showProperties(prop);
			} catch (DTFJException e) {
				msg = "no environment";
				handleError(msg, e);		
			}
			
			try {
				p.getID();
			} catch (DTFJException e) {
				msg = "no identifier";
				handleError(msg, e);		
			}
			
			try {
				// The executable and every library go through the same module check, so symbols
				// and properties are probed for each one.
				ImageModule mod = p.getExecutable();
				showImageModule(mod);
			} catch (DTFJException e) {
				msg = "no executable";
				handleError(msg, e);		
			}
			p.getPointerSize();
			
			try {
				Iterator it = p.getLibraries();
				while (it.hasNext()) {
					Object lib = it.next();
					showImageModule(lib);
				}
			} catch (DTFJException e) {
				msg = "no library information";
				handleError(msg, e);		
			}
			
			try {
				// Runtimes are handed to showRuntime, which picks the Java or the managed check by
				// type.
				Iterator it = p.getRuntimes();
				while (it.hasNext()) {
					Object run = it.next();
					showRuntime(run);
				}
			} catch (NoSuchElementException e) {
				msg = "no runtime information";
				handleError(msg, e);		
			}
			
			try {
				// The current thread shares a try block with the thread iterator. If
				// getCurrentThread throws, none of the process's threads are visited.
				ImageThread crnt = p.getCurrentThread();
				Iterator it = p.getThreads();
				while (it.hasNext()) {
					Object thrd = it.next();
					showThread(thrd, (thrd==crnt));
				}
			} catch (DTFJException e) {
				msg = "no thread information";
				handleError(msg, e);		
			}
			
			try {
				// Signal number and name share one try block, so a failure on the number skips the
				// name as well.
				int signum = p.getSignalNumber();
				String signame = p.getSignalName();
			} catch (DTFJException e) {
				msg = "no signal information";
				handleError(msg, e);		
			}
		} else {
			handleTypeError("Not an image process", proc);
		}
	}
	
	private void showThread(Object thrd, boolean crnt) {
		// Checks one native thread: its id, properties, registers, stack frames and stack
		// sections, in that order.
		if (thrd instanceof ImageThread) {
			ImageThread t = (ImageThread)thrd;
			String msg;
			
			try {
				t.getID();
			} catch (DTFJException e) {
				msg = "no thread id";
				handleError(msg, e);		
			}
			// Thread properties are read with no try block around the call.
			Properties prop = t.getProperties();
			showProperties(prop);
			
			try {
				Iterator it = t.getRegisters();
				while (it.hasNext()) {
					Object reg = it.next();
					showRegister(reg);
				}
			} catch (NoSuchElementException e) {
				msg = "no registers";
				handleError(msg, e);		
			}
			
			try {
				Iterator it = t.getStackFrames();
				while (it.hasNext()) {
					Object frame = it.next();
					showStackFrame(frame);
				}
			} catch (DTFJException e) {
				msg = "no stack frames";
				handleError(msg, e);		
			}
			
			try {
				Iterator it = t.getStackSections();
				while (it.hasNext()) {
					Object sect = it.next();
					showImageSection(sect);
				}
			} catch (NoSuchElementException e) {
				msg = "no stack sections";
				handleError(msg, e);		
			}
		} else {
			handleTypeError("Not an image thread", thrd);
		}
	}
	
	private void showStackFrame(Object frame) {
		// Procedure name, procedure address and base pointer are each probed separately, so every
		// missing part of a frame is reported on its own.
		if (frame instanceof ImageStackFrame) {
			ImageStackFrame f = (ImageStackFrame)frame;
			String msg;
			
			try {
				String name = f.getProcedureName();
			} catch (DTFJException e) {
				msg = "no proc name";
				handleError(msg, e);		
			}
			
			try {
				f.getProcedureAddress();
			} catch (DTFJException e) {
				msg = "no proc addr";
				handleError(msg, e);		
			}
			
			try {
				f.getBasePointer();
			} catch (DTFJException e) {
				msg = "no base pointer";
				handleError(msg, e);		
			}
		} else {
			handleTypeError("Not a stack frame", frame);
		}
	}
	
	private void showRegister(Object reg) {
		if (reg instanceof ImageRegister) {
			ImageRegister r = (ImageRegister)reg;
			String msg;
			
			try {
				// Name and value share one try block, so a failure reading the name is also
				// reported as "no register value".
				r.getName();
				r.getValue();
			} catch (DTFJException e) {
				msg = "no register value";
				handleError(msg, e);		
			}
		} else {
			handleTypeError("Not a register", reg);
		}
	}		

	private void showRuntime(Object run) {
		// JavaRuntime is tested first, so an object that is both a JavaRuntime and a
		// ManagedRuntime takes only the Java branch.
		if (run instanceof JavaRuntime) {
			showJavaRuntime(run);
		} else if (run instanceof ManagedRuntime) {
			showManagedRuntime(run);
		} else {
			handleTypeError("Not a runtime", run);
		}
	}

	private void showJavaRuntime(Object run) {
		// Checks the Java runtime's scalar data first and then walks its collections. Loaders,
		// threads, monitors, heaps and compiled methods are each covered by their own try block.
		if (run instanceof JavaRuntime) {
			JavaRuntime r = (JavaRuntime)run;
			String msg;
			
			try {
				r.getVersion();
			} catch (DTFJException e) {
				msg = "no version information";
				handleError(msg, e);		
			}
		
			try {
				r.getJavaVM();
			} catch (DTFJException e) {
				msg = "no Java VM pointer";
				handleError(msg, e);		
			}
		
			try {
				JavaVMInitArgs args = r.getJavaVMInitArgs();
				showJavaInitArgs(args);
			} catch (DTFJException e) {
				msg = "no Java initArgs";
				handleError(msg, e);		
			}
		
			try {
				Iterator it = r.getJavaClassLoaders();
				while (it.hasNext()) {
					Object loader = it.next();
					// Each loader walks all of its defined and cached classes, and each class
					// walks its fields and constant pool.
					showJavaClassLoader(loader);				
				}
			} catch (NoSuchElementException e) {
				msg = "no class loader";
				handleError(msg, e);		
			}
		
			try {
				Iterator it = r.getThreads();
				while (it.hasNext()) {
					Object thrd = it.next();
					showJavaThread(thrd);
				}
			} catch (NoSuchElementException e) {
				msg = "no version information";
				handleError(msg, e);		
			}
		
			try {
				Iterator it = r.getMonitors();
				while (it.hasNext()) {
					Object mon = it.next();
					showJavaMonitor(mon);				
				}
			} catch (NoSuchElementException e) {
				msg = "no monitor information";
				handleError(msg, e);		
			}
		
			try {
				// Looks up a trace buffer under a fixed name only to exercise the call; only
				// CorruptDataException is handled around it.
				r.getTraceBuffer("some name", false);
			} catch (CorruptDataException e) {
				msg = "no trace buffers";
				handleError(msg, e);		
			}
		
			try {
				Iterator it = r.getHeaps();
				while (it.hasNext()) {
					Object heap = it.next();
					// Each heap is walked object by object, so the time taken grows with the
					// number of objects in the dump.
					showJavaHeap(heap);
				}
			} catch (NoSuchElementException e) {
				msg = "no heap information";
				handleError(msg, e);		
			}
		
			try {
				Iterator it = r.getCompiledMethods();
				while (it.hasNext()) {
					Object meth = it.next();
					showCompiledMethod(meth);
				}
			} catch (NoSuchElementException e) {
				msg = "no compiled method information";
				handleError(msg, e);		
			}
		} else {
			handleTypeError("Not a Java runtime", run);
		}
	}
	
	private void showJavaInitArgs(JavaVMInitArgs args) {
		// The version and the options are probed separately. DataUnavailable and
		// NoSuchElementException from the options both produce the same message.
		try {
			args.getVersion();
		} catch (DTFJException e) {
			handleError("no args version", e);
		}
		
		try {
			Iterator it = args.getOptions();
			while (it.hasNext()) {
				it.next();
			}
		} catch (DataUnavailable e) {
			handleError("no VM init args options", e);
		} catch (NoSuchElementException e) {
			handleError("no VM init args options", e);
		}
	}
	
	private void showCompiledMethod(Object meth) {
		// Declaring class, name and signature are probed one at a time, and then every bytecode
		// and compiled section goes through the image-section check.
		if (meth instanceof JavaMethod) {
			JavaMethod m = (JavaMethod)meth;
			String msg;
			
			try {
				m.getDeclaringClass();
			} catch (DTFJException e) {
				msg = "no class information";
				handleError(msg, e);		
			}
			
			try {
				m.getName();
			} catch (CorruptDataException e) {
				msg = "no name information";
				handleError(msg, e);		
			}
			
			try {
				m.getSignature();
			} catch (CorruptDataException e) {
				msg = "no signature information";
				handleError(msg, e);		
			}
			
			try {
				Iterator it = m.getBytecodeSections();
				while (it.hasNext()) {
					Object sect = it.next();
					showJavaBytecodeSection(sect);
				}
			} catch (NoSuchElementException e) {
				msg = "no bytecode sections";
				handleError(msg, e);		
			}
			
			try {
				Iterator it = m.getCompiledSections();
				while (it.hasNext()) {
					Object sect = it.next();
					showJavaCompiledSection(sect);
				}
			} catch (NoSuchElementException e) {
				msg = "no compiled sections";
				handleError(msg, e);		
			}
		} else {
			handleTypeError("Not a Java method", meth);
		}
	}
	
	private void showJavaBytecodeSection(Object sect) {
		// identical to showImageSection
		showImageSection(sect);
	}
	
	private void showJavaCompiledSection(Object sect) {
		// identical to showImageSection
		showImageSection(sect);
	}
	
	private void showJavaHeap(Object heap) {
		// The heap name is read with no try block. For each section only the runtime class name is
		// fetched; it is not compared with anything.
		if (heap instanceof JavaHeap) {
			JavaHeap h = (JavaHeap)heap;
			String name = h.getName();
			try {
				Iterator it = h.getSections();
				while (it.hasNext()) {
					Object sect = it.next();
					// check type
					String type = sect.getClass().getName();
				}
			} catch (NoSuchElementException e) {
				handleError("no heap sections", e);
			}
			
			try {
				Iterator it = h.getObjects();
				int count = 0;
				// Every object is fetched and passed to showJavaObject. The local count is never
				// read after the loop.
				while (it.hasNext()) {
					Object obj = it.next();
					count++;
					showJavaObject(obj);
				}
			} catch (NoSuchElementException e) {
				handleError("no heap objects", e);
			}
		} else {
			handleTypeError("Not a Java heap", heap);
		}
	}
	
	private void showJavaObject(Object obj) {
		// Only the object's ID is read here; no fields or class of the object are accessed.
		if (obj instanceof JavaObject) {
			JavaObject jo = (JavaObject)obj;
			jo.getID();
			boolean isDTFJFixed = false;
		} else {
			handleTypeError("Not a Java object", obj);
		}
	}
	
	private void showJavaMonitor(Object mon) {
		// The monitor name is probed inside a try block, while the ID and the associated object
		// are read with none around them.
		if (mon instanceof JavaMonitor) {
			JavaMonitor m = (JavaMonitor)mon;
			try {
				String name = m.getName();
			} catch (DTFJException e) {
				handleError("no monitor name", e);
			}
			
			m.getID();
			JavaObject mobj = m.getObject();
			
			try {
				JavaThread owner = m.getOwner();
			} catch (CorruptDataException e) {
				handleError("no monitor owner", e);
			}
			
			try {
				// Enter waiters and notify waiters are walked in separate try blocks. A failure in
				// one list does not skip the other.
				Iterator it = m.getEnterWaiters();
				while (it.hasNext()) {
					Object enter = it.next();
					showJavaThreadInfo("  waiter ", enter);
				} 
			} catch (NoSuchElementException e) {
				handleError("no monitor waiters", e);
			}
			
			try {
				Iterator it = m.getNotifyWaiters();
				while (it.hasNext()) {
					Object notify = it.next();
					showJavaThreadInfo("  notify waiter ", notify);
				} 
			} catch (NoSuchElementException e) {
				handleError("no monitor notify waiters", e);
			}
		} else {
			handleTypeError("Not a Java monitor", mon);
		}
	}

	private void showJavaThreadInfo(String msg, Object thrd) {
		// Only the thread name is probed; the msg argument is not used in this method.
		if (thrd instanceof JavaThread) {
			JavaThread t = (JavaThread)thrd;
			try {
				t.getName();
			} catch (CorruptDataException e) {
				handleError("no thread name", e);
			}
		} else {
			handleTypeError("Not a Java thread", thrd);
		}
	}
	
	private void showJavaThread(Object thrd) {
		// Checks one Java thread attribute by attribute, each in its own try block, so one corrupt
		// field does not hide the others.
		if (thrd instanceof JavaThread) {
			JavaThread t = (JavaThread)thrd;
		
			try {
				t.getState();
			} catch (CorruptDataException e) {
				handleError("no thread state", e);
			}
		
			try {
				t.getPriority();
			} catch (CorruptDataException e) {
				handleError("no thread priority", e);
			}
		
			try {
				t.getImageThread();
			} catch (DTFJException e) {
				handleError("no thread image", e);
			}
		
			try {
				t.getJNIEnv();
			} catch (CorruptDataException e) {
				handleError("no thread JNIEnv", e);
			}
			
			try {
				String name = t.getName();
			} catch (CorruptDataException e) {
				handleError("no thread name", e);
			}
		
			try {
				t.getObject();
			} catch (CorruptDataException e) {
				handleError("no thread object", e);
			}
		
			try {
				// Java stack frames and sections are only drained here, unlike native threads,
				// whose frames and sections go through showStackFrame and showImageSection.
				Iterator it = t.getStackFrames();
				while (it.hasNext()) {
					it.next();
				} 
			} catch (NoSuchElementException e) {
				handleError("no thread stack frames", e);
			}
		
			try {
				Iterator it = t.getStackSections();
				while (it.hasNext()) {
					it.next();
				} 
			} catch (NoSuchElementException e) {
				handleError("no thread stack sections", e);
			}
		} else {
			handleTypeError("Not a Java thread", thrd);
		}
	}

	private void showJavaClassLoader(Object loader) {
		// Defined classes are walked first, then cached classes. A class returned by both
		// iterators is checked twice.
		if (loader instanceof JavaClassLoader) {
			JavaClassLoader r = (JavaClassLoader)loader;
			Object o;
			// use iterator
			Iterator it = r.getDefinedClasses();
			while (it.hasNext()) {
				o = it.next();
				showJavaClass(o);
			}
			it = r.getCachedClasses();
			while (it.hasNext()) {
				o = it.next();
				showJavaClass(o);
			}
		} else {
			handleTypeError("Not a Java classloader", loader);
		}
	}

	private void showJavaClass(Object cls) {
		// Probes the superclass and the class loader, then walks the constant pool, declared
		// fields and declared methods. The component type is read only for array classes.
		if (cls instanceof JavaClass) {
			JavaClass jc = (JavaClass)cls;
			
			try {
				JavaClass js = jc.getSuperclass();
			} catch (CorruptDataException e) {
				handleError("no Java superclass", e);
			}
			
			try {
				JavaClassLoader loader = jc.getClassLoader();
			} catch (CorruptDataException e) {
				handleError("no Java classloader for class", e);
			}
			
			Object o;
			// use iterator
			Iterator it = jc.getConstantPoolReferences();
			// Constant pool entries are sorted by type. JavaClass entries are accepted as they
			// are, JavaObject entries get the object check, and anything else is reported as a
			// type error.
			while (it.hasNext()) {
				o = it.next();
				if (o instanceof JavaClass) {
					JavaClass jc1 = (JavaClass)o;
				} else if (o instanceof JavaObject) {
					JavaObject jo = (JavaObject)o;
					showJavaObject(jo);
				} else {	
					handleTypeError("Not an expected constant pool entry", o);
				}
			}

			// use iterator
			it = jc.getDeclaredFields();
			while (it.hasNext()) {
				Object fld = it.next();
				showJavaField(fld);
			}

			// use iterator
			it = jc.getDeclaredMethods();
			// Declared methods are only drained; unlike compiled methods, no per-method checks run
			// here.
			while (it.hasNext()) {
				Object meth = it.next();
			}
			
			try {
				if (jc.isArray()) {
					// getComponentType is reached only when isArray returns true. A
					// CorruptDataException from either call lands in the same catch.
					Object comp = jc.getComponentType();
				}
			} catch (CorruptDataException e) {
				handleError("no array information for Java class", e);
			}
		} else {
			handleTypeError("Not a Java class", cls);
		}
	}
	
	private void showJavaField(Object object) {
		// Declaring class, modifiers, name and signature are each probed separately, so every
		// unreadable part of a field is reported.
		if (object instanceof JavaField) {
			JavaField field = (JavaField)object;

			try {
				JavaClass dc = field.getDeclaringClass();
			} catch (DTFJException e) {
				handleError("no Java class for field", e);
			}
		
			try {
				int modifiers = field.getModifiers();
			} catch (CorruptDataException e) {
				handleError("no modifiers for field", e);
			}
		
			try {
				String name = field.getName();
			} catch (CorruptDataException e) {
				handleError("no name for field", e);
			}
			
			try {
				String signature = field.getSignature();
			} catch (CorruptDataException e) {
				handleError("no signature for field", e);
			}
		} else {
			handleTypeError("Not a Java field", object);
		}
	}

	private void showManagedRuntime(Object run) {
		// Only the type is tested; a managed runtime that is not a Java runtime has no further
		// data probed.
		if (run instanceof ManagedRuntime) {
			// nothing further is checked for managed runtimes
		} else {
			handleTypeError("Not a Managed runtime", run);
		}
	}		

	private void showImageModule(Object lib) {
		// Name and properties are probed under CorruptDataException. Sections are only drained,
		// while every symbol gets the symbol check.
		if (lib instanceof ImageModule) {
			ImageModule m = (ImageModule)lib;
			String msg = "";
			
			try {
				String name = m.getName();
			} catch (CorruptDataException e) {
				msg = "no name information";
				handleError(msg, e);
			}
			
			try {
				Properties p = m.getProperties();
				showProperties(p);
			} catch (CorruptDataException e) {
				msg = "no property information";
				handleError(msg, e);
			}
			
			Object o;
			// use iterator
			Iterator it = m.getSections();
			while (it.hasNext()) {
				o = it.next();
			}
			
			// use iterator
			it = m.getSymbols();
			while (it.hasNext()) {
				Object sym = it.next();
				showImageSymbol(sym);
			}
		} else {
			handleTypeError("Not an image module", lib);
		}
	}

	private void showImageSymbol(Object sym) {
		// The address and name of the symbol are read with no try block around them.
		if (sym instanceof ImageSymbol) {
			ImageSymbol isym = (ImageSymbol)sym;
			isym.getAddress();
			isym.getName();
		} else {
			handleTypeError("Not an image symbol", sym);
		}
	}
	
	private void showProperties(Properties prop) {
		Object k;
		// Every key is cast to String before the lookup. A Properties object holding a key of
		// another type would throw ClassCastException here.
		Set set = prop.keySet();
		Iterator it = set.iterator();
		while (it.hasNext()) {
			k = it.next();
			String value = prop.getProperty((String) k);
		}
	}
	
	private void showImageSection(Object sect) {
		if (sect instanceof ImageSection) {
			ImageSection s = (ImageSection)sect;
		
			// Name, base address and size are read with no try block around them.
			String name = s.getName();
			s.getBaseAddress();
			long size = s.getSize();
		
			try {
				// The three flags share one try block. If isExecutable throws, isReadOnly and
				// isShared are skipped here, though the next two blocks still probe them. A
				// DataUnavailable from isReadOnly is reported once as "possibly executable" and
				// again as "possibly read-only".
				s.isExecutable();
				s.isReadOnly();
				s.isShared();			
			} catch (DataUnavailable e) {
				handleError("possibly executable", e);
			}

			try {
				boolean ro = s.isReadOnly();
			} catch (DataUnavailable e) {
				handleError("possibly read-only", e);
			}
		
			try {
				boolean shared = s.isShared();
			} catch (DataUnavailable e) {
				handleError("possibly shared", e);
			}
		} else {
			handleTypeError("Not an image section", sect);
		}
	}
}
