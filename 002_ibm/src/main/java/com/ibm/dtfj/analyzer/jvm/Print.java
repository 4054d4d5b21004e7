/*
 * Walks a DTFJ memory-dump image from the top down and writes what it finds into one analysis
 * report: image facts, then each address space, its processes, their environment, executable and
 * libraries, native threads, and each runtime, with Java runtimes expanded into VM options, class
 * loaders, threads, monitors, heaps and compiled methods. Every show method first checks the
 * object's type with instanceof and reports a type error otherwise, and wraps each DTFJ query in
 * its own try so one failing field is logged through handleError while the walk goes on. Thread,
 * monitor and class walks record the Java objects they meet in a shared set, and the heap walk
 * later prints only objects in that set, so threads and monitors must be walked before heaps.
 * Threads, objects, heaps, classes and modules each fill a child report from the context and
 * attach it to their parent.
 */
package com.ibm.dtfj.analyzer.jvm;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.jvm.deadlock.Deadlock;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageModule;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.ImageRegister;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.image.ImageStackFrame;
import com.ibm.dtfj.image.ImageSymbol;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaLocation;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.java.JavaMonitor;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaStackFrame;
import com.ibm.dtfj.java.JavaThread;
import com.ibm.dtfj.java.JavaVMInitArgs;
import com.ibm.dtfj.java.JavaVMOption;
import com.ibm.dtfj.runtime.ManagedRuntime;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;

/**
 * Prints the contents of the current image into an IAnalysisReport.
 */
public class Print extends AnalyzerBase implements IReport
{
    private static final boolean multiReport = false;
    private static final String analysisRules[] = {};
    
	public Print() {
        // Registers a single rule named "default" with an empty rule list, so the analyzer is not
        // tied to any analysis rules.
        defineRule("default", analysisRules);
	}

    @Override
    public String getShortDescription() {
        return getString("DBDA_DTFJPrint_shortDescription");
    }

    @Override
    public String getVersion() {
        return "1.0.0.00";
    }

    @Override
    public IAnalysisReport produceReport() {
        // A fresh report per call; the whole image tree for the context's current image is written
        // into it before it is returned.
        IAnalysisReport r = allocateReport();
        showImage(getContext().getCurrentImage(), r);
        return r;
    }

    /**
     * Java objects met while walking threads, monitors and class constant pools; showJavaHeap
     * prints a heap object only if it is in here. Set semantics mean an object met twice is stored
     * once.
     */
    private Set listObject = new HashSet();

    void addUsedRef(Object ref) {
        listObject.add(ref);
    }
    
    boolean isUsedRef(Object ref) {
        return listObject.contains(ref);
    }

	// an additional set of helper functions to factor method usage
	private void showImage(Image im, IAnalysisReport r) {
	    // With no report there is nowhere to write, so the walk stops before touching the image.
	    if (r == null) return;
		// Basic facts share one try, so a failure on any of them skips the rest of this group but
		// not the host name, IP or address-space blocks that follow.
		try {
            long time = im.getCreationTime();
			// Date treats the creation time as milliseconds since the epoch and renders it in the
			// default time zone.
			r.printField("Creation time", new Date(time).toString());
			r.printField("memory", im.getInstalledMemory());
			r.printField("processors", im.getProcessorCount());
			r.printField("system", im.getSystemType() + " " + im.getSystemSubType());
			r.printField("processor", im.getProcessorType() + " " + im.getProcessorSubType());
		} catch (DTFJException e) {
            handleError("Basic information missing", e);
		} catch (NullPointerException e) {
			handleError("DTFJ threw NPE", e);
		}
		try {
			r.printField("Host name", im.getHostName());
		} catch (DTFJException e) {
            handleError("Unknown host name", e);
		} catch (NullPointerException e) {
			handleError("DTFJ threw NPE", e);
		}
		try {
		    // Each IP address gets its own "IP addresses" field, so a multi-homed host shows the
		    // label once per address.
		    for (Iterator it = buildSafeIterator(im.getIPAddresses()); it.hasNext();) {
				Object addr = it.next();
				r.printField("IP addresses", addr.toString());
			}
		} catch (DTFJException e) {
		    handleError("No IP addresses", e);
		}
		try {
		    // Each address space is announced with its identity line and then expanded, which in
		    // turn expands all of its processes.
		    for (Iterator it = buildSafeIterator(im.getAddressSpaces()); it.hasNext();) {
				Object sp = it.next();
				r.printIdent("Address space", sp);
				showSpace(sp, r);
			}
		} catch (NoSuchElementException e) {
		    handleError("No address spaces",e);
		}
	}

