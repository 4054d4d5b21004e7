/*
 * Measures java.nio byte buffer use in the current Java runtime by scanning heap objects for three
 * bookkeeping classes and summing the size field each one carries. Deallocator and Unmapper
 * objects count as direct buffers and HeapByteBuffer objects as heap buffers. The static pageSize
 * field of java.nio.Bits, when found, gives an overhead estimate of one page per direct buffer.
 * findByteBuffers fills the instance totals, and doAnalysis and produceReport each call it first.
 * doAnalysis returns name=value strings whose names match the rules defined in the constructor;
 * produceReport writes readable sections.
 */
package com.ibm.dtfj.analyzer.jvm.memory;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyze;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.helpers.OneJavaClass;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;

public class ByteBufferStats extends AnalyzerBase implements IReport, IAnalyze {

	/**
	 * Maps a canonical class name to the field holding its buffer size; counting another class
	 * needs an entry here as well as a name check in findByteBuffers.
	 */
	private static Hashtable bufferClassToFieldNames = new Hashtable();
	private static final String DIRECTMAPPEDBUFFERCLASS = "java.nio.DirectByteBuffer$Deallocator";
	private static final String DIRECTUNMAPPEDBUFFERCLASS = "sun.nio.ch.FileChannelImpl$Unmapper";
	private static final String HEAPBUFFERCLASS = "java.nio.HeapByteBuffer";
	/**
	 * -1 means the Bits page size has not been found; the overhead then reads as zero and the
	 * native heap lines are left out of the report.
	 */
	private int pageSize = -1;
	private static final String PAGESIZECLASS = "java.nio.Bits";
	private static final String PAGESIZEFIELD = "pageSize";

	static {
		bufferClassToFieldNames.put(DIRECTMAPPEDBUFFERCLASS, "capacity"); //$NON-NLS-1$
		bufferClassToFieldNames.put(DIRECTUNMAPPEDBUFFERCLASS, "size"); //$NON-NLS-1$
		bufferClassToFieldNames.put(HEAPBUFFERCLASS, "capacity"); //$NON-NLS-1$
	}

	long totalHeapByteBufferSpace = 0;
	int totalHeapByteBuffers = 0;
	/**
	 * Starting values for the running minimum and maximum, which are printed only when more than
	 * one buffer of that kind was seen.
	 */
	long minHeapByteBuffer = Integer.MAX_VALUE;
	long maxHeapByteBuffer = 0;

	long totalDirectByteBufferSpace = 0;
	int totalDirectByteBuffers = 0;
	long minDirectByteBuffer = Integer.MAX_VALUE;
	long maxDirectByteBuffer = 0;
	

    /**
     * Each rule pairs an error line with a threshold line; 10485760 is 10 * 1024 * 1024 bytes, and
     * the names on the left match keys produced by doAnalysis.
     */
    private static String anyAbove10Mb[] = {
        "errors\t\t\t\t\t\t> 0\t\t\tERROR",
        "totalByteBufferSpace\t\t> 10485760\tTRUE"
    };
	
    private static String directAbove10Mb[] = {
        "errors\t\t\t\t\t\t> 0\t\t\tERROR",
        "totalDirectByteBufferSpace\t> 10485760\tTRUE"
    };
    
    private static String alignmentOverHeadAbove10Mb[] = {
        "errors\t\t\t\t\t\t> 0\t\t\tERROR",
        "totalDirectByteBufferAlignmentOverhead\t> 10485760\tTRUE"
    };
    
    private static String nativeAbove10Mb[] = {
        "errors\t\t\t\t\t\t> 0\t\t\tERROR",
        "totalNativeSpace\t\t\t> 10485760\tTRUE"
    };
    
    private static String heapAbove10Mb[] = {
        "errors\t\t\t\t\t\t> 0\t\t\tERROR",
        "totalHeapByteBufferSpace\t> 10485760\tTRUE"
    };
    
	public ByteBufferStats() {
		defineRule("anyAbove10Mb", anyAbove10Mb);
		defineRule("nativeAbove10Mb", nativeAbove10Mb);
		defineRule("directAbove10Mb", directAbove10Mb);
		defineRule("alignmentOverHeadAbove10Mb", alignmentOverHeadAbove10Mb);
		defineRule("heapAbove10Mb", heapAbove10Mb);
	}

	public String getShortDescription() {
		String desc = getString("DBDA_ByteBufferStats_shortDescription"); //$NON-NLS-1$
		return MessageFormat.format(desc, "java.nio.ByteBuffer"); //$NON-NLS-1$
	}

	/**
	 * Results come in a fixed order. totalNativeSpace adds the page overhead to the direct space:
	 * 2 buffers of 1000 bytes with a 4096-byte page give 8192 + 2000 = 10192.
	 */
	public String[] doAnalysis() {
		findByteBuffers();
		String [] ret = new String[8];
		ret[0] = "errors=" + getTotalErrors();
		ret[1] = "totalByteBufferSpace=" + getTotalByteBufferSpace();
		ret[2] = "totalDirectByteBuffers=" + getTotalDirectByteBuffers();
		ret[3] = "totalDirectByteBufferSpace=" + getTotalDirectByteBufferSpace();
		ret[4] = "totalHeapByteBuffers=" + getTotalHeapByteBuffers();
		ret[5] = "totalHeapByteBufferSpace=" + getTotalHeapByteBufferSpace();
		ret[6] = "totalDirectByteBufferAlignmentOverhead=" + getTotalOverheadBytes();
		ret[7] = "totalNativeSpace=" + (getTotalOverheadBytes() + getTotalDirectByteBufferSpace());
		return ret;
	}

