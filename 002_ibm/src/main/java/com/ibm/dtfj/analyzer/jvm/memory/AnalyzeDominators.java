/*
 * Builds an object reference graph for a Java runtime, computes dominators and retained sizes,
 * then reports the objects that serve as roots. WorkHeap builds reference tables from every heap
 * object; findStaticRoots then adds static-field referents, class objects and their loaders to the
 * graph and the root set before dominators and sizes are computed. A second pass over classes,
 * plus a scan of each thread's stack memory and registers, looks up candidate addresses in the
 * object table and records matches in a RootSet, which is printed under "Roots". Progress is
 * reported in five numbered phases.
 */
package com.ibm.dtfj.analyzer.jvm.memory;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.internal.interfaces.IProgressListener;
import com.ibm.dtfj.analyzer.util.ClassDirectory;
import com.ibm.dtfj.analyzer.util.ClassScanner;
import com.ibm.dtfj.analyzer.util.ContainerObject;
import com.ibm.dtfj.analyzer.util.Hashtab;
import com.ibm.dtfj.analyzer.util.ObjectIterator;
import com.ibm.dtfj.analyzer.util.RootSet;
import com.ibm.dtfj.analyzer.util.WorkHeap;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageRegister;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaLocation;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaStackFrame;
import com.ibm.dtfj.java.JavaThread;

import java.util.Iterator;

public class AnalyzeDominators extends AnalyzerBase implements IReport {

	/**
	 * Keeps the low 32 bits when widening an int to long, so 32-bit values stay unsigned; for
	 * example int -1 becomes 4294967295.
	 */
	private static final long INT_MASK = 0xffffffffL;

	/**
	 * Set from the current process in produceReport; when it is 32, analyzeThreads reads 4-byte
	 * words, otherwise 8-byte words.
	 */
	private int psize;

	/**
	 * Must be set before analyzeClasses runs, since every class is expanded through it;
	 * analyzeHeaps creates it first.
	 */
	private ClassDirectory dir;

	private int classCount;

	private WorkHeap w;

	private RootSet rootSet;

	public AnalyzeDominators() {
	}

	public String getShortDescription() {
		return getString("DBDA_AnalyzeDominators_shortDescription");
	}
	
	/**
	 * psize is fetched before the analysis because the thread scan in analyzeHeaps depends on it.
	 */
	public IAnalysisReport produceReport() {
		psize = getContext().getCurrentProcess().getPointerSize();
		IAnalysisReport ret = allocateReport();
		// start analysis
		analyzeHeaps(getContext().getCurrentJavaRuntime (), ret);
		return ret;
	}
	
	interface ThreadObserver {
		void handleLocal(JavaThread thr, JavaStackFrame frame, ContainerObject obj);
		void handleRegister(JavaThread thr, ImageThread iThr, ImageRegister reg, ContainerObject obj);
	}
	
	interface ClassObserver {
		void handleClass(JavaClass cls, JavaClassLoader ldr, ClassScanner sc);
	}
	
