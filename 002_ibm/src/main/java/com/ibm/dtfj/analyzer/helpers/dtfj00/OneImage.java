package com.ibm.dtfj.analyzer.helpers.dtfj00;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IMessageLogger;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.runtime.ManagedRuntime;

import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Image report for the first version of the DTFJ API. The address spaces,
 * processes and runtimes of the image are scanned once and cached.
 */

public class OneImage extends com.ibm.dtfj.analyzer.helpers.OneImage {

	/**
	 * Call once, with the Image to report on; the cast fails with ClassCastException for any other
	 * parent type.
	 */
	public void setParent(Object theParent) {
		assert this.theImage == null;
		super.setParent(theParent);
		this.theImage = (Image)theParent;
	}

	/**
	 * This class represents a vector of all instances of ImageAddressSpace in the current image.
	 */
	private class ListAddressSpaces {
		Image anImage;
		Vector v;

		ListAddressSpaces(Image theImage) {
			this.anImage = theImage;
			this.v = new Vector();
		}
	}

	/**
	 * This class represents a vector of all instances of ImageProcess in the current ImageAddressSpace.
	 */
	private class ListProcesses {
		ImageAddressSpace theAddressSpace;
		Vector v;
		
		ListProcesses(ImageAddressSpace theAddressSpace) {
			this.theAddressSpace = theAddressSpace;
			this.v = new Vector();
		}
	}

	/**
	 * This class represents a vector of all instances of ManagedRuntime in the current ImageProcess.
	 */
	private class ListRuntimes {
		ImageProcess theProcess;
		Vector v;
		
		ListRuntimes(ImageProcess theProcess) {
			this.theProcess = theProcess;
			this.v = new Vector();
		}
	}

	/**
	 * Shared by all instances; the runtimes option is declared once, when the class loads.
	 */
	private static IReportOptions localOptions = allocateReportOptions();
	
	static {
		localOptions.declareOption(  
				OneImage.class.getName() + ".runtimes",
				"enabled",
				"Include information about the number of runtimes in this image"
		);
	}
	
	private Image theImage;
	private ListAddressSpaces listAddressSpaces;
	private int numAddressSpaces;
	private int numProcesses;
	private int numRuntimes;
	
    /**
     * Return the number of address spaces in the image.
     * <p>
     * @return the number of image address spaces in this image
     */
    public int getNumAddressSpaces() {
    	// The cache is built on first use and reused by every later call.
    	if (null == this.listAddressSpaces) {
    		scanAllRuntimes();
    	}
		return numAddressSpaces;
    }
    
    /**
     * Find the address space that we are being asked for.
     * <p>
     * @param targetAddressSpace
     * @return the requested address space
     */
    public ImageAddressSpace getAddressSpace(int targetAddressSpace) {
    	if (null == this.listAddressSpaces) {
    		scanAllRuntimes();
    	}
    	// Zero-based, so 0 selects the first address space; an index outside the cache throws
    	// ArrayIndexOutOfBoundsException from Vector.elementAt.
    	ListProcesses listProcesses = 
    		(ListProcesses)this.listAddressSpaces.v.elementAt(targetAddressSpace);
    	ImageAddressSpace theAddressSpace = listProcesses.theAddressSpace;
		return theAddressSpace;
    }
    
    /**
     * Find out how many processes there are in the current image.
     * <p>
     * @return the number of ImageProcess in the current Image
     */
    public int getNumProcesses() {
    	if (null == this.listAddressSpaces) {
    		scanAllRuntimes();
    	}
		return this.numProcesses;
    }
    
    /**
     * Find out how many processes there are in the current addressspace.
     * <p>
     * @param targetAddressSpace
     * @return the number of ImageProcess in the specified address space
     */
    public int getNumProcesses(int targetAddressSpace) {
    	if (null == this.listAddressSpaces) {
    		scanAllRuntimes();
    	}
    	// Counts from 1 here, so 1 selects the first cached address space.
    	ListProcesses listProcesses = 
    		(ListProcesses)this.listAddressSpaces.v.elementAt(targetAddressSpace-1);
		return listProcesses.v.size();
    }
    
    /**
     * Both indexes are zero-based positions in the cache.
     */
    public ImageProcess getProcess(int targetAddressSpace, int targetProcess) {
    	if (null == this.listAddressSpaces) {
    		scanAllRuntimes();
    	}
    	ListProcesses listProcesses = 
    		(ListProcesses)this.listAddressSpaces.v.elementAt(targetAddressSpace);
    	ListRuntimes listRuntimes = 
    		(ListRuntimes)listProcesses.v.elementAt(targetProcess);
    	ImageProcess theProcess = listRuntimes.theProcess;
		return theProcess;
   }
    