	public IAnalysisReport produceReport() {
		IAnalysisReport report = allocateReport();

		findByteBuffers();

		report.startSection("java.nio.ByteBuffer Statistics"); //$NON-NLS-1$

		//Direct Byte Buffers
		report.startSection("Direct ByteBuffers (ByteBuffers using native heap)"); //$NON-NLS-1$
		report.printField("Total Direct ByteBuffers Used", getTotalDirectByteBuffers()); //$NON-NLS-1$
		// Largest, smallest and mean appear only for two or more buffers, and the native heap
		// lines only when a page size was found.
		if (getTotalDirectByteBuffers()> 0) {
			if (getTotalDirectByteBuffers() > 1) {
				report.printField("Largest Direct ByteBuffer (Bytes)", //$NON-NLS-1$
						getMaxDirectByteBuffer());
				report.printField("Smallest Direct ByteBuffer (Bytes)", //$NON-NLS-1$
						getMinDirectByteBuffer());
				// Integer division, so 3 buffers totalling 10 bytes show a mean of 3.
				report.printField("Mean Direct ByteBuffer Size (Bytes)", //$NON-NLS-1$
						getTotalDirectByteBufferSpace() / getTotalDirectByteBuffers());
			}
			if (pageSize != -1) {
				report.printField("Total native heap allocated (including overhead)", //$NON-NLS-1$
						getTotalOverheadBytes() + getTotalDirectByteBufferSpace());
				report.printField("Total native heap directly used by DirectByteBuffers", getTotalDirectByteBufferSpace()); //$NON-NLS-1$
				report.printField("DirectByteBuffer Overhead (bytes)", getTotalOverheadBytes()); //$NON-NLS-1$
				// Overhead share of all native space, truncated to a whole percent: 8192 bytes of
				// overhead with 8192 bytes of direct space give 0.5, printed as 50%.
				int overHeadPercentage = (int) (((double) getTotalOverheadBytes() / (getTotalOverheadBytes() + getTotalDirectByteBufferSpace())) * 100);
				report.printField("Percent Overhead (Overhead / Total Space Allocated)", overHeadPercentage + "%"); //$NON-NLS-1$
				report.printField("Page size in Bytes", pageSize); //$NON-NLS-1$
			} 
		}
		
		report.endSection();
		
		report.startSection("Heap ByteBuffers (ByteBuffers using java heap)"); //$NON-NLS-1$
		report.printField("Total Heap ByteBuffers Used", getTotalHeapByteBuffers()); //$NON-NLS-1$
		if ( getTotalHeapByteBuffers() > 0 ) {			
			report.printField("Total Heap Used (Bytes)", getTotalHeapByteBufferSpace()); //$NON-NLS-1$
			if (getTotalHeapByteBuffers() > 1) {
				report.printField("Largest Heap Byte Buffer (Bytes)", //$NON-NLS-1$
						getMaxHeapByteBuffer());
				report.printField("Smallest Heap Byte Buffer (Bytes)", //$NON-NLS-1$
						getMinHeapByteBuffer());
				report.printField("Mean Heap Byte Buffer Size (Bytes)", //$NON-NLS-1$
						getTotalHeapByteBufferSpace() / getTotalHeapByteBuffers());
			}
		}
		report.endSection();
		
		report.endSection();
		return report;
	}

