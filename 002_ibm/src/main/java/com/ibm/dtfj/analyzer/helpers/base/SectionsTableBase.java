package com.ibm.dtfj.analyzer.helpers.base;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.helpers.OneImageSection;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageSection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * This is a utility class which can be used for quickly finding the section
 * of memory which contains a given address.
 *
 */
public abstract class SectionsTableBase extends SimpleAnalyzerBean {

	// Raise the caching priority to 10
	public int getCachingPriority() {return 10;}

	/**
	 * Count and size include sections with no base address, even though those are never indexed.
	 * The count can therefore exceed the number of sections returned by getAllSections().
	 */
	private int allSectionsCount = 0;
	private long allSectionsSize = 0L;
	private InitializationHelper childInitializationHelper = null;
	
	/**
	 * Set the InitializationHelper for the children of this analyzer. This
	 * instance may be null.
	 *
	 * @param childInitializationHelper the InitializationHelper for children
	 */
	protected void setChildInitializationHelper(InitializationHelper childInitializationHelper) {
		// The child helper may be set only once.
		assert this.childInitializationHelper == null;
		this.childInitializationHelper = childInitializationHelper;
	}
	
	private InitializationHelper initializationHelper = new InitializationHelper(this) {
		public void initialize() throws DTFJException {
			// With no sections added, the array is empty and every lookup returns null.
			if (sectionsTable == null) {sectionsTable = new ArrayList();}  // Handle empty sections table
			// Children are initialized before the array is built and sorted.
			if (childInitializationHelper != null) {
				childInitializationHelper.checkInitialization();           // Initialize any children first
			}
			// Convert the ArrayList into an array
			sectionsTableArray = (SectionsTableEntry[]) sectionsTable.toArray(new SectionsTableEntry[0]);
			// Binary search in findContainingSection depends on this ascending order by base
			// address.
			Arrays.sort(sectionsTableArray);
			// Now wrap the array in a list to ensure that the list cannot be modified
			// by code outside this class (such behaviour would cause a catastrophic
			// failure of the binary search).
			sectionsTable = Arrays.asList(sectionsTableArray);
			// Ensure that we set this
			initializationHelper.setInitialized();
		}
	};
	
	
	/**
	 * Ordering uses only the base address. Entries with equal bases compare equal, so a search may
	 * land on either of them.
	 */
	private class SectionsTableEntry implements Comparable {
		long base;
		OneImageSection section;
		public int compareTo(Object o) {
			SectionsTableEntry otherEntry = (SectionsTableEntry) o;
			if (this.base<otherEntry.base) {return -1;}
			if (this.base>otherEntry.base) {return 1;}
			return 0;
		}
	}
	
	private class SectionsTableIterator implements Iterator {
		/**
		 * Built over sectionsTable when the iterator is constructed. getAllSections() initializes
		 * first, so this is always the fixed sorted list.
		 */
		private Iterator it = sectionsTable.iterator();
		public boolean hasNext() {return it.hasNext();}
		public Object next() {
			SectionsTableEntry entry = (SectionsTableEntry) it.next();
			return (Object) entry.section;
		}
		public void remove() {throw new UnsupportedOperationException();}
	}

	
	// List which accumulates the sections as they are found; replaced by a fixed-size view of the sorted array once initialized
	private List sectionsTable = null;
	// Sorted array of elements which describe the sections, for use in binary-search mode
	private SectionsTableEntry[] sectionsTableArray = null;
	
	/**
	 * Add another section to the SectionsTable table
	 *
	 * @param ois the OneImageSection to be added
	 * @throws DTFJException
	 */
	protected void initializeOneSection(OneImageSection ois) throws DTFJException {
		// Adding after initialization is refused because the entry would never reach the sorted
		// array.
		if (this.initializationHelper.isInitialized()) {
			throw new IllegalStateException("Attempt to add a section after the initialization has completed");
		}
		if (sectionsTable == null) {sectionsTable = new ArrayList();}  // Handle empty sections table
		ImageSection s = (ImageSection) ois.getParent();
		allSectionsCount++;               // Note - count and size are calculated in one place
		allSectionsSize += s.getSize();   // Note - count and size are calculated in one place
		SectionsTableEntry entry = new SectionsTableEntry();
		ImagePointer base = s.getBaseAddress();
		if (base != null) {
			entry.base    = base.getAddress();  // Sections without a base address are not indexed
			entry.section = ois;
			sectionsTable.add(entry);
		}
	}
	