	/**
	 * Lists the processes first, then sums the image sections. Example: three sections of 4096,
	 * 8192 and 100 bytes give "Total image sections" 3 and "Total image section bytes" 12388.
	 */
	private void showSpace(Object addrsp, IAnalysisReport r) {
		if (addrsp instanceof ImageAddressSpace) {
			ImageAddressSpace sp = (ImageAddressSpace)addrsp;
			for (Iterator it = buildSafeIterator(sp.getProcesses()); it.hasNext();) {
				Object proc = it.next();
				showProcess(proc, r);
			}
            r.startSection("Image sections");
            int count = 0;
			long bytes = 0;
			for (Iterator it = sp.getImageSections(); it.hasNext();) {
				Object sect = it.next();
                // Every entry is counted, including ones that are not ImageSection, while only
                // real sections add to the byte total.
                count++;
				if (sect instanceof ImageSection) {
	                ImageSection s = (ImageSection) sect;
			        bytes += s.getSize();
    			}
			}
			r.printField("Total image sections", count);
			r.printField("Total image section bytes", bytes);
            r.endSection();
		} else {
		    handleTypeError("Not an address space", addrsp);
		}
	}

	/**
	 * Wraps the whole process in a "Process" section; each DTFJ query has its own try so, for
	 * example, a missing command line still lets the environment, modules, runtimes and threads
	 * print.
	 */
	private void showProcess(Object proc, IAnalysisReport r) {
		if (proc instanceof ImageProcess) {
		    r.startSection("Process");
			ImageProcess p = (ImageProcess)proc;
			try {
				r.printField("command line", p.getCommandLine());
			} catch (DTFJException e) {
		        handleError("no command line", e);
			} catch (NullPointerException e) {
				handleError("DTFJ threw NPE", e);
			}
			try {
			    r.printLiteral("environment");
				// A null environment is reported as an UnexpectedNullException rather than passed
				// on to showProperties, which would fail on it.
				Properties prop = p.getEnvironment();
				if (prop == null) {
				    UnexpectedNullException e = new UnexpectedNullException();
					handleError("getEnvironment returned null", e);
			    } else {
				    showProperties(prop, r);
			    }
			} catch (DTFJException e) {
		        handleError("no environment", e);
			}
			try {
				r.printField("process id", p.getID());
			} catch (DTFJException e) {
		        handleError("no process ID", e);
			} catch (NullPointerException e) {
				handleError("DTFJ threw NPE", e);
			}
			try {
				ImageModule mod = p.getExecutable();
				showImageModule(mod, r);
			} catch (DTFJException e) {
		        handleError("no executable", e);
			}
			// Pointer size is read outside any try because it is printed unconditionally between
			// the executable and the library list.
			r.printField("pointer size", p.getPointerSize());
			try {
			    // Each library goes through the same module printer as the executable, so each
			    // gets its own "Image Module" child report.
			    for (Iterator it = buildSafeIterator(p.getLibraries()); it.hasNext();) {
					Object lib = it.next();
					showImageModule(lib, r);
				}
			} catch (DTFJException e) {
		        handleError("no library information", e);
			}
			try {
                // Runtimes are expanded before the native threads, so Java threads and monitors
                // are recorded into the used-object set before any heap is printed inside
                // showRuntime.
                for (Iterator it = buildSafeIterator(p.getRuntimes()); it.hasNext();) {
	                Object run = it.next();
	                r.printIdent("Runtime", run);
	                showRuntime(run, r);
	            }
			} catch (NoSuchElementException e) {
		        handleError("no runtime information", e);
			}
			try {
                // The current thread is fetched once and compared by reference below, so it is
                // labelled "Current thread" only if getThreads returns that very same object.
                ImageThread crnt = p.getCurrentThread();
	            r.startSection("Image threads");
                for (Iterator it = buildSafeIterator(p.getThreads()); it.hasNext();) {
	                Object thrd = it.next();
	                if (thrd == crnt) {
	                    r.printIdent("Current thread", thrd);
                    } else {
	                    r.printIdent("Thread", thrd);
                    }
	                showThread(thrd, r);
	            }
	            r.endSection();
			} catch (DTFJException e) {
		        handleError("no thread information", e);
			}
			try {
			    r.printField("signal number", p.getSignalNumber());
                r.printField("signal name", p.getSignalName());
			} catch (DTFJException e) {
		        handleError("no signal information", e);
			} catch (NullPointerException e) {
				handleError("DTFJ threw NPE", e);
			}
            r.endSection();
		} else {
		    handleTypeError("Not an image process", proc);
		}
	}

