package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IMessageLogger;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.image.MemoryAccessException;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.zip.CRC32;

/**
 * Analyzer for a single memory section, with optional annotations and
 * a summary of known references into it.
 */
public class OneImageSection extends SimpleAnalyzerBean {
	private ImageSection theImageSection;
	/**
	 * Caching priority of this analyzer
	 */
	public int getCachingPriority() {
		return 10;
	}
	
	/**
	 * Return an instance of this analyzer bean, with parameters specified, 
	 * from the system instance cache
	 * @param context
	 * @return
	 */
	public static OneImageSection getInstance(IAnalyzerContext context, ImageSection parent) {
		return (OneImageSection)getInstance(context, OneImageSection.class.getName(), parent);
	}

	public void setParent(Object parent) {
		assert(theImageSection == null);
		super.setParent(parent);
		theImageSection = (ImageSection)parent;
	}
	
	/**
	 * Substitute the section this analyzer reports on
	 * @param newParent
	 */
	protected void substituteParent(ImageSection newParent) {
		super.setParent(newParent);
		theImageSection = newParent;	
	}
	
	private static IReportOptions localOptions = allocateReportOptions();
	static {
	localOptions.declareOption(OneImageSection.class.getName() + ".ident.details", "disabled", "");
	localOptions.declareOption(OneImageSection.class.getName() + ".ident.annotation", "enabled", "");
	}

	// --- helper methods for unexpected annotations ---
	private String annotation = null;
	/**
	 * Null means no reference was ever added, and printContentSummary then prints "(none)".
	 */
	private Hashtable contentSummary = null; // use it in a lazy manner
	
