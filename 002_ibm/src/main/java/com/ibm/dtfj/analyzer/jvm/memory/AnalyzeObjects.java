/*
 * Analyzes the Java heaps of the current runtime, counts root and finalizable objects, and probes
 * thread stacks and registers for object references. For each heap, showJavaHeap makes two passes:
 * the first counts objects and finds the top address to build the ObjectIDFactory, and the second
 * feeds every object to a per-class Scanner that records references into the shared table.
 * analyzeHeap then runs observers over that table, gathers static-field roots from every loader's
 * classes into a RootSet, and prints stack slots and register values that hit table objects.
 * doAnalysis runs all of this with no report and returns key=value counts checked against
 * analysisRules, while produceReport prints the details. psize must be set, and oFactory built by
 * the heap passes, before the Scanners and probes use them.
 */
package com.ibm.dtfj.analyzer.jvm.memory;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyze;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.helpers.OneJavaClass;
import com.ibm.dtfj.analyzer.internal.interfaces.IObjectId;
import com.ibm.dtfj.analyzer.util.CountedName;
import com.ibm.dtfj.analyzer.util.ObjectIDFactory;
import com.ibm.dtfj.analyzer.util.Observer;
import com.ibm.dtfj.analyzer.util.RootSet;
import com.ibm.dtfj.analyzer.util.Scanner;
import com.ibm.dtfj.analyzer.util.SimpleHashtable;
import com.ibm.dtfj.analyzer.util.SimpleObject;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageRegister;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaLocation;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaStackFrame;
import com.ibm.dtfj.java.JavaThread;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Performs regular heap analysis.
 * 
 */

public class AnalyzeObjects extends AnalyzerBase implements IAnalyze, IReport
{
	private static int PHASES = 4;	/* Number of phases of the analysis */
	/**
	 * Starting number of objects between progress notifications; it doubles each time
	 * notifyAnalysisProgress returns false.
	 */
	private static int REPORT_INTERVAL = 10000; /* Default reporting interval */
	
	private int nHeapSections;	/* Heap sections (ignore) */
	private int nObjects;	/* Total objects */
	private int nRoots;	/* total roots */
	private int	nLargeRoots; /* roots at least half the size of the largest root */
	private int nFinalize;	/* Total finalizable root objects */
	private int psize;	/* Pointer size */
	/**
	 * Filled by the Scanners during the second heap pass, then read by the root and finalizer
	 * counters and by the stack and register probes.
	 */
	private SimpleHashtable table = new SimpleHashtable();	/* All the objects */
	/**
	 * Caches one Scanner per JavaClass, so each class is expanded only once.
	 */
	private Hashtable clsdesc = new Hashtable();
	/**
	 * Set by expandClass to the first class whose canonical name is java.lang.Object; until then,
	 * superclasses are not expanded.
	 */
	private JavaClass jloCls;
	/**
	 * Rebuilt by showJavaHeap for each heap; expandClass and the stack and register probes use it,
	 * so it must exist before they run.
	 */
	private ObjectIDFactory oFactory;
	/**
	 * Object ids are counted in units of this many bytes above the factory base.
	 */
	private static final int HEAP_GRAIN = 8;
	
	/**
	 * The keys on the left match the prefixes of the first three strings that doAnalysis returns.
	 */
	private static String[] analysisRules = {
			"corruptData \t\t>  0 ERROR",
			"corruptData \t\t!? \t FATAL",
			"unavailableData \t>  0 ERROR",
			"unavailableData \t!?   FATAL",
			"otherErrors \t\t>  0 FATAL",
			"otherErrors \t\t!?   FATAL"
	};
	
	public AnalyzeObjects()
	{
		defineRule("default", analysisRules);
	}
	
	public String getVersion()
	{
		return("1.0.0.00");
	}
	
	public String getShortDescription()
	{
		return(getString("DBDA_AnalyzeObjects_shortDescription"));
	}