	/**
	 * Builds a child report keyed on the native thread, fills it with properties, a register
	 * count, native stack frames and stack sections, and attaches it to the parent as "Native
	 * thread".
	 */
	void showThread(Object thrd, IAnalysisReport rep) {
		if (thrd instanceof ImageThread) {
		    IAnalysisReport r = getContext().allocateReport("","",thrd); 
			ImageThread t = (ImageThread)thrd;
			try {
			    t.getID();
			} catch (DTFJException e) {
		        handleError("no thread id", e);
			} catch (NullPointerException e) {
				handleError("DTFJ threw NPE", e);
			}
			// Thread properties are printed into the child report, not the parent, so they appear
			// nested under this thread.
			Properties prop = t.getProperties();
			if (prop == null) {
			    UnexpectedNullException e = new UnexpectedNullException();
				handleError("getProperties returned null", e);
			} else {
				showProperties(prop, r);
			}
			// Registers are only counted, not printed; a thread with 16 registers shows "Total
			// registers" 16.
			int ctr = 0;
			try {
			    for (Iterator it = buildSafeIterator(t.getRegisters()); it.hasNext();) {
					it.next();
					ctr++;
				}
			    r.printField("Total registers", ctr);
			} catch (NoSuchElementException e) {
		        handleError("no registers", e);
			}
			try {
			    // Each native frame becomes a columned row of procedure name, procedure address
			    // and base pointer.
			    for (Iterator it = buildSafeIterator(t.getStackFrames()); it.hasNext();) {
					Object frame = it.next();
					showStackFrame(frame, r);
				}
			} catch (DTFJException e) {
		        handleError("no stack frames", e);
			}
			try {
			    // Stack sections reuse showImageSection with the "Stack" header, which selects the
			    // "Stack section" label there.
			    for (Iterator it = buildSafeIterator(t.getStackSections()); it.hasNext();) {
	                Object sect = it.next();
	                showImageSection("Stack", sect, r);
            	}
			} catch (NoSuchElementException e) {
		        handleError("no stack sections", e);
			}
            // The child report is attached to the caller's report only after all parts are
            // written, so partial failures still yield a thread entry.
            rep.printReport("Native thread", r);
		} else {
		    handleTypeError("Not an image thread", thrd);
		}
	}

	private void showStackFrame(Object frame, IAnalysisReport r) {
		if (frame instanceof ImageStackFrame) {
		    // One column-format section per frame; the endSection at the end of this branch closes
		    // it once name and both addresses are written or logged.
		    r.startFormatSection("FORMAT_COLUMNS","");
			ImageStackFrame f = (ImageStackFrame)frame;
			try {
				r.printField("procedure name", f.getProcedureName());
			} catch (DTFJException e) {
		        handleError("no procedure name", e);
			} catch (NullPointerException e) {
				handleError("DTFJ threw NPE", e);
			}
			try {
				ImagePointer ip = f.getProcedureAddress();
				if (ip == null) {
				    UnexpectedNullException e = new UnexpectedNullException();
					handleError("getProcedureAddress returned null", e);
				} else {
     				// Addresses go through printFieldHex so they render in hexadecimal rather than
     				// decimal.
     				r.printFieldHex("procedure address", ip.getAddress());
				}
			} catch (DTFJException e) {
		        handleError("no proc addr", e);
			}
			try {
				ImagePointer ip = f.getBasePointer();
				if (ip == null) {
				    UnexpectedNullException e = new UnexpectedNullException();
					handleError("getBasePointer returned null", e);
				} else {
				    // The base pointer is printed under the label "stack pointer".
				    r.printFieldHex("stack pointer", ip.getAddress());
				}
			} catch (DTFJException e) {
		        handleError("no base pointer", e);
			}
            r.endSection();
		} else {
		    handleTypeError("Not a stack frame", frame);
		}
	}

	private void showRegister(Object reg, IAnalysisReport r) {
		if (reg instanceof ImageRegister) {
			ImageRegister ir = (ImageRegister)reg;
            r.printIdent("Register", ir);
		} else {
		    handleTypeError("Not a register", reg);
		}
	}

	/**
	 * The JavaRuntime test comes first so a Java runtime gets the full walk; any other managed
	 * runtime only gets a one-line identity.
	 */
	private void showRuntime(Object run, IAnalysisReport r) {
		if (run instanceof JavaRuntime) {
			JavaRuntime jr = (JavaRuntime)run;
			r.printIdent("Found Java runtime", jr);
			showJavaRuntime(run, r);
		} else if (run instanceof ManagedRuntime) {
			ManagedRuntime mr = (ManagedRuntime)run; 
			r.printIdent("Found managed runtime", mr);
			showManagedRuntime(run, r);
		} else {
		    handleTypeError("Not a runtime", run);
		}
	}