	/**
	 * The order matters: the reference tables must exist before findStaticRoots adds to them,
	 * static roots must be in place before dominators are built, and sizes follow the dominators.
	 * The later class and thread passes only look objects up and add nothing to the table. Any
	 * exception ends the remaining phases and goes to handleError.
	 */
	private void analyzeHeaps(JavaRuntime run, IAnalysisReport report) {
        try {
            ObjectIterator objects = ObjectIterator.build(run);
            objects.setDefaultAcceptState(true);
            
            w = new WorkHeap();
            dir = new ClassDirectory();
            w.setDirectory(dir);
            IProgressListener prog = new IProgressListener() {   		
            	
                int target;
            	public void setProgress(int progress) {
            		AnalyzerBase analyzer = AnalyzeDominators.this;
            		// Only every 1000th progress value is forwarded, for example 2000 but not
            		// 2001.
            		if (progress % 1000 == 0) {
            			getContext().notifyAnalysisProgress(analyzer, progress, target);
            		}
            	}

            	public void setTarget(int target) {
            		this.target = target;
            	}        
            };
            w.buildReferenceTables(objects, true, prog);
            final Hashtab table = w.getObjectTable();
            getContext().notifyAnalysisPhase(this, 1, 5);
            findStaticRoots(run, table);
            getContext().notifyAnalysisPhase(this, 2, 5);
            w.buildDominators(prog);
            getContext().notifyAnalysisPhase(this, 3, 5);
            w.calculateSizes(run.getJavaClassLoaders(), run.getThreads(), prog);
            getContext().notifyAnalysisPhase(this, 4, 5);
            rootSet = new RootSet(100);
            // Unlike findStaticRoots, this pass only records static referents already in the table
            // and creates no objects; a failure on one class is printed and the pass continues.
            analyzeClasses(run, new ClassObserver() {
            	
    				int count;
    				public void handleClass(JavaClass cls, JavaClassLoader ldr,
    						ClassScanner sc) {
    					try {
        					AnalyzerBase analyzer = AnalyzeDominators.this;
        					// count is tested before it is incremented, so notifications fire on
        					// classes 1, 101, 201 and so on, each reporting the incremented count.
        					if (count++ % 100 == 0) {
        						getContext().notifyAnalysisProgress(analyzer, count, 0);
        					}
        					
    						JavaField flds[] = sc.getStaticFields();
    						for (int i = 0; i < flds.length; i++) {
    							JavaObject obj = (JavaObject) flds[i].get(null);
    							if (obj != null) {
    								ContainerObject o = (ContainerObject) table.getObject(obj.getID().getAddress());
    								if (o != null) {
    									rootSet.addRoot(cls, flds[i], o);
    								}
    							}
    						}
    					} catch (Exception e) {
    						e.printStackTrace();
    					}
    				}
    			});
            getContext().notifyAnalysisPhase(this, 5, 5);
            
            // Stack slots and registers whose values match a known object address become thread
            // roots; progress fires on the same every-100th pattern.
            this.analyzeThreads(run, table,  new ThreadObserver() {
    				int count;
    				public void handleLocal(JavaThread thr, JavaStackFrame frame, ContainerObject obj) {
    					progress();
    					rootSet.addRoot(thr, frame, obj);
    				}

    				public void handleRegister(JavaThread thr, ImageThread iThr, ImageRegister reg, ContainerObject obj) {
    					progress();
    					rootSet.addRoot(thr, reg, obj);							
    				}
    				private void progress() {
    					AnalyzerBase analyzer = AnalyzeDominators.this;
    					if (count++ % 100 == 0) {
    						getContext().notifyAnalysisProgress(analyzer, count, 0);
    					}
    				}
    			});

            report.startSection("Roots");
            rootSet.showRoots(report, 1, 10);
            
           
        } catch (Exception e) {
            handleError("Internal error", e);        	
        }
    }