	/**
	 * Returns true if the pointer lies inside this section's boundaries
	 * @param ptr
	 * @return
	 */
	public boolean isPointerInRange(ImagePointer ptr) {
		long addr = ptr.getAddress();
		long base = theImageSection.getBaseAddress().getAddress();
		long size = theImageSection.getSize();
		// The range is half-open, [base, base+size). With base 0x1000 and size 0x100, 0x10FF is
		// inside and 0x1100 is not. A zero-size section contains no address.
		if ((addr >= base) && (addr < base + size)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true if the address lies inside this section's boundaries
	 * @param addr
	 * @return
	 */
	public boolean isAddressInRange(long addr) {
		long base = theImageSection.getBaseAddress().getAddress();
		long size = theImageSection.getSize();
		if ((addr >= base) && (addr < base + size)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns true if otherSection is in range, false if no intersection exists, raises AnalyzerException if there is a contradiction
	 * (the sections intersect, but none is included in the other)
	 * @param otherSection
	 * @return
	 * @throws DTFJException
	 */
	public boolean isOtherSectionInRange(ImageSection otherSection)
			throws DTFJException {
		ImagePointer otherBase, otherEnd;
		otherBase = otherSection.getBaseAddress();
		// The end is the last byte, inclusive. A zero-size section uses its base as its end, so it
		// counts as in range when its base is inside.
		if (otherSection.getSize() > 0) {			
			otherEnd = otherBase.add(otherSection.getSize() - 1);
		} else {
			otherEnd = otherBase;
		}
		if (isPointerInRange(otherBase)) {
			if (isPointerInRange(otherEnd)) {
				return true;
			} else {
				// Base inside and end outside. If the other section starts after our base, it
				// straddles our end: with ours at 0x1000 size 0x100, other 0x1080 size 0x100
				// throws. If it starts at our base and is longer, the result is false.
				if (otherBase.getAddress() > theImageSection.getBaseAddress().getAddress()) {
					logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MINOR,"One section partially overlaps another section: s1={0} s2={1}",new Object[]{new Long(theImageSection.getBaseAddress().getAddress()), new Long(otherBase.getAddress()) }, null);
					throw new AnalyzerException("One section partially overlaps another section");
				} else {
					return false;
				}
			}
		} else {
			// The end is inside but the base is below ours, so it straddles our start. With both
			// ends outside the result is false, even when the other section encloses this one.
			if (isPointerInRange(otherEnd)) {
			logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MINOR,"One section partially overlaps another section: s1={0} s2={1}",new Object[]{new Long(theImageSection.getBaseAddress().getAddress()), new Long(otherBase.getAddress()) }, null);
			throw new AnalyzerException("One section partially overlaps another section");
			} else {
				return false;
			}
		}
	}

	/**
	 * Returns true if otherSection is in range, false if no intersection exists, raises AnalyzerException if there is a contradiction
	 * (the sections intersect, but none is included in the other)
	 * @param otherSection
	 * @return
	 * @throws DTFJException
	 */
	public boolean isOtherSectionInRange(OneImageSection otherSection)
			throws DTFJException {
		// The parent of a OneImageSection is its ImageSection.
		ImageSection s = (ImageSection)otherSection.getParent();
		return isOtherSectionInRange(s);
	}

	
	/**
	 * Add an annotation to this section
	 * @param annotation
	 */
	public void setAnnotation(String annotation) {
		// Annotations accumulate. For example, "heap" then "stack" gives "heap+++stack".
		if (this.annotation != null) {
			this.annotation = this.annotation + "+++" + annotation;
		} else {
			this.annotation = annotation;
		}
	}
	
	/**
	 * Return an annotation for this section (generate one if none present)
	 */
	public String getAnnotation() {
		// A null name does not reach the catch; concatenation yields "Raw name: null". Only a
		// missing section does.
		if (annotation == null) try {
			return "Raw name: " + theImageSection.getName();
		} catch (java.lang.NullPointerException e) {
			return "Section name was null";
		} else {
		return annotation;
		}
	}

	/**
	 * A mutable counter, so repeat items are incremented in place without another put.
	 */
	private class ItemCount {
		int val;
	}
	
	public void addToContentSummary(String item) {
		if (contentSummary == null) {
			contentSummary = new Hashtable(); // create it only when needed
		}
		ItemCount count = (ItemCount)contentSummary.get(item);
		if (count == null) {
			count = new ItemCount();
			count.val = 1;
			contentSummary.put(item,count);
		} else {
			count.val++;
		}
		
	}
	
	public void printContentSummary(IAnalysisReport out) {
		out.startSection();
		if (contentSummary == null) {
			out.startFormatSection("FORMAT_VERBATIM");
			out.printLiteral("Known references: ");
			out.printLiteral("(none)");
			out.endSection();
		} else {

			String[] entries = (String[]) contentSummary.keySet().toArray(
					new String[0]);
			// Sorting gives a stable alphabetical order of reference types.
			Arrays.sort(entries);
			for (int i = 0; i < entries.length; i++) {
				ItemCount count = (ItemCount) contentSummary.get(entries[i]);
				out.startSection();
				out.startFormatSection("FORMAT_VERBATIM");
				out.printLiteral("Known references: ");
				out.printField("Reference type", entries[i]);
				out.printLiteral(" (");
				out.printField("Reference count", count.val);
				out.printLiteral(" references)");
				out.endSection();
				out.endSection();
			}
		}
		out.endSection();
	}

	/**
	 * Return size as a string: below 1024 in bytes, otherwise in whole KB
	 * (e.g.: "1021 KB"), without rounding
	 * @return
	 */
	public String getSizeAsString() {
		long size = theImageSection.getSize();
		if (size < 1024) {
			return size + " bytes";
		} else {
			// Integer division truncates: 1535 bytes gives "1 KB", and 1048575 gives "1023 KB".
			return size/1024 + " KB";
		}
	}
	
	public IAnalysisReport produceReport() {
		long start;
		IAnalysisReport out = allocateReport(theImageSection);
		out.startIdentitySection();
		
		if (localOptions.checkGlobalOption(OneImageSection.class.getName() + ".ident.details", true)) {
			// -- detailed section report --
			start = theImageSection.getBaseAddress().getAddress();
			long size = theImageSection.getSize();
			out.printFieldHex("Base", start);
			out.printLiteral("-");
			if (size > 0) {
				out.printFieldHex("End", start + size - 1);
			} else {
				out.printFieldHex("End", start);				
			}
			out.printLiteral(" [");
			out.printField ("Size", size);
			out.printLiteral(" bytes  Name:\"");
			out.printField("Name", theImageSection.getName());
			out.printLiteral("\"  Attr:");

			try {
				if (theImageSection.isExecutable())
					out.printField("Attribute", "Executable");

				if (theImageSection.isReadOnly())
					out.printField("Attribute", "ReadOnly");

				if (theImageSection.isShared())
					out.printField("Attribute", "Shared");

			} catch (DTFJException ex) {
				logExceptionMessage("memory protection data", ex, out);
			}
			out.printLiteral("]");
		} else {
			// -- brief, address + optional annotation --
			start = theImageSection.getBaseAddress().getAddress();
			long size = theImageSection.getSize();
			out.printFieldHex("Base", start);
			out.printLiteral("-");
			if (size > 0) {
				out.printFieldHex("End", start + size - 1);
			} else {
				out.printFieldHex("End", start);				
			}
			// The trailing spaces guarantee at least 14 characters for a fixed-width column. For
			// example, " (512 bytes)" is 12 characters and is padded to 14; longer text is cut at
			// 14.
			StringBuffer sizeStr = new StringBuffer(" (" + getSizeAsString() + ")                ");
			out.printLiteral(sizeStr.substring(0,14));
			if (localOptions.checkGlobalOption(OneImageSection.class.getName() + ".ident.annotation", true)) {
				out.printField("Description", getAnnotation());
			}
		}

		out.endSection();

		out.printField("Raw name", theImageSection.getName());
		// This prints the raw annotation field, which may be null, not getAnnotation's fallback.
		out.printField("Description", annotation);
		
		// --- attributes ---
		try {
			if (theImageSection.isExecutable())
				out.printField("Attribute", "Executable");

			if (theImageSection.isReadOnly())
				out.printField("Attribute", "ReadOnly");

			if (theImageSection.isShared())
				out.printField("Attribute", "Shared");

		} catch (DTFJException ex) {
			logExceptionMessage("memory protection data", ex, out);
		}
		
		printContentSummary(out);		
		
		return out;
	}
	
	/**
	 * This section apparently has neither base or size
	 * @param s
	 * @return
	 */
	static public boolean isNull(ImageSection s) {
		// Both must be zero. A zero-size section at a nonzero address is not null.
		if ((s.getBaseAddress().getAddress() == 0) && (s.getSize() == 0)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isNull() {
		return isNull(theImageSection);	
	}
	
	public boolean isSameRange(OneImageSection o) {
		ImageSection os = (ImageSection)o.getParent();
		// Only base and size are compared; name and attributes are ignored.
		if ((theImageSection.getBaseAddress().getAddress() == os.getBaseAddress().getAddress()) && (theImageSection.getSize() == os.getSize())) {
			return true;
		} else {
			return false;
		}
	}
	
	public long getCRC32() throws DTFJException {
		CRC32 c = new CRC32();
		ImagePointer base = theImageSection.getBaseAddress();
		long size = theImageSection.getSize();
		
		// Reads one byte per call. Any read failure throws out, and no partial checksum is
		// returned.
		for (int i=0; i<size; i++) {
			byte b = base.getByteAt(i);
			c.update(b);
		}
		
		return c.getValue();
	}
	
	public ImagePointer getBase() {
		return theImageSection.getBaseAddress();
	}
	
	public long getSize() {
		return theImageSection.getSize();
	}
	
	public void printRawContents(IAnalysisReport out, long startOffset, long size) {
		// print it in a similar manner hex dump is done
		// ...cycle by 16 bytes
		int ptrSize = getContext().getCurrentProcess().getPointerSize();
		
		// Rounds up to a whole row of 16 bytes. For example, size 20 becomes 32, which gives two
		// rows that may read beyond the requested range.
		if (size % 16 != 0) {
			size = (size/16 + 1) * 16; // round it up so we always have 16 bytes in each row
		}
		
		ImagePointer basePtr = getBase();
		long baseAddress = basePtr.getAddress();
		// Offsets are relative to the section base. Each row prints the absolute address, then 16
		// bytes as two 64-bit or four 32-bit words.
		for (long off = startOffset; off<startOffset + size; off += 16) {
			out.startFormatSection("FORMAT_VERBATIM");
	
			out.printFieldHex("", baseAddress + off);
			out.printLiteral(":    ");
			try {
				if (ptrSize > 32) { // 64-bit
					out.printFieldHex("", basePtr.getLongAt(off));
					out.printLiteral("  |  ");
					out.printFieldHex("", basePtr.getLongAt(off + 8));
				} else {
					// The mask prints the word unsigned, so int -1 shows as FFFFFFFF rather than
					// sign-extended.
					out.printFieldHex("", 0xFFFFFFFFL & ((long)basePtr.getIntAt(off)));
					out.printLiteral("  |  ");
					out.printFieldHex("", 0xFFFFFFFFL & ((long)basePtr.getIntAt(off + 4)));
					out.printLiteral("  |  ");
					out.printFieldHex("", 0xFFFFFFFFL & ((long)basePtr.getIntAt(off + 8)));
					out.printLiteral("  |  ");
					out.printFieldHex("", 0xFFFFFFFFL & ((long)basePtr.getIntAt(off + 12)));
				}
			} catch (MemoryAccessException e) {
				out.printLiteral("<memory access exception>");
			} catch (CorruptDataException e) {
				out.printLiteral("<corrupt data exception>");
			}
			out.endSection();
		}
	}
}
