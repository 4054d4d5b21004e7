/*
 * Produces a native memory report for a Java runtime in a dump. It measures the memory regions of
 * the current address space and attributes parts of them to libraries, Java heaps, thread stacks,
 * compiled code, bytecodes and class objects. produceReport builds one inner helper per enabled
 * category, and each adds its byte total to the shared Regions counter, so the
 * identified-versus-unidentified summary can only be printed after every enabled summary has run.
 * CheckReferences is shared by all helpers: it looks up sections, pointers and raw addresses in
 * the region table, tags the containing region with the kind of reference, and keeps the misses
 * for a sorted listing at the end. setParent must supply the runtime before produceReport runs.
 */
package com.ibm.dtfj.analyzer.jvm.memory;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IMessageLogger;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.helpers.AllBytecodeMethods;
import com.ibm.dtfj.analyzer.helpers.AllCompiledMethods;
import com.ibm.dtfj.analyzer.helpers.AllImageThreads;
import com.ibm.dtfj.analyzer.helpers.AllJavaHeaps;
import com.ibm.dtfj.analyzer.helpers.AllJavaThreads;
import com.ibm.dtfj.analyzer.helpers.AllLibraries;
import com.ibm.dtfj.analyzer.helpers.AllMemorySections;
import com.ibm.dtfj.analyzer.helpers.OneImageSection;
import com.ibm.dtfj.analyzer.helpers.OneJavaClass;
import com.ibm.dtfj.analyzer.helpers.base.SectionsTableBase;
import com.ibm.dtfj.analyzer.jvm.jni.ListNativeObjects;
import com.ibm.dtfj.analyzer.util.AddressFormatter;
import com.ibm.dtfj.analyzer.util.DTFJIterator;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageRegister;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.image.ImageStackFrame;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaStackFrame;
import com.ibm.dtfj.java.JavaThread;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/*
 * Common base for the native memory analysis reports.
 */
public abstract class NativeMemAnalysis_Common extends SimpleAnalyzerBean {
	public String getVersion()
	{
		return "0.0.1.20090701-EXPERIMENTAL(beta)";
	}

	/**
	 * Stores the parent, which must be a JavaRuntime or the cast throws ClassCastException. The
	 * Heaps, JavaThreads, CompiledMethods, Bytecodes and Classes helpers and the embedded native
	 * objects report all read theJavaRuntime, so this must run before produceReport. When
	 * assertions are enabled, the assert expects the runtime to be set only once per instance.
	 */
	public void setParent(Object parent) {
		assert(theJavaRuntime == null);
		super.setParent(parent);
		theJavaRuntime = (JavaRuntime) parent; 
	}
	
	/**
	 * Owns the table of all memory sections in the current address space and the running byte
	 * total of regions that the other helpers have identified. produceReport creates it first
	 * because every other helper adds to totalKnownRegionsSize, and CheckReferences resolves its
	 * lookups against allMemorySections.
	 */
	private class Regions 
	{
		AllMemorySections allMemorySections;
		/**
		 * Sum of the bytes claimed by the category summaries and by Classes.initialize; it starts
		 * at zero and nothing in this class subtracts from it.
		 */
		long totalKnownRegionsSize;
		
		Regions()
		{
			allMemorySections = AllMemorySections.getInstance(getContext(), getContext().getCurrentAddressSpace());
			totalKnownRegionsSize = 0;
		}

		void printRegionsSummary(IAnalysisReport out)
		{
			out.startFormatSection("FORMAT_COLUMNS", "2 1 1");	   
			// Size and count are fetched in separate try blocks, so a failure reading one is
			// logged and the other is still printed. When the size fails, an empty literal is
			// printed where the size text would go.
			try {
				long size = allMemorySections.getAllSectionsSize();				
				out.printField("All allocated regions (bytes)", size);
				out.printLiteral("  (" + allMemorySections.getAllSectionsSizeAsString() + ")" );
			}
			catch (DTFJException ex) {
				logExceptionMessage("Total memory regions allocated (bytes)", ex, out);
				out.printLiteral( "");
			}	
			try {
				out.printField("Number of regions", allMemorySections.getAllSectionsCount());
			}
			catch (DTFJException ex) {
				logExceptionMessage("Number of regions", ex, out);
			}
			out.endSection();
		}

		/**
		 * Lists all the memory regions with a summary of their content. 
		 * 
		 * @param out
		 */
		void printRegionsDetails(IAnalysisReport out)
		{
			// Prints every region followed by its content summary, which holds the reference types
			// recorded against it by checkValidSection, checkValidAddress and checkValidPointer.
			// The summaries are only complete once the detail lists and reference scans have run,
			// which is why produceReport calls this after them.
			out.startSection("Global memory regions details", "TAG_MAJORHEADING");
			try {
				Iterator it = allMemorySections.getAllSections();
				while (it.hasNext()) {
					OneImageSection ois = (OneImageSection) it.next();
					
					out.printIdent(ois.getParent());
					out.startSection("Content summary", "TAG_HIDETITLE");
					ois.printContentSummary(out);
					out.endSection();
				}
			}
			catch (DTFJException ex) {
				logExceptionMessage("Global memory regions details", ex, out);
			}
			out.endSection();
		}

		
		void printKnownSummary(IAnalysisReport out)
		{
			// Reads totalKnownRegionsSize, so it must run after every category summary and after
			// Classes.initialize. Unidentified bytes are the size of all sections minus that
			// total. For example, 600 MB of regions with 450 MB identified leaves 157286400 bytes,
			// printed as 153600 KB; the KB figures use truncating integer division.
			out.startFormatSection("FORMAT_COLUMNS", "3 1 1");	   
			out.printField("All identified regions (bytes)", totalKnownRegionsSize);
			out.printLiteral("  (" + (totalKnownRegionsSize/1024L) + " KB)" );
			out.endSection();
			
			out.startFormatSection("FORMAT_COLUMNS", "3 1 1");	   
			try {
				long totalSize = allMemorySections.getAllSectionsSize();		
				out.printField("All unidentified regions (bytes)", totalSize - totalKnownRegionsSize);
				out.printLiteral("  (" + ((totalSize - totalKnownRegionsSize)/1024L) + " KB)" );
			}
			catch (DTFJException ex) {
				logExceptionMessage("All unidentified regions (bytes)", ex, out);
			}	
			out.endSection();
		}
		
		void printFreeSummary(IAnalysisReport out)
		{
			out.startFormatSection("FORMAT_COLUMNS", "2 1 1");
			try {
				// Counts the gaps before and between sections by walking them with curAddr, the
				// end of the previous section, starting at address zero. A gap is counted only
				// when a section starts above that end, so overlapping sections or sections
				// returned out of address order add nothing, and space after the last section is
				// never counted. Example: sections at 0x1000 (size 0x1000) and 0x3000 (size 0x500)
				// give gaps 0x0-0x1000 and 0x2000-0x3000, so 2 free regions totalling 8192 bytes.
				long freeSize = 0;
				long freeCount = 0;
				long curAddr = 0;
				Iterator it = allMemorySections.getAllSections();
				while (it.hasNext()) {
					OneImageSection ois = (OneImageSection) it.next();
					long base = ((ImageSection)ois.getParent()).getBaseAddress().getAddress();
					if (base > curAddr) {
						freeCount++;
						freeSize += base - curAddr;
					}
					curAddr = base + ((ImageSection)ois.getParent()).getSize();
				}
				out.printField("All free regions (bytes)", freeSize);
				out.printLiteral("  (" + (freeSize/1024L) + " KB)" );
				out.printField("Number of free regions", freeCount);
				// The warning fires below 268435456 bytes of free space. The message shows whole
				// megabytes, truncated, so 100 MB plus a few bytes is reported as 100.
				if (freeSize < 256L*1024L*1024L) {
					logMessage(IAnalyzerContext.LEVEL_DBDA_OBSERVATION_MEDIUM, "Address space almost full (<256MB free) - current free space = {0} MB", new Long(freeSize/(1024L*1024L)), out);
				}
			}
			catch (DTFJException ex) {
				logExceptionMessage("All free regions (bytes)", ex, out);
			}
			out.endSection();
		}


	}
	