	/**
	 * Prints version and VM options, then class loaders, Java threads, monitors, heaps and
	 * compiled methods in that order; the thread and monitor walks fill the used-object set that
	 * the heap walk filters on.
	 */
	private void showJavaRuntime(Object run, IAnalysisReport r) {
		if (run instanceof JavaRuntime) {
			JavaRuntime jr = (JavaRuntime)run;
			try {
				r.printField("version", jr.getVersion());
			} catch (DTFJException e) {
		        handleError("no version information", e);
			}
			try {
			    JavaVMInitArgs args = jr.getJavaVMInitArgs();
			    if (args == null) {
			        UnexpectedNullException e = new UnexpectedNullException();
			        handleError("getJavaVMInitArgs returned null", e);
		        } else {
					// Each VM option gets its own two-column section of option text and, when
					// present, the extra-info address in hex.
					for (Iterator options = buildSafeIterator(args.getOptions()); options.hasNext();) {
						JavaVMOption opt = (JavaVMOption)options.next();
						r.startFormatSection("FORMAT_COLUMNS", "1 1");
						try {
							r.printField("option", opt.getOptionString());
							if (opt.getExtraInfo()!= null) {
							    r.printFieldHex("extra", opt.getExtraInfo().getAddress());
							}
						} catch (DTFJException e) {
							handleError("no VM option information", e);
						} finally {
							r.endSection();
						}
					}
			    }
			} catch (DTFJException e) {
		        handleError("No Init args", e);
			} catch (NullPointerException e) {
				handleError("DTFJ threw NPE", e);
			}
			try {
			    r.startSection("Class loaders");
	            // Each loader prints its identity and then one "defines" line per class it
	            // defined.
	            for ( Iterator it = buildSafeIterator(jr.getJavaClassLoaders()); it.hasNext();) {
		            Object loader = it.next();
                    showJavaClassLoader(loader, r);
                }
                r.endSection();
			} catch (NoSuchElementException e) {
		        handleError("no class loader", e);
			}
	        try {
	            r.startSection("Java threads");
                // Walking Java threads here records each thread's java.lang.Thread object for the
                // heap printout below.
                for (Iterator it = buildSafeIterator(jr.getThreads()); it.hasNext();) {
	                Object thrd = it.next();
	                showJavaThread(thrd, r);
	            }
	            r.endSection();
	        } catch (NoSuchElementException e) {
		        handleError("no thread information", e);
	        }
            try {
                r.startSection("Java monitors");
                // Walking monitors records each monitor's object for the heap printout below.
                for (Iterator it = buildSafeIterator(jr.getMonitors()); it.hasNext();) {
                    Object mon = it.next();
                    showJavaMonitor(mon, r);
                }
                r.endSection();
            } catch (NoSuchElementException e) {
                handleError("no monitor information", e);
            }
			try {
			    jr.getTraceBuffer("some name", false);
			} catch (CorruptDataException e) {
		        handleError("no trace buffers", e);
			}
            try {
                // Heaps are walked after threads and monitors on purpose: showJavaHeap prints only
                // objects those walks have recorded.
                for (Iterator it = buildSafeIterator(jr.getHeaps()); it.hasNext();) {
                    Object heap = it.next();
                    r.printIdent("Java heap", heap);
                    showJavaHeap(heap, r);
                }
            } catch (NoSuchElementException e) {
                handleError("no heap information", e);
            }
            try {
                r.startSection("Compiled methods");
                for (Iterator it = buildSafeIterator(jr.getCompiledMethods()); it.hasNext();) {
                    Object meth = it.next();
                    showCompiledMethod(meth, r);
                }
                r.endSection();
            } catch (NoSuchElementException e) {
                handleError("no compiled methods information", e);
            }
		} else {
		    handleTypeError("Not a Java runtime", run);
		}
	}

	/**
	 * Prints class name, ".", method name and signature verbatim on one line under a hidden-title
	 * section, then lists bytecode and compiled sections; each name lookup has its own try so one
	 * failure does not hide the others.
	 */
	private void showCompiledMethod(Object meth, IAnalysisReport r) {
	    if (meth instanceof JavaMethod) {
	        JavaMethod m = (JavaMethod)meth;
	        r.startSection("Compiled method", "TAG_HIDETITLE");
	        r.startFormatSection("FORMAT_VERBATIM");
	        try {
                r.printField("class name", m.getDeclaringClass().getName());
            } catch (DTFJException e) {
		        handleError("no class information", e);
            }catch (NullPointerException e) {
                handleError("no class information", e);
            }
	        try {
	            r.printLiteral(".");
	            r.printField("method name", m.getName());
	        } catch (CorruptDataException e) {
	            handleError("no name information", e);
            } catch (NullPointerException e) {
                handleError("no name information", e);
            }
            try {
                r.printField("signature", m.getSignature());
            } catch (CorruptDataException e) {
                handleError("no signature information", e);
            } catch (NullPointerException e) {
                handleError("no signature information", e);
            }
            // Two endSection calls close the verbatim format section and then the "Compiled
            // method" section, in reverse order of opening, before the section lists are printed.
            r.endSection();
            r.endSection();
            try {
                for (Iterator it = buildSafeIterator(m.getBytecodeSections()); it.hasNext();) {
                    Object sect = it.next();
                    showJavaBytecodeSection(sect, r);
                }
            } catch (NoSuchElementException e) {
                handleError("no bytecode sections", e);
            }
            try {
                for (Iterator it = buildSafeIterator(m.getCompiledSections()); it.hasNext();) {
                    Object sect = it.next();
                    showJavaCompiledSection(sect, r);
                }
            } catch (NoSuchElementException e) {
                handleError("no compiled sections", e);
            }
	    } else {
	        handleTypeError("Not a Java method", meth);
	    }
	}