    /**
     * Return the total number of runtimes in the image.
     * <p>
     * @return the number of runtimes in this image
     */
    public int getNumRuntimes() {
    	if (null == this.listAddressSpaces) {
    		scanAllRuntimes();
    	}
		return numRuntimes;
    }
    
    /**
     * Return the total number of runtimes in the current AddressSpace/Process pair.
     * <p>
     * @return the number of runtimes in the current AddressSpace/Process pair
     * @param targetAddressSpace
     * @param targetProcess
     */
    public int getNumRuntimes(int targetAddressSpace, int targetProcess) {
    	if (null == this.listAddressSpaces) {
    		scanAllRuntimes();
    	}
    	// Both indexes count from 1, so (1,1) gives the runtime count of the first process in the
    	// first address space.
    	ListProcesses listProcesses = 
    		(ListProcesses)this.listAddressSpaces.v.elementAt(targetAddressSpace-1);
    	ListRuntimes listRuntimes = 
    		(ListRuntimes)listProcesses.v.elementAt(targetProcess-1);
    	return listRuntimes.v.size();
    }
    
    /** 
     * Return the selected ManagedRuntime.
     * 
     * <p>
     * @return the selected ManagedRuntime
     * @param targetAddressSpace
     * @param targetProcess
     * @param targetRuntime
     */
    public ManagedRuntime getRuntime(int targetAddressSpace, int targetProcess, int targetRuntime) {
    	if (null == this.listAddressSpaces) {
    		scanAllRuntimes();
    	}
    	// All three indexes are zero-based positions in the cache built by scanAllRuntimes.
    	ListProcesses listProcesses = 
    		(ListProcesses)this.listAddressSpaces.v.elementAt(targetAddressSpace);
    	ListRuntimes listRuntimes = 
    		(ListRuntimes)listProcesses.v.elementAt(targetProcess);
    	ManagedRuntime theRuntime = (ManagedRuntime)listRuntimes.v.elementAt(targetRuntime);
    	return theRuntime;
    }
    