	/**
	 * Resolves sections, pointers and raw addresses against the region table. On a hit, the
	 * reference type is added to the containing region's content summary. On a miss, and only when
	 * the printinvalidreferences option is on, the item is stored as an ItemEntry and, within the
	 * logging limit, logged to the given report.
	 */
	private class CheckReferences
	{
		/**
		 *  Entry for an item whose reference is not accounted for by a corresponding image section.
		 */
		private class ItemEntry implements Comparable
		{
			String type;
			String details;
			/**
			 * Only one of section, ptr or addr identifies the location, depending on the
			 * constructor used; startAddr and printInvalidReferences test them in that order.
			 */
			OneImageSection section;
			ImagePointer ptr;
			long addr;
			ItemEntry(String type, String details, OneImageSection section)
			{
				this.type = type;
				this.details = details;
				this.section = section;
				this.ptr = null;
				this.addr = 0;
			}
			ItemEntry(String type, String details, ImagePointer ptr)
			{
				this.type = type;
				this.details = details;
				this.section = null;
				this.ptr = ptr;
				this.addr = 0;
			}
			ItemEntry(String type, String details, long addr)
			{
				this.type = type;
				this.details = details;
				this.section = null;
				this.ptr = null;
				this.addr = addr;
			}
			/**
			 * Returns the section's base address, else the pointer's address, else the raw
			 * address, matching whichever constructor built the entry.
			 */
			long startAddr()
			{
				if (section != null) {
					return ((ImageSection)section.getParent()).getBaseAddress().getAddress();
				}
				else if (ptr != null) {
					return ptr.getAddress();
				}
				else {
					return addr;
				}
			}
			/**
			 * Orders entries by start address so Arrays.sort lists misses in ascending address
			 * order. The comparison is on signed longs, so an address with the top bit set, such
			 * as 0xFFFF000000000000, sorts before low addresses like 0x10.
			 */
			public int compareTo(Object o)
			{
				ItemEntry oe = (ItemEntry)o;
				long a1 = this.startAddr();
				long a2 = oe.startAddr();
				if (a1 < a2) {
					return -1;
				}				
				else if (a1 > a2) {
					return 1;
				}
				else {
					return 0;
				}
			}
		}
		
		/**
		 *  List of items whose references are not accounted for by corresponding images sections.
		 */
		ArrayList unaccountedForItems;
		/**
		 * Caps the per-miss log messages and the length of the final listing. The list itself
		 * keeps growing past this value, so the printed total count stays exact.
		 */
		final int MAX_REPORT_UNACCOUNTEDFORITEMS = 1000; 

		CheckReferences()
		{
			unaccountedForItems = new ArrayList();
		}
		
		/**
		 * Checks that an OneImageSection is valid, i.e. that it lies within one of the known memory sections.
		 * 
		 * If a match is found, we update the AllMemorySections entry with a note on what was found there.
		 * 
		 * If no match is found, we remember it for later
		 * @param ois section to check
		 * @param type type of reference
		 * @param details text to remember in the unmatched list
		 * @param out report to put messages on or null
		 * @return true if the section is valid (i.e. matched)
		 * @throws DTFJException
		 */
		boolean checkValidSection(OneImageSection ois, String type, String details, IAnalysisReport out)
			throws DTFJException
		{
			// A container is any region that encloses ois. When the container also covers exactly
			// the same range, it is given a "type: details" annotation. A later, different
			// annotation for that region does not replace it; the difference is only logged.
			OneImageSection container = regions.allMemorySections.findContainingSection(ois);
			if (container != null) {
				// section found => record the type in its content summary
				container.addToContentSummary(type);
				if (container.isSameRange(ois)) {
					String annotation = type + ": " + details;
					try {
						container.setAnnotation(annotation);	
					}
					catch (IllegalStateException e) {
						// Already annotated => report only if the annotation differs
						String oldAnnotation = container.getAnnotation();
						if (!oldAnnotation.equals(annotation)) {
							logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MINOR, "Multiple annotations for the same memory section: old=\"{0}\"  new=\"{1}\"", new Object[]{oldAnnotation, annotation}, out);
						}
					}
				}
				return true;
			}
			else 
			{
				// No-match found
				// Add to the pending list of unknowns
				
				if (localOptions.checkGlobalOption(NativeMemAnalysis_Common.class.getName() + ".printinvalidreferences", true)) {
					ItemEntry entry = new ItemEntry(type, details, ois);
					unaccountedForItems.add(entry);
					
					// With a limit of 1000, entries 1 to 999 are each logged individually, the
					// 1000th produces the single abort message instead, and later entries are
					// stored silently. Nothing is logged when out is null.
					if (out != null && unaccountedForItems.size() == MAX_REPORT_UNACCOUNTEDFORITEMS ) {
						logMessage(IAnalyzerContext.LEVEL_DBDA_OBSERVATION_HIGH, "Found more than {0} potential invalid memory references - aborting the listing. It is possible that the heuristic to detect invalid references is not working correctly on this dump",
								new Object[]{new Integer(MAX_REPORT_UNACCOUNTEDFORITEMS)}, out);
					}

					if (out != null && unaccountedForItems.size() < MAX_REPORT_UNACCOUNTEDFORITEMS ) {
						logMessage(IAnalyzerContext.LEVEL_DBDA_OBSERVATION_HIGH, "Invalid memory section address outside valid ranges: : {0}: {1}", new Object[]{type, details}, out);
					}
				}
				return false;
			}
		}

		/**
		 * Checks that an address value is valid. Used to check references to other memory areas like procedure
		 * addresses, register values etc.
		 * 
		 * We treat small positive and small negative values separately.
		 * 
		 * Finds the section that the address falls into and records the reference type in it.
		 * 
		 * If no match is found, we remember it for later
		 *
		 * @param addr address to check
		 * @param type type of reference
		 * @param details text to remember in the unmatched list
		 * @param out report to put messages on or null
		 * @return true if the pointer is valid (i.e. matched)
		 * @throws DTFJException
		 */
		boolean checkValidAddress(long addr, String type, String details, IAnalysisReport out)
			throws DTFJException
		{
			// We do not try to match small values within the first 64K (decimal); 
			// these are likely to be sentinel values (e.g. 0 or -1) indicating a NULL reference or
			// an invalid register value, that could never possibly be a valid memory reference.
			// We also ignore NULL pointers
			if (addr >= 0L && addr < 65536L) {
				return true;
			}
			if (addr < 0L && addr > -65536L) {
				return true;
			}
			OneImageSection container = regions.allMemorySections.findContainingSection(addr);
			if (container != null) {
				// section found => record the type in its content summary
				container.addToContentSummary(type);
				return true;
			}
			else 
			{
				// No-match found
				// Add to the pending list of unknowns
				if (localOptions.checkGlobalOption(NativeMemAnalysis_Common.class.getName() + ".printinvalidreferences", true)) {
					ItemEntry entry = new ItemEntry(type, details, addr);
					unaccountedForItems.add(entry);
					
					if (out != null && unaccountedForItems.size() == MAX_REPORT_UNACCOUNTEDFORITEMS ) {
						logMessage(IAnalyzerContext.LEVEL_DBDA_OBSERVATION_HIGH, "Found more than {0} potential invalid memory references - aborting the listing. It is possible that the heuristic to detect invalid references is not working correctly on this dump",
								new Object[]{new Integer(MAX_REPORT_UNACCOUNTEDFORITEMS)}, out);
					}
					if (out != null && unaccountedForItems.size() < MAX_REPORT_UNACCOUNTEDFORITEMS ) {
						// Same logging limit as checkValidSection, except that each miss is logged
						// at medium level and shows the address in hex.
						logMessage(IAnalyzerContext.LEVEL_DBDA_OBSERVATION_MEDIUM, "Potential invalid address reference outside valid ranges: {0}: {1}  ({2})", new Object[]{type, details, AddressFormatter.toHexString(addr)}, out);
					}
				}
				return false;
			}
		}
		