	/**
	 * Runs the whole analysis with a null report, so only the counters and error totals fill the
	 * returned strings.
	 */
	public String[] doAnalysis()
	{
		// psize is read by the stack probe in analyzeHeap, so it is set before that runs.
		psize = getContext().getCurrentProcess().getPointerSize();
		String[] ret = new String[7];

		analyzeHeap(getContext().getCurrentJavaRuntime(), null);
		
		ret[0] = "corruptData=" + getTotalCorruptDataErrors();
		ret[1] = "unavailableData=" + getTotalDataUnavailable();
		ret[2] = "otherErrors=" + getTotalOtherErrors();
		ret[3] = "countObjects=" + nObjects;
		ret[4] = "totalRoots=" + nRoots;
		ret[5] = "largeRoots=" + nLargeRoots;
		ret[6] = "totalFinalizable=" + nFinalize;

		return(ret);		
	}

	/**
	 * Echoes the strings returned by doAnalysis and the state that the named rule produced for
	 * them.
	 */
	public IAnalysisReport produceReport(String[] response, String rule, int state)
	{
		IAnalysisReport ret = allocateReport();
		ret.startSection("Response summary");
		for (int i = 0; i < response.length; i++) {
			ret.printLiteral(response[i]);
		}
		
		ret.printLiteral("Rule " + rule + " response is " + getStateString(state));
		ret.endSection();
		return(ret);
	}
	
	public IAnalysisReport produceReport()
	{
		psize = getContext().getCurrentProcess().getPointerSize();
		IAnalysisReport ret = allocateReport();

		analyzeHeap(getContext().getCurrentJavaRuntime(), ret);
		
		return(ret);
	}

	//
	//	Observers used to count root objects and finalizable root objects
	//
	
	static class RootCounter implements Observer
	{
		int count;
		SimpleHashtable table;
		long largest;
		/**
		 * Counts a table object only when no other object references it, and keeps the largest
		 * size seen among those objects.
		 */
		public void	callback(IObjectId o)
		{
			SimpleObject obj = (SimpleObject)o;
			
			/* Only objects not referenced by other objects are roots */
			
			if (obj.getRefByCount() > 0) {
				return;
			}

			long size = obj.getSize(table, 0);
			if (size > largest) {
				largest = size;
			}
			count++;
		}
		
		public void setTable(SimpleHashtable table)
		{
			this.table = table;
		}
		
		public int getCount()
		{
			return(count);
		}
		
		public void	setCount(int ctr)
		{
			count = ctr;
		}
		
		public void clearLargest()
		{
			largest = 0L;
		}
		
		public String toString()
		{
			return("Root count " + count);
		}
	}

	/**
	 * Counts unreferenced table objects whose class Scanner reports a finalizer and groups them by
	 * class name in ftable; it is an inner class so that it can call expandClass and handleError.
	 */
	class FinalizerCounter implements Observer
	{
		int count;
		Hashtable ftable = new Hashtable();
		
		public void callback(IObjectId o)
		{
			SimpleObject obj = (SimpleObject) o;

			/* Check that the object isn't referenced by others */
			
			if (obj.getRefByCount() > 0) {
				return;
			}
			
			try {
				JavaClass cls = obj.getJavaClass();
				Scanner sc = expandClass(cls);
				if (sc != null && sc.hasFinalizer()) {
					count++;
					
					// The first object of a class creates its CountedName entry; later objects of
					// that class increment it.
					CountedName ctr = (CountedName) ftable.get(sc.getName());
					if (ctr == null) {
						ctr = new CountedName(sc.getName());
						ftable.put(sc.getName(), ctr);
					} else {
						ctr.increment();
					}
				}
			} catch (CorruptDataException e) {
				handleError("scanClass Exception",e);
			}
		}

		int getCount() {
			return(count);
		}
		
		void setCount(int ctr)
		{
			count = ctr;
		}
		
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append("Finalizable root count " + count);
			buf.append("\n");
			
			Enumeration e = ftable.elements();
			while (e.hasMoreElements()) {
				CountedName n = (CountedName) e.nextElement();
				buf.append("Class ");
				buf.append(n.toString());
				buf.append("\n");
			}
			
