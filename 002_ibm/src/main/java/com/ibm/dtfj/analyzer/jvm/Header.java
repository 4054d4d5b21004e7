/*
 * Collects identifying facts about the current dump into a report: DTFJ version, dump name,
 * image-level system and processor details, runtime ID, address space and process details. Each
 * image or process query sits in its own try block, so one failing query is routed to handleError
 * while the remaining fields are still printed. After filling the report, produceReport writes its
 * text to the context logger and returns it.
 */
package com.ibm.dtfj.analyzer.jvm;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.internal.interfaces.IFormattable;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageFactory;
import com.ibm.dtfj.image.ImageModule;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.ImageThread;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Report that gives information about the DTFJ and operating system version
 */
public class Header extends AnalyzerBase implements IReport {
	
	/**
	 * Create this class without options 
	 */
	public Header() {
		// analysisRules is a static final field, so it already holds the empty array when this
		// constructor runs, even though it is declared at the end of the class.
		defineRule("default", analysisRules); //$NON-NLS-1$
	}

	public String getShortDescription() {
		return getString("DBDA_DTFJHeader_shortDescription"); //$NON-NLS-1$
	}
	
	public String getVersion(){
		return "1.0.0.00"; //$NON-NLS-1$
	}
	
	public IAnalysisReport produceReport() {
		final IAnalysisReport ret = allocateReport();
		Image im = getContext().getCurrentImage();
		
		// The DTFJ version is printed only when both an image and its factory exist; for major 1,
		// minor 2 and modification 3 the field reads 1.2.3.
		if (im != null) {
			ImageFactory imf = getContext().getCurrentImageFactory();
			if (imf != null) {
				ret.printField("DTFJ version", imf.getDTFJMajorVersion() + "." + imf.getDTFJMinorVersion() + "." + imf.getDTFJModificationLevel()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		
		String dumpName = getContext().getCurrentDumpName();
		ret.printField("Dump name", dumpName); //$NON-NLS-1$
		
		// When no image is present, im is null here and in the blocks below. The resulting
		// NullPointerException is caught by the general Exception handler here and by the
		// NullPointerException handlers afterwards, so the report still continues.
		try {
			long time = im.getCreationTime();        
			ret.printField("Creation time", new Date(time).toString()); //$NON-NLS-1$
		} catch (Exception e) {
			handleError("Creation time missing", e); //$NON-NLS-1$
		}
		
		try {
			String typ = im.getSystemType();
			String styp = im.getSystemSubType();
			ret.printField("System", typ + " / " + styp); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (DTFJException e) {
			handleError("System type missing", e); //$NON-NLS-1$
		} catch (NullPointerException e) {
			handleError("DTFJ threw NPE", e); //$NON-NLS-1$
		}

		try {
			String typ = im.getProcessorType();
			String styp = im.getProcessorSubType();
			ret.printField("Processor", typ + " / " + styp);  //$NON-NLS-1$//$NON-NLS-2$
		} catch (DTFJException e) {
			handleError("Processor type missing", e); //$NON-NLS-1$
		} catch (NullPointerException e) {
			handleError("DTFJ threw NPE", e); //$NON-NLS-1$
		}
		
		try {
			long mem = im.getInstalledMemory();
			ret.printField("Installed memory", mem);  //$NON-NLS-1$
		} catch (DTFJException e) {
			handleError("Memory information missing", e);  //$NON-NLS-1$
		} catch (NullPointerException e) {
			handleError("DTFJ threw NPE", e);  //$NON-NLS-1$
		}
		
		try {
			long mem = im.getProcessorCount();
			ret.printField("Processor count", mem);  //$NON-NLS-1$
		} catch (DTFJException e) {
			handleError("Processor count missing", e);  //$NON-NLS-1$
		} catch (NullPointerException e) {
			handleError("DTFJ threw NPE", e);  //$NON-NLS-1$
		}
		
		// Unlike the other fields, a DTFJException for the host name is swallowed without calling
		// handleError, so the field is simply absent.
		try {
			String name = im.getHostName();
			ret.printField("Host name", name);  //$NON-NLS-1$
		} catch (DTFJException e) {
			// Don't report a missing host name
		} catch (NullPointerException e) {
			handleError("DTFJ threw NPE", e);  //$NON-NLS-1$
		}
		
		String runtimeid = getContext().getCurrentRuntimeID();
		ret.printField("Runtime", runtimeid); //$NON-NLS-1$
		
		showAddressSpace(getContext().getCurrentAddressSpace(), ret);
		showProcess(getContext().getCurrentProcess(), ret);
		ret.printLiteral("");		 //$NON-NLS-1$
		
		// Formattable reports are logged as their getStrings lines joined by the platform line
		// separator that println writes; other reports are logged through toString.
		if (ret instanceof IFormattable) {
			String[] strings = ((IFormattable) ret).getStrings(""); //$NON-NLS-1$
			StringWriter buf = new StringWriter();
			PrintWriter w = new PrintWriter(buf);
			for(int i = 0; i < strings.length; i++) {
				w.println(strings[i]);
			}
			getContext().getLogger().info(buf.toString());
		} else {
			getContext().getLogger().info(ret.toString());
		}
		return ret;
	}

	/**
	 * Anything that is not an ImageAddressSpace, including null, is skipped silently, unlike
	 * showProcess, which reports a type error.
	 */
	private void showAddressSpace(Object space, IAnalysisReport ret) {
		if (space instanceof ImageAddressSpace) {
			ImageAddressSpace addrsp = (ImageAddressSpace) space;
			ret.printIdent("Address space", addrsp); //$NON-NLS-1$
		}
	}

	private void showProcess(Object proc, IAnalysisReport ret) {
		if (proc instanceof ImageProcess) {
			ImageProcess p = (ImageProcess) proc;
			
			try {
				String cmd = p.getCommandLine();
				ret.printField("Command line", cmd); //$NON-NLS-1$
			} catch (DTFJException e) {
				handleError("no command line", e); //$NON-NLS-1$
			} catch (NullPointerException e) {
				handleError("DTFJ threw NPE", e); //$NON-NLS-1$
			}
			
			try {
				String pid = p.getID();
				ret.printField("Process ID", pid); //$NON-NLS-1$
			} catch (DTFJException e) {
				handleError("no process ID", e); //$NON-NLS-1$
			} catch (NullPointerException e) {
				handleError("DTFJ threw NPE", e); //$NON-NLS-1$
			}
			
			try {
				ImageModule mod = p.getExecutable();
				if (mod != null) {
					ret.printField("Executable", mod.getName()); //$NON-NLS-1$
				}
			} catch (DTFJException e) {
				handleError("no executable", e); //$NON-NLS-1$
			} catch (NullPointerException e) {
				handleError("DTFJ threw NPE", e); //$NON-NLS-1$
			}
			
			// Pointer size is printed outside any try block, so an unchecked exception from
			// getPointerSize is not caught here and leaves produceReport.
			ret.printField("Pointer size", p.getPointerSize()); //$NON-NLS-1$
			
			try {
				// A signal number of zero or less counts as no signal and is left out. A null
				// signal name is reported through handleError with an UnexpectedNullException. A
				// DTFJException ends the block silently, dropping whichever signal field had not
				// been printed yet.
				int num = p.getSignalNumber();
				if (num > 0) {
					ret.printField("Signal number", num); //$NON-NLS-1$
				}
				String name = p.getSignalName();
				if (name == null) {
					UnexpectedNullException e = new UnexpectedNullException();
					handleError("getSignalName returned null", e); //$NON-NLS-1$
				} else {
					ret.printField("Signal name", name); //$NON-NLS-1$
				}
			} catch (DTFJException e) {
				// Don't report missing signal info
			} catch (NullPointerException e) {
				handleError("DTFJ threw NPE", e); //$NON-NLS-1$
			}
			
			try {
				// A DTFJException here prints the literal Current thread unknown instead of an
				// error, while a null thread goes to handleError.
				ImageThread crnt = p.getCurrentThread();
				if (crnt == null) {
					UnexpectedNullException e = new UnexpectedNullException();
					handleError("getCurrentThread returned null", e); //$NON-NLS-1$
				} else {
					ret.printField("Current thread", crnt.getID()); //$NON-NLS-1$
				}
			} catch (DTFJException e) {
				ret.printLiteral("Current thread unknown"); //$NON-NLS-1$
			} catch (NullPointerException npe) {
				handleError("NPE occurred whilst trying to print information about the current thread", npe);  //$NON-NLS-1$
			}
		} else {
			handleTypeError("Not an image process", proc);  //$NON-NLS-1$
		}
	}
	
	/**
	 * Empty rule set that the constructor registers as the default rule.
	 */
	private static final String[] analysisRules = new String[0];
}
