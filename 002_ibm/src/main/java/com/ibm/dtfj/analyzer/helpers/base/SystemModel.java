/*
 * Classifies the current image's operating system and processor from their type strings, and maps
 * the processor to stack pointer and base pointer register names.
 */
package com.ibm.dtfj.analyzer.helpers.base;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;

public class SystemModel extends AnalyzerBase {
	
	public static final int SYSTEM_WINDOWS = 1;
	public static final int SYSTEM_AIX     = 2;
	public static final int SYSTEM_UNKNOWN = 100;
	
	public static final int PROC_PPC      = 1;
	public static final int PROC_X86      = 2;
	public static final int PROC_UNKNOWN  = 100;
	
	/**
	 * Zero means not yet determined; only the unknown result is stored, so a recognised type is
	 * looked up again on every call.
	 */
	private int systemType;
	private int procType;
	
	public String getShortDescription() {return getString("DBDA_SystemModel_shortDescription");}
	
	public boolean isPrimaryAnalyzer() {return false;}
	
	public int getSystemType() {
		if (systemType != 0) {return systemType;}
		// Any exception, including one from a null type string, falls through to SYSTEM_UNKNOWN,
		// which is then cached.
		try {
			String typ = getContext().getCurrentImage().getSystemType();
			if (typ.startsWith("AIX"))     {return SYSTEM_AIX;}
			if (typ.startsWith("Win"))     {return SYSTEM_WINDOWS;}
		} catch (Exception e) {
			
		}

		systemType = SYSTEM_UNKNOWN;
		return systemType;
	}
	
	public int getProcessorType() {
		if (procType != 0) {return procType;}
		try {
			String typ = getContext().getCurrentImage().getProcessorType();
			// "Power" matches anywhere in the string but "x86" only as a prefix; a string matching
			// neither yields PROC_UNKNOWN.
			if (typ.indexOf("Power")>=0) {return PROC_PPC;}
			if (typ.startsWith("x86"))   {return PROC_X86;}
		} catch (Exception e) {
			
		}

		procType = PROC_UNKNOWN;
		return procType;
	}
	
	public int getPointerSize() {
		// Not implemented yet; always returns 0
		return 0;
	}
	
	/**
	 * Get the assembler register name for the stack pointer
	 *
	 * @return the name e.g. ESP
	 */
	public String getStackPointerRegister() {
		// Returns null for any processor other than PROC_X86 and PROC_PPC, and each test calls
		// getProcessorType again.
		if (getProcessorType() == PROC_X86)  {return "ESP";}
		if (getProcessorType() == PROC_PPC)  {return "R1";}  
		                                       return null;
	}
	
	/**
	 * Get the assembler register name for the base pointer
	 *
	 * @return the name e.g. EBP
	 */
	public String getBasePointerRegister() {
		if (getProcessorType() == PROC_X86)  {return "EBP";}
		                                       return null;
	}
	
	public boolean systemTypeIsOneOf(int[] types) {
		return scanVector(types, getSystemType());
	}
	
	public boolean processorTypeIsOneOf(int[] types) {
		return scanVector(types, getProcessorType());
	}
	
    /**
     * Linear scan in which a null array matches nothing; reqd is never 0 here, because both
     * getters return a non-zero constant.
     */
    private boolean scanVector(int[] types, int reqd) {
        if (types == null) {return false;}
        for (int i=0; i<types.length; i++) {
            if (types[i] == reqd) {return true;}
        }
        return false;
    }

	
}