	/**
	 * Add another section to the SectionsTable table
	 *
	 * @param s the ImageSection to be added
	 * @throws DTFJException
	 */
	protected void initializeOneSection(ImageSection s) throws DTFJException {
		OneImageSection ois = OneImageSection.getInstance(getContext(), s);
		initializeOneSection(ois);
	}
	
	/**
	 * @return the number of sections in all
	 */
	public int getAllSectionsCount() throws DTFJException {
		initializationHelper.checkInitialization();
		return allSectionsCount;
	}
	
	/**
	 * @return the length of all sections as a number of bytes
	 */
	public long getAllSectionsSize() throws DTFJException {
		initializationHelper.checkInitialization();
		return allSectionsSize;
	}
	/**
	 * @return the length of all sections, as a number of bytes or kilobytes
	 */
	public String getAllSectionsSizeAsString() throws DTFJException {
		long size = getAllSectionsSize();
		// Kilobytes are truncated: 1536 gives "1 KB", and 1023 gives "1023 bytes".
		if (size<1024) {
			return size + " bytes";
		} else {
			return (size/1024) + " KB";
		}
	}
	
	/**
	 * Find the section which contains a given pointer (if any)
	 *
	 * @param ptr the pointer
	 * @return the section, or null if no such section can be found
	 * @throws DTFJException
	 */
	public OneImageSection findContainingSection(ImagePointer ptr) throws DTFJException {
		initializationHelper.checkInitialization();
		SectionsTableEntry target = new SectionsTableEntry();
		target.base = ptr.getAddress();
		int index = Arrays.binarySearch(sectionsTableArray, target);
		// A miss selects the entry with the greatest base below the address. With bases 0x1000 and
		// 0x3000, searching for 0x2000 returns -2 (insertion point 1), so the index becomes 0. An
		// address below every base yields -1 and returns null.
		if (index < 0) {index = -index-2;}
		if (index < 0) {return null;}
		OneImageSection container = sectionsTableArray[index].section;
		// The nearest lower section may end before the pointer, so the range is checked
		// explicitly.
		if (container != null && container.isPointerInRange(ptr)) {
			return container;
		} else {
			return null;
		}
	}
	
	/**
	 * Find the section which contains a given address (if any)
	 *
	 * @param addr the value of the pointer (i.e. the address within the core)
	 * @return the section, or null if no such section can be found
	 * @throws DTFJException
	 */
	public OneImageSection findContainingSection(long addr) throws DTFJException {
		initializationHelper.checkInitialization();
		SectionsTableEntry target = new SectionsTableEntry();
		target.base = addr;
		int index = Arrays.binarySearch(sectionsTableArray, target);
		// Same mapping as for pointers: -(insertionPoint+1) becomes insertionPoint-1.
		if (index < 0) {index = -index-2;}
		if (index < 0) {return null;}
		OneImageSection container = sectionsTableArray[index].section;
		if (container != null && container.isAddressInRange(addr)) {
			return container;
		} else {
			return null;
		}
	}
	
	/**
	 * Find the section which contains a given section (if any)
	 *
	 * @param ois the section to be tested
	 * @return the containing section, or null if no such section can be found
	 * @throws DTFJException
	 */
	public OneImageSection findContainingSection(OneImageSection ois) throws DTFJException {
		initializationHelper.checkInitialization();
		ImageSection s = (ImageSection) ois.getParent();
		// Only the section starting at or below the other section's base is considered. Full
		// containment is then checked by isOtherSectionInRange.
		OneImageSection container = this.findContainingSection(s.getBaseAddress());
		if (container != null && container.isOtherSectionInRange(ois)) {
			return container;
		} else {
			return null;
		}
	}
	
	/**
	 * Get an iterator which returns all sections that have a base address,
	 * in order of base address
	 *
	 * @return the iterator
	 * @throws DTFJException
	 */
	public Iterator getAllSections() throws DTFJException {
		initializationHelper.checkInitialization();
		return new SectionsTableIterator();
	}
	

}