			return(buf.toString());
		}
	}
	
	//
	//	Main code
	//

	private void analyzeHeap(JavaRuntime r, IAnalysisReport report)
	{
		try {
			// Each heap goes through showJavaHeap, which fills the table; the root and finalizer
			// passes below need the table complete.
			Iterator it = buildSafeIterator(r.getHeaps());
			
			while (it.hasNext()) {
				Object heap = it.next();
				showJavaHeap(heap, report);
			}
			
			/*
			 *	Now scan the table and count the root objects
			 */
			
			RootCounter ob = new RootCounter();
			// The counter needs the table to work out each object's size.
			ob.setTable(table);
			table.showContents(ob);

			getContext().notifyAnalysisPhase(this, 3, PHASES);

			// Collects the roots reached through the static fields of every class defined by each
			// loader.
			RootSet set = new RootSet(1000);

			/*
			 *	Now go scan each classloader's classes for static references
			 *	These are also roots
			 */

			it = r.getJavaClassLoaders();

			while (it.hasNext()) {
				Object ldr = it.next();
				if (ldr instanceof JavaClassLoader) {
					JavaClassLoader jldr = (JavaClassLoader) ldr;
	
					Iterator itc = buildSafeIterator(jldr.getDefinedClasses());					
					
					while (itc.hasNext())
					{
						Object cls = itc.next();
						if (cls instanceof JavaClass) {
							JavaClass jcls = (JavaClass) cls;
							scanClass(jcls,set);
						} else {
							handleTypeError("Not a Java class", cls);	
						}
					}
				} else {
					handleTypeError("Not a Java classloader", ldr);	
				}
			}

			if (report != null) {
				report.startSection("Large roots");
				long max = set.maxRootSize();
				set.showRoots(report,max/2,10);
				report.endSection();
			}
			
			nRoots = set.countRoots(0);
			nLargeRoots = set.countRoots(set.maxRootSize()/2);

			/*
			 *	Count the finalizable root objects
			 */
			
			FinalizerCounter fc = new FinalizerCounter();
			table.showContents(fc);
			nFinalize = fc.getCount();

			getContext().notifyAnalysisPhase(this, 4, PHASES);
			
			/*
			 *	Now go through each thread looking for stack frames and local variables
			 */

			if (report != null) {
				report.startSection("Thread roots - local variables");
			}
			
			// Each Java thread opens its own section with a nested Registers section; the two
			// endSection calls at the bottom of the thread branch close those two, and the call
			// after the loop closes the thread roots section.
			it = r.getThreads();
			while (it.hasNext())
			{
				Object thr = it.next();
				if (thr instanceof JavaThread) {
					JavaThread thrd = (JavaThread) thr;
					if (report != null) {
						report.startSection("Thread " + thrd.getName());
					}
					
					Iterator frameIt = buildSafeIterator(thrd.getStackFrames());
					JavaStackFrame prevFrame = null;
					while (frameIt.hasNext()) {
						JavaStackFrame fr = (JavaStackFrame) frameIt.next();
						// The first non-pseudo frame only becomes prevFrame. Each later frame scans the
						// memory between the previous frame's base pointer and its own.
						JavaLocation loc = fr.getLocation();
						if (loc.toString().indexOf("pseudo") >= 0) {
							/* Pseudo frames are skipped and never become the previous frame */
							continue;
						}
						if (prevFrame != null) {
							if (report != null) {
								report.printLiteral("  Frame " + loc);
							}
							ImagePointer	prevPtr = prevFrame.getBasePointer();
							ImagePointer crntPtr = fr.getBasePointer();
							long	start = prevPtr.getAddress();
							long	end = crntPtr.getAddress();
							
							// When the previous frame has no base, the window is guessed as the 40
							// bytes below the current base: with end 0x7040, start becomes 0x7000,
							// and prevPtr, which sits at address 0, is moved there by add.
							if (start == 0) {
								if (report != null) {
									report.printLiteral("  Zero frame base - guessing size");
								}
								if (end != 0) {
									start = (end - 40);
									prevPtr = prevPtr.add(start);
								}
							}
							
							if (start != 0) {
								ImagePointer refPtr = null;
								long delta = 0;

								// The window always starts at the lower of the two bases, so
								// frames laid out in either direction are read upward.
								if (end > start) {
									refPtr = prevPtr;
									delta = (end - start);
								} else {
									refPtr = crntPtr;
									delta = (start - end);
								}
								
								// Gaps over 1000 bytes are not scanned at all.
								if (delta > 1000) {
									delta = 0;
								}
								// Slots are read every 4 bytes: with a previous base of 0x7000 and
								// a current base of 0x7040, offsets 0, 4, … 60 are read, as ints
								// when psize is 32 and as longs otherwise.
								for (long i = 0; i < delta; i += 4)	{
									try {
										long val = 0;
										if (psize == 32) {
											val = refPtr.getIntAt(i);
										} else {
											val = refPtr.getLongAt(i);
										}
										
										// A positive value is turned into an object id and looked
										// up; only values that hit a table object are printed, and
										// nothing is counted.
										if (val > 0) {
											SimpleObject obj = (SimpleObject) table.getObject(oFactory.getObjectID(val));
											String pos = Long.toHexString(refPtr.getAddress() + i);
											if (obj != null) {
												if (report != null) {
													report.printLiteral("    @" + pos + " " + val + "  obj ? " + obj);
												}
											}
										}
									} catch (Exception e) {
										// An unreadable slot is logged and the scan goes on with
										// the next offset.
										logExceptionMessage("Exception in thread tracing", e, report);
										if (report != null) {
											report.printLiteral("base " + prevPtr + " Offset " + i);
										}
									}
								}
							}
						}
						// Only non-pseudo frames reach this line, so prevFrame is always the
						// nearest earlier non-pseudo frame.
						prevFrame = fr;
					}
					Iterator sectIt = buildSafeIterator(thrd.getStackSections());
					while (sectIt.hasNext()) {
						ImageSection sect = (ImageSection) sectIt.next();
						if (report != null) {
							report.printIdent("Stack section",sect);
						}
					}

					/*
					 *	Now check the registers
					 */

					if (report != null) {
						report.startSection("Registers");
					}
					ImageThread img = thrd.getImageThread();
					if (img != null) {
						Iterator ir = buildSafeIterator(img.getRegisters());
						while (ir.hasNext()) {
							ImageRegister reg = (ImageRegister) ir.next();
							// Register values go through the same id lookup as stack slots and are
							// likewise only printed.
							long val = reg.getValue().longValue();
							if (val > 0) {
								SimpleObject obj = (SimpleObject) table.getObject(oFactory.getObjectID(val));
								String name = reg.getName();
									if (obj != null) {
										if (report != null) {
											report.printLiteral("  reg " + name + " " + val + "  obj ? " + obj);
										}
									}
							}
						}
					}
					if (report != null) {
						report.endSection();
					}
				if (report != null) {
					report.endSection();
				}
				}
			}
			if (report != null) {
				report.endSection();
			}
			
		} catch (Exception e) {
			handleError("Internal error", e);
		}
	}
	
	private void scanClass(JavaClass cls, RootSet set)
	{
		try {
			Scanner sc = expandClass(cls);
			if (sc != null) {
				sc.getStaticReferences(table,cls,set);
			}
		} catch (Exception e) {
			handleError("scanClass Exception",e);
		}
	}
	
	
	/**
	 * Reads the heap's objects twice: the first pass counts them and finds the highest address so
	 * the id factory can be built, and the second passes each object to lookAtObject, which
	 * depends on that factory.
	 */
	private void showJavaHeap(Object heap, IAnalysisReport report)
	{
		if (heap instanceof JavaHeap) {
			JavaHeap h = (JavaHeap) heap;
			
			try {	
				/*
				 *	Count the heap sections
				 */
				
				getContext().notifyAnalysisPhase(this, 1, PHASES);
				
				Iterator it = buildSafeIterator(h.getSections());
				while (it.hasNext()) {
					ImageSection sect = (ImageSection) it.next();
					sect.getName();
					// Only the section count is kept; the name is fetched and discarded.
					nHeapSections ++;	
				}
			} catch (Exception e) {
				handleError("no heap sections", e);
			}
			
			/*
			 *	First pass: get the number of objects and the bounds of the heap
			 */
			
			long maxAddr = 0;
			long minAddr = Long.MAX_VALUE;
			boolean intAddressing = false;
			
			try {
				int ctr = 0;
				int rep = REPORT_INTERVAL;
				Iterator it = buildSafeIterator(h.getObjects());
				while (it.hasNext()) {
					try {
						JavaObject obj = (JavaObject) it.next();
						// nObjects accumulates across heaps, and the second pass reports progress
						// against this running total.
						nObjects ++;
					
						long addr = obj.getID().getAddress();
						if (addr > maxAddr) {
							maxAddr = addr;
						}
		
						if (addr < minAddr) {
							minAddr = addr;
						}						
						ctr ++;
						if ((ctr % rep) == 0) {
							if (!getContext().notifyAnalysisProgress(this, ctr, 0)) {
								// With rep at 10000, a false return at 10000 moves the next
								// notifications to 20000, then 40000, and so on.
								rep *= 2;
							}
						}
					} catch (Exception e) {
						handleError("single object failure", e);
					}
				}
				/*
				 *	The base address is fixed just below zero rather than taken from the heap bounds
				 */
				minAddr = 0;
				minAddr -= HEAP_GRAIN;
		
				/*
				 * Use int addressing when the number of heap grains fits in an int
				 */
				long range = (maxAddr - minAddr)/HEAP_GRAIN;
				// For a maxAddr of 0x10000000, the range is (268435456 + 8) / 8 = 33554433, which
				// is below Integer.MAX_VALUE, so ids fit in an int.
				if (range < Integer.MAX_VALUE) {
					intAddressing = true;
				}
			} catch (Exception e) {
				handleError("no heap objects", e);
			}
			
			/*
			 * Now build the object id factory from the heap bounds
			 */
			
			oFactory = new ObjectIDFactory(minAddr, HEAP_GRAIN, intAddressing);
	
			/*
			 * Second pass:  add all the object details to the table
			 */
			
			getContext().notifyAnalysisPhase(this, 2, PHASES);
			
			try {	
				Iterator it = buildSafeIterator(h.getObjects());
				int ctr = 0;
				int rep = REPORT_INTERVAL;
				while (it.hasNext()) {
					try {
						JavaObject obj = (JavaObject) it.next();
						lookAtObject(obj);
						ctr ++;
						if ((ctr % rep) == 0) {
							if (!getContext().notifyAnalysisProgress(this, ctr, nObjects)) {
								rep *= 2;
							}
						}
					} catch (Exception e) {
						handleError("single object failure", e);
					}
				}
			} catch (Exception e) {
				handleError("no heap objects", e);
			}			
		} else {
			handleTypeError("Not a Java heap", heap);
		}
	}
	
	/**
	 * If expandClass returns null, the getReferences call throws, and the error goes to
	 * handleError like any other failure.
	 */
	private void lookAtObject(JavaObject obj)
	{
		try {
			JavaClass cls = obj.getJavaClass();
			Scanner sc = expandClass(cls);
			sc.getReferences(table,obj);
		} catch (Exception e) {
			handleError("lookAtObject Exception",e);
		}
	}
	
	/**
	 * Returns the cached Scanner for a class or builds a new one, linking it to a Scanner for its
	 * superclass built the same way; a null class ends in the catch and yields null.
	 */
	private Scanner expandClass(JavaClass cls)
	{
		try {
			if (jloCls == null) {
				if (OneJavaClass.makeCanonicalName(cls.getName()).equals("java.lang.Object")) {
					jloCls = cls;
				}
			}
			
			if (cls == null) {
				throw new RuntimeException("Null to expandClass"); 
			}
			
			Scanner desc = (Scanner) clsdesc.get(cls);
			if (desc == null)
			{
				desc = new Scanner(cls, oFactory);
				// The new Scanner is cached before its superclass is expanded, so a class met
				// again during the recursion gets the cached entry instead of starting another
				// expansion.
				clsdesc.put(cls, desc);
				
				/* We can get from non-Java objects to Object.class and back again */
				/* Cut super scanning once this has been spotted */
				
				JavaClass scls = cls.getSuperclass();
				// Superclasses are expanded only after java.lang.Object has been seen, and never
				// starting from java.lang.Object itself.
				if (scls != null && jloCls != null) {
					if (jloCls != cls) {
						Scanner tmp = expandClass(scls);
						desc.setSuperclass(tmp);
					}
				}
			}
			return(desc);
		} catch (Exception e) {
			handleError("expandClass Exception",e);
			return(null);
		}
	}	
}