	private void showJavaBytecodeSection(Object sect, IAnalysisReport r) {
		// Passes the "Bytecode" header so showImageSection labels it "Bytecode section".
		showImageSection("Bytecode", sect, r);
	}

	private void showJavaCompiledSection(Object sect, IAnalysisReport r) {
		// Passes the "Compiled" header so showImageSection labels it "Compiled section".
		showImageSection("Compiled", sect, r);
	}

	/**
	 * Writes sections and filtered objects into a child report keyed on the heap, then attaches it
	 * to r2 under "Heap".
	 */
	private void showJavaHeap(Object heap, IAnalysisReport r2) {
		if (heap instanceof JavaHeap) {
		    JavaHeap h = (JavaHeap)heap;
		    IAnalysisReport r = getContext().allocateReport("Heap", "", h);
			try {
			    for (Iterator it = buildSafeIterator(h.getSections()); it.hasNext();) {
					Object sect = it.next();
                    r.printIdent("Heap section", sect);
				}
			} catch (NoSuchElementException e) {
		        handleError("no heap sections", e);
			}
			try {
				int count = 0;
			    // Every object is counted, but only recorded ones are printed. Example: a heap of
			    // 1000 objects where two monitors and one thread point into it lists at most three
			    // objects and shows "Heap objects" 1000.
			    for (Iterator it = buildSafeIterator(h.getObjects()); it.hasNext();) {
					Object obj = it.next();
					count++;
					// Only print objects referenced from another traversal
					if (isUsedRef(obj)) {
    					showJavaObject(obj, r);
    				}
				}
				r.printField("Heap objects", count);
			} catch (NoSuchElementException e) {
		        handleError("no heap objects", e);
			}
            r2.printReport("Heap", r);
		} else {
		    handleTypeError("Not a Java heap", heap);
		}
	}

	/**
	 * Each object gets a child report with its class identity and, for array classes, the element
	 * count from getArraySize, attached to the parent as "Java object".
	 */
	void showJavaObject(Object obj, IAnalysisReport rep) {
		if (obj instanceof JavaObject) {
			JavaObject jo = (JavaObject)obj;
		    IAnalysisReport r = getContext().allocateReport("","",jo); 
			try {
				JavaClass jc = jo.getJavaClass();
                r.printIdent("Class", jc);
				if (jc.isArray()) {
				    r.printField("length", jo.getArraySize());
				}
			} catch (CorruptDataException e) {
		        handleError("no Java Class for Java Object", e);
			}
            rep.printReport("Java object", r);
		} else {
		    handleTypeError("Not a Java object", obj);
		}
	}

	/**
	 * Prints name and ID in a two-column section, then the monitor's object, owner and both waiter
	 * lists below it.
	 */
	void showJavaMonitor(Object mon, IAnalysisReport r) {
	    if (mon instanceof JavaMonitor) {
	        r.startFormatSection("FORMAT_COLUMNS", "1 1");
	        JavaMonitor m = (JavaMonitor)mon;
	        try {
	            r.printField("Monitor", m.getName());
	        } catch (DTFJException e) {
			    handleError("no monitor name", e);
	        } catch (NullPointerException e) {
		        handleError("DTFJ threw NPE", e);
	        }
			// getID is outside any try, so only a null result is handled here; a null is logged as
			// UnexpectedNullException instead of being dereferenced.
			ImagePointer id = m.getID();
			if (id == null) {
			    UnexpectedNullException e = new UnexpectedNullException();
				handleError("getID returned null", e);
			} else {
			    r.printFieldHex("ID", id.getAddress());
			}
	        r.endSection();
			JavaObject obj = m.getObject();
			if (obj == null) {
			    UnexpectedNullException e = new UnexpectedNullException();
				handleError("getObject returned null", e);
			} else {
			    r.printIdent("object", m.getObject());
			    // Recording the monitor's object makes it appear in the heap listing printed later
			    // by showJavaHeap.
			    addUsedRef(m.getObject());
			}
            try {
			    Object thrd = m.getOwner();
			    if (thrd == null) {
			        UnexpectedNullException e = new UnexpectedNullException();
			        handleError("getOwner returned null", e);
                } else {
			        r.printIdent("owner", thrd);
			    }
	        } catch (DTFJException e) {
			    handleError("no monitor owner", e);
	        }
	        try {
                // Enter waiters are threads blocked trying to enter the monitor; notify waiters
                // below are threads waiting on it for a notify.
                for (Iterator it = buildSafeIterator(m.getEnterWaiters()); it.hasNext();) {
    	            Object enter = it.next();
        	        r.printIdent("waiter", enter);
            	}
            } catch (NoSuchElementException e) {
		        handleError("no monitor waiters", e);
	        }
	        try {
                for (Iterator it = buildSafeIterator(m.getNotifyWaiters()); it.hasNext();) {
    	            Object notify = it.next();
        	        r.printIdent("notify waiter", notify);
            	}
            } catch (NoSuchElementException e) {
		        handleError("no monitor notify waiters", e);
		    }
	    } else {
	        handleTypeError("Not a Java monitor", mon);
	    }
	}