	/**
	 * For each class, every non-null static-field object is added to the table if absent and
	 * marked as a root. The class object's effective size becomes its own size plus the sizes of
	 * all bytecode and compiled sections of its declared methods, and the class and loader objects
	 * are linked in both directions.
	 */
	private void findStaticRoots (JavaRuntime run, final Hashtab table) {
		analyzeClasses(run, new ClassObserver() {
			public void handleClass(JavaClass cls, JavaClassLoader ldr, ClassScanner sc) {
				try {
					classCount++;
				
					// Classes the directory could not expand still count toward classCount.
					if (sc == null) {
						return;
					}
					JavaField flds[] = sc.getStaticFields();
					if (flds == null) {
						return;
					}
					for (int i = 0; i < flds.length; i++) {
						JavaObject obj = (JavaObject) flds[i].get(null);
						if (obj != null) {
                            ContainerObject o = (ContainerObject) table.getObject(obj.getID().getAddress());
                            if (o == null) {
                            	o = ContainerObject.build(obj, obj.getID().getAddress());
                            	table.putObject(o);
                            }
                            w.addToRootSet(o);
						}
					}
					
					JavaObject obj = cls.getObject();
					long clsId = 0;
					if (cls != null) {
						if (cls.getID() != null) {
							clsId = cls.getID().getAddress();
						}
					}
                	if (obj == null) {
                		return;
                	}
					// Looked up by the class ID but, when absent, built and stored under the class
					// object's own address.
					ContainerObject clsObj = (ContainerObject) table.getObject(clsId);
					if (clsObj == null) {
						if (clsId != obj.getID().getAddress()) {
							System.out.println("    Cls Id " + clsId + " obj Id " + obj.getID().getAddress());
						}
						clsObj = ContainerObject.build(obj, obj.getID().getAddress());
						table.putObject(clsObj);
					}
					long byteCode = 0;
					long compCode = 0;
					// Items that are not JavaMethod are reported through handleTypeError and add
					// nothing to either total.
					Iterator methods = buildSafeIterator(cls.getDeclaredMethods());
					while (methods.hasNext()) {
						Object o = methods.next();
						if (o instanceof JavaMethod) {
							JavaMethod m = (JavaMethod) o;
							
							long mlen = 0;
							Iterator bmethods = buildSafeIterator(m.getBytecodeSections());
							while (bmethods.hasNext()) {
								ImageSection sect = (ImageSection) bmethods.next();
								mlen += sect.getSize();
							}
							byteCode += mlen;

							long clen = 0;
							Iterator cmethods = buildSafeIterator(m.getCompiledSections());
							while (cmethods.hasNext()) {
								ImageSection sect = (ImageSection) cmethods.next();
								clen += sect.getSize();
							}
							compCode += clen;
							
						} else {
							handleTypeError("Expected JavaMethod", o);
						}
					}
					
					
					// For example an object size of 64 with 200 bytes of bytecode and 0 compiled
					// bytes gives an effective size of 264.
					clsObj.setEffectiveSize(clsObj.getObjectSize() + byteCode + compCode);			
					obj = ldr.getObject();
					if (obj == null) {
						return;
					}
					ContainerObject ldrObj = (ContainerObject) table.getObject(obj.getID().getAddress());
					if (ldrObj == null) {
						ldrObj = ContainerObject.build(obj, obj.getID().getAddress());
						table.putObject(ldrObj);
					}
					// Recorded in both directions, so each of class and loader appears in the
					// other's ref and refBy lists.
					clsObj.addRef(ldrObj);
					ldrObj.addRefBy(clsObj);
					
					ldrObj.addRef(clsObj);
					clsObj.addRefBy(ldrObj);
					

				} catch (Exception e) {
					handleError("Internal error", e);
				}
			
			}});	
	}
	