		/**
		 * Checks that a pointer is valid. Used to check the memory address for a section as well as references 
		 * to other memory areas like procedure addresses, register values etc. 
		 * 
		 * Finds the section that the pointer falls into and records the reference type in it.
		 * 
		 * If no match is found, we remember it for later
		 *
		 * @param ptr pointer to check
		 * @param type type of reference
		 * @param details text to remember in the unmatched list
		 * @param out report to put messages on or null
		 * @return true if the pointer is valid (i.e. matched)
		 * @throws DTFJException
		 */
		boolean checkValidPointer(ImagePointer ptr, String type, String details, IAnalysisReport out)
			throws DTFJException
		{
			// Only address 0 is skipped here, unlike checkValidAddress. Callers that want to skip
			// other small values, such as the Java frame location check, must filter before
			// calling.
			if (ptr.getAddress() == 0) {
				// We ignore NULL pointers
				return true;
			}
			OneImageSection container = regions.allMemorySections.findContainingSection(ptr);
			if (container != null) {
				// section found => record the type in its content summary
				container.addToContentSummary(type);
				return true;
			}
			else 
			{
				// No-match found
				// Add to the pending list of unknowns
				if (localOptions.checkGlobalOption(NativeMemAnalysis_Common.class.getName() + ".printinvalidreferences", true)) {
					ItemEntry entry = new ItemEntry(type, details, ptr);
					unaccountedForItems.add(entry);

					if (out != null && unaccountedForItems.size() == MAX_REPORT_UNACCOUNTEDFORITEMS ) {
						logMessage(IAnalyzerContext.LEVEL_DBDA_OBSERVATION_HIGH, "Found more than {0} potential invalid memory references - aborting the listing. It is possible that the heuristic to detect invalid references is not working correctly on this dump",
								new Object[]{new Integer(MAX_REPORT_UNACCOUNTEDFORITEMS)}, out);
					}

					if (out != null && unaccountedForItems.size() < MAX_REPORT_UNACCOUNTEDFORITEMS ) {
						logMessage(IAnalyzerContext.LEVEL_DBDA_OBSERVATION_HIGH, "Invalid pointer: Pointer is outside valid ranges: {0}: {1}  ({2})", new Object[]{type, details,AddressFormatter.toHexString(ptr.getAddress())}, out);
					}
				}
				return false;
			}
		}
		