	/**
	 * Counts and sums are reset so repeated calls don't add up. pageSize is reread from its own
	 * field, so a page size found by an earlier call is not overwritten.
	 */
	private void findByteBuffers() {

		totalDirectByteBuffers = 0;
		totalDirectByteBufferSpace = 0;
		totalHeapByteBuffers = 0;
		totalHeapByteBufferSpace = 0;
		pageSize = getPageSize();
		
		JavaRuntime rt = getContext().getCurrentJavaRuntime();

		// For each heap, the class loaders are searched for java.nio.Bits before that heap's
		// objects are read; once pageSize is set, later searches leave it alone.
		Iterator heaps = buildSafeIterator(rt.getHeaps());
		while (heaps.hasNext()) {
			JavaHeap heap = (JavaHeap) heaps.next();

			Iterator loaders = buildSafeIterator(rt.getJavaClassLoaders());
			while (loaders.hasNext()) {
				JavaClassLoader cl = (JavaClassLoader) loaders.next();

				Iterator classes = buildSafeIterator(cl.getDefinedClasses());
				while (classes.hasNext()) {

					// A class that cannot be read is skipped and the search goes on with the next
					// one.
					try {
						JavaClass cls = (JavaClass) classes.next();
						String className = OneJavaClass.makeCanonicalName(cls.getName());
						// pageSize is a static field, so no object is passed; the canonical name
						// is compared with the dotted class name.
						if (className.equals(PAGESIZECLASS) && (pageSize == -1)) {
							pageSize = (int) getIntFieldValue(cls, null, PAGESIZEFIELD);
						}
					} catch (CorruptDataException e) {
					} catch (MemoryAccessException e) {
					} catch (DataUnavailable e) {
					} catch (NullPointerException e) {
					}
				}
			}

			Iterator objects = buildSafeIterator(heap.getObjects());
			while (objects.hasNext()) {
				// A read failure on one object drops that object and the scan moves to the next.
				try {
					JavaObject object = (JavaObject) objects.next();
					String className = OneJavaClass.makeCanonicalName(object.getJavaClass().getName());
					if (className != null) {

						// Both direct classes are counted together, each reading the size field
						// named for it in the map.
						if (className.equals(DIRECTMAPPEDBUFFERCLASS) || className.equals(DIRECTUNMAPPEDBUFFERCLASS)) {
							if(totalDirectByteBuffers == 0){
							}
							// The count is raised before the size is read, so an object whose size
							// cannot be read still counts but adds no space.
							totalDirectByteBuffers++;
							long size = getIntFieldValue(object.getJavaClass(), object, (String) bufferClassToFieldNames.get(className));
							totalDirectByteBufferSpace = totalDirectByteBufferSpace + size;
							minDirectByteBuffer = Math.min(size, minDirectByteBuffer);
							maxDirectByteBuffer = Math.max(size, maxDirectByteBuffer);
						}

						if (className.equals(HEAPBUFFERCLASS)) {
							if(totalHeapByteBuffers == 0){
							}
							totalHeapByteBuffers++;
							long size = getIntFieldValue(object.getJavaClass(), object, (String) bufferClassToFieldNames.get(className));
							totalHeapByteBufferSpace = totalHeapByteBufferSpace + size;
							minHeapByteBuffer = Math.min(size, minHeapByteBuffer);
							maxHeapByteBuffer = Math.max(size, maxHeapByteBuffer);
						}
					}
				} catch (CorruptDataException e) {
				} catch (MemoryAccessException e) {
				} catch (DataUnavailable e) {
				} catch (NullPointerException e) {
				}
			}
		}
	}

	/**
	 * Walks from the given class up through its superclasses and reads the first declared field
	 * with that name as a long; object is null for a static field. If no class in the chain
	 * declares it, DataUnavailable is thrown, and the callers' catches turn that into skipping the
	 * class or object.
	 */
	private long getIntFieldValue(JavaClass cls, JavaObject object, String fieldName) throws CorruptDataException, MemoryAccessException, DataUnavailable {

		while (cls != null) {
			Iterator fields = buildSafeIterator(cls.getDeclaredFields());
			while (fields.hasNext()) {
				JavaField field = (JavaField) fields.next();
				if (field.getName().equals(fieldName)) {
					return field.getLong(object);
				}
			}
			cls = cls.getSuperclass();
		}
		throw new DataUnavailable();
	}
	
	/**
	 * Prints to standard error each class from the object's own class up through its superclasses,
	 * with that class's declared field names.
	 */
	private void listFields(JavaObject object) throws CorruptDataException, MemoryAccessException, DataUnavailable {
		JavaClass cls = object.getJavaClass();
		while (cls != null) {
			System.err.println("Fields for " + cls.getName());
			Iterator fields = buildSafeIterator(cls.getDeclaredFields());
			while (fields.hasNext()) {
				JavaField field = (JavaField) fields.next();
				System.err.println(field.getName());
			}
			cls = cls.getSuperclass();
		}
	}

	private long getTotalHeapByteBufferSpace(){
		return totalHeapByteBufferSpace;
	}
	
	private long getTotalDirectByteBufferSpace(){
		return totalDirectByteBufferSpace;
	}
	
	/**
	 * Direct plus heap space, reported as totalByteBufferSpace for the anyAbove10Mb rule.
	 */
	private long getTotalByteBufferSpace(){
		return totalDirectByteBufferSpace + totalHeapByteBufferSpace;
	}
	
	private int getTotalHeapByteBuffers(){
		return totalHeapByteBuffers;
	}
	
	private int getTotalDirectByteBuffers(){
		return totalDirectByteBuffers;
	}
	
	private long getMinHeapByteBuffer(){
		return minHeapByteBuffer;
	}

	private long getMaxHeapByteBuffer(){
		return maxHeapByteBuffer;
	}
	
	private long getMinDirectByteBuffer(){
		return minDirectByteBuffer;
	}
	
	private long getMaxDirectByteBuffer(){
		return maxDirectByteBuffer;
	}
	
	private int getPageSize(){
		return pageSize;
	}
	
	/**
	 * One page per direct buffer, so 3 buffers with a 4096-byte page give 12288; zero when no page
	 * size was found.
	 */
	private long getTotalOverheadBytes(){
		if (getPageSize() == -1) {
			return 0;
		}
		return getPageSize() * getTotalDirectByteBuffers();
	}

}