	private void showJavaThreadInfo(String msg, Object thrd, IAnalysisReport r) {
		if (thrd instanceof JavaThread) {
			JavaThread t = (JavaThread)thrd;
			try {
				r.printField(msg, t.getName());
			} catch (CorruptDataException e) {
	            handleError("no thread name", e);
			}
		} else {
		    handleTypeError("Not a Java thread", thrd);
		}
	}

	/**
	 * Each Java thread gets a child report with its state, object, priority, Java stack, JNIEnv
	 * and native thread, attached to the parent as "Java thread".
	 */
	void showJavaThread(Object thrd, IAnalysisReport rep) {
		if (thrd instanceof JavaThread) {
			JavaThread t = (JavaThread)thrd;
	        IAnalysisReport r = getContext().allocateReport("","",t); 
			try {
                // The raw state value is turned into readable text by Deadlock.threadState before
                // printing.
                r.printField("State", Deadlock.threadState(t.getState()));
			} catch (CorruptDataException e) {
                handleError("unknown state", e);
			}
			try {
			    JavaObject jo = t.getObject();
			    if (jo != null) {
				    r.printIdent("Java object", jo);
				    // Recording the thread's object lets the heap walk later print it as a Java
				    // object entry.
				    addUsedRef(jo);
				}
			} catch (CorruptDataException e) {
                handleError("unknown Java object", e);
			}
			try {
				r.printField("Priority", t.getPriority());
			} catch (CorruptDataException e) {
                handleError("unknown java priority", e);
			}
		    // Java frames are read outside any try; each frame handles its own DTFJ failures
		    // inside showJavaStackFrame.
		    for (Iterator it = buildSafeIterator(t.getStackFrames()); it.hasNext();) {
				Object frame = it.next();
				showJavaStackFrame(frame, r);
		    }
			try {
			    ImagePointer ip = t.getJNIEnv();
			    if (ip != null) {
                    // The JNIEnv address is printed as plain hex text without a prefix, for
                    // example 7f3a00 for address 0x7f3a00.
                    r.printField("JNIEnv", Long.toHexString(ip.getAddress()));
			    }
			} catch (CorruptDataException e) {
	            handleError("corrupt JNIEnv", e);
			}
            try {
			    ImageThread ith = t.getImageThread();
			    if (ith != null) {
				    r.printIdent("Native thread", ith);
				}
			} catch (CorruptDataException e) {
	            handleError("corrupt image thread", e);
			} catch (DataUnavailable e) {
	            handleError("no image thread", e);
			}
            rep.printReport("Java thread", r);
		} else {
		    handleTypeError("Not a Java thread", thrd);
		}
	}

	/**
	 * Prints one frame as class.method signature followed by " line N" when the line number is
	 * known, all in a verbatim section under a hidden-title section.
	 */
	private void showJavaStackFrame(Object frame, IAnalysisReport r) {
		if (frame instanceof JavaStackFrame) {
			JavaStackFrame f = (JavaStackFrame)frame;
			try {
			    // Both sections are opened before any lookup, and the finally below closes both,
			    // so every frame leaves the report balanced even when a lookup throws.
			    r.startSection("Stack frame", "TAG_HIDETITLE");
			    r.startFormatSection("FORMAT_VERBATIM");
				JavaLocation loc = f.getLocation();
				if (loc == null) {
				    UnexpectedNullException e = new UnexpectedNullException();
				    handleError("getLocation returned null", e);
				} else {
					JavaMethod met = loc.getMethod();
					r.printField("class name", met.getDeclaringClass().getName());
					r.printLiteral(".");
					r.printField("method name", met.getName());
					r.printField("signature", met.getSignature());
					try {
						// A frame without line info, such as a native or compiled frame, just
						// omits the " line N" text; the exception is swallowed because that is not
						// an error.
						int line = loc.getLineNumber();
						r.printLiteral(" line ");
						r.printField("line", line);
					} catch (DTFJException e) {
						; // no line number available 
					}
				}
			} catch (DTFJException e) {
	            handleError("Stack frame error", e);
			} catch (NullPointerException e) {
				handleError("DTFJ threw NPE", e);
			} finally {
			    r.endSection();
			    r.endSection();
			}
		} else {
		    handleTypeError("Not a Java stack frame", frame);
		}
	}

