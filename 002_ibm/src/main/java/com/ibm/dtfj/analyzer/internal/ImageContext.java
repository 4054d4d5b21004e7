/*
 * Builds a DTFJ Image from a dump file by trying one or more ImageFactory instances, then creates
 * one AnalyzerContext per Java runtime found in the image, and fans analysis, report and message
 * calls out over those contexts. processDump or setImage must run first; until then the analysis
 * methods find no contexts and return null, 0 or an empty report. The constructor configures a
 * JVM-wide named logger whose SummaryLogHandler backs getLogger. During image building a timer
 * thread sends estimated progress to subscribed IProgress listeners. A static soft-referenced
 * cache keeps the last built image, keyed by dump name, for every instance.
 */
package com.ibm.dtfj.analyzer.internal;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyze;
import com.ibm.dtfj.analyzer.ext.IAnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IMessageLogger;
import com.ibm.dtfj.analyzer.ext.IProgress;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.internal.analysisreport.SimpleAnalysisReport;
import com.ibm.dtfj.analyzer.internal.interfaces.IAnalyzerFactory;
import com.ibm.dtfj.analyzer.internal.interfaces.IFormattable;
import com.ibm.dtfj.analyzer.internal.interfaces.IFormatter;
import com.ibm.dtfj.analyzer.util.FormatterUtil;
import com.ibm.dtfj.analyzer.util.RuntimeParameters;
import com.ibm.dtfj.analyzer.util.SimpleVector;
import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageFactory;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.runtime.ManagedRuntime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class ImageContext extends MessageLogger {
	
	/**
	 * The three rates divide a file length in bytes to give the estimated read time in
	 * milliseconds that drives the progress timer in processDump. For example, a 2,000,000-byte
	 * single dump divided by ZIP_READING_RATE 1000 gives 2000 ms.
	 */
	private static int ZIP_READING_RATE = 1000;		// record read/sec in zipped dump 
	private static int DUMP_READING_RATE = 50000;	// record read/sec in dump
	private static int XML_READING_RATE = 50000;	// record read/sec in xml 

	/**
	 * Attribute keys that buildContexts sets on the first and the last context it creates.
	 */
	private static final int FIRST_CONTEXT_ATTRIBUTE = 150;
	private static final int LAST_CONTEXT_ATTRIBUTE = 151;
	
	/**
	 * System property names and default class names for the two factories; setProperties reads
	 * them, and the default is used when the property is absent.
	 */
	private static final String imageFactoryPropertyJ9  = "com.ibm.analyzer.ImageFactory";
	private static final String imageFactoryDefaultJ9   = "com.ibm.dtfj.image.j9.ImageFactory";
	private static final String imageFactoryPropertySov = "com.ibm.analyzer.ImageFactory.142";
	private static final String imageFactoryDefaultSov  = "com.ibm.dtfj.image.sov.ImageFactory";
	private String imageFactoryNameJ9;
	private String imageFactoryNameSov;
	/**
	 * When set, initializeImageFactory loads this class, and processDump then tries only that
	 * factory.
	 */
	private String imageFactoryNameUser;   // From the setImageFactoryName method
	private String dumpName;
	private Class imageFactoryClassJ9;
	private ImageFactory imageFactoryJ9;
	private Class imageFactoryClassSov;
	private ImageFactory imageFactorySov;
	private Class imageFactoryClassUser;
	private ImageFactory imageFactoryUser;
	/**
	 * The factory that built the current image or was passed to setImage; processDump assigns each
	 * non-null factory in turn as it tries it.
	 */
	private ImageFactory imageFactory;

	
	private Image image;
	
	/**
	 * Static, so it is shared by all instances; the soft reference lets the garbage collector drop
	 * the image under memory pressure, after which get() returns null and the image is rebuilt.
	 */
	private static SoftReference cachedImage;
	private static String cachedFileName;

	
	/**
	 * Accumulated with += over every processDump call, including failed ones.
	 */
	private long imageTime;

	/**
	 * One entry per Java runtime, in address space, process, runtime order; stays null until
	 * buildContexts runs on an image with an address space iterator.
	 */
	private AnalyzerContext contexts[];

	private String scriptDir;
	private String reportFormat;
	/**
	 * Can hold null slots; every notify method skips them.
	 */
	private IProgress progressListeners[];
	
	/**
	 * Smallest interval any subscriber asked for; starting at Integer.MAX_VALUE means the first
	 * subscription sets it.
	 */
	private int notificationInterval = Integer.MAX_VALUE;
	private ImageContext secondary;             // An optional extra imageContext that can be used by analyzers

	private RuntimeParameters parms;
	
	private ClassLoader classLoader = null;
	/**
	 * Created by initializeClassLoaders only when all three DTFJ jars are found; when non-null,
	 * j9Ldr and sovLdr load the factory classes in initializeImageFactory.
	 */
	private DTFJInterface topLdr;
	private DTFJLoader j9Ldr;
	private DTFJLoader sovLdr;

	public ImageContext() {
		this((RuntimeParameters)null);
	}
	public ImageContext(RuntimeParameters parms) {
		this(parms,null);
	}

	public ImageContext(RuntimeParameters parms, String scriptDir) {
		this(parms,scriptDir,null);
	}

	/**
	 * A null rp is replaced with an empty RuntimeParameters so later parameterExists calls need no
	 * null check. The log is set up last, after reportFormat, because initializeLog reads the same
	 * parameters.
	 */
	public ImageContext(RuntimeParameters rp, String scriptDir, String logFileName)  {
		if (rp == null) {
			parms = new RuntimeParameters("");
		} else {
			parms = rp;
		}
		this.scriptDir = scriptDir;
		
		// read the image factory names from the system properties
		setProperties();
		
		//Set up reporting
		reportFormat = reportFormat(parms);
		summaryLogHandler = initializeLog(logFileName,parms);
	}
	
	/**
	 * Decide the format of the report
	 * @param rp
	 * @return
	 */
	private String reportFormat(RuntimeParameters rp) {
		// No "format" parameter gives "text"; "format" given with no value gives "html". The value
		// "raw" later makes allocateReport return a Reporter.
		String ret = "text";
		if (rp.parameterExists("format")) {
			ret = rp.getValue("format", "html");
		}
		return ret;
	}
	
	/**
	 * Shares parms, scriptDir, reportFormat and the SummaryLogHandler with the copy, so both log
	 * through the same logger; image, contexts, factories, listeners and loaders are not copied,
	 * and factory names are read again from system properties.
	 */
	public ImageContext(ImageContext copy) {
		this.parms = copy.parms;
		this.scriptDir = copy.scriptDir; 
		setProperties();
		
		this.reportFormat = copy.reportFormat;
		this.summaryLogHandler = copy.summaryLogHandler;	// two imageContexts logging into the same file
	}
	
	/**
	 * Allow the programmer to override the imageFactory to be used
	 */
	public void setImageFactoryName(String name) {
		// Takes effect at the next processDump, when initializeImageFactory loads the class with
		// Class.forName from this class's own loader rather than j9Ldr or sovLdr.
		this.imageFactoryNameUser = name;
	}
	public RuntimeParameters getRuntimeParameters() {
		return parms;
	}

	
	// Create the log
	
	private SummaryLogHandler summaryLogHandler = null;	// the log collecting the messages of interest
	
	/**
	 * Logger.getLogger returns the same named logger JVM-wide, so every call adds another
	 * FileHandler and SummaryLogHandler to it. If an exception occurs before the SummaryLogHandler
	 * is made, one is still made afterwards so that getLogger does not return null.
	 */
	private static SummaryLogHandler initializeLog(String name,RuntimeParameters parms) {
		SummaryLogHandler result = null;
		Logger logger = Logger.getLogger("com.ibm.dtfj.analyzer");
		// Starts at ALL; the debugLevel switch below narrows it.
		logger.setLevel(Level.ALL);
		// Relax: everything is logged at this level
		
		try {
			Handler h = null;

			// With noLog no FileHandler is added, but a SummaryLogHandler is still created below.
			if (parms.parameterExists("noLog") == false) {	// allow the log file to be suppressed

				if (name==null || name.equals("")) {
					name = parms.getValue("logFile", "dbda_problem.log");
				}
				// With the testing parameter, the default file name throws; the Throwable catch
				// below absorbs it, so the logger gets no file handler but the fallback still
				// makes a SummaryLogHandler.
				if (parms.parameterExists("testing")) {
					if (name.equals("dbda_problem.log")) {
						System.out.println("Logging to local file - probably not intended " + name);
						Thread.dumpStack();
						throw new RuntimeException("Logging to local file - probably not intended " + name);
					}
				}
				
				// java.util.logging treats the name as a FileHandler pattern, so tokens such as %t
				// or %h are expanded.
				h = new FileHandler(name);
				if (parms.parameterExists("logxml") == false) {
					h.setFormatter(new SimpleFormatter());		// it looks better than the default XML format
				}
				
				logger.addHandler(h);
				h.setLevel(Level.ALL);
			}
			
			// Made only after the file handler is in place, so an exception above leaves result
			// null and triggers the fallback below.
			result = new SummaryLogHandler(logger);	// record log messages of Level.FINE and above
			result.setLevel(Level.FINE);
			logger.addHandler(result);
			
			// define the level of logging to be used 
			int debugLevel = parms.getIntValue("debugLevel", 2);	// normal, show "fine" messages

			// The default 2 gives FINE. -1 leaves the ALL level set above; any value outside -1 to
			// 4 gives ALL.
			switch (debugLevel) {
			case -1:    // nothing
				break;
			case 0:     // errors
				logger.setLevel(Level.WARNING);
				break;
			case 1:
				logger.setLevel(Level.CONFIG);
				break;
			case 2:
				logger.setLevel(Level.FINE);
				break;
			case 3:
				logger.setLevel(Level.FINER);
				break;
			case 4:
				logger.setLevel(Level.FINEST);
				break;
			default:    // all
				logger.setLevel(Level.ALL);
			}
			
			// force UTF8 encoding on every handler up the logger chain

			for (Logger theLogger = logger; theLogger != null; theLogger = theLogger.getParent()) {
				Handler[] handlers = theLogger.getHandlers();
				for (int i=0; i<handlers.length; i++) {
					handlers[i].setEncoding("UTF8");
				}
			}			
		} catch (SecurityException e) {
			System.out.println("Security Exception creating log " + e);
		} catch (IOException e) {
			System.out.println("IO Exception creating log " + e);
		} catch (Throwable e) {
			System.out.println("Exception creating log " + e);
		}
		// Guarantees a non-null handler so getLogger works until closeLog.
		if (result == null) {
			result = new SummaryLogHandler(logger);
			result.setLevel(Level.FINE);
			logger.addHandler(result);
		}
		
		return result;
	}
	
	/**
	 * Closes every handler on the shared named logger, including those added by other
	 * ImageContexts or copies, without removing them; afterwards getLogger returns null and
	 * getMaxLoggedLevel returns Level.ALL.
	 */
	public void closeLog() {
		Logger logger = getLogger();
		if (logger == null) return;
		
		Handler h[] = logger.getHandlers();
		for (int i=0; i<h.length; i++) {
			h[i].close();
		}
		summaryLogHandler = null;
	}

	
	/**
	 * Return the maximum level logged to the error stream
	 * @return
	 */
	public Level getMaxLoggedLevel() {
		if (summaryLogHandler != null) {
			return summaryLogHandler.getMaxLoggedLevel();
		} else {
			return Level.ALL;
		}
	}
	
	// clients can use this to check the product string

	public String getVersion() {
		return Version.VERSION;
	}

	/*
	 * Process the dump and build an image.
	 * The name is either a single dump file or "dump(meta)" with a separate metadata file.
	 * Each available image factory is tried in turn until one builds an image.
	 */
	public IAnalysisReport processDump(String name) { 
		// Allocated first so each early return still hands back a report; problems are recorded
		// through addError.
		IAnalysisReport ret = allocateReport();
		if ((name == null) || (name == "")) {
			addError("Dump name not specified");
			return ret;
		}

		dumpName = name.trim();
		// Progress runs from 0 to 100; the timer below stays under 100, and only the final call
		// reports 100.
		notifyInitialization(name, 0, 100);
			// -------- i/o test (file open)

		File fdump = null;
		File fmeta = null;
		String xmlName = null; 
		long readingTimeMs = 0;

		// Example: "core.dmp(core.xml)" has '(' at 8 and ')' at 17, its last index, so xmlName
		// becomes "core.xml" and dumpName "core.dmp". A name containing '(' that does not end in
		// ')' is treated as a single file.
		int st = dumpName.lastIndexOf('(');
		int end = dumpName.lastIndexOf(')');

		if (st >= 0 && end == dumpName.length() - 1) {
			// dump(meta) case
			xmlName = dumpName.substring(st + 1, end);
			dumpName = dumpName.substring(0, st);

			fdump = new File(dumpName);
			if (!fdump.exists()) {
				addError("File not found {0}", dumpName);
				return ret;
			}
			// Example: a 100,000,000-byte dump gives 2000 ms, and a 5,000,000-byte metadata file
			// adds 100 ms, for 2100 ms in all.
			readingTimeMs = fdump.length() / DUMP_READING_RATE;

			fmeta = new File(xmlName);
			if (!fmeta.exists()) {
				addError("File not found {0}", xmlName);
				return ret;
			}
			readingTimeMs += fmeta.length() / XML_READING_RATE;

		} else {

			// single dump file case
			fdump = new File(dumpName);
			if (!fdump.exists()) {
				addError("File not found {0}", dumpName);
				return ret;
			}
			// A single file uses the slower ZIP rate: 10,000,000 bytes gives 10,000 ms.
			readingTimeMs = fdump.length() / ZIP_READING_RATE;
		}
		
		ret.startFormatSection("FORMAT_VERBATIM");
		ret.printField("Product id", Version.PRODUCT_ID);
		ret.printLiteral(" : Start analysis of ");
		ret.printField("dump name", dumpName);
		ret.endSection();
		
		ret.printLiteral("");	// blank line
		
		{
			// dump file is too small to be valid?
			if (validDumpFile(fdump) == false) {
				// Returns before buildContexts, so contexts from an earlier call stay in place.
				return ret;
			}
			long start = System.currentTimeMillis();
			{

				getLogger().log(Level.FINE,"Analyse dump file {0}",name);
				// Cleared so the factory loop below starts and stops on the first success.
				image = null;
				// Failed factory loads leave null entries in the array; the loop skips them but
				// still starts a timer for them.
				initializeImageFactory();
				ImageFactory[] factories = null;
				// A user factory that loaded is the only one tried; the J9 and Sov factories are
				// ignored.
				if (imageFactoryUser != null) {
					factories = new ImageFactory[1];
					factories[0] = imageFactoryUser;
				} else {
					factories = new ImageFactory[2];
					// choose the order in which the factories are tried
					if (dumpName.endsWith(".dmp.zip")) {
						// zipped dumps: try the J9 ImageFactory first
						factories[0] = imageFactoryJ9;
						factories[1] = imageFactorySov;
					} else if (dumpName.endsWith(".sdff")) {
						factories[0] = imageFactorySov;
						factories[1] = imageFactoryJ9;
					} else {
						factories[0] = imageFactoryJ9;
						factories[1] = imageFactorySov;
					}
				}
				
				// Stops at the first factory that yields a non-null image.
				for (int i=0; image == null && i<factories.length; i++) {
					// Copied into a final local so the anonymous timer can read it.
					final long readTime = readingTimeMs;
					// report estimated progress while the factory reads the dump
					Thread timer = new Thread() {
						@Override
						public void run() {
							long crntTime = System.currentTimeMillis();
							long startTime = crntTime;
							long endTime = crntTime + readTime;
							long delta = Math.max(100L, readTime / 100L);
							try {
								do {
									Thread.sleep(delta);
									crntTime = System.currentTimeMillis();
									// Example: 1050 ms into a 2100 ms estimate gives 50. With
									// readTime 0, max(1, readTime) avoids division by zero, and
									// the cap gives 99 after the first 100 ms sleep.
									long pos = Math.min(99L, (crntTime - startTime) * 100L / Math.max(1L, readTime));
									notifyInitialization(dumpName, (int) pos, 100);
								} while (crntTime < endTime);
							} catch (Exception e) {
							}
						}
					};
					timer.start();
					try {
						if (factories[i] != null) {
							getLogger().log(Level.FINE,"Try to build image using factory {0}",factories[i]);
							imageFactory = factories[i];
							// A cache hit for the same trimmed dump name skips getImage, so the
							// version logging and check below run only on a fresh build.
							if (dumpName.equals(cachedFileName)) {
								image = (Image)cachedImage.get();
							}
							if (image == null) {
								if (fmeta == null) {
									image = imageFactory.getImage(fdump);
								} else {
									image = imageFactory.getImage(fdump, fmeta);
								}
								// Replaces the cache after every fresh build, whatever file was
								// cached before.
								cachedImage = new SoftReference(image);
								cachedFileName = dumpName;
								getLogger().log(Level.INFO, "DTFJ major version is " + imageFactory.getDTFJMajorVersion());
								getLogger().log(Level.INFO, "DTFJ minor version is " + imageFactory.getDTFJMinorVersion());
								getLogger().log(Level.INFO, "DTFJ mod level is " + imageFactory.getDTFJModificationLevel());
								// Minor versions below 3 are recorded as an error, but the image
								// is still kept and used.
								if (imageFactory.getDTFJMinorVersion() < 3) {
									addError("DTFJ minor version is {0}; check that /lib/dtfj.jar is in the bootstrap classpath", new Object[] { Integer.valueOf(imageFactory.getDTFJMinorVersion()) } );
								}
							}
						}
					} catch (Exception e) {
						// getImage threw, so image stays null and the next factory is tried.
						getLogger().log(Level.WARNING,"Exception occurred whilst building image for {0} with factory {1}",new Object[] {dumpName,imageFactory});
						getLogger().log(Level.WARNING,"Exception is",e);
					}				
					// Ends this attempt's timer whether or not the factory succeeded.
					timer.interrupt();
				}
			
			if (image == null) {
				getLogger().log(Level.SEVERE, "No factory was able to build an image for {0}", new Object[]{dumpName});
				addError("The Dump Analyzer has been unable to process the system dump you have provided.  A possible reason for this is that this system dump has not been processed by jextract.  Please check that jextract has been run against this system dump.");
				addError("Failed to build image with any factories");
				for (int j = 0; j < factories.length; j++) {
					// A null factory entry makes the version calls throw NullPointerException,
					// caught below, so that factory is listed with version "unknown".
					String version = "unknown";
					try {
						version = "" + factories[j].getDTFJMajorVersion() + "." + factories[j].getDTFJMinorVersion() + "." + factories[j].getDTFJModificationLevel();
					} catch (RuntimeException re) {
					}
					addError("Tried factory {0} version {1}", new Object[]{factories[j], version});
				}
			}
			}
			// Added even when no image was built.
			imageTime += System.currentTimeMillis() - start;	
			getLogger().log(Level.FINE,"Image built in time {0}",new Long(imageTime));
		}
		// Returns at once when image is null, leaving any earlier contexts in place.
		buildContexts();		
		
		notifyInitialization(name, 100, 100);
		
		return ret;
	}
	
	/*
	 * check the dump file is at least 500 bytes long
	 */
	private boolean validDumpFile(File fdump) {
		// Example: a 499-byte file is rejected with both a SEVERE log entry and an error message;
		// 500 bytes passes.
		if (fdump.length() < 500) {
			// dump file is too small to be valid
			Object[] params = new Object[] {dumpName,fdump.length()}; 
			getLogger().log(Level.SEVERE,"File {0} has length {1} which is too short to be a dump",params);
			addError("File {0} has length {1} which is too short to be a dump", params);
			return false;
		}
		return true;
	}
	
	
	/**
	 * Nests address spaces, processes and runtimes. Each counter grows only for accepted entries,
	 * so the name "0.1.0" means the first valid space, the second valid process in it and its
	 * first Java runtime. The contexts array is replaced on each call, so setImage and
	 * setSecondary rebuild from scratch.
	 */
	private void buildContexts() {
		
		if (image == null) return;
		
		int spaceID = 0;

		Iterator addr = image.getAddressSpaces();
		if (addr == null) return;

		// Build contexts
		{
			contexts = new AnalyzerContext[0];
			while (addr.hasNext()) {
				{
					Object qspace = addr.next();
					if (!(qspace instanceof ImageAddressSpace)) {
						handleTypeError("Corrupt address space",qspace);
					} else {
						ImageAddressSpace sp = (ImageAddressSpace)qspace;
						int procID = 0;
						Iterator proc = sp.getProcesses();
						while (proc.hasNext()) {
							{
								Object qproc = proc.next();
								if (!(qproc instanceof ImageProcess)) {
									handleTypeError("Corrupt process",qproc);
								} else {
									ImageProcess pr = (ImageProcess)qproc;
									int runID = 0;
									Iterator run = pr.getRuntimes();
									while (run.hasNext()) {
										{
											Object qrun = run.next();
											// Entries that are not ManagedRuntime, and
											// ManagedRuntimes that are not JavaRuntime, go to
											// handleTypeError and do not advance runID.
											if (!(qrun instanceof ManagedRuntime)) {
												handleTypeError("Corrupt runtime",qrun);
											} else {
												if (!(qrun instanceof JavaRuntime)) {
													handleTypeError("Non Java runtime",qrun);
												} else {
													ManagedRuntime r = (ManagedRuntime)qrun;
													{
														String name = "" + spaceID + "." + procID + "." + runID;

														AnalyzerContext ctx = null;
														// Requires the secondary to have built at least one
														// context, since its contexts[0] is read here.
														if (secondary != null) {
															ExtendedContext ectx = new ExtendedContext(name,this,sp,pr,r); 
															ectx.setSecondaryContext(secondary.contexts[0]);
															ctx = ectx;
														} else {
															ctx = new AnalyzerContext(name,this,sp,pr,r);
														}

														contexts = (AnalyzerContext[])SimpleVector.addObjectOrExtend(contexts,ctx);
													}
													runID++;
												}
											}
										}
									}
									procID++;
								}
							}
						}
						spaceID++;
					}
				}
			}
		}
		
		// mark the first and last contexts
		
		if (contexts.length > 0) {
			contexts[0].setContextAttribute(FIRST_CONTEXT_ATTRIBUTE,"First Context");
			contexts[contexts.length-1].setContextAttribute(LAST_CONTEXT_ATTRIBUTE,"Last Context");
		}		
		
	}
	
	private void handleTypeError(String msg, Object obj) {
		// Null entries are skipped silently. CorruptData is wrapped in a CorruptDataException,
		// logged and added as an error; any other object is logged at LEVEL_DBDA_DUMP_MAJOR with
		// the object as {0}.
		if (obj == null) return;	// don't flag me a null
		
		if (obj instanceof CorruptData) {
			CorruptData cd = (CorruptData)obj;
			CorruptDataException cde = new CorruptDataException(cd);
			
			logExceptionMessage(msg,cde,null);

			fail(msg);
		} else {
			logMessage(LEVEL_DBDA_DUMP_MAJOR,msg + " {0}",obj,null);
		}
	}

	/*
	 * We have a fatal error processing the dump
	 */
	private void fail(String msg) {
		addError(msg);
	}
	
	
	
	/*
	
	Configure the contexts with the factory used to create analyzers
	
	*/
	
	public void setAnalyzerFactory(IAnalyzerFactory f) {
		// Applies only to contexts existing at the call, so call it after processDump, setImage or
		// setSecondary.
		if(contexts == null)
			return;
		for(int i=0; i<contexts.length;++i) {
			if (contexts[i] == null) continue;				
			contexts[i].setAnalyzerFactory(f);
		}
		
	}
	
	/**
	 * Set the class loader to be used to load user analyzers
	 * @param loader
	 */
	public void setClassLoader(ClassLoader loader) {
		classLoader = loader;
	}
	@Override
	public ClassLoader getClassLoader() {
		return classLoader;
	}
	
	
	/*
	
	 CONTEXT METHODS
	 
	 */
	 
	 public void setImage(Image image,ImageFactory imageFactory) {
	 	// Bypasses the factory search, the cache and the timing; dumpName keeps its earlier value.
	 	this.image = image;
	 	this.imageFactory = imageFactory;
	 	buildContexts();
	 }

	public ImageFactory getCurrentImageFactory() {
		return imageFactory;
	}

	public Image getCurrentImage() {
		return image;
	}

	public String getCurrentDumpName() {
		return dumpName;
	}
	
	public String getScriptsDir() {
		return scriptDir;
	}

	


	
	/*

	HIGH LEVEL API
	
	This is where we provide facilities that are easy to use from scripts
	
	*/
	
	/**
	 * Returns a copy of the specified analyzer that has been initialized
	 * @param analyzerName
	 * @return
	 */
	public IAnalyzerBase loadAnalyzerTemplate(String analyzerName) {
		// Quite easy: just create an illegal context and call through to there
		AnalyzerContext ctx = new AnalyzerContext("",this);	// never seen by user
		// The temporary context has an empty name and no image parts and is not added to contexts.
		IAnalyzerBase temp = ctx.loadAnalyzerTemplate(analyzerName);
		
		return temp;
	}
	
	public String[] doAnalysis(String analyzerName) {
		// Every context runs the analyzer, but the array returned is the one from the last
		// non-null context; null when there are no contexts.
		String ret[] = null;
		if(contexts == null) return ret;
		for(int i=0; i<contexts.length;++i) {
			if (contexts[i] == null) continue;				
			ret = contexts[i].doAnalysis(analyzerName);
		}
		return ret;
	}
	public int analyzeResponse(String analyzerName, String[] response, String rule) {
		// Like doAnalysis: the value comes from the last non-null context, 0 when there is none.
		int ret = 0;
		if (contexts == null) return ret;
		for (int i=0; i<contexts.length; ++i) {
			if (contexts[i] == null) continue;
			ret = contexts[i].analyzeResponse(analyzerName, response, rule);
		}
		return ret;
	}
	public IAnalysisReport produceReport(String analyzerName, String[] response, String rule, int state) {
		// Returns null before any contexts exist, but an empty combined report when contexts is an
		// empty array; each context's report is appended in context order.
		if (contexts == null) return null;
		IAnalysisReport ret = allocateReport(analyzerName,"");
		for (int i=0; i<contexts.length; ++i) {
			if (contexts[i] == null) continue;
			IAnalysisReport r = contexts[i].produceReport(analyzerName, response, rule, state);
			ret.printReport(r);
		}
		return ret;
	}
	public IAnalysisReport produceReport(String analyzerName) {
		if (contexts == null) return null;
		IAnalysisReport ret = allocateReport(analyzerName,"");
		for (int i=0; i<contexts.length; ++i) {
			if (contexts[i] == null) continue;
			IAnalysisReport r = contexts[i].produceReport(analyzerName);
			ret.printReport(r);
		}
		return ret;
	}
	
	public String[] listRules(String analyzerName) {
		// Result of the last non-null context, as in doAnalysis.
		String ret[] = null;
		if(contexts == null) return ret;
		for(int i=0; i<contexts.length;++i) {
			if (contexts[i] == null) continue;				
			ret = contexts[i].listRules(analyzerName);
		}
		return ret;
	}

	public IAnalysisReport allocateReport(String name,String version, Object refKey) {
		// With the "raw" format every allocateReport overload returns a plain Reporter and ignores
		// its arguments.
		if (reportFormat.equals("raw")) {
			// old style report of just the bytes or strings created
			return new Reporter();
		}
		return new SimpleAnalysisReport(name,version,getLogger(),refKey);
	}
	public IAnalysisReport allocateReport(String name,String version) {
		if (reportFormat.equals("raw")) {
			// old style report of just the bytes or strings created
			return new Reporter();
		}
		return new SimpleAnalysisReport(name,version,getLogger(),null);
	}
	public IAnalysisReport allocateReport(IAnalyzerBase analyzer,String name,String version, Object refKey) {
		if (reportFormat.equals("raw")) {
			// old style report of just the bytes or strings created
			return new Reporter();
		}
		return new TranslatableAnalysisReport(analyzer,name,version,getLogger(),refKey);
	}
	public IAnalysisReport allocateReport() {
		if (reportFormat.equals("raw")) {
			// old style report of just the bytes or strings created
			return new Reporter();
		}
		// Passes this ImageContext in the analyzer position of the TranslatableAnalysisReport.
		return new TranslatableAnalysisReport(this,"","",getLogger(),null);
	}

	
	
	/**
	 * This is an internal way in to the tool to run an analyzer on this dump
	 * A non-user way to call the analyzer
	 * @param analyzerName
	 * @return
	 */
	public IAnalysisReport runAnalyzer(String analyzerName) {
		// The runtimeID parameter picks the targets: absent runs on the first context only, with a
		// warning when there are several; "*" runs on every non-null context; anything else must
		// equal one context's getCurrentRuntimeID. With no contexts the result is an empty report
		// named after the analyzer.
		IAnalysisReport ret = null;
		
		if (contexts == null || contexts.length == 0 || contexts[0] == null) {
			ret = allocateReport(analyzerName,"");
		} else {
			// create an analyzer template for the description 
			IAnalyzerBase analyzerTemplate = contexts[0].loadAnalyzerTemplate(analyzerName);
			// Depends on how many contexts exist, not on how many run, so titles carry the runtime
			// ID whenever the image has more than one runtime.
			boolean multiContext = (contexts.length > 1);
			ret = allocateReport(analyzerName,"",null);
			
		    String runtimeIDArg = getRuntimeParameters().getValue("runtimeID",null);
		    if (runtimeIDArg == null) {
		        // no runtime id set
		        if (multiContext) {
		        	logMessage(IMessageLogger.LEVEL_DBDA_DUMP_MAJOR, "Warning: found {0} runtimes in this image; proceeding with analysis only on the first runtime",
		        		new String[] {new Integer(contexts.length).toString()}, ret);
		        	ret.printLiteral(getString("Use the -runtimeID: parameter to explicitly specify which runtime(s) to operate on"));
		        }
		        // run against the first in the list
		        IAnalyzerContext context = contexts[0];
				if (context != null) {
					runAnalyzerOneContext(analyzerName, ret, analyzerTemplate, context, multiContext);
				}
		    } else if (runtimeIDArg.equals("*")) {
		        // user wants run against all runtimes
				for (int i=0; i<contexts.length; ++i) {
					if (contexts[i] == null) continue;				
					runAnalyzerOneContext(analyzerName, ret, analyzerTemplate, contexts[i], multiContext);
				}		    	
		    } else {
		        // look up the runtime ID and run against that
		        IAnalyzerContext context = getAnalyzerForRuntimeID(runtimeIDArg);
		        if (context != null) {
		        	runAnalyzerOneContext(analyzerName, ret, analyzerTemplate, context, multiContext);
		        } else {
		        	logMessage(IMessageLogger.LEVEL_DBDA_DUMP_MAJOR, "Error: Did not find a valid runtime for runtime ID {0}",
		        		new String[] {runtimeIDArg}, ret);
		        }
		    }
		}
		return ret;
	}

	
	/**
	 * Writes a heading section with the analyzer's name, version and description, then dispatches
	 * on the template type. IReport is checked first, so a template implementing both goes that
	 * way; a template implementing neither produces only the heading.
	 */
	private void runAnalyzerOneContext(String analyzerName, IAnalysisReport ret,
			IAnalyzerBase analyzerTemplate, IAnalyzerContext context, boolean multiContext) {

		String title;
		if (multiContext) {
			title = new MessageFormat(getString("Results from Runtime={0} Analyzer={1}")).format(new Object[] {context.getCurrentRuntimeID(),analyzerName});
		} else {
			title = new MessageFormat(getString("Results from  Analyzer={0}")).format(new Object[] {analyzerName});
		}
		int sectionDepth = ret.startSection(title, "TAG_MAJORHEADING");
		{
			if (analyzerTemplate != null) {
				ret.printField(getString("Analyzer full name"), analyzerTemplate.getName());
				ret.printField(getString("Analyzer version"), analyzerTemplate.getVersion());
				ret.printField(getString("Analyzer description"), analyzerTemplate.getShortDescription());
				
				// The same identification is written to the logger at FINE as a two-line message.
				StringWriter buf = new StringWriter();
				PrintWriter w = new PrintWriter(buf);
				w.println("Start report: " + analyzerTemplate.getName() + "  Version: " + analyzerTemplate.getVersion());
				w.println("Library version: " + Version.PRODUCT_ID);
				getLogger().fine(buf.toString());
			} else {
				ret.printLiteral(getString("cannot find information about this analyzer"));
			}
		}
		ret.printLiteral("");	// force blank after this table
		
		// if the report is an IReport, call it directly
		// if the report is an IAnalyze, call doAnalysis
		if (analyzerTemplate instanceof IReport) {
			IAnalysisReport r = context.produceReport(analyzerName);
			ret.printReport(r);
		} else if (analyzerTemplate instanceof IAnalyze) {
			IAnalysisReport r;
			// With several contexts, each runtime's lines are gathered in their own report before
			// being appended, so they stay grouped; otherwise they go straight into ret.
			if (multiContext) {
				r = allocateReport(analyzerTemplate.getName(), analyzerTemplate.getVersion());
			} else {
				r = ret;
			}
			String r2[] = context.doAnalysis(analyzerName);
	        if (r2 != null) {
	        	for (int j=0; j<r2.length; j++) {
	        		r.printLiteral(r2[j]);
	        	}
	        }
			if (r != ret) {
				ret.printReport(r);
			}
		}
		// Closes the section by the depth returned from startSection, so sections nested by the
		// analyzer's report are closed too.
		ret.endSection(sectionDepth);
	}	

	
	
	/**
	 * Format the report according to the format setting 
	 * @param report
	 * @return
	 */
	public String formatReport(IAnalysisReport report) {
		// ByteArrayOutputStream.toString decodes with the platform default charset.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		formatReport(report,out);
		return out.toString();
	}
	
	/**
	 * Format the report into the provided output stream according to the format setting 
	 * @param report
	 * @param out
	 */
	public void formatReport(IAnalysisReport report, OutputStream out) {
		
		// IFormattable reports go through the formatter chosen by reportFormat. If that throws
		// IOException, a small error report is formatted into the same stream; if that fails too,
		// both stack traces are printed raw. Other reports, such as the raw Reporter, are written
		// with toString.
		if (report instanceof IFormattable) {
			try {
				IFormatter format = FormatterUtil.getFormatter(reportFormat,out);
				format.generateOutput((IFormattable)report);
			} catch (IOException e) {
				getLogger().log(Level.SEVERE, "Failed to format report", e);
				try {
					// Couldn't format the report, so put out an error report instead
					IAnalysisReport temp = allocateReport();
					temp.printLiteral("Internal Error");
					temp.printField("Formatting failed", e.getMessage());
					IFormatter format = FormatterUtil.getFormatter(reportFormat,out);
					format.generateOutput((IFormattable)temp);
				} catch (IOException e1) {
					getLogger().log(Level.SEVERE, "Failed to format report AGAIN", e1); //$NON-NLS-1$
					// print both errors directly to the stream
					PrintStream pstr = new PrintStream(out);
					pstr.println("Internal Error in formatting " + e);
					e.printStackTrace(pstr);
					pstr.println("Second formatting error " + e1);
					e1.printStackTrace(pstr);
				}
			}
		} else {
			PrintWriter pw = new PrintWriter(out);
			pw.print(report.toString());
			// Closing the PrintWriter also closes out.
			pw.close();
		}
	}

	public void outputMessage(String msg) {
		System.out.println("Msg " + msg);
	}
	
	
	
	@Override
	public String[] getMessages(Level minLevel, Level maxLevel) {
		// The logger's own messages come first, then each context's, in context order.
		ArrayList ret = new ArrayList();
		ret.addAll(Arrays.asList(super.getMessages(minLevel, maxLevel)));
		if (contexts != null) {
			for (int i=0; i<contexts.length; i++) {
				ret.addAll(Arrays.asList(contexts[i].getMessages(minLevel, maxLevel)));
			}
		}
		return (String[])ret.toArray(new String[0]);
	}
	
	
	@Override
	public void copyInto(MessageLogger other) {
		// Same order as getMessages: own messages, then each context's.
		super.copyInto(other);
		if (contexts != null) {
			for (int i=0; i<contexts.length; i++) {
				contexts[i].copyInto(other);
			}
		}
	}
	
	
	/**
	 * Return the total number of null fields spotted during processing
	 * @return
	 */
	public int getTotalNumberUnexpectedNulls() {
		// Sums over non-null contexts; 0 before any contexts exist.
		int total = 0;
		if (contexts == null) return 0;
		
		for (int i=0; i<contexts.length; i++) {
			if (contexts[i] == null) continue;
			total += contexts[i].getTotalUnexpectedNulls();
		}
		return total;
	}
	
	/**
	 * Return the total number of NPEs thrown by all runs against all analyzers
	 * @return
	 */
	public int getTotalNumberThrownNPE() {
		int total = 0;
		if (contexts == null) return 0;
		
		for (int i=0; i<contexts.length; i++) {
			if (contexts[i] == null) continue;
			total += contexts[i].getTotalThrownNPE();
		}
		return total;
	}

	
	/**
	 * Generate statistics for display to the user 
	 * @param report
	 */
	public void generateStatistics(IAnalysisReport report) {
		report.printField("Tool version",getVersion());
		report.printField("Total image processing time",formatTime(imageTime));
	}
	
	public static String formatTime(long millis) {
		// Integer division truncates: 1500 gives "1 seconds", 1000 gives "1000 ms" and 1001 gives
		// "1 seconds".
		if (millis > 1000) {
			return Long.toString(millis / 1000) + " seconds";
		} else {
			return Long.toString(millis) + " ms";
		}
	}



	private void setProperties() {
		// Read on every construction, so a -D system property overrides the default class name.
		imageFactoryNameJ9  = System.getProperty(imageFactoryPropertyJ9,  imageFactoryDefaultJ9);

		imageFactoryNameSov = System.getProperty(imageFactoryPropertySov, imageFactoryDefaultSov);
	}

	// show execution time
	private void showTime(long time) {
		System.out.println("Execution time : " + time + "ms");
	}

	// locate the DTFJ jars and create class loaders for them and for the analyzer jars

	private void initializeClassLoaders() {
		// The root directory is the libDir parameter or, failing that, the parent of the directory
		// or jar this class was loaded from. All jars under it are found recursively and sorted by
		// path suffix or file name; loaders are built only when all three DTFJ jars are present.
		getLogger().log(Level.FINE,"Starting initClassLoaders");
		
		File top = null;
		if (parms.parameterExists("libDir")) {
			String name = parms.getValue("libDir","");
			top = new File(name);
			if (!top.exists()) {
				getLogger().log(Level.SEVERE, "libDir parameter is not valid (" + name + ")");
				return;
			}
		} else {
			ProtectionDomain dom = getClass().getProtectionDomain();
			if (dom == null) {
				getLogger().log(Level.SEVERE, "Failed to find protection domain");
				return;
			}
			CodeSource cs = dom.getCodeSource();
			if (cs == null) {
				getLogger().log(Level.SEVERE, "Failed to find code source");
				return;
			}
			URL src = cs.getLocation();
			if (src == null) {
				getLogger().log(Level.SEVERE, "Failed to find dtfj path"); //$NON-NLS-1$
				return;
			}
			try {
				URI uri = new URI(src.toString());
				// new File(URI) needs a file: URI; any other scheme throws and is logged below.
				top = new File(uri);
				top = top.getParentFile();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "Failed to convert URI"); //$NON-NLS-1$
				return;
			}
		}

		getLogger().log(Level.FINE,"load dtfj jars from <" + top.getAbsolutePath() + ">");
		
		File dtfjIF = null;
		File dtfjJ9 = null;
		File dtfjSov = null;
		Vector jars = new Vector();
		Vector analyzers = new Vector();
		findJars(top,jars);
		for (int i=0; i<jars.size(); i++) {
			File theJar = (File)jars.get(i);
			String jar = theJar.getAbsolutePath();
			if (jar.endsWith("dtfj-interface.jar")) {
				dtfjIF = theJar;
				getLogger().log(Level.FINE,"dtfj-interface <" + dtfjIF.getAbsolutePath() + ">");
			} else {
				if (jar.endsWith("j9" + File.separator + "dtfj.jar")) {
					dtfjJ9 = theJar;
					getLogger().log(Level.FINE,"dtfj J9 <" + dtfjJ9.getAbsolutePath() + ">");
				} else {
					if (jar.endsWith("sov" + File.separator + "dtfj.jar")) {
						dtfjSov = theJar;
						getLogger().log(Level.FINE,"dtfj Sov <" + dtfjSov.getAbsolutePath() + ">");
					} else {
						// Logged for every other jar, but only the three names below are added to
						// the analyzer loader.
						getLogger().log(Level.FINE,"found analyzer jar <" + theJar.getAbsolutePath() + ">");
						if (theJar.getName().equals("dumpAnalyzer.jar")) {
							analyzers.add(theJar);
						} else {
							if (theJar.getName().equals("coreAnalyzers.jar")) {
								analyzers.add(theJar);
							} else {
								if (theJar.getName().equals("analyzers.jar")) {
									analyzers.add(theJar);
								}
							}
						}
					}
				}
			}
		}
		if (dtfjIF != null && dtfjJ9 != null && dtfjSov != null) {

			topLdr = new DTFJInterface(dtfjIF);
			j9Ldr = new DTFJLoader(dtfjJ9,topLdr,getLogger());
			sovLdr = new DTFJLoader(dtfjSov,topLdr,getLogger());
		
			JarFile ajars[] = new JarFile[analyzers.size()];
			for (int i=0; i<analyzers.size(); i++) {
				File f = null;
				try {
					f = (File)analyzers.get(i);
					// A jar that fails to open leaves a null slot in ajars.
					ajars[i] = new JarFile(f);
				} catch (IOException e) {
					getLogger().log(Level.WARNING, "Failed to open analyzer jar : <" + f.getAbsolutePath(), e); 
				}
			}
			AnalyzerClassLoader ldr = new AnalyzerClassLoader(ajars,null);
			setClassLoader(ldr);
		} else {
			getLogger().log(Level.WARNING, "Failed to find dtfj jars from path : <" + top.getPath() + ">"); 
		}
		
	}

	/**
	 * Depth-first; the order follows listFiles, which the platform does not specify.
	 */
	private void findJars(File top, Vector jars) {
		// listFiles returns null when top is not a directory or can't be read.
		File list[] = top.listFiles();
		if (list == null) {
			return;
		}
		for (int i=0; i<list.length; i++) {
			if (list[i].isDirectory()) {
				findJars(list[i],jars);
			} else if (list[i].getName().endsWith(".jar")) {
				jars.add(list[i]);
			}
		}
	}

	private void setParentLoader(ClassLoader ldr) {
		// Only acts when the current loader is an AnalyzerClassLoader and ldr is non-null.
		if (ldr != null && getClassLoader() instanceof AnalyzerClassLoader ) {
			AnalyzerClassLoader userLdr = (AnalyzerClassLoader)getClassLoader();
			// add parent loader as a delegate to the analyzer class loader
			userLdr.setMyParent(ldr);
		}
	}


	/**
	 * The J9 and Sov factories are created once per ImageContext and reused; a failed one stays
	 * null and is retried on the next call. The user factory has no such check and is recreated
	 * each call. newInstance needs an accessible no-argument constructor.
	 */
	private void initializeImageFactory() {

		if (imageFactoryJ9 == null) {
			try{
				if (j9Ldr != null) {
					// j9Ldr exists only after initializeClassLoaders; otherwise Class.forName uses
					// this class's own loader.
					imageFactoryClassJ9 = Class.forName(imageFactoryNameJ9,true,j9Ldr);
				} else {
					imageFactoryClassJ9 = Class.forName(imageFactoryNameJ9);
				}
				imageFactoryJ9 = (ImageFactory)imageFactoryClassJ9.newInstance();
			}
			catch(Exception e) {
				getLogger().log(Level.WARNING, "Image factory generation failed for factory {0}", imageFactoryNameJ9);
				getLogger().log(Level.WARNING, "Image factory generation failed", e);
				imageFactoryClassJ9 =null ;
				imageFactoryJ9 = null;
			}
		}

		if (imageFactorySov == null) {
			try{
				if (sovLdr != null) {
					imageFactoryClassSov = Class.forName(imageFactoryNameSov,true,sovLdr);
				} else {
					imageFactoryClassSov = Class.forName(imageFactoryNameSov);
				}
				imageFactorySov = (ImageFactory)imageFactoryClassSov.newInstance();
			}
			catch(Exception e) {
				getLogger().log(Level.WARNING, "Image factory generation failed for factory {0}", imageFactoryNameSov);
				getLogger().log(Level.WARNING, "Image factory generation failed", e);
				imageFactoryClassSov =null ;
				imageFactorySov = null;
			}
		}
		
		if (imageFactoryNameUser != null) {
			try {
				imageFactoryClassUser = Class.forName(imageFactoryNameUser);
				imageFactoryUser = (ImageFactory)imageFactoryClassUser.newInstance();
			} catch(Exception e) {
				getLogger().log(Level.WARNING, "Image factory generation failed for factory {0}", imageFactoryNameUser);
				getLogger().log(Level.WARNING, "Image factory generation failed", e);
				imageFactoryClassUser =null ;
				imageFactoryUser = null;
			}
		}
	}

	// print a separator line to standard output
	private void printSeparator() {
		System.out.println("--------------------------------------------------------------");
	}

	
	
	
	
	/**
	 * Find the analyzer context for a given runtime ID, or null if not found
	 * @param ID
	 * @return
	 */
	public IAnalyzerContext getAnalyzerForRuntimeID(String ID) {
		// Returns the first non-null context whose getCurrentRuntimeID equals ID exactly, or null.
		IAnalyzerContext result = null;
			
		if (contexts == null) return null;
		for (int i=0; i<contexts.length; i++) {
			if (contexts[i] == null) continue;
			if (contexts[i].getCurrentRuntimeID().equals(ID)) {
				return contexts[i];
			}
		}
		
		return result;
	}


	@Override
	public Logger getLogger() {
		// getLogger must be null safe
		return summaryLogHandler == null?null:summaryLogHandler.getLogger();
	}
	
	// progress notification
	
	public void subscribeToProgress(IProgress listener, int minIntervalMs) {
		// The first call creates a one-slot array before adding the listener; notify loops skip
		// the empty slot.
		if (progressListeners == null) {
			progressListeners = new IProgress[1];
		}
		progressListeners = (IProgress[])SimpleVector.addObjectOrExtend(progressListeners,listener);
		notificationInterval = Math.min(notificationInterval,minIntervalMs);
	}
	
	/**
	 * Passes the current array to SimpleVector.deleteObject and keeps the same array reference.
	 */
	public void unsubscribeFromProgress(IProgress listener) {
		if (progressListeners == null) return;
		SimpleVector.deleteObject(progressListeners,listener);
	}
	
	/**
	 * Sends the same call to every non-null listener in array order.
	 */
	private void notifyInitialization(String name, int progress, int target) {
		if (progressListeners != null) {
			for (int i=0; i<progressListeners.length; i++) {
				if (progressListeners[i] != null) {
					progressListeners[i].notifyInitialization(name,progress,target);
				}
			}
		}
	}
	
	public void notifyAnalysisStarting(IAnalyzerBase analyzer, AnalyzerContext context, String type) {
		if (progressListeners != null) {
			for (int i=0; i<progressListeners.length; i++) {
				if (progressListeners[i] != null) {
					progressListeners[i].notifyAnalysisStarting(analyzer,context,type);
				}
			}
		}
	}
	public void notifyAnalysisComplete(IAnalyzerBase analyzer, AnalyzerContext context, String type) {
		if (progressListeners != null) {
			for (int i=0; i<progressListeners.length; i++) {
				if (progressListeners[i] != null) {
					progressListeners[i].notifyAnalysisComplete(analyzer,context,type);
				}
			}
		}
	}
	public void notifyAnalysisPhase(IAnalyzerBase analyzer, AnalyzerContext context, int phase, int target) {
		if (progressListeners != null) {
			for (int i=0; i<progressListeners.length; i++) {
				if (progressListeners[i] != null) {
					progressListeners[i].notifyAnalysisPhase(analyzer,context,phase,target);
				}
			}
		}
	}
	public boolean notifyAnalysisProgress(IAnalyzerBase analyzer, AnalyzerContext context, int progress, int target) {
		boolean ret = false;
		if (progressListeners != null) {
			for (int i=0; i<progressListeners.length; i++) {
				if (progressListeners[i] != null) {
					// Uses |= so every listener is called, and the result is true if any listener
					// returned true.
					ret |= progressListeners[i].notifyAnalysisProgress(analyzer,context,progress,target);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Set a secondary ImageContext, an optional extra, to be used by Analyzers,
	 * and rebuild the contexts so that they refer to it.
	 * 
	 * @param secondary
	 */
	public void setSecondary(ImageContext secondary) {
		// Rebuilds the contexts at once; null gives plain AnalyzerContexts again, while a non-null
		// secondary must already have built its own contexts.
		this.secondary = secondary;
		buildContexts();
	}
	
	/**
	 * Return the secondary, an optional extra, set in this context or null
	 * @return
	 */
	public ImageContext getSecondary() {
		return secondary;
	}

}
