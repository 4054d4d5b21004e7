package com.ibm.dtfj.analyzer.jvm.crash;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalyze;
import com.ibm.dtfj.analyzer.ext.IMessageLogger;
import com.ibm.dtfj.analyzer.util.SimpleVector;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImageModule;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.image.ImageStackFrame;

import java.util.Iterator;

/**
 * The purpose of this analyzer is to extract signal information:
 * 1) A legitimate signal number (> 0)
 * 2) A legitimate signal name
 * It also reports the library containing the top stack frame of the
 * current thread, if one is found.
 */
public class DTFJGeneralFailure extends AnalyzerBase implements IAnalyze{
	 private static String[] triggeredByOSSignal = new String[] {
                    "signalNumber > 0     TRUE",
                    "signalName   ?      TRUE",
                 };
 	 public DTFJGeneralFailure() {
                defineRule("default", triggeredByOSSignal);
         }

	@Override
	public String[] doAnalysis() {
		// create a null set first
		String[] ret = new String[0];
		// .. get the signal information from the current process
		return checkForSignals(getContext().getCurrentProcess(), ret);
	}
	/**
	 * For the specified object, retrieve the signal name 
	 * and the signal number. 
	 * @param process		the process being analyzed
	 * @param ret			the results of the analysis
	 * @return				the results of the analysis
	 */
	private String[] checkForSignals(Object process, String[] ret) {
		ImageProcess p = null;
		if (process instanceof ImageProcess) {
			p = (ImageProcess) process;
			// One try covers name, number and library lookup, so an exception from the name or
			// number drops all three results.
			try {
				String sigName = p.getSignalName();
				int num = p.getSignalNumber();
				
				// The library is looked up before the signal entries are added, so it comes first
				// in the output.
				String failingLibrary = checkForFailingLibrary(p);
				if(failingLibrary != null) {
					ret = SimpleVector.addStringItem(ret, "failingLibrary=" + failingLibrary.trim()); 
				}
				
				if (sigName != null) {
					ret = SimpleVector.addStringItem(ret, "signalName=" + sigName.trim());
					// The number is reported only with a non-null name and only when it is
					// nonzero.
					if (num != 0) {
						ret = SimpleVector.addStringItem(ret, "signalNumber=" + num);
					}
				} else {
					UnexpectedNullException e = new UnexpectedNullException();
					handleError("getSignalName returned null", e); 
				}
			} catch (DTFJException e) {
				// no signal information available
				handleError("No signal information", e); 
			} catch (NullPointerException e){
				handleError("NullPointerException thrown in getSignalNumber", e); 
			}
		} else {
			handleTypeError("Not a ImageProcess", process); 			
		}
		return ret;		
	}
	/**
	 * Helper function to check for a failing library module at the top of the stack
	 * @param p - the image process
	 * @return the name of the failing library if found, null if none detected
	 */
	private String checkForFailingLibrary(ImageProcess p) {
		String failingLibrary = null;
		try{
			// Only the first frame returned for the current thread is examined.
			Iterator sfIterator = buildSafeIterator(p.getCurrentThread().getStackFrames());
			if(sfIterator.hasNext()) {
				ImageStackFrame iSF = (ImageStackFrame)sfIterator.next();
				ImagePointer procAddr = iSF.getProcedureAddress();
				Iterator libIterator = buildSafeIterator(p.getLibraries());
				while(libIterator.hasNext()) {
					ImageModule dllImageModule = (ImageModule)libIterator.next();
					long startAddress = 0;
					long endAddress = 0;
					Iterator sectionIterator = buildSafeIterator(dllImageModule.getSections());
					// the first section gives the start address, and the end address if it is the only one
					while (sectionIterator.hasNext()) {
						ImageSection is = (ImageSection) sectionIterator.next();
						startAddress = is.getBaseAddress().getAddress();
						endAddress = startAddress + is.getSize();
						break;
					}
					
					// the last section gives the end address
					while (sectionIterator.hasNext()) {
						ImageSection is = (ImageSection) sectionIterator.next();
						endAddress = is.getBaseAddress().getAddress() + is.getSize();
					}
					// Both bounds are inclusive, and the first matching module wins.
					if(procAddr.getAddress() >= startAddress && procAddr.getAddress() <= endAddress) {
						// found the library module
						failingLibrary = dllImageModule.getName();
						break;
					}
				}
			}
		} catch (DTFJException e){
			handleError("Error in checkForFailingLibrary()", e);
		} catch (NullPointerException e) {
			handleError("NPE in checkForFailingLibrary()", e);
		}
		// A found library is also logged as a high-level observation.
		if(failingLibrary!= null) {
			logMessage(IMessageLogger.LEVEL_DBDA_OBSERVATION_HIGH, "Possible failure detected in module {0}", new Object [] {failingLibrary}, null);
		}

		return failingLibrary;
	}

	/**
	 * Returns the short description (title) for the module.
	 * @return		the context-specific short description
	 */
	@Override
	public String getShortDescription() {
		return getString("DBDA_DTFJGeneralFailure_shortDescription");
	}
	/**
	 * Returns the version of this module.
	 * @return		the module's version
	 */
	@Override
	public String getVersion() {
		return "1.0.0.00";
	}
	

}
