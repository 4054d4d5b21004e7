/*
 * Reports on one ImageProcess: its PID as the identity, then the executable, command line, pointer
 * size, triggering signal and current thread. Each field is guarded, so a DTFJ exception or a
 * missing value becomes a logged message and the later fields still print. The class also returns
 * analyzers for the process's threads, environment variables and libraries, obtained from the
 * context with the same process as parent. The process is fixed in setParent, which must precede
 * the other calls.
 */
package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImageModule;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.ImageThread;

public class OneImageProcess extends SimpleAnalyzerBean {
	private ImageProcess theImageProcess; 

	/**
	 * Return an instance of this analyzer bean, with parameters specified, 
	 * from the system instance cache
	 * @param context
	 * @return
	 */
	public static OneImageProcess getInstance(IAnalyzerContext context, ImageProcess parent) {
		return (OneImageProcess)getInstance(context, OneImageProcess.class.getName(), parent);
	}

	public void setParent(Object parent) {
		assert(theImageProcess == null);
		super.setParent(parent);
		theImageProcess = (ImageProcess)parent;
	}
	
	public AllImageThreads getAllImageThreads() {
		return AllImageThreads.getInstance(getContext(), theImageProcess);
	}
	
	public AllEnvVars getAllEnvVars() {
		return AllEnvVars.getInstance(getContext(), theImageProcess);	
	}
	
	public AllLibraries getAllLibraries() {
		return AllLibraries.getInstance(getContext(), theImageProcess);	
	}
	
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(theImageProcess);
		
		out.startIdentitySection();
		try {
			// The "PID:" label is printed before getID, so it stays in the identity section even
			// when the ID is null, empty or throws.
			out.printLiteral("PID:");
			String ID = theImageProcess.getID();
			if ((ID != null) && (ID.length() != 0)) {			
				out.printField("PID", ID);
			} else {
				logExceptionMessage("PID",new UnexpectedNullException(), out);
			}
		} catch (DTFJException ex) {
			logExceptionMessage("PID",ex,out);
		}
		out.endSection();
			
		try {
			ImageModule m = theImageProcess.getExecutable();
			if (m != null) {
				out.printIdent("Executable", m);
			} else {
				logExceptionMessage("Executable",new UnexpectedNullException(), out);
			}
		} catch (DTFJException ex) {
			logExceptionMessage("Executable",ex,out);
		}
		
		try {			
			String cmd = theImageProcess.getCommandLine();
			// An empty command line is treated like null and logged as an unexpected null. A
			// ClassCastException from getCommandLine is logged the same way as a DTFJ exception.
			if ((cmd == null) || (cmd.length() == 0)) {			
				logExceptionMessage("Command line",new UnexpectedNullException(), out);	
			} else {
				out.printField("Command line", cmd);	
			}	
		} catch (DTFJException ex) {
			logExceptionMessage("Command line",ex,out);
		} catch (ClassCastException ex) {
			 logExceptionMessage("Command line",ex, out);
		}
		out.printField("Pointer size (bits)", theImageProcess.getPointerSize());
		
	try {
		// The number and the name are both read before the verbatim section opens, so if either
		// call throws, no partial signal line is written.
		int signum = theImageProcess.getSignalNumber();
		String signame = theImageProcess.getSignalName();
		
		// use verbatim
		out.startFormatSection("FORMAT_VERBATIM");
		out.printLiteral("Signal that triggered this dump: ");
		out.printField("signum", signum);
		out.printLiteral("  (");
		
		if (signame==null) {
			signame = "";
		}
				
		// Signal number 0 means no signal info, and the name, with null already turned into "",
		// gets a note appended. For example, signum 0 with no name prints "0  ((no signal info
		// ...))".
		if (signum != 0) {
			out.printField("signame",signame);
		} else {
			out.printField("signame", signame+"(no signal info available, or dump was not triggered by a signal)");
		}	
		out.printLiteral(")");
		
		out.endSection(); // end of this field
	} catch (DTFJException ex) {
		logExceptionMessage("Signal that triggered this dump",ex,out);
	}
	
	try {
		ImageThread th = theImageProcess.getCurrentThread();
		if (th != null) {
			out.printIdent("Current Thread", th);
		} else {
			logExceptionMessage("Current Thread",new UnexpectedNullException(), out);
		}
	} catch (DTFJException ex) {
		logExceptionMessage("Current Thread",ex, out);
	}
	
	return out;
	}
}