	/**
	 * Loader identity and defined classes go straight into the caller's report, not a child
	 * report, so they appear inside the "Class loaders" section.
	 */
	void showJavaClassLoader(Object loader, IAnalysisReport r) {
		if (loader instanceof JavaClassLoader) {
			JavaClassLoader l = (JavaClassLoader)loader;
			r.printIdent("Classloader", l);
		    for (Iterator it = buildSafeIterator(l.getDefinedClasses()); it.hasNext();) {
				Object cls = it.next();
                r.printIdent("defines", cls);
			}
		} else {
		    handleTypeError("Not a Java classloader", loader);
		}
	}

	/**
	 * Builds a child report for one class: superclass or "No superclass", interfaces, constant
	 * pool references and, for arrays, the component type, then attaches it as "Java Class".
	 */
	void showJavaClass(Object cls, IAnalysisReport rep) {
		if (cls instanceof JavaClass) {
			JavaClass jc = (JavaClass)cls;
		    IAnalysisReport r = getContext().allocateReport("", "", jc);
			try {
				JavaClass sc = jc.getSuperclass();
				if (sc != null) {
				    r.printIdent("Superclass", sc);
				} else {
					r.printLiteral("No superclass");
				}
			} catch (CorruptDataException e) {
                handleError("Java superclass", e);
			}
			for (Iterator it = jc.getInterfaces(); it.hasNext();) {
				Object o = it.next();
				if (o instanceof String) {
					String iname = (String)o;
					try {
						JavaClassLoader jcl = jc.getClassLoader();
						// Interface names are resolved through the class's own loader; if that
						// raises CorruptDataException, the bare name is printed as a field
						// instead.
						JavaClass ic = jcl.findClass(iname);
                        r.printIdent("Interface", ic);
					} catch (CorruptDataException e) {
					    r.printField("interface", iname);
					}
				} else {
				    handleTypeError("Not a Java interface name", o);
				}
			}
			for (Iterator it1 = jc.getConstantPoolReferences(); it1.hasNext();) {
				Object o = it1.next();
				// Constant pool objects are recorded for the heap listing; class references print
				// the class and its java.lang.Class object, and any other entry type is ignored.
				if (o instanceof JavaObject) {
				    r.printIdent("Constant pool ref object", o);
				    addUsedRef(o);
				} else if (o instanceof JavaClass) {
				    r.printIdent("Constant pool ref class", o);
				    JavaClass jc2 = (JavaClass)o;
				    try {
						JavaObject o2 = jc2.getObject();
						r.printIdent("Constant pool ref class object", o2);
	                } catch (CorruptDataException e) {
	                    handleError("JavaClass getObject", e);
	                }
				}
			}
			try {
				// Only array classes have a component type, so the lookup is guarded by isArray.
				if (jc.isArray()) {
					JavaClass comp = jc.getComponentType();
				    r.printIdent("Array with component type", comp);
				}
			} catch (CorruptDataException e) {
                handleError("JavaClass isArray/getComponentType", e);
			}
            rep.printReport("Java Class", r);
		}
	}

	private void showManagedRuntime(Object run, IAnalysisReport r) {
		if (run instanceof ManagedRuntime) {
			ManagedRuntime mr = (ManagedRuntime)run; 
			r.printIdent("Raw managed runtime found",mr);
		} else {
		    handleTypeError("Not a Managed runtime", run);
		}
	}

