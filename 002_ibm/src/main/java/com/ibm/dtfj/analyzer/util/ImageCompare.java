/*
 * Walks two DTFJ dump images side by side and reports each place where their values disagree,
 * counting each disagreement as one difference. compare(Image, ...) reads the image's scalar
 * attributes, then hands iterators of child objects to compare(Iterator, ...). That method pairs
 * elements by position and sends each pair to the typed overload for its type, which may call back
 * into the iterator method for the next level down. A stack of context labels (context and depth)
 * records the current nesting path, and outputDifference prints that path with each difference
 * through show, which writes to an IAnalysisReport or else to a PrintStream. The per-type counters
 * grow across calls, so summarise reports them once the comparison has run.
 */
package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.internal.ClassNameHelper;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DTFJException;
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
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaLocation;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.java.JavaMonitor;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaStackFrame;
import com.ibm.dtfj.java.JavaThread;
import com.ibm.dtfj.java.JavaVMOption;
import com.ibm.dtfj.runtime.ManagedRuntime;

import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * Compare two DTFJ Images
 * 
 * This collects the information from calls to the standard API and compares the results with those 
 * found for the comparison Image. The comparison is "deep" aka recursive.
 * Objects in image 1 are iterated one by one and compared with the next in image 2.
 * If either image is shorter the difference is reported and no further comparison made.
 */
public class ImageCompare {
	/**
	 * Stack of labels naming the current nesting path; addContext pushes and removeContext pops,
	 * and the array holds 100 labels at once.
	 */
	private String[] context = new String[100];
	/**
	 * Number of labels in use in context; each compare(Iterator) pushes one label on entry and
	 * pops it again before a normal return.
	 */
	private int depth;
	/**
	 * Depth at which the context path was last printed; addContext sets it to -1, so the next
	 * difference after a push always prints the full path.
	 */
	private int prevctx;
	/**
	 * Number of differences after which outputDifference ends the run by throwing
	 * LimitReachedException; zero or below turns the stop off.
	 */
	private int limit = 50;

	/**
	 * Preferred output sink; when it is set, show writes through it and out is ignored.
	 */
	private IAnalysisReport report;
	private PrintStream out;
	
	/**
	 * Running count of reported differences, printed as each difference's number and checked
	 * against limit.
	 */
	private int nerr;
	
	// Totals for each type
	
	private int nImage;
	/**
	 * Like the other n* totals, incremented on every call to the matching overload before its null
	 * check, so pairs where one side is null are counted too.
	 */
	private int nProperties;
	private int nAddrsp;
	private int nImgPtr;
	private int nImgProc;
	private int nImgSect;
	private int nImgMod;
	private int nImgThread;
	private int nImgSymbol;
	private int nImgFrame;
	private int nImgRegister;

	private int nMngRun;
	private int nJavaRun;
	private int nJavaFrame;
	private int nJavaLocation;
	private int nJavaClass;
	private int nJavaLoader;
	private int nJavaThread;
	private int nJavaObject;
	private int nJavaMonitor;
	private int nJavaHeap;
	private int nJavaMethod;
	private int nJavaField;
	private int nJavaOption;	// VM Option
	
	/**
	 * Count of compare(Iterator) calls, including those where one iterator is null.
	 */
	private int nIterator;
	/**
	 * Difference total of the last deep compare(Image) that reached its end or the error limit;
	 * shallow comparisons and direct calls to other overloads leave it unchanged.
	 */
	private int nDiffs;

	/**
	 * Leaves report and out null, so show drops all output and only the returned counts remain.
	 */
	public ImageCompare() {
	}

	public ImageCompare(IAnalysisReport report) {
		this();
		this.report = report;
	}
	
	public ImageCompare(PrintStream out) {
		this();
		this.out = out;
	}
	
	/**
	 * A limit of 0 or below lets the comparison run through every difference.
	 */
	public void setErrorLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * Resetting prevctx makes outputDifference print the path for the next difference.
	 */
	private void addContext(String ctx) {
		context[depth++] = ctx;
		prevctx = -1;
	}
	/**
	 * Must pair with an earlier addContext; compare(Image) restores depth itself because the limit
	 * exception skips these pops.
	 */
	private void removeContext() {
		--depth;
	}

	/**
	 * Thrown by outputDifference once the limit is reached; compare(Image) catches it to end the
	 * whole walk at once and return the total gathered at its own level so far.
	 */
	class LimitReachedException extends RuntimeException {}
	
	/**
	 * Joins label and detail with one space, e.g. ("size", "8 != 16") gives "size 8 != 16".
	 */
	protected void outputDifference(String msg, String msg1) {
		outputDifference(msg + " " + msg1);
	}
	
	/**
	 * Prints a numbered entry with the context path joined by colons, e.g. depth 2 holding "Image"
	 * and "addr spaces" gives "Context:Image:addr spaces:". nerr is incremented before the limit
	 * test, so with limit 50 the fiftieth difference is still printed and then the exception is
	 * thrown.
	 */
	protected void outputDifference(String msg) {
		StringBuffer buf = new StringBuffer();
		if (depth != prevctx) {
			for (int i = 0; i < depth; i++) {
				buf.append(context[i] + ":");
			}
		}
		show("Difference ", ++nerr);
		show("  Context:" + buf);
		show("  " + msg);
		if (limit > 0 && nerr >= limit) {
			show("Reached error limit of " + limit);
			throw new LimitReachedException();
		}
	}