    /** 
     * Run down the list of all ManagedRuntime objects, building a cache of nested
     * vectors: address spaces, then their processes, then their runtimes.
     * The accessors above call this method if the cache has not been built yet.
     */
    public void scanAllRuntimes() {
		Iterator itAddressSpaces = null;
		Iterator itProcesses = null;
		Iterator itRuntimes = null;
		ImageAddressSpace theAddressSpace = null;
		ImageProcess theProcess = null;
		ManagedRuntime theRuntime = null;
		ListProcesses listProcesses = null;
		ListRuntimes listRuntimes = null;
		
		// Counters for better diagnostics
		int indexAddressSpaces = 0;
		int indexProcesses = 0;
		int indexRuntimes = 0;

		// If the array already exists, just return. Otherwise, build the array and
		// recursively fill it.
		if (null != this.listAddressSpaces) {
			return;
		}
		this.numAddressSpaces = 0;
		this.numProcesses = 0;
		this.numRuntimes = 0;
		// Once assigned, the list stays non-null even for an image with no address spaces, so the
		// accessors never scan twice.
		this.listAddressSpaces = new ListAddressSpaces(this.theImage);
		
		itAddressSpaces = this.theImage.getAddressSpaces();
		// The loop ends when getNextValidObject returns null.
		while (null != (theAddressSpace = (ImageAddressSpace)
				getNextValidObject(itAddressSpaces,
				"Image.getAddressSpaces()", null))) {

			// Catch possible nulls in list. Supply only good values.
			if (null == theAddressSpace) {
				continue;
			}
			this.numAddressSpaces++;
			// Indexes are incremented before use, so messages count from 1: the first runtime of
			// the first process in the first address space is logged as (1,1,1).
			indexAddressSpaces++;
			listProcesses = new ListProcesses(theAddressSpace);
			this.listAddressSpaces.v.add(listProcesses);

			itProcesses = theAddressSpace.getProcesses();
			// Reset per address space so process indexes restart at 1 inside each one.
			indexProcesses = 0;
			while (null != (theProcess = (ImageProcess)
					getNextValidObject(itProcesses,
					"ImageAddressSpace.getProcesses()", null))) {

				// Catch possible nulls in list. Supply only good values.
				if (null == theProcess) {
					continue;
				}
				this.numProcesses++;
				indexProcesses++;
				listRuntimes = new ListRuntimes(theProcess);
				listProcesses.v.add(listRuntimes);

				itRuntimes = theProcess.getRuntimes();
				// Reset per process so runtime indexes restart at 1 inside each one.
				indexRuntimes = 0;
				while (null != (theRuntime = (ManagedRuntime)
						getNextValidObject(itRuntimes,
						"ImageProcess.getRuntimes()", null))) {

					// Catch possible nulls in list. Supply only good values.
					if (null == theRuntime) {
						continue;
					}
	    			this.numRuntimes++;
					indexRuntimes++;
					listRuntimes.v.add(theRuntime);
					getLogger().log(Level.FINE,
						"Scanning all AddressSpaces/Processes/Runtimes: " +
						"registering Runtime ({0},{1},{2})",
						new Object[] { new Integer(indexAddressSpaces),
						new Integer(indexProcesses), new Integer(indexRuntimes)
						});

				}
				// A process with no runtimes stays in the cache; it is only logged, not dropped.
				if (0 == listRuntimes.v.size()) {
					logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MINOR,
						"Scanning all AddressSpaces/Processes/Runtimes: found a " +
						"Process with no Runtimes ({0},{1},0)",
						new Object[] {new Integer(indexAddressSpaces), new Integer(indexProcesses)},
						null
					);
				}
			}
			// An address space with no processes also stays in the cache and is only logged.
			if (0 == listProcesses.v.size()) {
				logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MINOR,
					"Scanning all AddressSpaces/Processes/Runtimes: found an " +
					"AddressSpace with no Processes ({0},0,0)",
					new Integer(indexAddressSpaces),
					null
				);
			}
		}
		// An empty image is recorded as an error, unlike an empty address space or process, which
		// are only logged.
		if (0 == this.listAddressSpaces.v.size()) {
			addError("Scanning all AddressSpaces/Processes/Runtimes: Image contains no AddressSpaces");
		}
    }

	/**
	 * Analyze the current image. Print a report on the analysis.
	 * 
	 * @return report on analysis in an IAnalysisReport object
	 */
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(this.theImage);
		printCommon(out);
		printRuntimes(out);
		return out;
	}

	/**
	 * Each field is fetched in its own try block, so one failure is logged in the report and the
	 * remaining fields are still printed.
	 */
	protected void printCommon(IAnalysisReport out) {
	    
		{
			// Identity section of report
			out.startIdentitySection();
			out.printField("Image", "(no identity)");
			out.endSection();
		}

		try {
			// System configuration section of report
			long ctime = this.theImage.getCreationTime();
			// The creation time is passed to java.util.Date, which takes milliseconds since the
			// epoch.
			out.printField("Time of dump", new Date(ctime).toString());
		} catch (DTFJException ex) {
			this.logExceptionMessage("Time of dump", ex, out);
		}

		out.startFormatSection("FORMAT_COLUMNS", "1 1");
		try {
			out.printField("System Type", this.theImage.getSystemType());
		} catch (DTFJException ex) {
			this.logExceptionMessage("System Type", ex, out);
		}
		try {
			String sysSubType = this.theImage.getSystemSubType();
			// A null subtype is reported as an UnexpectedNullException instead of being printed.
			if (null == sysSubType) {
				this.logExceptionMessage("System SubType", new UnexpectedNullException(), out);
			} else {
				out.printField("System SubType", sysSubType);
			}
		} catch (DTFJException ex) {
			this.logExceptionMessage("System SubType", ex, out);
		}
		out.endSection();

		out.startFormatSection("FORMAT_COLUMNS", "1 1");
		try {
			out.printField("Processor Type", this.theImage.getProcessorType());
		} catch (DTFJException ex) {
			this.logExceptionMessage("Processor Type", ex, out);
		}
		try {
			String procSubType = this.theImage.getProcessorSubType();
			if (null == procSubType) {
				this.logExceptionMessage("Processor SubType", new UnexpectedNullException(), out);
			} else {
				out.printField("Processor SubType", procSubType);
			}
		} catch (DTFJException ex) {
			this.logExceptionMessage("Processor SubType", ex, out);
		}
		out.endSection();

		try {
			out.printField("Number of Processors", this.theImage.getProcessorCount());
		} catch (DTFJException ex) {
			this.logExceptionMessage("Number of Processors", ex, out);
		}
		try {
			out.printField("Installed Memory", this.theImage.getInstalledMemory());
		} catch (DTFJException ex) {
			this.logExceptionMessage("Installed Memory", ex, out);
		}
	}

	protected void printRuntimes(IAnalysisReport out) {
		// Runtime counts are printed only when the option is enabled; it defaults to true.
		if (localOptions.checkGlobalOption(
			OneImage.class.getName() + ".runtimes",
			true
		)){
			// Scan before opening the section, so the three counts below all come from one
			// completed scan.
			if (null == this.listAddressSpaces) {
				scanAllRuntimes();
			}
			out.startFormatSection("FORMAT_VERBATIM");
			out.printLiteral("This Image contains: ");
			out.printField("Number of address spaces",  this.getNumAddressSpaces());
			out.printLiteral(" address spaces;  ");
			out.printField("Number of processes",  this.getNumProcesses());
			out.printLiteral(" processes;  ");
			out.printField("Number of runtimes",  this.getNumRuntimes());
			out.printLiteral(" runtimes");
			out.endSection();
		}
	}
}