	private void showImageModule(Object lib, IAnalysisReport r2) {
		if (lib instanceof ImageModule) {
            ImageModule m = (ImageModule)lib;
            // Each module gets a child report with name, properties, sections and a capped symbol
            // list, attached to r2 as "Image Module".
            IAnalysisReport r = getContext().allocateReport("Image Module", "", m);
			try {
				String name = m.getName();
				r.printField("module name", name);
			} catch (CorruptDataException e) {
			    handleError("no name information", e);
			} catch (NullPointerException e) {
				handleError("DTFJ threw NPE", e);
			}
			try {
				Properties p = m.getProperties();
				if (p == null) {
				    UnexpectedNullException e = new UnexpectedNullException();
				    handleError("getProperties returned null", e);
			    } else {
				    showProperties(p, r);
			    }
			} catch (CorruptDataException e) {
			    handleError("no property information", e);
			}
			// Section entries are cast straight to ImageSection, so a non-section entry ends the
			// walk with ClassCastException.
			for ( Iterator sections = buildSafeIterator(m.getSections()); sections.hasNext();) {
				ImageSection sect = (ImageSection)sections.next();
				showImageSection("Module", sect, r);
			}
			Iterator symbols = buildSafeIterator(m.getSymbols());
			int count = 0;
			// Corrupt entries are skipped before counting, so the limits below apply to readable
			// symbols only.
			while (symbols.hasNext()) {
			    Object qsym = symbols.next();
			    if (qsym instanceof CorruptData) {
			        continue;
			    }
				ImageSymbol sym = (ImageSymbol)qsym;
				ImagePointer ip = sym.getAddress();
				// Only the first 49 symbols print: count is incremented before the compare, so
				// symbol 49 gives 49 < 50 and symbol 50 takes the truncation branch instead.
				if (++count < 50) {
			     	r.startFormatSection("FORMAT_VERBATIM");
			     	try {
						r.printField("Symbol name", sym.getName());
        			} catch (NullPointerException e) {
        				handleError("DTFJ threw NPE", e);
        			}
		            if (ip == null) {
		                UnexpectedNullException e = new UnexpectedNullException();
		                handleError("getAddress returned null", e);
		            } else {
    		            r.printLiteral(": ");
		                r.printFieldHex("Symbol value", sym.getAddress().getAddress());
            		}
				    r.endSection();
				} else if (count == 50) {
					r.printLiteral("Symbol list truncated at 50");
				}
				// Once more than 1000 symbols are seen, the rest are skipped without printing,
				// counting up to 10000. Example: 1001 readable symbols then 20000 more ends with
				// "Symbol list abandoned at 10000"; 1001 then 5 more ends with "abandoned at
				// 1006".
				if (count > 1000) {
                    while  (count < 10000 && symbols.hasNext()) {
                        symbols.next();
                        count++;
                    }
				    r.printLiteral("Symbol list abandoned at " + count);
				    break;
				}
			}
            r2.printReport("Image Module", r);
		} else {
		    handleTypeError("Not an image module", lib);
		}
	}

	/**
	 * Each entry is written as its own verbatim Name=Value section; keys must be Strings, since
	 * any other key type makes the cast throw ClassCastException.
	 */
	private void showProperties(Properties prop, IAnalysisReport r) {
		Set set = prop.keySet();
		for (Iterator it = set.iterator(); it.hasNext();) {
			Object key = it.next();
			String pval = prop.getProperty((String)key);
		    r.startFormatSection("FORMAT_VERBATIM");
			r.printField("Name", key.toString());
            r.printLiteral("=");
            r.printField("Value", pval);
            r.endSection();
		}
	}
    
	/**
	 * Prints one section in columns: an identity line chosen by hdr, then executable, read-only
	 * and shared flags, each with its own try so unavailable data only drops that one flag.
	 */
	private void showImageSection(String hdr, Object sect, IAnalysisReport r) {
        if (sect instanceof ImageSection) {
        	r.startFormatSection("FORMAT_COLUMNS", "");
            ImageSection s = (ImageSection) sect;
            try {
                // Only the four headers used in this class get a specific label; any other hdr
                // prints the header itself and an identity string built by IdentityStringHelper.
                if (hdr.equals("Stack")) {
    			    r.printIdent("Stack section", s);
                } else if (hdr.equals("Bytecode")) {
    			    r.printIdent("Bytecode section", s);
                } else if (hdr.equals("Compiled")) {
    			    r.printIdent("Compiled section", s);
                } else if (hdr.equals("Module")) {
    			    r.printIdent("Module section", s);
                } else {
                    r.printField("Unknown type", hdr);
    			    r.printIdent("Unknown section", IdentityStringHelper.buildIdentString(s, getContext().getLogger()));
                }
            } catch (DTFJException e) {
                // If printing the identity fails, falls back to name, base address and size in
                // hex, with a null or empty name shown as "Unnamed".
                String name = s.getName();
                if (name == null || name.length() == 0) {
                    name = "Unnamed";
                }
                r.printField("", name);
                r.printFieldHex("base addr 0x", s.getBaseAddress().getAddress()); 
                r.printFieldHex("size 0x", s.getSize());
            }
            try {
    			if (s.isExecutable() ) {
                    r.printLiteral("executable");
    			} else {
                    r.printLiteral("NON-executable");
    			}
            } catch (DataUnavailable e) {
                handleError("possibly executable", e);
    		}
            try {
    			if (s.isReadOnly()) {
                    r.printLiteral("read-only");
    			} else {
                    r.printLiteral("read/write");
    			}
    		} catch (DataUnavailable e) {
                handleError("possibly read-only", e);
    		}
            try {
    			if (s.isShared()) {
                    r.printLiteral("shared");
    			} else {
                    r.printLiteral("non-shared");
    			}
            } catch (DataUnavailable e) {
                handleError("possibly shared", e);
    		}
            r.endSection();
        } else {
            handleTypeError("Not an image section", sect);
        }
	}

}