	/**
	 * Routes to report first, then to out; with neither set the message is dropped.
	 */
	protected void show(String msg) {
		if (report != null)
			report.printLiteral(msg);
		else if (out != null)
			out.println(msg);
	}
	/**
	 * Same routing as show(String); the PrintStream form prints the label and number with no
	 * separator, so labels carry their own trailing spaces.
	 */
	protected void show(String field, int value) {
		if (report != null)
			report.printField(field, value);
		else if (out != null)
			out.println(field + value);
	}
	
	/** Report totals nicely and list */
	public void summarise() {
		// nDiffs is set only by a deep compare(Image), so after other entry points this line shows
		// an earlier value or zero.
		show("Total differences ", nDiffs);
		show("Total images      ", nImage);
		show("Total properties  ", nProperties);
		show("Total addr spaces ", nAddrsp);
		show("Total img ptrs    ", nImgPtr);
		show("Total img procs   ", nImgProc);
		show("Total img sects   ", nImgSect);
		show("Total img modules ", nImgMod);
		show("Total img threads ", nImgThread);
		show("Total img symbols ", nImgSymbol);
		show("Total img frames  ", nImgFrame);
		show("Total img regs    ", nImgRegister);
		show("Total managed run ", nMngRun);
		show("Total runtimes    ", nJavaRun); 
		show("Total frames      ", nJavaFrame); 
		show("Total locations   ", nJavaLocation); 
		show("Total classldr    ", nJavaLoader);
		show("Total classes     ", nJavaClass);
		show("Total threads     ", nJavaThread);
		show("Total objects     ", nJavaObject);
		show("Total monitors    ", nJavaMonitor);
		show("Total heaps       ", nJavaHeap);
		show("Total methods     ", nJavaMethod);
		show("Total fields      ", nJavaField);
		show("Total options     ", nJavaOption);
		
		show("Total iterators   ", nIterator);
	}
	
