package com.ibm.dtfj.analyzer.helpers.dtfj10;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaVMInitArgs;
import com.ibm.dtfj.java.JavaVMOption;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Report helper for a runtime's JVM init args. The args are fetched once in setParent(), and the
 * options are split into a name map only when getArgByName() first needs it.
 */
public class AllJVMInitArgs extends com.ibm.dtfj.analyzer.helpers.dtfj00.AllJVMInitArgs {
	/*
	 * We start by using the setParent() mechanism to remember which JavaRuntime we were attached to
	 */
	public void setParent(Object parent) {
		super.setParent(parent);	
		/*
		 * Retrieve the JavaVMInitArgs now and remember any failure for later
		 */
		try {
			// A failure is recorded rather than thrown, so setParent() always completes and
			// callers learn of it through checkInitialization().
			theJavaVMInitArgs = ((JavaRuntime)parent).getJavaVMInitArgs();
			initJavaVMInitArgs.setInitialized();
		} catch (DTFJException e) {
 			theJavaVMInitArgs = null;
 			initJavaVMInitArgs.setInitializationException(e);
 		}
	}
	
	// Keep hold of our parent
	private JavaVMInitArgs theJavaVMInitArgs = null;
	private InitializationHelper initJavaVMInitArgs = 
		new InitializationHelper(this) {
		// Empty because setParent() has already set both the value and the outcome.
		public void initialize() throws DTFJException {
			// do nothing as already retrieved in setParent()
		} 
	};
	
	// Array of args mapped by name
	private HashMap argsMap;

	private InitializationHelper initArgsMap =
		new InitializationHelper(this) {
			public void initialize() throws DTFJException {
				// Must run first, so argsMap is never built on a missing theJavaVMInitArgs.
				initJavaVMInitArgs.checkInitialization();
				argsMap = new HashMap();
				
				// START Options
				Iterator it = theJavaVMInitArgs.getOptions();
				JavaVMOption opt;
				while((opt = (JavaVMOption) getNextValidObject(it, "Option", null)) != null) {
					String str = opt.getOptionString();
					// The option is split at the first '=' only, so "-Dx=a=b" gives key "-Dx" and
					// value "a=b". An option with no '=' maps to null, and a repeated key keeps
					// the last value.
					int index = str.indexOf('=');
					if (index == -1) {
						argsMap.put(str, null);
					} else {
						String key = str.substring(0, index);
						String val = str.substring(index + 1);
						argsMap.put(key, val);
					}
				}
				// END Options
			}
	};

	/*
	 * This is the bit that does the (re)formatting of the work done above
	 */
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(null);

		/*
		 * Is theJavaVMInitArgs Ok?
		 */
		try {
			// Stop here if the init args could not be fetched, since every step below dereferences
			// theJavaVMInitArgs.
			initJavaVMInitArgs.checkInitialization();
		} catch (DTFJException e) {
			/* 
			 * Already have a report at this level, might as well use it
			 */
			logExceptionMessage("JVMInitArgs", e, out);
			return out;
		}

		// START Direct Accessors
		
		try {
 			// Each accessor has its own try, so one failure does not hide the other fields.
 			boolean flag = theJavaVMInitArgs.getIgnoreUnrecognized();
			out.printField("JNI ignoreUnrecognized", flag ? "True" : "False");
		} catch (DTFJException ex) {
			logExceptionMessage("JNI ignoreUnrecognized", ex, out);
		}

		try {
			out.printField("JNI version", theJavaVMInitArgs.getVersion());
		} catch (DTFJException ex) {
			logExceptionMessage("JNI version", ex, out);
		}
		// END Direct Accessors

		// START ITERATORS
	
		/*
		 * Some useful variables
		 */
		Iterator it;
		JavaVMOption opt;

		try {
			it = theJavaVMInitArgs.getOptions();
			while((opt = (JavaVMOption) getNextValidObject(it, "Option", out)) != null) {
				out.startSection("Option", "TAG_HIDETITLE");
				out.startFormatSection("FORMAT_COLUMNS", "2 1");

				// First column
				out.startFormatSection("FORMAT_VERBATIM");
				try {
					out.printField("String", opt.getOptionString());
				} catch (DTFJException ex) {
					logExceptionMessage("String", ex, out);
				}
				out.endSection();

				// Second column
				out.startFormatSection("FORMAT_VERBATIM");
				out.printLiteral("  ExtraInfo=");
				try {
					ImagePointer ptr = opt.getExtraInfo();
					out.printFieldHex("Extra Info", ptr.getAddress());
				} catch (DTFJException ex) {
					logExceptionMessage("Extra Info", ex, out);
				}
				out.endSection();

				// End of thing
				out.endSection();
				// These two close the column format section and the "Option" section opened at the
				// top of the loop.
				out.endSection();
			}
		} catch(DTFJException ex) {
			logExceptionMessage("Options", ex, out);
		}
		
		// END ITERATORS

		return out;
	}

	public String getArgByName(String key) throws DTFJException
	{
			// The first call builds argsMap from the options. A null result can mean either an
			// unknown key or an option without '='.
			initArgsMap.checkInitialization();
			return (String)argsMap.get(key);
	}
}