	/**
	 * Visits every class defined by every loader, expanding each through dir into a ClassScanner
	 * for the observer; non-loader or non-class items go to handleTypeError and are skipped.
	 */
	private void analyzeClasses(JavaRuntime r, ClassObserver obs) {
		Iterator it = r.getJavaClassLoaders();
		while (it.hasNext()) {
			Object ldr = it.next();
			if (ldr instanceof JavaClassLoader) {
				JavaClassLoader jldr = (JavaClassLoader)ldr;
				Iterator itc = buildSafeIterator(jldr.getDefinedClasses());
				while (itc.hasNext()) {
					Object cls = itc.next();
					if (cls instanceof JavaClass) {
						JavaClass jcls = (JavaClass)cls;
						ClassScanner sc		= dir.expandClass(jcls);
						obs.handleClass(jcls, jldr, sc);
					} else {
						handleTypeError("Not a Java class", cls);
					}
				}
			} else
			{
				handleTypeError("Not a Java classloader", ldr);
			}
		}			
	}
	
	
	/**
	 * For each Java thread, scans the raw memory between consecutive frames' base pointers and
	 * every register value, reporting each word that matches an object address in tab to the
	 * observer.
	 */
	private void analyzeThreads(JavaRuntime r, Hashtab tab, ThreadObserver obs) {
		
	
		try {
			Iterator it = r.getThreads();
			while (it.hasNext()) {
				Object thr = it.next();
				if (thr instanceof JavaThread) {
					JavaThread thrd = (JavaThread)thr;
					Iterator it1 = buildSafeIterator(thrd.getStackFrames());
					JavaStackFrame prevFrame = null;
					while (it1.hasNext()) {
						JavaStackFrame fr = (JavaStackFrame)it1.next();
						// The first frame only seeds prevFrame; scanning needs a pair of base
						// pointers.
						if (prevFrame != null) {
							JavaLocation loc = fr.getLocation();
							String locString = loc.toString();
							// This continue also bypasses prevFrame = fr, so the next frame is
							// paired with the last frame that was not skipped.
							if (locString.indexOf("pseudo") >= 0) {
								continue;
							}
							ImagePointer prevPtr = prevFrame.getBasePointer();
							ImagePointer crntPtr = fr.getBasePointer();
							long start = prevPtr.getAddress();
							long end = crntPtr.getAddress();
							// A zero previous base pointer is replaced by a start 40 bytes below
							// the current one, and prevPtr is moved from address 0 to that start.
							if ((start == 0) && (end != 0)) {
								start = end - 10 * 4;
								prevPtr = prevPtr.add(start);								
							}
							if (start != 0) {
								ImagePointer refPtr = null;
								long delta = 0;
								// The scan always starts at the lower of the two addresses and
								// covers the gap between them.
								if (end > start) {
									refPtr = prevPtr;
									delta = end - start;
								} else {
									refPtr = crntPtr;
									delta = start - end;
								}
								
								// frames that are too far apart are not scanned
								if (delta > 1000) {
									delta = 0;
								}
		
								// For example base pointers 0x1000 and 0x1040 give a delta of 64,
								// so slots at offsets 0, 4, and so on up to 60 are read.
								for (long i = 0; i < delta; i += 4) {
									try {
										long val = 0;
										if (psize == 32) {
											val = refPtr.getIntAt(i) & INT_MASK;
										} else {
											val = refPtr.getLongAt(i);
										}
										// Only values that are non-negative as a long are looked
										// up in tab.
										if (val >= 0) {
											ContainerObject obj = (ContainerObject) tab.getObject(val);
											if (obj != null) {
												obs.handleLocal(thrd, fr, obj);
											}
											
										} else {
											System.out.println("neg value " + val);
										}
									} catch (Exception e) {
									}
								}
							}
						}
						prevFrame = fr;
					}	
					it1 = buildSafeIterator(thrd.getStackSections());
					while (it1.hasNext()) {
						ImageSection sect = (ImageSection)it1.next();
					}
					
					ImageThread img = thrd.getImageThread();
					if (img != null) {
						// Each register value is treated like a stack word: widened by pointer
						// size, then looked up in tab.
						Iterator ir = buildSafeIterator(img.getRegisters());
						while (ir.hasNext()) {
							ImageRegister reg = (ImageRegister)ir.next();
							long val = 0;
							if (psize == 32) {
								val = reg.getValue().intValue() & INT_MASK;
							} else {
								val = reg.getValue().longValue();
							}
								
							if (val >= 0) {
								ContainerObject obj = (ContainerObject) tab.getObject(val);
								if (obj != null) {
									obs.handleRegister(thrd, img, reg, obj);
								}
								
							} else {
								System.out.println("neg value " + val);
							}
						}
					}
				}
			}				
		} catch (Exception e) {
			handleError("Internal error", e);
		}
	}
	
}