	/**
	 * Entry point. Compares eight scalar attributes, each in its own try block, so a DTFJException
	 * from one becomes a "Missing information" difference without stopping the rest; with deep it
	 * then walks IP addresses and address spaces. Returns the difference count: 0 when both images
	 * are null, 1 when only one is.
	 */
	public int compare(Image v1, Image v2, boolean deep)
	{
		// Saved so the finally block can drop any labels left pushed when the limit exception
		// unwinds out of nested compare(Iterator) calls.
		int savedDepth = depth;
		addContext("Image");
		try {
		++nImage;
		// The null check sits inside the try, so the finally block still pops the "Image" label on
		// this early return.
		if (checkNull(v1, v2)) return reportNull(v1, v2, "Image");
		int diffs = 0;
		
		try {
		try {
			diffs += compare(v1.getCreationTime(), v2.getCreationTime(), "time");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "time");
		}
		try {
			diffs += compare(v1.getInstalledMemory(), v2.getInstalledMemory(), "memory");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "memory");
		}		
		try {
			diffs += compare(v1.getProcessorCount(), v2.getProcessorCount(), "proc count");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "proc count");
		}
		try {
			diffs += compare(v1.getSystemType(), v2.getSystemType(), "sys type");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "sys type");
		}
		try {
			diffs += compare(v1.getSystemSubType(), v2.getSystemSubType(), "sys sub type");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "sys sub type");
		}
		try {
			diffs += compare(v1.getProcessorType(), v2.getProcessorType(), "proc type");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "proc type");
		}		
		try {
			diffs += compare(v1.getProcessorSubType(), v2.getProcessorSubType(), "proc sub type");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "proc sub type");
		}
		try {
			diffs += compare(v1.getHostName(), v2.getHostName(), "hostname");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "hostname");
		}

		// A shallow comparison returns here and does not record nDiffs.
		if (!deep)
			return diffs;

		try {
			// The false sort flag selects DTFJIterator rather than DTFJSortedIterator for the
			// address list.
			diffs += compare(v1.getIPAddresses(), v2.getIPAddresses(), deep, "IP addresses", false);
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "IP addresses");
		}
		try {
			diffs += compare(v1.getAddressSpaces(), v2.getAddressSpaces(), deep, "addr spaces", false);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "address spaces");
		}

		} catch (LimitReachedException e) {
		}
		
		// Reached after the full walk or after the error limit stopped it; in the second case
		// diffs holds only the results of calls that returned before the throw.
		nDiffs = diffs;
		return diffs;
		} finally {
			depth = savedDepth;
		}
	}

	/**
	 * Null counts as the empty string, so null and "" compare equal; any other mismatch is
	 * reported as "msg a != b" and counts 1.
	 */
	private int compare(String v1, String v2, String msg) {
		if (v1 == null) v1 = "";
		if (v2 == null) v2 = "";
		if (!v1.equals(v2)) {
			outputDifference(msg, v1 + " != " + v2);
			return 1;
		}
		return 0;
	}
	/**
	 * The int, long and boolean forms share this rule: report "msg a != b" and return 1 on
	 * mismatch, otherwise 0.
	 */
	private int compare(int v1, int v2, String msg) {
		if (v1 != v2) {
			outputDifference(msg, v1 + " != " + v2);
			return 1;
		}
		return 0;
		
	}
	private int compare(long v1, long v2, String msg) {
		if (v1 != v2) {
			outputDifference(msg, v1 + " != " + v2);
			return 1;
		}
		return 0;
		
	}
	private int compare(boolean v1, boolean v2, String msg) {
		if (v1 != v2) {
			outputDifference(msg, v1 + " != " + v2);
			return 1;
		}
		return 0;
		
	}
	/**
	 * Identity or equals decides a match, so two nulls are equal, but a null first value never
	 * matches a non-null second one.
	 */
	private int compareRaw(Object v1, Object v2, String msg) {
		if (v1 == v2) return 0;
		if ((v1  != null) && v1.equals(v2)) return 0;
		outputDifference(msg, v1 + " != " + v2);
		return 1;
	}
	/**
	 * Compares modules by name only, with no recursion into sections or symbols; used for the
	 * process executable. A DTFJException from either name counts as one difference and prints
	 * nothing.
	 */
	private int compare(ImageModule v1, ImageModule v2, String msg) {
		if (v1 == v2) return 0;
		if ((v1 == null) || (v2 == null)) {
			outputDifference(msg, v1 + " != " + v2);
			return 1;
		}
		try {
			return compare(v1.getName(), v2.getName(), msg);
		} catch (DTFJException e) {
			return 1;
		}
	}
	/**
	 * Visits only the keys of v1 and looks each up in both sets by string; a key missing from v2
	 * yields null and is reported, while keys present only in v2 are never looked at.
	 */
	private int compare(Properties v1, Properties v2, String msg) {
		++nProperties;
		if (v1 == v2) return 0;
		if ((v1 == null) || (v2 == null)) {
			outputDifference(msg, v1 + " != " + v2);
			return 1;
		}
		int diffs = 0;
		try {
			Enumeration e1 = v1.keys();
			while (e1.hasMoreElements()) {
				Object key = e1.nextElement();
				diffs += compareRaw(v1.getProperty((String) key), v2.getProperty((String) key), key.toString());
			}
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "properties");
		}		
		return diffs;
	}
	/**
	 * Uses InetAddress.equals, which compares the raw IP address, so two entries with different
	 * host names but one address still match.
	 */
	private int compare(InetAddress v1, InetAddress v2, boolean deep) {
		if (v1 == v2) return 0;
		if ((v1 == null) || (v2 == null) || !v1.equals(v2)) {
			outputDifference("InetAddress", v1 + " != " + v2);
			return 1;
		}
		return 0;
	}

	// Behaviour of leaf API &  Aggregates

	public int compare(ImageAddressSpace v1, ImageAddressSpace v2, boolean deep)
	{
		// A shallow call checks only nullness; the deep path compares processes and then image
		// sections, each with the false sort flag.
		++nAddrsp;
		if (checkNull(v1, v2)) return reportNull(v1, v2, "ImageAddressSpace");
		int diffs = 0;		
		if (!deep)
			return diffs;
		
		try {
			diffs += compare(v1.getProcesses(), v2.getProcesses(), deep, "processes", false);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "image processes");
		}
		try {
			diffs += compare(v1.getImageSections(), v2.getImageSections(), deep, "image sections", false);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "image sections");
		}
		return diffs;
	}
	
	public int compare(ImagePointer v1, ImagePointer v2, String msg)
	{
		// Compares only the numeric addresses the pointers hold; a NoSuchElementException while
		// reading them becomes a "Missing information" difference.
		++nImgPtr;
		if (checkNull(v1, v2)) return reportNull(v1, v2, "ImagePointer");
		int diffs = 0;		
		try {
			diffs += compare(v1.getAddress(), v2.getAddress(), msg);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, msg);
		}
		return diffs;
	}
	
	/**
	 * Reads seven process attributes, each failure counted separately; with deep it then walks
	 * libraries, runtimes and threads, and only the thread walk passes sort as true.
	 */
	public int compare(ImageProcess v1, ImageProcess v2, boolean deep)
	{
		++nImgProc;
		if (checkNull(v1, v2)) return reportNull(v1, v2, "ImageProcess");
		int diffs = 0;
		try {
			diffs += compare(v1.getCommandLine(), v2.getCommandLine(), "command line");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "command line");
		}
		try {
			// Environment goes through the Properties overload, so variables present only in the
			// second process are not reported.
			diffs += compare(v1.getEnvironment(), v2.getEnvironment(), "environment");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "environment");
		}
		try {
			diffs += compare(v1.getID(), v2.getID(), "process id");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "process id");
		}
		try {
			// The executable is compared by module name through the private overload, not walked
			// in full.
			diffs += compare(v1.getExecutable(), v2.getExecutable(), "executable");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "executable");
		}
		diffs += compare(v1.getPointerSize(), v2.getPointerSize(), "pointer size");
		try {
			diffs += compare(v1.getSignalNumber(), v2.getSignalNumber(), "signal number");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "signal number");
		}
		try {
			diffs += compare(v1.getSignalName(), v2.getSignalName(), "signal name");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "signal name");
		}

		if (!deep)
			return diffs;
		
		// Collect separate warnings to differentiate missing info
		try {
			diffs += compare(v1.getLibraries(), v2.getLibraries(), deep, "libraries", false);
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "image modules");
		}
		try {
			diffs += compare(v1.getRuntimes(), v2.getRuntimes(), deep, "runtimes", false);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "runtimes");
		}
		try {
			diffs += compare(v1.getThreads(), v2.getThreads(), deep, "threads", true);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "image threads");
		}

		return diffs;
	}

	public int compare(ImageSection v1, ImageSection v2, boolean deep)
	{
		// Compared by name, base address number, size and three flags; deep is not used here.
		++nImgSect;
		if (checkNull(v1, v2)) return reportNull(v1, v2, "ImageSection");
		int diffs = 0;
		diffs += compare(v1.getName(), v2.getName(), "name");
		diffs += compare(v1.getBaseAddress().getAddress(), v2.getBaseAddress().getAddress(), "base address");
		diffs += compare(v1.getSize(), v2.getSize(), "size");
		
		try {
			diffs += compare(v1.isExecutable(), v2.isExecutable(), "is executable");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "is-executable");
		}
		try {
			diffs += compare(v1.isReadOnly(), v2.isReadOnly(), "read-only");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "read-only");
		}
		try {
			diffs += compare(v1.isShared(), v2.isShared(), "shared");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "shared");
		}
		return diffs;
	}
	
	public int compare(ImageModule v1, ImageModule v2, boolean deep)
	{
		// Sections and symbols are walked whatever deep is, with deep passed on to the nested
		// walks.
		++nImgMod;
		if (checkNull(v1, v2)) return reportNull(v1, v2, "ImageModule");
		int diffs = 0;
		try {
			diffs += compare(v1.getName(), v2.getName(), "name");
		} catch (CorruptDataException e) {
			diffs += handleException(v1, v2, e, "name");
		}
		
		try {
			diffs += compare(v1.getProperties(), v2.getProperties(), "properties");
		} catch (CorruptDataException e) {
			diffs += handleException(v1, v2, e, "properties");
		}
			
		try {
			diffs += compare(v1.getSections(), v2.getSections(), deep, "sections", false);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "image sections");
		}
		try {
			diffs += compare(v1.getSymbols(), v2.getSymbols(), deep, "symbols", false);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "image symbols");
		}
		return diffs;
	}
	
	public int compare(ImageThread v1, ImageThread v2, boolean deep)
	{
		// ID, properties, registers, stack frames and stack sections are all compared whatever
		// deep is; deep is only passed on to the nested walks.
		++nImgThread;
		if (checkNull(v1, v2)) return reportNull(v1, v2, "ImageThread");
		int diffs = 0;
		try {
			diffs += compare(v1.getID(), v2.getID(), "ID");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "ID");
		}
		diffs += compare(v1.getProperties(), v2.getProperties(), "ID");
	
		try {
			diffs += compare(v1.getRegisters(), v2.getRegisters(), deep, "registers", false);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "registers");
		}

		try {
			diffs += compare(v1.getStackFrames(), v2.getStackFrames(), deep, "stack frames", false);
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "stack frames");
		}
		
		try {
			diffs += compare(v1.getStackSections(), v2.getStackSections(), deep, "stack sections", false);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "stack sections");
		}
		
		return diffs;
	}

	public int compare(ImageSymbol v1, ImageSymbol v2, boolean deep)
	{
		// Compared by name and by the numeric value of the symbol's address.
		++nImgSymbol;
		if (checkNull(v1, v2)) return reportNull(v1, v2, "ImageSymbol");
		int diffs = 0;		
		try {
			diffs += compare(v1.getName(), v2.getName(), "name");
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "name");
		}
		try {
			diffs += compare(v1.getAddress().getAddress(), v2.getAddress().getAddress(), "addr");
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "addr");
		}
		return diffs;
	}


	public int compare(ImageStackFrame v1, ImageStackFrame v2, boolean deep)
	{
		// Procedure name, then procedure address and base pointer, the two addresses compared
		// numerically through the ImagePointer overload.
		++nImgFrame;
		if (checkNull(v1, v2)) return reportNull(v1, v2, "ImageStackFrame");
		int diffs = 0;
		try {
			diffs += compare(v1.getProcedureName(), v2.getProcedureName(), "name");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "name");
		}
		try {
			diffs += compare(v1.getProcedureAddress(), v2.getProcedureAddress(), "proc address");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "proc addr");
		}
		try {
			diffs += compare(v1.getBasePointer(), v2.getBasePointer(), "base ptr");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "base addr");
		}
		return diffs;
	}

	public int compare(ImageRegister v1, ImageRegister v2, boolean deep)
	{
		// Register values are compared as their toString text, not as numbers.
		++nImgRegister;
		if (checkNull(v1, v2)) return reportNull(v1, v2, "ImageRegister");
		int diffs = 0;		
		try {
			diffs += compare(v1.getName(), v2.getName(), "name");
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "name");
		}
		try {
			diffs += compare(v1.getValue().toString(), v2.getValue().toString(), "value");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "value");
		}
		return diffs;
	}

	public int compare(ManagedRuntime v1, ManagedRuntime v2, boolean deep)
	{
		// Only nullness is checked and counted; no attributes of a ManagedRuntime are compared.
		++nMngRun;
		if (checkNull(v1, v2)) return reportNull(v1, v2, "ManagedRuntime");
		int diffs = 0;		
		return diffs;
	}
	
	public int compare(JavaRuntime v1, JavaRuntime v2, boolean deep)
	{
		// Every nested walk here passes deep as true whatever the caller gave, so a runtime's
		// loaders, threads, monitors, heaps and compiled methods are always walked in full; only
		// the thread walk passes sort as true.
		++nJavaRun;
		if (checkNull(v1, v2)) return reportNull(v1, v2, "JavaRuntime");
		int diffs = 0;		
		try {
			diffs += compare(v1.getVersion(), v2.getVersion(), "version");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "version");
		}
		try {
			// The VM pointers are compared by address through the ImagePointer overload.
			diffs += compare(v1.getJavaVM(), v2.getJavaVM(), "VM");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "VM");
		}		

		try {
			// Options from both runtimes' init args are paired in order and each pair goes through
			// the JavaVMOption overload.
			diffs += compare(v1.getJavaVMInitArgs().getOptions(), v2.getJavaVMInitArgs().getOptions(), true, "init args", false);
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "init args");
		}
		
		try {
			diffs += compare(v1.getJavaClassLoaders(), v2.getJavaClassLoaders(), true, "class loaders", false);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "loaders");
		}
		try {
			diffs += compare(v1.getThreads(), v2.getThreads(), true, "threads", true);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "threads");
		}
		try {
			diffs += compare(v1.getMonitors(), v2.getMonitors(), true, "monitors", false);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "monitors");
		}		
		try {
			diffs += compare(v1.getHeaps(), v2.getHeaps(), true, "heaps", false);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "heaps");
		}
		try {
			diffs += compare(v1.getCompiledMethods(), v2.getCompiledMethods(), true, "compiled methods", false);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "compiled methods");
		}
		return diffs;		
	}

	public int compare(JavaStackFrame v1, JavaStackFrame v2, boolean deep)
	{
		// Location first, through the JavaLocation overload with deep passed on, then the base
		// pointer address.
		++nJavaFrame;
		if (checkNull(v1, v2)) return reportNull(v1, v2, "JavaStackFrame");
		int diffs = 0;
		try {
			diffs += compare(v1.getLocation(), v2.getLocation(), deep);
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "location");
		}
		try {
			diffs += compare(v1.getBasePointer(), v2.getBasePointer(), "base ptr");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "base pointer");
		}
		return diffs;
	}
	
	public int compare (JavaLocation v1, JavaLocation v2, boolean deep)
	{
		// Compilation level, line number and code address; each read that fails counts as one
		// missing-information difference.
		++nJavaLocation;
		if (checkNull(v1, v2)) return reportNull(v1, v2, "JavaLocation");
		int diffs = 0;
		try {
			diffs += compare(v1.getCompilationLevel(), v2.getCompilationLevel(), "level");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "level");
		}
		try {
			diffs += compare(v1.getLineNumber(), v2.getLineNumber(), "line");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "line");
		}
		try {
			diffs += compare(v1.getAddress(), v2.getAddress(), "address");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "address");
		}
		return diffs;
	}
	
	public int compare (JavaClass v1, JavaClass v2, boolean deep)
	{
		// Name and loader come first; the loader is compared with deep false, so only its object
		// is checked and the loader's defined-class walk is not started again from here. With
		// deep, fields, methods and interfaces are walked with deep false.
		++nJavaClass;
		if (checkNull(v1, v2)) return reportNull(v1, v2, "JavaClass");
		int diffs = 0;
		try {
			diffs += compare(v1.getName(), v2.getName(), "name");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "name");
		}
		try {
			diffs += compare(v1.getClassLoader(), v2.getClassLoader(), false);
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "loader");
		}

		if (!deep)
			return diffs;
		
		try {
			diffs += compare(v1.getDeclaredFields(), v2.getDeclaredFields(), false, "fields", false);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "fields");
		}
		try {
			diffs += compare(v1.getDeclaredMethods(), v2.getDeclaredMethods(), false, "methods", false);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "methods");
		}
		try {
			diffs += compare(v1.getInterfaces(), v2.getInterfaces(), false, "interfaces", false);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "interfaces");
		}
		return diffs;
	}
	
	public int compare(JavaClassLoader v1, JavaClassLoader v2, boolean deep)
	{
		// The loader's object is compared first; with deep, defined classes are walked deep, which
		// reaches each class's fields and methods, while cached classes are walked shallow.
		++nJavaLoader;
		if (checkNull(v1, v2)) return reportNull(v1, v2, "JavaClassLoader");
		int diffs = 0;
		try {
			diffs += compare(v1.getObject(), v2.getObject(), false);
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "object");
		}
		
		if (!deep)
			return diffs;
		
		try {
			diffs += compare(v1.getDefinedClasses(), v2.getDefinedClasses(), true, "defined cls", false);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "defined cls");
		}
		try {
			diffs += compare(v1.getCachedClasses(), v2.getCachedClasses(), false, "cached cls", false);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "cached cls");
		}
		return diffs;
	}
	
	/**
	 * True when either side is null; every caller then passes the pair to reportNull for its
	 * result.
	 */
	private boolean checkNull(Object v1, Object v2) {
		if ((v1 == null) || (v2 == null)) return true;
		return false;
	}
	
	/**
	 * Both null gives 0 and no output; one null gives one labelled difference and returns 1, e.g.
	 * "JavaThread first object null".
	 */
	private int reportNull(Object v1, Object v2, String msg) {
		if (v1 == v2) return 0;
		if (v1 == null) {
			outputDifference(msg, "first object null");
		}
		if (v2 == null) {
			outputDifference(msg, "second object null");
		}
		return 1;
	}
	
	public int compare(JavaThread v1, JavaThread v2, boolean deep)
	{
		// Name, state, the underlying image thread, then the Java stack frames with deep passed
		// on.
		++nJavaThread;
		if (checkNull(v1, v2)) return reportNull(v1, v2, "JavaThread");
		int diffs = 0;
		try {
			diffs += compare(v1.getName(), v2.getName(), "name");
		} catch (CorruptDataException e) {
			diffs += handleException(v1, v2, e, "name");
		}
		try {
			diffs += compare(v1.getState(), v2.getState(), "state");
		} catch (CorruptDataException e) {
			diffs += handleException(v1, v2, e, "state");
		}
		try {
			// deep false is handed to the ImageThread overload, which passes it on to its
			// register, frame and section walks.
			diffs += compare(v1.getImageThread(), v2.getImageThread(), false);
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "image thread");
		}
		try {
			diffs += compare(v1.getStackFrames(), v2.getStackFrames(), deep, "stack frames", false);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "stack frames");
		}
		return diffs;
	}
	
	public int compare(JavaObject v1, JavaObject v2, boolean deep)
	{
		// Size, ID address and array flag; deep is not used, so objects are never followed into
		// their fields.
		++nJavaObject;
		if (checkNull(v1, v2)) return reportNull(v1, v2, "JavaObject");
		int diffs = 0;
		try {
			diffs += compare(v1.getSize(), v2.getSize(), "size");
		} catch (CorruptDataException e) {
			diffs += handleException(v1, v2, e, "name");
		}
		try {
			diffs += compare(v1.getID(), v2.getID(), "ID");
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "name");
		}
		try {
			diffs += compare(v1.isArray(), v2.isArray(), "array");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "name");
		}
		return diffs;
	}

	/**
	 * Any failed read counts as one difference printed as "Missing information" with the label and
	 * exception text; v1 and v2 are not used.
	 */
	private int handleException(Object v1, Object v2, Exception e, String msg) {
		outputDifference("Missing information", msg + " " + e);
		return 1;
	}
	
	public int compare(JavaMonitor v1, JavaMonitor v2, boolean deep)
	{
		// Name, ID address, the monitor's object and owner thread with deep passed on, then both
		// waiter lists walked shallow.
		++nJavaMonitor;
		if (checkNull(v1, v2)) return reportNull(v1, v2, "JavaMonitor");
		int diffs = 0;
		try {
			diffs += compare(v1.getName(), v2.getName(), "name");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "name");
		}
		diffs += compare(v1.getID(), v2.getID(), "ID");

		try {
			diffs += compare(v1.getObject(), v2.getObject(), deep);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "ID");
		}
		try {
			diffs += compare(v1.getOwner(), v2.getOwner(), deep);
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "owner");
		}
		try {
			diffs += compare(v1.getEnterWaiters(), v2.getEnterWaiters(), false, "enter waiters", false);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "enter waiters");
		}
		try {
			diffs += compare(v1.getNotifyWaiters(), v2.getNotifyWaiters(), false, "notify waiters", false);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "notify waiters");
		}

		return diffs;
	}
	
	public int compare(JavaHeap v1, JavaHeap v2, boolean deep) {
		// Name first, then the heap's sections and objects, with deep passed to both walks.
		++nJavaHeap;
		if (checkNull(v1, v2)) return reportNull(v1, v2, "JavaHeap");
		int diffs = 0;
		diffs += compare(v1.getName(), v2.getName(), "name");
			
		
		try {
			diffs += compare(v1.getSections(), v2.getSections(), deep, "sections", false);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "sections");
		}

		try {
			diffs += compare(v1.getObjects(), v2.getObjects(), deep, "objects", false);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "objects");
		}

		return diffs;
	}
	
	public int compare(JavaMethod v1, JavaMethod v2, boolean deep)
	{
		// Declaring class is compared by its toString text, then name and signature; with deep,
		// bytecode and compiled sections are walked too.
		++nJavaMethod;
		if (checkNull(v1, v2)) return reportNull(v1, v2, "JavaMethod");
		int diffs = 0;
		try {
			diffs += compare(v1.getDeclaringClass().toString(), v2.getDeclaringClass().toString(), "class");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "class");
		}
		try {
			diffs += compare(v1.getName(), v2.getName(), "name");
		} catch (CorruptDataException e) {
			diffs += handleException(v1, v2, e, "name");
		}
			
		try {
			diffs += compare(v1.getSignature(), v2.getSignature(), "signature");
		} catch (CorruptDataException e) {
			diffs += handleException(v1, v2, e, "signature");
		}

		if (!deep)
			return diffs;
		
		try {
			diffs += compare(v1.getBytecodeSections(), v2.getBytecodeSections(), deep, "bytecode sections", false);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "bytecode sections");
		}
		try {
			diffs += compare(v1.getCompiledSections(), v2.getCompiledSections(), deep, "compiled sections", false);
		} catch (NoSuchElementException e) {
			diffs += handleException(v1, v2, e, "compiled sections");
		}

		return diffs;
	}
	
	public int compare(JavaField v1, JavaField v2, boolean deep)
	{
		// Same checks as for methods, without any section walks; deep is not used.
		++nJavaField;
		if (checkNull(v1, v2)) return reportNull(v1, v2, "JavaField");
		int diffs = 0;
		try {
			diffs += compare(v1.getDeclaringClass().toString(), v2.getDeclaringClass().toString(), "class");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "class");
		}		
		try {
			diffs += compare(v1.getName(), v2.getName(), "name");
		} catch (CorruptDataException e) {
			diffs += handleException(v1, v2, e, "name");
		}			
		try {
			diffs += compare(v1.getSignature(), v2.getSignature(), "signature");
		} catch (CorruptDataException e) {
			diffs += handleException(v1, v2, e, "signature");
		}
		return diffs;
	}
	
	/** VM Option */
	public int compare(JavaVMOption v1, JavaVMOption v2, boolean deep)
	{
		// Compares option string and extra info; each failed read counts as one
		// missing-information difference.
		++nJavaOption;
		if (checkNull(v1, v2)) return reportNull(v1, v2, "JavaVMOption");
		int diffs = 0;
		try {
			diffs += compare(v1.getOptionString(), v2.getOptionString(), "option");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "option");
		}
		try {
			diffs += compare(v1.getExtraInfo(), v2.getExtraInfo(), "extra");
		} catch (DTFJException e) {
			diffs += handleException(v1, v2, e, "extra");
		}
		
		return diffs;
	}
	
	
	/** Extract an ID string from any object returned by an iterator */
	public String getID(Object obj1) {
		// Used to label the context when two iterators differ in length. Address spaces always
		// give "."; runtimes, loaders, objects and Java frames give their numeric address as text.
		// Any exception gives "Excpt", including a null obj1, which fails at getClass, and the
		// limit exception thrown from the "Unknown type" report.
		String ret = null;
		try {
			if (obj1 instanceof ImageAddressSpace) {
				ret = ".";
			} else if (obj1 instanceof ImageProcess) {
				ret = ((ImageProcess) obj1).getID();
			} else if (obj1 instanceof ImageSection) {
				ret = ((ImageSection) obj1).getName();
			} else if (obj1 instanceof ImageModule) {
				ret = ((ImageModule) obj1).getName();
			} else if (obj1 instanceof ImageSymbol) {
				ret = ((ImageSymbol) obj1).getName();
			} else if (obj1 instanceof ImageThread) {
				ret = ((ImageThread) obj1).getID();
			} else if (obj1 instanceof ImageStackFrame) {
				ret = ((ImageStackFrame) obj1).getProcedureName();
			} else if (obj1 instanceof ImageRegister) {
				ret = ((ImageRegister) obj1).getName();
			} else if (obj1 instanceof JavaRuntime) {
				ret = "" + ((JavaRuntime) obj1).getJavaVM().getAddress();
			} else if (obj1 instanceof ManagedRuntime) {
				ret = ((ManagedRuntime) obj1).getVersion();
			} else if (obj1 instanceof JavaClassLoader) {
				ret = "" + ((JavaClassLoader) obj1).getObject().getID().getAddress();
			} else if (obj1 instanceof JavaClass) {
				ret = ClassNameHelper.makeCanonicalName(((JavaClass) obj1).getName());
			} else if (obj1 instanceof JavaThread) {
				ret = ((JavaThread) obj1).getName();
			} else if (obj1 instanceof JavaMonitor) {
				ret = ((JavaMonitor) obj1).getName();
			} else if (obj1 instanceof JavaHeap) {
				ret = ((JavaHeap) obj1).getName();
			} else if (obj1 instanceof JavaMethod) {
				ret = ((JavaMethod) obj1).getName();
			} else if (obj1 instanceof JavaField) {
				ret = ((JavaField) obj1).getName();
			} else if (obj1 instanceof JavaObject) {
				ret = "" + ((JavaObject) obj1).getID().getAddress();
			} else if (obj1 instanceof JavaStackFrame) {
				ret = "" + ((JavaStackFrame) obj1).getBasePointer().getAddress();
			} else if (obj1 instanceof JavaVMOption) {
				ret = ((JavaVMOption) obj1).getOptionString();	
			} else if (obj1 instanceof InetAddress) {
				ret = ((InetAddress) obj1).getHostName();
					
			} else {
				outputDifference("Unknown type", obj1.getClass().getName());
				ret = "Unkn";
			}
		} catch (Exception e) {
			ret = "Excpt";
		}
		return ret;
	}
	

	/**
	 * Pairs elements by position: the n-th element of v1 is compared with the n-th of v2 through
	 * the overload chosen by the first element's type, and the second is cast to that type, so
	 * both sequences must hold the same types in the same order. Sources are wrapped in
	 * DTFJSortedIterator when sort is true, else DTFJIterator. A length mismatch is reported once,
	 * with both counts and the IDs of the last matched pair.
	 */
	@SuppressWarnings("unchecked")
	public int compare(Iterator v1, Iterator v2, boolean deep, String msg, boolean sort)
	{
		++nIterator;
		if (checkNull(v1, v2)) return reportNull(v1, v2, "Iterator");
		// Pushed after the null check, so the null return leaves depth unchanged; popped again at
		// the end.
		addContext(msg);
		int diffs = 0;
		
		try {
		Iterator it1;
		Iterator it2;
	
		if (sort) {
			it1 = new DTFJSortedIterator(v1);
			it2 = new DTFJSortedIterator(v2);
		} else {
			it1 = new DTFJIterator(v1);
			it2 = new DTFJIterator(v2);
		}
		Object prev1 = null;
		Object prev2 = null;
		int matched = 0;
		while (it1.hasNext()) {
			Object obj1 = it1.next();
			if (it2.hasNext()) {
				Object obj2 = it2.next();
				prev1 = obj1;
				prev2 = obj2;
				// Order of tests matters: JavaRuntime is tested before ManagedRuntime, so an
				// object implementing both reaches the JavaRuntime overload.
				if (obj1 instanceof ImageAddressSpace) {
					diffs += compare((ImageAddressSpace) obj1, (ImageAddressSpace) obj2, deep);
				} else if (obj1 instanceof ImageProcess) {
					diffs += compare((ImageProcess) obj1, (ImageProcess) obj2, deep);
				} else if (obj1 instanceof ImageSection) {
					diffs += compare((ImageSection) obj1, (ImageSection) obj2, deep);
				} else if (obj1 instanceof ImageModule) {
					diffs += compare((ImageModule) obj1, (ImageModule) obj2, deep);
				} else if (obj1 instanceof ImageSymbol) {
					diffs += compare((ImageSymbol) obj1, (ImageSymbol) obj2, deep);
				} else if (obj1 instanceof ImageThread) {
					diffs += compare((ImageThread) obj1, (ImageThread) obj2, deep);
				} else if (obj1 instanceof ImageStackFrame) {
					diffs += compare((ImageStackFrame) obj1, (ImageStackFrame) obj2, deep);
				} else if (obj1 instanceof ImageRegister) {
					diffs += compare((ImageRegister) obj1, (ImageRegister) obj2, deep);
				} else if (obj1 instanceof JavaRuntime) {
					diffs += compare((JavaRuntime) obj1, (JavaRuntime) obj2, deep);
				} else if (obj1 instanceof ManagedRuntime) {
					diffs += compare((ManagedRuntime) obj1, (ManagedRuntime) obj2, deep);
				} else if (obj1 instanceof JavaClassLoader) {
					diffs += compare((JavaClassLoader) obj1, (JavaClassLoader) obj2, deep);
				} else if (obj1 instanceof JavaClass) {
					diffs += compare((JavaClass) obj1, (JavaClass) obj2, deep);
				} else if (obj1 instanceof JavaThread) {
					diffs += compare((JavaThread) obj1, (JavaThread) obj2, deep);
				} else if (obj1 instanceof JavaMonitor) {
					diffs += compare((JavaMonitor) obj1, (JavaMonitor) obj2, deep);
				} else if (obj1 instanceof JavaHeap) {
					diffs += compare((JavaHeap) obj1, (JavaHeap) obj2, deep);
				} else if (obj1 instanceof JavaMethod) {
					diffs += compare((JavaMethod) obj1, (JavaMethod) obj2, deep);
				} else if (obj1 instanceof JavaField) {
					diffs += compare((JavaField) obj1, (JavaField) obj2, deep);	
				} else if (obj1 instanceof JavaObject) {
					diffs += compare((JavaObject) obj1, (JavaObject) obj2, deep);
				} else if (obj1 instanceof JavaStackFrame) {
					diffs += compare((JavaStackFrame) obj1, (JavaStackFrame) obj2, deep);
				} else if (obj1 instanceof JavaVMOption) {
					diffs += compare((JavaVMOption) obj1, (JavaVMOption) obj2, deep);	
				} else	if (obj1 instanceof InetAddress) {
					diffs += compare((InetAddress) obj1, (InetAddress) obj2, deep);
									
				} else {
					// Unknown types are reported but not added to diffs.
					outputDifference("Unknown type", obj1.getClass().getName());
				}
				// Counts pairs compared; it goes into the length-mismatch message.
				++matched;
			} else {
				// Starts at 1 because obj1 was already taken. E.g. 5 elements against 3: 3
				// matched, the fourth taken here, one more drained, so "after 3 matches Image 1
				// has 2 more". Draining it1 also ends the outer loop.
				int extra = 1;
				while (it1.hasNext()) {
					it1.next();
					++extra;
				}
				// A temporary label from the last matched pair's IDs; with no match both are null
				// and getID turns each into "Excpt".
				addContext(getID(prev1) + ":" + getID(prev2));
				outputDifference("after " + matched + " matches Image 1 has " + extra + " more " + msg);
				removeContext();
			}
		}
		// Checked only after it1 is used up; e.g. 3 elements against 5 gives extra 2 after 3
		// matches.
		if (it2.hasNext()) {
			int extra = 0;
			while (it2.hasNext()) {
				it2.next();
				++extra;
			}
			addContext(getID(prev1) + ":" + getID(prev2));
			outputDifference("after " + matched + " matches Image 2 has " + extra + " more " + msg);
			removeContext();
		}
		
		} catch (NoSuchElementException e) {
			// A NoSuchElementException from either wrapper prints one labelled difference, adds
			// nothing to diffs and drops the rest of this walk.
			outputDifference("exception : " + msg);
		}
				
		// Runs on the normal path and after the NoSuchElementException, but not when the limit
		// exception passes through.
		removeContext();
		return diffs;
	}
	
	
}