		void printInvalidReferences(IAnalysisReport out)
		{
			out.startSection("Possible memory references that are unaccounted for", "TAG_MAJORHEADING");
			// The null test covers an empty state; an empty list prints just "none" under the
			// heading.
			if (unaccountedForItems == null || unaccountedForItems.size() == 0) {
				out.printLiteral("none");
			}
			else {
				out.printField("Total number of items", unaccountedForItems.size());
				ItemEntry[] temp;
				// When more than the limit were stored, only the first 1000 in insertion order are
				// copied and then sorted. The listing is therefore the earliest misses ordered by
				// address, not the lowest addresses overall.
				if (unaccountedForItems.size() > MAX_REPORT_UNACCOUNTEDFORITEMS) {
					out.printLiteral("Listing only the first " + MAX_REPORT_UNACCOUNTEDFORITEMS + " items");
					temp = new ItemEntry[MAX_REPORT_UNACCOUNTEDFORITEMS];
					for (int i=0; i<MAX_REPORT_UNACCOUNTEDFORITEMS; i++) {
						temp[i] = (ItemEntry)unaccountedForItems.get(i);
					}
				}
				else {
					temp = (ItemEntry[])unaccountedForItems.toArray(new ItemEntry[0]);
				}
				Arrays.sort(temp);
				for (int i=0; i<temp.length; i++) {
					ItemEntry entry = temp[i];
					out.startSection("Item", "TAG_HIDETITLE");
					out.startFormatSection("FORMAT_VERBATIM");
					// Section entries print only the section's identity, without type or details;
					// pointer and address entries print the hex address, type and details. Each
					// item opens two nested sections, and the two endSection calls below close
					// both.
					if (entry.section != null) {
						out.printLiteral("Section @ ");
						out.printIdent("Address", entry.section.getParent());
					}
					else if (entry.ptr != null) {
						out.printLiteral("Pointer @ ");
						out.printFieldHex("Address", entry.ptr.getAddress());
						out.printLiteral(" - ");
						out.printField("Type", entry.type);
						out.printLiteral(": ");
						out.printField("Details", entry.details);
					}
					else {
						out.printLiteral("Address @ ");
						out.printFieldHex("Address", entry.addr);
						out.printLiteral(" - ");
						out.printField("Type", entry.type);
						out.printLiteral(": ");
						out.printField("Details", entry.details);
					}
					out.endSection();
					out.endSection();
				}
			}
			out.endSection();
		}
		
	}
	
	/**
	 * Wraps the library sections of the current process. Its summary adds their size to the known
	 * total, and its detail list checks each section against the region table through
	 * printSectionsList.
	 */
	private class Libraries 
	{
		AllLibraries allLibraries;
		Libraries()
		{
			allLibraries = AllLibraries.getInstance(getContext(), getContext().getCurrentProcess());
		}
		
		void printLibrariesSummary(IAnalysisReport out)
		{
			out.startFormatSection("FORMAT_COLUMNS", "3 1 1");	   
			try {
				long size = allLibraries.getAllSectionsSize();				
				// This addition is what makes library bytes count as identified in
				// printKnownSummary; if the size lookup throws, nothing is added.
				regions.totalKnownRegionsSize += size;
				out.printField("Libraries (bytes)", size);
				out.printLiteral("(" + allLibraries.getAllSectionsSizeAsString() + ")" );
			}
			catch (DTFJException ex) {
				logExceptionMessage("Total size allocated to libraries (bytes)", ex, out);
				out.printLiteral( "");
			}
			try {
				out.printField("Number of libraries", allLibraries.getLibrariesCount());
			}
			catch (DTFJException ex) {
				logExceptionMessage("Number of libraries", ex, out);
			}	
			out.endSection();
		}

		void printLibrariesDetails(IAnalysisReport out)
		{
			printSectionsList(out, allLibraries, "Library sections details", "Library Section");			
		}
	}
	
	/**
	 * Java heap sections of the runtime. Besides its own report lines, printSectionsList uses
	 * allJavaHeaps to count how many sections of every listed category lie inside a heap.
	 */
	private class Heaps
	{
		AllJavaHeaps allJavaHeaps;
		Heaps()
		{
			allJavaHeaps = AllJavaHeaps.getInstance(getContext(), theJavaRuntime);
		}
		
		void printHeapsSummary(IAnalysisReport out)
		{
			out.startFormatSection("FORMAT_COLUMNS", "3 1 1");	   
			try {
				long size = allJavaHeaps.getAllSectionsSize();				
				regions.totalKnownRegionsSize += size;
				out.printField("Java Heaps (bytes)", size);
				out.printLiteral("(" + allJavaHeaps.getAllSectionsSizeAsString() + ")" );
			}
			catch (DTFJException ex) {
				logExceptionMessage("Total size allocated to Java heaps (bytes)", ex, out);
				out.printLiteral( "");
			}
			try {
				out.printField("Number of heaps", allJavaHeaps.getHeapsCount());
			}
			catch (DTFJException ex) {
				logExceptionMessage("Number of heaps", ex, out);
			}	
			out.endSection();
		}

		void printHeapsDetails(IAnalysisReport out)
		{
			printSectionsList(out, allJavaHeaps,  "Heap sections details", "Heap Section");
		}
	}
	
	
	/**
	 * Walks every class defined by every class loader once, summing the sizes of class object
	 * sections and checking the object's sections and IDs against the region table. The findings
	 * go to a secondary report, which printScanClassesResults embeds later.
	 */
	private class Classes 
	{
		int countClasses;
		long totalClassObjectSize;
		int countInvalidReferences;
		
		/**
		 * Null until initialize runs; a non-null value also serves as the marker that the scan has
		 * already happened.
		 */
		IAnalysisReport report; 
		Classes()
		{
			countClasses = 0;
			totalClassObjectSize = 0;
			countInvalidReferences = 0;
			report = null;
		}
		
		/**
		 *  This is only called as and when needed
		 */
		void initialize()
		{
			// Both printClassesSummary and printScanClassesResults call initialize, so the scan
			// and its addition to totalKnownRegionsSize happen once, however many of them are
			// called.
			if (report != null) {
				// We already done this stuff
				return;
			}
			
			JavaClassLoader jcl;
			JavaClass cls;
			report = allocateSecondaryReport("classes", null);
			Iterator itClassloaders = theJavaRuntime.getJavaClassLoaders();
			// Both loops end when getNextValidObject returns null; problems it meets while
			// iterating are reported to the secondary report.
			while ( (jcl = (JavaClassLoader) getNextValidObject(itClassloaders, "JavaRuntime.getJavaClassLoaders()", report)) != null) {  
				Iterator itClasses = jcl.getDefinedClasses();
				while ( (cls = (JavaClass) getNextValidObject(itClasses, "JavaClassLoader.getDefinedClasses", report)) != null) {
					countClasses++;
					try {	
						JavaObject clsObj = cls.getObject();
						String identString = IdentityStringHelper.buildIdentString(cls, getLogger());
						OneImageSection firstSection = null;
						// A class without a class object has already been counted in countClasses,
						// but adds no size.
						if (clsObj == null) {
							throw new UnexpectedNullException("class object");
						}
						else {
							// Sum up the sizes of the DTFJ sections and check each of them
							Iterator itSections = clsObj.getSections();
							ImageSection s;
							while ( (s = (ImageSection) getNextValidObject(itSections, "JavaObject.getSections()", report)) != null) {
								totalClassObjectSize += s.getSize();
								OneImageSection ois = OneImageSection.getInstance(getContext(), s);
								// Add the details of the section as a cross-reference (if possible)
								boolean valid = checkReferences.checkValidSection(ois, "Class object section", "Section from class object for class " + identString, report);
								if ( !valid) {
									countInvalidReferences++;
								}
								// The object ID is expected to fall in the first section. When it
								// does not, the mismatch is logged at low level and the ID is then
								// checked as a separate pointer.
								if (firstSection == null) {
									firstSection = ois;
								}
							}
						}
						ImagePointer objID = clsObj.getID();
						if (firstSection != null) {
							if (! firstSection.isPointerInRange(objID)) {
								logMessage(IAnalyzerContext.LEVEL_DBDA_OBSERVATION_LOW, "Class object ID not in the first section for the class object: {0}", identString, report);
								// Check that the address is valid 
								boolean valid = checkReferences.checkValidPointer(objID, "Class object ID", "Object ID for class " + identString, report);
								if ( !valid) {
									countInvalidReferences++;
								}
							}
						}
						ImagePointer clsID = cls.getID();
						// The class ID is checked only when it differs from the object ID, because
						// an equal address was already covered by the section and object ID
						// checks.
						if (objID.getAddress() != clsID.getAddress()) {
							// Check that the class ID is valid
							boolean valid = checkReferences.checkValidPointer(clsID, "Class ID", "Class ID for " + identString, report);
							if ( !valid) {
								countInvalidReferences++;
							}
						}
					}
					catch (DTFJException e) {
						logExceptionMessage ("", e, null);
					}
					catch (NullPointerException e) {
						logExceptionMessage("", e, null);
					}
				}
			}		
			
			report.printField("Number of class objects", countClasses);
			report.printField("Invalid references found", countInvalidReferences);
			
			// Class object bytes join the known total only here. printKnownSummary's figure
			// includes them only because printClassesSummary runs initialize before it in
			// produceReport.
			regions.totalKnownRegionsSize += totalClassObjectSize;
		}
		
		void printClassesSummary(IAnalysisReport out)
		{
			initialize();
			
			out.startFormatSection("FORMAT_COLUMNS", "3 1 1");	   
			out.printField("Class objects (estimated) (bytes)", totalClassObjectSize );
			out.printLiteral("(" + (totalClassObjectSize / 1024) + " KB" + ")");
			out.printField("Number of class objects", countClasses );	
			out.endSection();
		}
		
		void printScanClassesResults(IAnalysisReport out) {
			initialize();
			
			// Print out all the formatted information
			out.startSection("Scanning all class objects", "TAG_MAJORHEADING");
			out.printReport(report);
			out.endSection();
		}
	}
	
	private class JavaThreads
	{
		AllJavaThreads allJavaThreads;
		JavaThreads()
		{
			allJavaThreads = AllJavaThreads.getInstance(getContext(), theJavaRuntime);
		}
		
		void printJavaThreadsSummary(IAnalysisReport out)
		{
			out.startFormatSection("FORMAT_COLUMNS", "3 1 1");	   
			try {
				long size = allJavaThreads.getAllSectionsSize();				
				regions.totalKnownRegionsSize += size;
				out.printField("Java thread stacks (bytes)", size);
				out.printLiteral("(" + allJavaThreads.getAllSectionsSizeAsString() + ")" );
			}
			catch (DTFJException ex) {
				logExceptionMessage("Total size allocated to Java thread stacks (bytes)", ex, out);
				out.printLiteral( "");
			}
			try {
				int count = allJavaThreads.getThreadsCount();
				out.printField("Number of Java threads", count);
				// Any count above 100 triggers the observation; for example, 101 threads logs it
				// and 100 does not.
				if (count > 100) {
					logMessage(IAnalyzerContext.LEVEL_DBDA_OBSERVATION_MEDIUM, "Large number of Java threads (>100) - possible threads leak: Large number of Java threads: {0}", new Integer(count), out);
				}
			}
			catch (DTFJException ex) {
				logExceptionMessage("Number of Java threads", ex, out);
			}	
			out.endSection();
		}

		void printJavaThreadsDetails(IAnalysisReport out)
		{
			printSectionsList(out, allJavaThreads, "Java thread stacks details", "Java thread stack section");
		}

		/**
		 * For each Java thread, checks its JNI environment pointer and, for each stack frame, the
		 * frame's base pointer and location address. Each value read counts in countScanned, and
		 * each failed check counts in countInvalid. Exceptions are caught per value, so one
		 * unreadable field does not stop the rest of the thread.
		 */
		void scanJavaThreadsReferences(IAnalysisReport out)
		{
			int countScanned = 0;
			int countInvalid = 0;
			
			out.startSection("Scanning all memory references from Java threads", "TAG_MAJORHEADING");
			Iterator it1 = theJavaRuntime.getThreads();
			JavaThread t;
			while ( (t = (JavaThread) getNextValidObject(it1, "JavaRuntime.getThreads()", null)) != null) {
				try {
					ImagePointer jni = t.getJNIEnv();
					countScanned++;
					boolean valid = checkReferences.checkValidPointer(jni, "JNI environment for Java Thread", t.getName(), out);
					if ( !valid ) {
						countInvalid++;
					}
				}
				catch (DTFJException e) {
					logExceptionMessage ("", e, null);
				}
				catch (NullPointerException e) {
					logExceptionMessage("", e, null);
				}
				
				Iterator it2 = t.getStackFrames();
				JavaStackFrame f;
				while ( (f = (JavaStackFrame) getNextValidObject(it2, "JavaThread.getStackFrames()", null)) != null) {
					try {				
						ImagePointer base = f.getBasePointer();
						countScanned++;
						boolean valid = checkReferences.checkValidPointer(base, "Base pointer for Java stack frame", "thread " + t.getName(), out);
						if ( !valid ) {
							countInvalid++;
						}
					}
					catch (DTFJException e) {
						logExceptionMessage ("", e, null);
					}
					catch (NullPointerException e) {
						logExceptionMessage("", e, null);
					}
					try {				
						ImagePointer loc = f.getLocation().getAddress();
						countScanned++;
						// Location addresses of 256 or less are counted as scanned but not
						// checked, so countScanned can exceed the number of lookups actually made.
						if (loc.getAddress() > 256L) {
							boolean valid = checkReferences.checkValidPointer(loc, "Location pointer for Java stack frame", "thread " + t.getName(), out);
							if ( !valid ) {
								countInvalid++;
							}
						}
					}
					catch (DTFJException e) {
						logExceptionMessage ("", e, null);
					}
					catch (NullPointerException e) {
						logExceptionMessage("", e, null);
					}
				}
			}	
			out.printField("Total references checked", countScanned);
			out.printField("Potential invalid references found", countInvalid);
			out.endSection();		
		}
	}
		
	private class NativeThreads
	{
		AllImageThreads allImageThreads;
		NativeThreads()
		{
			allImageThreads = AllImageThreads.getInstance(getContext(), getContext().getCurrentProcess());
		}
		
		void printNativeThreadsSummary(IAnalysisReport out)
		{
			out.startFormatSection("FORMAT_COLUMNS", "3 1 1");	   
			try {
				long size = allImageThreads.getAllSectionsSize();				
				regions.totalKnownRegionsSize += size;
				out.printField("Native thread stacks (bytes)", size);
				out.printLiteral("(" + allImageThreads.getAllSectionsSizeAsString() + ")" );
			}
			catch (DTFJException ex) {
				logExceptionMessage("Total size allocated to native thread stacks (bytes)", ex, out);
				out.printLiteral( "");
			}
			try {
				int count = allImageThreads.getThreadsCount();
				out.printField("Number of native threads", count);
				if (count > 100) {
					logMessage(IAnalyzerContext.LEVEL_DBDA_OBSERVATION_MEDIUM, "Large number of native threads (>100) - possible threads leak: Large number of native threads: {0}", new Integer(count), out);
				}
			}
			catch (DTFJException ex) {
				logExceptionMessage("Number of native threads", ex, out);
			}	
			out.endSection();
		}

		void printNativeThreadsDetails(IAnalysisReport out)
		{
			printSectionsList(out, allImageThreads, "Native thread stacks details", "Native thread stack section");			
		}
		
		/**
		 * For every native thread, checks frame base pointers and procedure addresses with
		 * checkValidPointer, and register values with checkValidAddress, which ignores values
		 * within 64K of zero. Counters work as in the Java thread scan.
		 */
		void scanNativeThreadsReferences(IAnalysisReport out)
		{
			int countScanned = 0;
			int countInvalid = 0;
	
			out.startSection("Scanning all memory references from native threads", "TAG_MAJORHEADING");
			Iterator it1 = getContext().getCurrentProcess().getThreads();
			ImageThread t;
			while ( (t = (ImageThread) getNextValidObject(it1, "ImageProcess.getThreads()", null)) != null) {
				Iterator it2 = null;
				try {
					it2 = t.getStackFrames();
					ImageStackFrame f;
					while ( (f = (ImageStackFrame) getNextValidObject(it2, "ImageThread.getStackFrames()", null)) != null) {
						try {				
							ImagePointer base = f.getBasePointer();
							countScanned++;
							boolean valid = checkReferences.checkValidPointer(base, "Base pointer for native stack frame", "thread " + t.getID(), out);
							if ( !valid ) {
								countInvalid++;
							}
						}
						catch (DTFJException e) {
							logExceptionMessage ("", e, null);
						}
						catch (NullPointerException e) {
							logExceptionMessage("", e, null);
						}
						try {				
							ImagePointer loc = f.getProcedureAddress();
							countScanned++;
							boolean valid = checkReferences.checkValidPointer(loc, "Procedure address for native stack frame", "thread " + t.getID(), out);
							if ( !valid ) {
								countInvalid++;
							}
						}
						catch (DTFJException e) {
							logExceptionMessage ("", e, null);
						}
						catch (NullPointerException e) {
							logExceptionMessage("", e, null);
						}
					}
				}
				catch (DTFJException e) {
					logExceptionMessage ("", e, null);
				}
	
				Iterator it3 = t.getRegisters();
				ImageRegister r;
				while ( (r = (ImageRegister) getNextValidObject(it3, "ImageThread.getRegisters()", null)) != null) {
					try {				
						long addr = r.getValue().longValue();
						countScanned++;
						boolean valid = checkReferences.checkValidAddress(addr, "Register value " + r.getName(), "thread " + t.getID(), out);
						if ( !valid ) {
							countInvalid++;
						}
					}
					catch (DTFJException e) {
						logExceptionMessage ("", e, null);
					}
					catch (NullPointerException e) {
						logExceptionMessage("", e, null);
					}
				}
			}	
			out.printField("Total references checked", countScanned);
			out.printField("Potential invalid references found", countInvalid);
			out.endSection();		
		}
		
	}
	
	private class CompiledMethods
	{
		AllCompiledMethods allCompiledMethods;
		CompiledMethods()
		{
			allCompiledMethods = AllCompiledMethods.getInstance(getContext(), theJavaRuntime);
		}
		
		void printCompiledMethodsSummary(IAnalysisReport out)
		{
			out.startFormatSection("FORMAT_COLUMNS", "3 1 1");	   
			try {
				long size = allCompiledMethods.getAllSectionsSize();				
				regions.totalKnownRegionsSize += size;
				out.printField("Compiled methods (bytes)", size);
				out.printLiteral("(" + allCompiledMethods.getAllSectionsSizeAsString() + ")" );
			}
			catch (DTFJException ex) {
				logExceptionMessage("Compiled methods (bytes)", ex, out);
				out.printLiteral( "");
			}
			try {
				out.printField("Number of compiled methods", allCompiledMethods.getCompiledMethodsCount());
			}
			catch (DTFJException ex) {
				logExceptionMessage("Number of compiled methods", ex, out);
			}	
			out.endSection();
		}
	
		/**
		 * Adds the compiled methods as cross-reference (if possible)
		 * @param out
		 */
		void scanCompiledMethodsReferences(IAnalysisReport out)
		{
			// Checks each compiled method section with checkValidSection, passing the section's
			// annotation as details, so exactly matching regions are annotated with it. A failure
			// on one section is logged and iteration continues; a failure getting the iterator
			// skips the totals.
			int countTotalSections = 0;
			int countInvalidSections = 0;
			
			out.startSection("Scanning all compiled methods sections", "TAG_MAJORHEADING");
			try {
				Iterator it = allCompiledMethods.getAllSections();
				while (it.hasNext()) {
					try {
						OneImageSection ois = (OneImageSection) it.next();
						countTotalSections++;
						boolean valid = checkReferences.checkValidSection(ois, "Compiled method section", ois.getAnnotation(), out);
						if ( !valid ) {
							countInvalidSections++;
						}
					}
					catch (DTFJException ex ) {
						logExceptionMessage("Compiled method section", ex, out);
					}
				}
				out.printField("Total number of sections", countTotalSections);
				out.printField("Invalid sections found", countInvalidSections);
			}
			catch (DTFJException ex) {
				logExceptionMessage("Scanning all compiled method sections", ex, out);
			}
			out.endSection();
		}
	}
	
	private class Bytecodes
	{
		AllBytecodeMethods allBytecodeMethods;
		Bytecodes()
		{
			allBytecodeMethods = AllBytecodeMethods.getInstance(getContext(), theJavaRuntime);
		}
		
		void printBytecodesSummary(IAnalysisReport out)		
		{
			out.startFormatSection("FORMAT_COLUMNS", "3 1 1");	   
			try {
				long size = allBytecodeMethods.getAllSectionsSize();				
				regions.totalKnownRegionsSize += size;
				out.printField("Bytecodes for methods (bytes)", size);
				out.printLiteral("(" + allBytecodeMethods.getAllSectionsSizeAsString() + ")" );
			}
			catch (DTFJException ex) {
				logExceptionMessage("Bytecodes for methods (bytes)", ex, out);
				out.printLiteral( "");
			}
			try {
				// The summary reports only the non-null bytecode count; printBytecodesDetails adds
				// the other method counts and the section count.
				out.printField("Number of methods with non-null bytecodes", allBytecodeMethods.getNonNullBytecodeMethodsCount());
			}
			catch (DTFJException ex) {
				logExceptionMessage("Number of methods with non-null bytecodes", ex, out);
			}	
			out.endSection();			
		}
		
		void printBytecodesDetails(IAnalysisReport out)
		{
			out.startSection("Counting all methods with bytecodes", "TAG_MAJORHEADING");			
			try {
				out.printField("Total number of methods", allBytecodeMethods.getMethodsCount());
			}
			catch (DTFJException ex) {
				logExceptionMessage("Total number of methods", ex, out);
				out.printLiteral( "");
			}
			try {
				out.printField("Number of methods with any bytecodes", allBytecodeMethods.getBytecodeMethodsCount());
			}
			catch (DTFJException ex) {
				logExceptionMessage("Number of methods with any bytecodes", ex, out);
			}	
			try {
				out.printField("Number of methods with non-null bytecodes", allBytecodeMethods.getNonNullBytecodeMethodsCount());
			}
			catch (DTFJException ex) {
				logExceptionMessage("Number of methods with non-null bytecodes", ex, out);
			}	
			try {
				out.printField("Total sections", allBytecodeMethods.getAllSectionsCount());
			}
			catch (DTFJException e) {
				logExceptionMessage("Total sections", e, out);
			}
			
			out.endSection();			
		}
	}
	
	/**
	 * Tries to find all objects in the java heap that hold references to native memory,
	 * using the classes and fields listed in NativePointers.properties.
	 */
	private class NativePointers
	{
		/**
		 * Pairs a field that holds a native address with an optional field that describes the
		 * object; one is built from each properties value.
		 */
		private class NativeRef
		{
			/**
			 * Name of field that references the native memory.
			 */
			private String pointerField;
			/**
			 * Name of a field that may provide a description of the object (or null for none)
			 */
			private String descriptionField;
			
			/**
			 * Stub reference - just a pointer to a field.
			 * @param pointer name of field that contains reference
			 */
			public NativeRef(String pointer)
			{
				this.pointerField = pointer;
			}
			
			/**
			 * Pointer to a field and a field to get the description from.
			 * @param pointer name of field that contains reference
			 * @param description name of field to show to the user (or null for none)
			 */
			public NativeRef(String pointer, String description)
			{
				this(pointer);
				this.descriptionField = description;
			}

			/**
			 * Pointer to a field and optionally a field to get the description from.
			 *
			 * Array contains 1 or 2 entries, first is the pointer field, second is the description.
			 * 
			 * @param pointerAndDescription
			 */
			private NativeRef(String[] pointerAndDescription)
			{
				// A value of the form "pointer,description" splits into two parts; a single part
				// leaves descriptionField null. With three or more parts, the length check fails,
				// so only the pointer field is used.
				this(pointerAndDescription[0]);
				// descriptionField stays null if there is no description.
				if (pointerAndDescription.length == 2) {
					this.descriptionField = pointerAndDescription[1];
				}
			}
			
			/**
			 * Get the value of the entry stored in pointerField as a long.
			 * @param object
			 * @return
			 * @throws CorruptDataException
			 * @throws MemoryAccessException
			 * @throws DataUnavailable
			 */
			private long getPointer(JavaObject object) throws CorruptDataException, MemoryAccessException, DataUnavailable {
				// Search up the class hierarchy for the field
				for (JavaClass cls = object.getJavaClass(); cls != null; cls = cls.getSuperclass()) {
					Iterator fields = new DTFJIterator(cls.getDeclaredFields(), getContext()); 
					while (fields.hasNext()) {
						JavaField field = (JavaField) fields.next();
						if (field.getName().equals(pointerField)) {
							return field.getLong(object);
						}
					}
					
				}
				throw new DataUnavailable();

			}
			
			/**
			 * Same upward search as getPointer, but for descriptionField, read as a string. A
			 * field that is not a string raises IllegalArgumentException, which ends the search
			 * and also becomes DataUnavailable.
			 */
			private String getDescription(JavaObject object) throws CorruptDataException, MemoryAccessException, DataUnavailable {
				JavaClass cls = object.getJavaClass();
				try {
					while (cls != null) {
						Iterator fields = new DTFJIterator(cls.getDeclaredFields(), getContext());
						while (fields.hasNext()) {
							JavaField field = (JavaField) fields.next();
							if (field.getName().equals(descriptionField)) {
								return field.getString(object);
							}
						}
						cls = cls.getSuperclass();
					}
				} catch (IllegalArgumentException e) {
					// The field is not a string
				}
				throw new DataUnavailable();
			}		
		}
		
		private Hashtable initTable(IAnalysisReport out)
		{
			// Loads NativePointers.properties, resolved relative to this class's package, into a
			// table from canonical class name to NativeRef. A missing resource makes
			// getResourceAsStream return null and Properties.load throw NullPointerException. In
			// that case, or on IOException, only a message is logged and the table comes back
			// empty; the stream is closed either way.
			Hashtable classesToInfo = new Hashtable();
			InputStream propsStream = null;
			try {
				propsStream = this.getClass().getResourceAsStream("NativePointers.properties");
				Properties nativePointerProps = new Properties();
				nativePointerProps.load(propsStream);

				Enumeration keys = nativePointerProps.keys();
				while (keys.hasMoreElements()) {
					String className = (String) keys.nextElement();
					String data = (String) nativePointerProps.get(className);
					NativeRef ref = new NativeRef(data.split(","));
					// Keys are canonicalized so they match the canonicalized class names that
					// scanHeapForPointers looks up.
					classesToInfo.put(OneJavaClass.makeCanonicalName(className), ref);
				}
			} catch (IOException e) {
				logMessage(IAnalyzerContext.LEVEL_DBDA_TOOL_MINOR, "NativePointers.properties not found, will not include information on pointers from Java heap to native heap", out);
			} catch (NullPointerException npe) {
				logMessage(IAnalyzerContext.LEVEL_DBDA_TOOL_MINOR, "NativePointers.properties not found, will not include information on pointers from Java heap to native heap", out);
			} finally {
				if (propsStream != null) {
					try {
						propsStream.close();
					} catch (IOException e) {
						// Nothing more to do here.
					}
				}
			}
			
			return classesToInfo;
			
		}
		
		public void scanHeapForPointers(IAnalysisReport out) {
			// Visits every object of every heap of the context's current runtime. For the object's
			// class and each superclass found in the table, it reads the native pointer and checks
			// it with checkValidAddress, so matches tag regions and misses join the unaccounted
			// list. It prints no section or counts of its own.
			Hashtable classesToInfo = initTable(out);
			
			JavaRuntime rt = getContext().getCurrentJavaRuntime();
			Iterator heapsLoc = new DTFJIterator(rt.getHeaps(), getContext());
			while (heapsLoc.hasNext()) {
				JavaHeap heap = (JavaHeap) heapsLoc.next();
				Iterator objects = new DTFJIterator(heap.getObjects(), getContext());
				while (objects.hasNext()) {
					try {
						JavaObject object = (JavaObject) objects.next();
						JavaClass cls = object.getJavaClass();
						JavaClass baseClss = cls;
						// Check the object's class and each of its superclasses against the table
						while (cls != null) {
							String className = OneJavaClass.makeCanonicalName(cls.getName());
							NativeRef ref = (NativeRef) classesToInfo.get(className);
							if (ref != null) {
								// A DataUnavailable, CorruptDataException or MemoryAccessException
								// from this point leaves the while loop through the outer catch,
								// so the object's remaining superclasses are not checked.
								long pointer = ref.getPointer(object);
    							String description = null;
    							if (ref.descriptionField != null) {
    								description = ref.getDescription(object);
    							}
    							if (description != null) {
    								description = " : " + description + " ( " + pointer + "  )";
    							} else {
    								description = "";
    							}
    							// Example: for an object of class B whose superclass A is in the
    							// table, with description value x and pointer 4096, the text
    							// becomes "B ( extends A ) : x ( 4096  )", using canonical class
    							// names. Without a description, it is just "B ( extends A )".
    							if (cls != baseClss) {
    								description = OneJavaClass.makeCanonicalName(baseClss.getName()) + " ( extends " + className + " )" + description;
    							} else {
    								description = className + description;
    							}
								try {
									// Only positive pointers are checked, so zero and values with
									// the top bit set are skipped. The reference type passed is
									// the description built above, and the details are the pointer
									// in hex.
									if (pointer > 0 && ! checkReferences.checkValidAddress(pointer, description,AddressFormatter.toHexString(pointer), out)) {
									}
								}
								catch (DTFJException e) {
									// ignored
								}
                            }
							cls = cls.getSuperclass();
						}
					} catch (CorruptDataException e) {
						// Skip this object and carry on.
					} catch (MemoryAccessException e) {
						// Skip this object and carry on.
					} catch (DataUnavailable e) {
						// The field was not found on this object; skip it.
					}
				} 
			}
			
			
		}
	}
	
		
	/**
	 * Gathered information on memory regions.
	 */
	private Regions regions;
	
	/**
	 * Created fresh by produceReport together with regions; every helper reports its lookups to
	 * this one instance.
	 */
	private CheckReferences checkReferences;
	
	/**
	 * Gathered information on libraries.
	 */
	private Libraries libraries;

	/**
	 * Gathered information on Java heap.
	 */
	private Heaps heaps;
	
	/**
	 * Gathered information on Java classes/class objects.
	 */
	private Classes classes;

	/**
	 * Gathered information on Java threads.
	 */
	private JavaThreads javaThreads;
	
	/**
	 * Gathered information on native threads.
	 */
	private NativeThreads nativeThreads;
	
	/**
	 * Gathered information on compiled methods.
	 */
	private CompiledMethods compiledMethods;
	
	/**
	 * Gathered information on Java bytecodes.
	 */
	private Bytecodes bytecodes;
	
	/**
	 * Gathered information on pointers from Java heap to the native heap.
	 */
	private NativePointers nativepointers;
	
	/**
	 * JavaRuntime being analyzed. 
	 */
	private JavaRuntime theJavaRuntime;
	
	/**
	 * Shared by every instance. Each option is declared once in the static block below with the
	 * value "enabled", and is read through checkGlobalOption using the class name plus a suffix,
	 * with true as the default.
	 */
	private static IReportOptions localOptions;

	static {
		localOptions = allocateReportOptions();
		localOptions.declareOption(NativeMemAnalysis_Common.class.getName() + ".libraries", "enabled", "Include information about libraries");
		localOptions.declareOption(NativeMemAnalysis_Common.class.getName() + ".heaps", "enabled", "Include information about Java heaps");
		localOptions.declareOption(NativeMemAnalysis_Common.class.getName() + ".javathreads", "enabled", "Include information about Java threads");
		localOptions.declareOption(NativeMemAnalysis_Common.class.getName() + ".nativethreads", "enabled", "Include information about native threads");
		localOptions.declareOption(NativeMemAnalysis_Common.class.getName() + ".compiled", "enabled", "Include information about compiled methods");
		localOptions.declareOption(NativeMemAnalysis_Common.class.getName() + ".listsections", "enabled", "Include detailed lists of sections");
		localOptions.declareOption(NativeMemAnalysis_Common.class.getName() + ".checkreferences", "enabled", "Check all memory references");
		localOptions.declareOption(NativeMemAnalysis_Common.class.getName() + ".printinvalidreferences", "enabled", "Print invalid memory references");
		localOptions.declareOption(NativeMemAnalysis_Common.class.getName() + ".bytecodes", "enabled", "Include information about bytecodes from methods");
		localOptions.declareOption(NativeMemAnalysis_Common.class.getName() + ".classes", "enabled", "Include information about class objects");
		localOptions.declareOption(NativeMemAnalysis_Common.class.getName() + ".nativeobjects", "enabled", "Include information about classes that contain native methods");
		localOptions.declareOption(NativeMemAnalysis_Common.class.getName() + ".nativepointers", "enabled", "Include information about pointers from the Java heap to the native heap");
	}

	public IAnalysisReport produceReport()
	{
		// Order matters here. regions and checkReferences must exist before any helper. All
		// category summaries must run before printKnownSummary. The detail lists and reference
		// scans must run before printRegionsDetails and printInvalidReferences, so those show
		// everything recorded.
		IAnalysisReport out = allocateReport(null);
		
		printReportInfoHeader(out);
		
		regions = new Regions();
		checkReferences = new CheckReferences();
		
		out.startSection("Overall summary of memory usage", "TAG_MAJORHEADING");
		regions.printRegionsSummary(out);
		regions.printFreeSummary(out);
		out.printLiteral("  ");
		
		// Each helper is created only when its option is on; the detail and scan stages below test
		// these fields for null to skip disabled categories.
		if (localOptions.checkGlobalOption(NativeMemAnalysis_Common.class.getName() + ".libraries", true)) {
			libraries = new Libraries();
			libraries.printLibrariesSummary(out);
		}
		else {
			logMessage(IAnalyzerContext.LEVEL_DBDA_TOOL_MINOR, "Libraries info omitted at this analysis level - re-run this report at analysis level 2 or greater to include this information", out);
		}

		if (localOptions.checkGlobalOption(NativeMemAnalysis_Common.class.getName() + ".heaps", true)) {
			heaps = new Heaps();
			heaps.printHeapsSummary(out);
		}
		else {
			logMessage(IAnalyzerContext.LEVEL_DBDA_TOOL_MINOR, "Heaps info omitted at this analysis level - re-run this report at analysis level 2 or greater to include this information", out);
		}
		
		if (localOptions.checkGlobalOption(NativeMemAnalysis_Common.class.getName() + ".nativethreads", true)) {
			nativeThreads = new NativeThreads();
			nativeThreads.printNativeThreadsSummary(out);
		}
		else {
			logMessage(IAnalyzerContext.LEVEL_DBDA_TOOL_MINOR, "Native threads info omitted at this analysis level - re-run this report at analysis level 2 or greater to include this information", out);
		}
		
		if (localOptions.checkGlobalOption(NativeMemAnalysis_Common.class.getName() + ".javathreads", true)) {
			javaThreads = new JavaThreads();
			javaThreads.printJavaThreadsSummary(out);
		}
		else {
			logMessage(IAnalyzerContext.LEVEL_DBDA_TOOL_MINOR, "Java threads info omitted at this analysis level - re-run this report at analysis level 2 or greater to include this information", out);
		}
		
		if (localOptions.checkGlobalOption(NativeMemAnalysis_Common.class.getName() + ".compiled", true)) {
			compiledMethods = new CompiledMethods();
			compiledMethods.printCompiledMethodsSummary(out);
		}
		else {
			logMessage(IAnalyzerContext.LEVEL_DBDA_TOOL_MINOR, "Compiled methods info omitted at this analysis level - re-run this report at analysis level 2 or greater to include this information", out);
		}
		
		if (localOptions.checkGlobalOption(NativeMemAnalysis_Common.class.getName() + ".bytecodes", true)) {
			bytecodes = new Bytecodes();
			bytecodes.printBytecodesSummary(out);
		}
		else {
			logMessage(IAnalyzerContext.LEVEL_DBDA_TOOL_MINOR, "Bytecodes info omitted at this analysis level - re-run this report at analysis level 2 or greater to include this information", out);
		}

		if (localOptions.checkGlobalOption(NativeMemAnalysis_Common.class.getName() + ".classes", true)) {
			classes = new Classes();
			classes.printClassesSummary(out);
		}
		else {
			logMessage(IAnalyzerContext.LEVEL_DBDA_TOOL_MINOR, "Classes info omitted at this analysis level - re-run this report at analysis level 2 or greater to include this information", out);
		}

		// The heap scan runs inside the summary section but prints nothing itself; its misses
		// appear only later, in printInvalidReferences.
		if (localOptions.checkGlobalOption(NativeMemAnalysis_Common.class.getName() + ".nativepointers", true)) {
			nativepointers = new NativePointers();
			nativepointers.scanHeapForPointers(out);
		}
		else {
			logMessage(IAnalyzerContext.LEVEL_DBDA_TOOL_MINOR, "Native pointer info omitted at this analysis level - re-run this report at analysis level 2 or greater to include this information", out);
		}

		out.printLiteral("  ");
		regions.printKnownSummary(out);
		out.endSection();		

		// Print out all the rest of the information if needed
		
		// Count how many sections of each type were omitted because of analysis level
		// (so we can tell the user that they may want to re-run at a higher level)
		int countOmitted = 0;
		
		// countOmitted counts disabled detail groups. listsections is tested twice, so turning off
		// only that option gives 2; any nonzero value prints one closing hint.
		if (localOptions.checkGlobalOption(NativeMemAnalysis_Common.class.getName() + ".listsections", true)) {
			if (libraries != null) {
				libraries.printLibrariesDetails(out);
			}
			if (heaps != null) {
				heaps.printHeapsDetails(out);
			}
			if (nativeThreads != null) {
				nativeThreads.printNativeThreadsDetails(out);
			}
			if (javaThreads != null) {
				javaThreads.printJavaThreadsDetails(out);
			}
			if (bytecodes != null) {
				bytecodes.printBytecodesDetails(out);
			}
		}
		else {
			countOmitted++;
		}
		
		// printScanClassesResults calls initialize again, which returns at once because the
		// summary already ran the class scan.
		if (localOptions.checkGlobalOption(NativeMemAnalysis_Common.class.getName() + ".checkreferences", true)) {
			if (nativeThreads != null) {
				nativeThreads.scanNativeThreadsReferences(out);
			}
			if (javaThreads != null) {
				javaThreads.scanJavaThreadsReferences(out);
			}			
			if (compiledMethods != null) {
				compiledMethods.scanCompiledMethodsReferences(out);
			}	
			if (classes != null) {
				classes.printScanClassesResults(out);
			}
		}
		else {
			countOmitted++;
		}
		
		// Then the list of regions and of unaccounted for memory references
		if (localOptions.checkGlobalOption(NativeMemAnalysis_Common.class.getName() + ".listsections", true)) {
			// Printed after the scans so each region's content summary includes every reference
			// type recorded. The invalid list also requires printinvalidreferences, the same
			// option that decides whether misses were stored at all.
			regions.printRegionsDetails(out);
			if (localOptions.checkGlobalOption(NativeMemAnalysis_Common.class.getName() + ".printinvalidreferences", true)) {
				checkReferences.printInvalidReferences(out);
			}
		}
		else {
			countOmitted++;
		}

		if (localOptions.checkGlobalOption(NativeMemAnalysis_Common.class.getName() + ".nativeobjects", true)) {
			// Embeds the native objects report for the same runtime under a major heading.
			printEmbeddedReport(out, "Objects that contain native methods (excluding java/lang/*)", ListNativeObjects.class.getName(), theJavaRuntime, "TAG_MAJORHEADING");
		}
		else {
			countOmitted++;
		}
		
		if (countOmitted > 0) {
			out.printLiteral( "  ");
			logMessage(IAnalyzerContext.LEVEL_DBDA_TOOL_MINOR, "Some additional detailed information has been omitted at this analysis level - re-run this report at a higher analysis level to include this information", out);
		}
		
		return out;
	}
	
	/**
	 * Print out the information for a list of sections. 
	 * 
	 * Performs some basic checks on each section.
	 * 
	 * @param out IReport object to write to
	 * @param list list of sections
	 * @param title title of these sections
	 * @param type descriptor of these sections for the type column 
	 */
	private void printSectionsList(IAnalysisReport out, SectionsTableBase list, String title, String type)
	{
		int countTotalSections = 0;
		int countInvalidSections = 0;
		int countSectionsInHeap = 0;
		
		out.startSection(title, "TAG_MAJORHEADING");
		try {
			Iterator it = list.getAllSections();
			while (it.hasNext()) {
				try {
					OneImageSection ois = (OneImageSection) it.next();
				
					countTotalSections++;
					out.printIdent(ois.getParent());
					if ( ! ois.isNull()) {
						boolean valid = checkReferences.checkValidSection(ois, type, ois.getAnnotation(),out);
						if ( !valid ) {
							countInvalidSections++;
						}
						if (heaps != null && heaps.allJavaHeaps.findContainingSection(ois) != null) {
							countSectionsInHeap++;
						}
					}
				}
				catch (DTFJException ex ) {
					// A failure on one section is logged and the loop continues. A failure getting
					// the iterator is caught by the outer block, which skips the totals.
					logExceptionMessage(type, ex, out);
				}
			}
			out.printField("Total number of sections", countTotalSections);
			out.printField("Invalid sections found", countInvalidSections);
			if (heaps != null) {
				out.printField("Sections inside a Java heap", countSectionsInHeap);
			}
		}
		catch (DTFJException ex) {
			logExceptionMessage(title, ex, out);
		}
		out.endSection();
	}

	
}
