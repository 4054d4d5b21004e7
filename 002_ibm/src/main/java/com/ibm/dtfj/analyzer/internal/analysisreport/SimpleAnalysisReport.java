package com.ibm.dtfj.analyzer.internal.analysisreport;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.internal.interfaces.IAnalysisReportMessages;
import com.ibm.dtfj.analyzer.internal.interfaces.IFormattable;
import com.ibm.dtfj.analyzer.internal.interfaces.IFormatter;
import com.ibm.dtfj.analyzer.util.AddressFormatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;
import java.util.logging.Logger;

/**
 * Main implementation class for an analysis report.
 * <p>
 * A report consists of a series of report items (facts / reports / sections etc).  These are stored internally as instances of the private item classes. 
 * At the end of generation an XML string is generated; this can then be in turn formatted into text / html etc.
 *
 */
public class SimpleAnalysisReport implements IAnalysisReportMessages, IFormattable {
	/**
	 * If true, section mismatches ({@link #endSection()} and {@link #endSection(int)}) will add a debug literal to the report.
	 * If false, an exception will be thrown (see {@link IllegalStateException})
	 */
	private boolean debugSections = false;
	
	
	/**
	 * An item buffer.
	 *
	 */
	private class Buffer {
		/**
		 * List of {@link Item}s
		 */
		private ArrayList data;
		
		/**
		 * Constructor.
		 * 
		 * @param size expected number of elements
		 */
		Buffer(int size) {
			super();
			data = new ArrayList(size);
		}
		
		/**
		 * Append an {@link Item} to the buffer.
		 * This method is included to hide the underlying data structure.
		 * @param item Item to add
		 */
		void add(Object item) { data.add(item); }
	}
	
	/**
	 * Items making up this report.
	 */
	private final Buffer buffer; 
	
	/**
	 * Returns the report buffer for this report.
	 * 
	 * Closes the report first; this ensures the report is complete.
	 * 
	 * @return buffer reference
	 */
	protected final Buffer getBuffer() {
		// Any caller reading the buffer closes the report. After that every append throws
		// IllegalStateException.
		close();
		return buffer;
	}
	
	/**
	 * The reference registry used for this report.
	 * A unique reference registry is created internally for each {@code SimpleAnalysisReport} object
	 */
	private final ReportRefRegistry reportRefRegistry; 
	
	/**
	 * Returns the reference registry for this report.
	 * 
	 * @return reference to the registry
	 */
	protected final ReportRefRegistry getReportRefRegistry() {
		return reportRefRegistry;
	}
	
	/**
	 * Reference for this report.
	 * (Used to allow other reports to reference this report)
	 *
	 */
	private ReportRefRegistry.ReportRef myReportRef;

	/**
	 * Returns the reference for this report.
	 * @return reference for this report (may be null)
	 */
	private final ReportRefRegistry.ReportRef getReportRef() { return myReportRef; } 
	
	/**
	 * Return the report-identity string for this report.
	 * The value is obtained from the associated ReportRef; "(no identity)" is returned if there is none.
	 */
	public String getIdentString() {
		ReportRefRegistry.ReportRef reportRef = getReportRef();
		return (reportRef != null) ? reportRef.identString : "(no identity)";
	}
	
	/**
	 * Superclass for an item in our buffer.
	 * Provides the methods that are called to output the contents for each item type.
	 */
	private abstract class Item {
		/**
		 * Each item renders itself either as XML or as a prefixed text line. A null return means
		 * the item emits no text of its own. Indent and prefix changes are made as side effects on
		 * the reader or string collector passed in.
		 */
		abstract String outputXML(ReportXMLReader xmlReader);
		abstract String outputString(ReportStrings reportStrings);
	}
	
	/**
	 * Field in a report.
	 * Handles a null name, tag or details.
	 */
	private class ItemField extends Item {
		private String name;
		private String value;
		private String tag;
		private String details;
		
		private ItemField(String name, String value, String tag, String details) {
			super();
			this.name = name;
			this.value = value;
			this.tag = tag;
			this.details = details;
		}
		
		String outputXML(ReportXMLReader xmlReader) {
			return "<field"
				+ ((name == null) ? "" : " name=\"" + escape(name) + "\"")
				+ ((tag == null) ? "" : " tag=\"" + tag + "\"")
				+ ((details == null) ? "" : " details=\"" + escape(details) + "\"")
				+ ">"
				+ escape(value)
				+ "</field>"
			; 
		}
		
		/**
		 * A null name or value prints as the text "null" here. XML output instead omits a null
		 * name and writes a null value as empty.
		 */
		String outputString(ReportStrings reportStrings) {
			// Fields get printed as name=value
			return name+"="+value;
		}
	}
	
	/**
	 * Message in a report.
	 */
	private class ItemMessage extends Item {
		private final String value;
		private final String tag;
		
		private ItemMessage(String value, String tag) {
			super();
			this.value = value;
			// The attribute text is built once here. A null tag yields no attribute at all.
			this.tag = (tag == null) ? "" : ( " tag=\"" + tag + "\"" );
		}
		
		String outputXML(ReportXMLReader xmlReader) {
			return "<message"
				+ tag
				+ ">"
				+ escape(value)
				+ "</message>"
			; 
		}
		
		String outputString(ReportStrings reportStrings) {
			// messages just get printed as-is 
			return value;
		}
	}

	/**
	 * Literal in a report.
	 */
	private class ItemLiteral extends Item {
		private String value;
		
		private ItemLiteral(String value) {
			super();
			this.value = value;
		}
		
		String outputXML(ReportXMLReader xmlReader) {
			return "<literal>"
				+ escape(value)
				+ "</literal>"
			; 
		}
		
		String outputString(ReportStrings reportStrings) {
			// literals get printed as "  ::Value"
			return "  ::"+value;
		}
	}
	
	/**
	 * Start-of-Section header in a report.
	 */
	private class ItemStartSection extends Item {
		private String element;
		private String title;
		private String attrs;
		
		private ItemStartSection(String element, String title, String attrs) {
			super();
			this.element = element;
			this.title = title;
			this.attrs = attrs;
		}
		
		String outputXML(ReportXMLReader xmlReader) {
			// Only records the deeper indent. read() applies it after this start tag has been
			// printed, so only the children are indented.
			xmlReader.increaseIndent();
			return "<" + element 
				+ ((title == null) ? "" : " name=\"" + escape(title) + "\"")
				+ ((attrs == null) ? "" : " " + attrs)
				+ ">"
			; 
		}
		
		String outputString(ReportStrings reportStrings) {
			// Sections get printed as pushing the section name to the prefix
			if(title != null && title.length()>0) {
				reportStrings.pushPrefix(title);
			} else {
				// An empty or null title still pushes a level, so the matching end item's pop
				// stays balanced. Identity sections are labelled "IDENTITY" and others get the
				// bare "::" indent.
				if(element.equals(IDENTITY)) {
					reportStrings.pushPrefix("IDENTITY");
				} else {
					reportStrings.pushPrefix(INDENT);
				}
			}
			return null;
		}
	}
	/**
	 * End-of-Section header in a report.
	 */
	private class ItemEndSection extends Item {
		private String element;
		
		private ItemEndSection(String element) {
			super();
			this.element = element;
		}
		
		String outputXML(ReportXMLReader xmlReader) {
			// Popping here, before read() prefixes the text, puts the closing tag at the same
			// indent as its opening tag.
			xmlReader.decreaseIndent();
			return "</" + element + ">"; 
		}
		
		String outputString(ReportStrings strings) {
			// End-of-Sections get printed as popping a frame from the stack
			strings.popPrefix();
			return null;
		}
	}

	/**
	 * Start report.
	 */
	private class ItemStartReport extends Item {
		private String title;
		private SimpleAnalysisReport report;
		private String attrs;
		
		private ItemStartReport(String title, SimpleAnalysisReport report, String attrs) {
			super();
			this.title = title;
			this.report = report;
			this.attrs = attrs;
		}
		
		String outputXML(ReportXMLReader xmlReader) {
			ReportRefRegistry.ReportRef reportRef = report.getReportRef();
			
			if(reportRef != null) {
				// This is the top-level report's registry, not the nested report's. printReport
				// merges nested registries into it, so hrefs and identities resolve across all
				// included reports.
				String href = xmlReader.getReportRefRegistry().getHrefString(reportRef);
				String ident = xmlReader.getReportRefRegistry().getIdentString(reportRef);
				xmlReader.increaseIndent();
				return 
					"<report"
					+ " title=\"" + escape(title) + "\""
					+ " type=\"" + report.getType() + "\""
					+ " id=\"" + href + "\""
					+ " ident=\"" + escape(ident) + "\""
					+ ((attrs == null) ? "" : " " + attrs)
					+ ">"
				;
			} else {
				xmlReader.increaseIndent();
				return 
					"<report"
					+ " title=\"" + escape(title) + "\""
					+ " type=\"" + report.getType() + "\""
					+ ((attrs == null) ? "" : " " + attrs)
					+ ">"
				;
			}
		}

		String outputString(ReportStrings reportStrings) {
			ReportRefRegistry.ReportRef reportRef = report.getReportRef();
			
			if(reportRef != null) {
				String ident = reportStrings.getReportRefRegistry().getIdentString(reportRef);
				if(title != null && title.length()>0) {
					reportStrings.pushPrefix(title+":"+ident);
				} else {
					reportStrings.pushPrefix("REPORT("+ident+")");
				}
				return null;
			} else {
				if(title != null && title.length()>0) {
					reportStrings.pushPrefix(title+": (no identity)");
				} else {
					reportStrings.pushPrefix("REPORT(no identity)");
				}
				return null;
			}
		}

	}

	/**
	 * End report.
	 */
	private class ItemEndReport extends Item {
		private ItemEndReport() {
			super();
		}
		
		String outputXML(ReportXMLReader xmlReader) {
			xmlReader.decreaseIndent();
			return "</report>"; 
		}
		
		String outputString(ReportStrings reportStrings) {
			reportStrings.popPrefix();
			return null; 
		}		
	}
	
	/**
	 * Reference to another report.
	 */
	private class ItemReportRef extends Item {
		private String title;
		private ReportRefRegistry.ReportRef ref;
		
		private ItemReportRef(String title, ReportRefRegistry.ReportRef ref) {
			super();
			this.title = title;
			this.ref = ref;
		}
		
		String outputXML(ReportXMLReader xmlReader) {
			// References with an href are emitted as reportref elements; otherwise the identity is emitted as a plain field
			String href = xmlReader.getReportRefRegistry().getHrefString(ref);
			String ident = xmlReader.getReportRefRegistry().getIdentString(ref);
			if(href != null) {
				return "<reportref"
					+ " name=\"" + escape(title) + "\""
					+ " ref=\"" + href + "\""
					+ " ident=\"" + escape(ident) + "\""
					+ "/>"
				; 
			} else {
				return "<field"
					+ " name=\"" + escape(title) + "\""
					+ ">"
					+ escape(ident)
					+ "</field>"
				; 
			}
		}
		
		String outputString(ReportStrings reportStrings) {
			// A reportRef is printed "reportRefTitle=identString"
			String ident = reportStrings.getReportRefRegistry().getIdentString(ref);
			if(title != null && title.length()>0) {
				return title+"="+ident;
			} else {
				return "REPORTREF="+ident;
			}
		}
	}

	/**
	 * Include other reports by value
	 */
	private class ItemIncludeReport extends Item {
		private SimpleAnalysisReport report;
		
		private ItemIncludeReport(SimpleAnalysisReport report) {
			super();
			this.report = report;
		}
		
		String outputXML(ReportXMLReader xmlReader) {
			// getBuffer() closes the included report, so its open sections are ended first.
			// Pushing its iterator makes read() emit its items next, in place of this item.
			xmlReader.insertItems(report.getBuffer());
			return null;
		}
		
		String outputString(ReportStrings reportStrings) {
			// The nested report builds its own string list, using the current prefix as its base.
			// Its lines therefore appear under this report's prefix.
			reportStrings.insertItems(report);
			return null;
		}
	}
	
	/**
	 * Utility item that just places raw text into the stream.
	 * Optionally controls indentation.
	 *
	 */
	private class ItemRawText extends Item {
		String text;
		/**
		 * 0 = don't touch indent
		 * positive = increase indent after printing text
		 * negative = decrease indent before printing text
		 */
		int indentFlag;
		
		private ItemRawText(String text, int indentFlag) {
			super();
			this.text = text;
			this.indentFlag = indentFlag;
		}
		
		String outputXML(ReportXMLReader xmlReader) { 
			if(indentFlag > 0) {
				xmlReader.increaseIndent();
			} else if(indentFlag < 0) {
				xmlReader.decreaseIndent();
			}
			return text;
		}
		
		String outputString(ReportStrings strings) {
			// rawTextItems are not emitted into the "toString" rep
			return null;
		}
	}
	
	
	
	/***************************************** Report string generation ***************************/
	/**
	 * Reader that streams the report as XML, for use by the formatters.
	 *
	 */
	private class ReportXMLReader extends java.io.Reader {
		private Stack nestedBuffers;
		private StringReader currentItem;
		
		/**
		 * Reference registry from the top level item over which we iterate
		 */
		private ReportRefRegistry topLevelReportRefRegistry;

		/**
		 * Current indent for formatted output
		 */
		private Stack indents;
		
		private String nextIndent;
		
		private ReportXMLReader() {
			super();
			topLevelReportRefRegistry = SimpleAnalysisReport.this.reportRefRegistry;
			
			indents = new Stack();
			indents.push("");
			nextIndent = null;
			// Stack of item iterators; pushed in reverse order so that the header is read first
			nestedBuffers = new Stack();
			
			Buffer headerBuffer = new Buffer(2);
			headerBuffer.add(new ItemRawText("<?xml version=\"1.0\" encoding=\"UTF-8\"?>",0));
			headerBuffer.add(new ItemRawText("<reports>",1));
			
			Buffer footerBuffer = new Buffer(1); // we want this on the stack from the outset so we don't have to check if list exhausted before processing
			footerBuffer.add(new ItemRawText("</reports>",-1));
			insertItems(footerBuffer);
			
			// This is the report itself
			insertItems(getBuffer());
			
			insertItems(headerBuffer);
			
			currentItem = null;
		}

		ReportRefRegistry getReportRefRegistry() {
			return topLevelReportRefRegistry;
		}

		/**
		 * Include a nested buffer at the current position
		 * 
		 * @param buf pointer to a buffer
		 */
		void insertItems(Buffer buf) { 
			nestedBuffers.push(buf.data.iterator());
		}
		
		/**
		 * Increase the indent for subsequent items
		 */
		void increaseIndent() {
			// At most one increase is allowed per item. read() clears nextIndent after every item,
			// so a second call within the same item would trip this.
			assert nextIndent == null;
			nextIndent = indents.peek() + "  "; 
		}
		
		/**
		 * decrease the indent for the current item
		 */
		void decreaseIndent() {
			// A pending increase from the same item is cancelled instead of popping a level.
			// Otherwise the stack would lose a level that was never pushed.
			if(nextIndent!=null) {
				nextIndent = null; 
			} else {
				indents.pop();
			}
		}
		
		/*
		 * @see java.io.Reader#read(char[], int, int)
		 */
		public int read(char[] cbuf, int off, int len) throws IOException {
			while(true) {
				if(currentItem==null) {
					// Fetch the next object from the top of the stack
					Iterator currentIterator = (Iterator)nestedBuffers.peek();
	
					// Pop nested item lists until empty
					while(!currentIterator.hasNext()) {
						nestedBuffers.pop();
						if(nestedBuffers.isEmpty()) {
							return -1; // end of input (report printed)
						}
						currentIterator = (Iterator)nestedBuffers.peek();
					} 
	
					Item id = (Item)currentIterator.next();
	
					// outputXML may push a nested iterator (an included report) or change the
					// indent. Both take effect from the next fetch, which is why the loop
					// continues rather than reading at once.
					String newItem = id.outputXML(this);
					if(newItem != null) {
						// The indent is read before any pending increase is pushed below, so an
						// opening tag stays at its parent's depth. For example, "<reports>" prints
						// at "", "  " is then pushed, and a following "<report ...>" prints at "
						// ".
						currentItem = new StringReader(indents.peek()+newItem+"\n");  
					}
					
					if(nextIndent != null) {
						indents.push(nextIndent);
						nextIndent = null;
					}
					continue;
				}
				
				// StringReader may return fewer than len chars. The rest of the item stays in
				// currentItem for the next call, and -1 means the item is drained.
				int charCount = currentItem.read(cbuf, off, len);
				if(charCount == -1) {
					// end of item - discard
					currentItem = null;
				} else {
					return charCount;
				} 
			}
		}

		/*
		 * @see java.io.Reader#close()
		 */
		public void close() throws IOException {}
	}

	/**
	 * Class to represent an extract of strings (with prefixes).
	 * 
	 * Implemented as a single object as we have several utility methods (eliminates arglists)
	 * 
	 */
	private class ReportStrings {
		/**
		 * Array list of strings when built
		 */
		private ArrayList strings;
		/**
		 * The current prefix - prefix stack
		 */
		private Stack prefixStack;
		/**
		 * Reference registry from the top level item over which we iterate
		 */
		private ReportRefRegistry topLevelReportRefRegistry;

		/**
		 * Whether strings are currently collected
		 */
		boolean outputEnabled;
		
		ReportStrings() {
			super();
			strings = new java.util.ArrayList(256); // Arbitrary
			prefixStack = new Stack();
			topLevelReportRefRegistry = SimpleAnalysisReport.this.reportRefRegistry;
			outputEnabled = true;
		}
		
		ReportRefRegistry getReportRefRegistry() {
			return topLevelReportRefRegistry;
		}

		/**
		 * @param pfx prefix to push for this object (may be null)
		 */
		void pushPrefix(String pfx) {
			if(pfx!=null) {
				// Prefixes accumulate down the stack. For example, base "" with section "Threads"
				// gives "Threads::", and a nested report titled "T" with ident "x" gives
				// "Threads::T:x::".
				prefixStack.push(prefixStack.peek()+pfx+"::");
			} else {
				prefixStack.push(prefixStack.peek());
			}
		}
		
		/**
		 * Pop the current prefix
		 */
		void popPrefix() {
			prefixStack.pop();
		}
		
		/**
		 * Suspend output until resumeOutput is called
		 */
		void suspendOutput() {
			outputEnabled = false;
		}
		void resumeOutput() {
			outputEnabled = true;
		}
		
		/**
		 * Include the strings of a nested report at the current position.
		 * The current prefix is used as the base prefix of the included strings.
		 * 
		 * @param report report whose strings are included
		 */
		void insertItems(SimpleAnalysisReport report) {
			String[] newStrings = report.getStrings((String)prefixStack.peek());
			for(int i=0;i<newStrings.length;i++) {
				strings.add(newStrings[i]);
			} 
		}

		/**
		 * Collects the strings for the report, each prefixed with the current section prefix.
		 * 
		 * @param pfx base prefix to emit before each string
		 */
		String[] getStrings(String pfx) {
			// The base prefix is pushed first so that pushPrefix always has a top to extend. Every
			// emitted line starts with it.
			prefixStack.push(pfx);
			Iterator reportItemsIter = getBuffer().data.iterator();
			while(reportItemsIter.hasNext()) {
				Item ritem = (Item)reportItemsIter.next();
				// Call the per-item print method (which appends to the current prefix).  Each item has its own type-specific prints
				String str = ritem.outputString(this);
				if(str !=null && outputEnabled) {
					// Section and report markers return null and only move the prefix. Only
					// fields, messages, literals and refs become lines.
					strings.add(prefixStack.peek()+str);
				}
			}
			return (String[])strings.toArray(new String[0]);
		}
	}
	
	
	
	
	/***************************************** end Report string generation **************************/
	
	
	/*************************************** Class members and methods ******************************/
	
	private boolean reportClosed;
	
	/**
	 * Return if we are closed.
	 * 
	 * @return true if closed
	 */
	protected final boolean isClosed() {
		return reportClosed;
	}
	
	/**
	 * Ensure that all sections are closed.
	 * This method is idempotent so it can safely be called more than once.  
	 */
	public IAnalysisReport close() {
		// Any sections still open get matching end items, so the XML stays balanced. A second call
		// finds the stack empty and only sets the flag again.
		while (!sectionsStack.empty()) {
			buffer.add(new ItemEndSection((String)sectionsStack.pop()));
		}
		reportClosed = true;
		return this;
	}
	
	public Reader getXMLReader() {
		close();
		return new ReportXMLReader();
	}

	/*
	 * Get a list of strings for this report, optionally prefixed by the supplied string
	 *  
	 * @see com.ibm.dtfj.analyzer.internal.interfaces.IFormattable#getStrings(java.lang.String)
	 */
	public String[] getStrings(String prefix) {
		close();
		ReportStrings rs = new ReportStrings();
		return rs.getStrings(prefix);
	}
	
	
	public String toString() {
		close();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			IFormatter formatter = new FormatterText(out);
			formatter.generateOutput(this);
			// Line endings are normalised to "\n" whatever the formatter writes.
			return out.toString("UTF8").replaceAll("\r\n", "\n");
		} catch (IOException e) {
			return "Cannot format report: " + e
				+ "\n"
			; 
		}
	}
	
	public String toStringUTF8() {
		close();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			IFormatter formatter = new FormatterText(out);
			formatter.generateOutput(this);
			// Each UTF-8 byte becomes one char of the result
			byte[] bytes = out.toByteArray();
			StringBuffer buf = new StringBuffer(bytes.length);
			for(int i=0;i<bytes.length;i++) {
				// Masking with 0xFF keeps the byte unsigned; without it, byte 0xC3 would become
				// char 0xFFC3. A multi-byte character therefore yields several chars. For example,
				// "é" (C3 A9) becomes U+00C3 U+00A9.
				buf.append((char)(bytes[i] & 0xFF));
			}
			return new String(buf);
		} catch (IOException e) {
			return "Cannot format report: " + e
				+ "\n"
			; 
		}
	}
	
	/**
	 * Return a UTF8-ascii string representation of this report
	 */
	public String toStringEncoded() {
		return toStringUTF8();
	}
	
	/**
	 * Every print/start/end method checks this first. Even calls that would be no-ops, such as a
	 * null key, throw once the report is closed.
	 */
	private void checkValidBasicOps() {
		if(isClosed()) {
			throw new IllegalStateException("Attempt to append to a closed AnalysisReport");
		}
	}

	private void checkValidExtendedOps() {
		if(isClosed()) {
			throw new IllegalStateException("Attempt to append to a closed AnalysisReport");
		}
	}
	
	/**
	 * @return The report type for this report (set in constructor)
	 */
	protected String getType() {
		return reportType;
	}

	/**
	 * @return The report version for this report (set in constructor)
	 */
	protected String getVersion() {
		return reportVersion;
	}

	/*************************************** End Class members and methods ******************************/

	/*************************************** Construction / variables ************************************/
	/**
	 * Type of report we are constructing
	 * Set at construction time
	 */
	private String reportType;

	/**
	 * Version of report we are constructing
	 * Set at construction time
	 */
	private String reportVersion;
	
	/**
	 * Encoding of the generated output
	 */
	private static final String encoding = "UTF-8";

	/**
	 * Construct a report
	 * 
	 * @param reportType string giving report type
	 * @param reportVersion string giving report version
	 * @param logger where to log debug messages
	 * @param key null for anon reports; otherwise the key for the top level object (ImageAddressSpace, thread, etc) that we are building the report for
	 */
	public SimpleAnalysisReport(String reportType, String reportVersion, Logger logger, Object key) {
		this.reportType = reportType;
		this.reportVersion = reportVersion;
		buffer = new Buffer(512);
		reportRefRegistry = new ReportRefRegistry(logger);

		// Without a key the report has no ReportRef. It then renders without id/ident attributes,
		// and getIdentString returns "(no identity)".
		if(key != null) {
			myReportRef = reportRefRegistry.addReportRef(key);
		} else {
			myReportRef =null;
		}
	}
	
	/*************************************** End Construction / variables ********************************/

	
	/*************************************** Build report methods ****************************************/
	
	/**
	 * Stack of sections in the current document.
	 */
	private final Stack sectionsStack = new Stack();
	private static final String SECTION = "section"; //$NON-NLS-1$
	private static final String IDENTITY = "identity"; //$NON-NLS-1$
	private static final String FORMAT = "format"; //$NON-NLS-1$
	private static final String REPORT = "report"; //$NON-NLS-1$
	public static final String OMITTED_MSG = "Some additional detailed information has been omitted at this analysis level - re-run this report at a higher analysis level to include this information"; //$NON-NLS-1$

	/**
	 * This value is not dependent on environment / language 
	 */
	private static final String INDENT = "::"; //$NON-NLS-1$

	/**
	 * Escape a string for use in XML output.
	 * Control and unassigned characters are written as \\u escapes.
	 * 
	 * @param text the string to escape
	 * @return the escaped string
	 */
	private String escape(String text) {
		if (text == null) {
			return ""; //$NON-NLS-1$
		}
		StringBuffer result = null;
		int max = text.length();
		int delta = 0;
		// delta is how far the buffer has grown past the original string, so i + delta is the
		// current char's index in the buffer. For example, in "a<b" the "<" becomes "&lt;" and
		// delta becomes 3, so 'b' at i=2 sits at index 5.
		for (int i = 0; i < max; i++) {
			char c = text.charAt(i);
			String replacement = null;
			if (c == '&') {
				replacement = "&amp;"; //$NON-NLS-1$
			} else if (c == '<') {
				replacement = "&lt;"; //$NON-NLS-1$
			} else if (c == '>') {
				replacement = "&gt;"; //$NON-NLS-1$
			} else if (c == '"') {
				replacement = "&quot;"; //$NON-NLS-1$
			} else if (c == '\'') {
				replacement = "&apos;"; //$NON-NLS-1$
			} else if (c == '\r') {
				replacement = "&#13;"; //$NON-NLS-1$
			} else if (c == '\t') {
				replacement = "&#09;"; //$NON-NLS-1$
			} else if (c == '\n') {
				replacement = "&#10;"; //$NON-NLS-1$
			} else if (Character.isISOControl(c)) {
				String hexVal = Integer.toHexString(c);
				replacement = ("\\u" + ("0000" + hexVal).substring(hexVal //$NON-NLS-1$ //$NON-NLS-2$
						.length()));
			} else if (Character.getType(c) == Character.UNASSIGNED) {
				String hexVal = Integer.toHexString(c);
				replacement = ("\\u" + ("0000" + hexVal).substring(hexVal //$NON-NLS-1$ //$NON-NLS-2$
						.length()));
			} else {
				continue;
			} 
			// The buffer is created only on the first char that needs escaping. A string with
			// nothing to escape is returned as the same object.
			if (result == null) {
				// This is the first character that needs to be escaped.
				result = new StringBuffer(text);
			}
			result.replace(i + delta, i + delta + 1, replacement);
			delta += replacement.length() - 1;
		}
		return (result == null) ? text : result.toString();
	}
	
	/**
	 * Place a field into the report.
	 * 
	 * @param name variable name
	 * @param value string with value
	 * @param tag string with classification
	 * @param details string with details
	 */
	public void printField(String name, String value, String tag, String details) {
		checkValidBasicOps();
		buffer.add(new ItemField(name, value, tag, details));
	}
	
	/**
	 * Place a field into the report.
	 * 
	 * @param name variable name
	 * @param value string with value
	 */
	public void printField(String name, String value) {
		checkValidBasicOps();
		printField(name, value, null, null);
	}
	
	/**
	 * Place a field into the report.
	 * 
	 * @param name variable name
	 * @param value long value
	 */
	public void printField(String name, long value) {
		checkValidBasicOps();
		printField(name, Long.toString(value));
	}
	
	/**
	 * Place a field into the report.
	 * Converts value to hex using AddressFormatter
	 * 
	 * @param name variable name
	 * @param value long with unsigned value to be printed in hex
	 */
	public void printFieldHex(String name, long value) {
		checkValidBasicOps();
		String hex = com.ibm.dtfj.analyzer.util.AddressFormatter.toHexString(value);
		printField(name, hex);
	}

	
	/**
	 * Place a message into the report (special field).
	 * 
	 * @param value string with value
	 * @param tag string with classification
	 */
	public void printMessage(String value, String tag) {
		checkValidBasicOps();
		buffer.add(new ItemMessage(value, tag));
	}

	/**
	 * Place a literal into the report.
	 * 
	 * @param value string with value
	 */
	public void printLiteral(String value) {
		checkValidBasicOps();
		buffer.add(new ItemLiteral(value));
	}
	
	/**
	 * Place a reference into the report.
	 * 
	 * @param name title of the reference
	 * @param refKey key to look-up (null is a no-op)
	 */
	public void printIdent(String name, Object refKey) {
		checkValidBasicOps();
		if(refKey == null) {
			return;
		}
		ReportRefRegistry.ReportRef ref = reportRefRegistry.makeReportRef(refKey);
		buffer.add(new ItemReportRef(name, ref));
	}

	/**
	 * Place a reference into the report.
	 * 
	 * @param key key to look-up (null is a no-op)
	 */
	public void printIdent(Object key) {
		checkValidBasicOps();
		// An empty title makes the text output label it "REPORTREF=".
		printIdent("", key); //$NON-NLS-1$  
	}
	
	/**
	 * Place an existing report into this report.
	 * 
	 * @param name title of the report (may be null)
	 * @param report to be placed (must have been created using the same or a compatible reporting engine)
	 */
	public void printReport(String name, IAnalysisReport report, String tag) {
		checkValidExtendedOps();
		if(report == null) {
			return;
		}

		// Only SimpleAnalysisReport instances can be included. Any other IAnalysisReport
		// implementation fails here with ClassCastException.
		SimpleAnalysisReport simpleReport = (SimpleAnalysisReport)report;

		
		reportRefRegistry.addRegistry(simpleReport.getReportRefRegistry()); // must register this adhoc-report separately as we have no other key to reference this report
		// The start item, the included items and the end item stay in this order. The start item
		// pushes the indent/prefix and the end item pops it.
		buffer.add(new ItemStartReport(name, simpleReport, tag==null ? "" : "tag=\"" + tag + "\""));
		buffer.add(new ItemIncludeReport(simpleReport));
		buffer.add(new ItemEndReport());

		// we must close this report here - the final call to close will not cascade 
		report.close();
	}

	/**
	 * Place an existing report into this report.
	 * 
	 * @param name title of the report (may be null)
	 * @param report to be placed (must have been created using the same or a compatible reporting engine)
	 */
	public void printReport(String name, IAnalysisReport report) {
		checkValidExtendedOps();
		printReport(name, report, null);
	}


	/**
	 * Place an existing report into this report.
	 * 
	 * @param report to be placed (must have been created using the same or a compatible reporting engine)
	 */
	public void printReport(IAnalysisReport report) {
		checkValidExtendedOps();
		// An empty title makes the text output label it "REPORT(ident)".
		printReport("", report); //$NON-NLS-1$
	}
	
	public int startSection(String title, String tag) {
		checkValidExtendedOps();
		buffer.add(new ItemStartSection(SECTION, title, tag == null ? "" : "tag=\"" + tag + "\""));
		sectionsStack.push(SECTION);
		// Returns the nesting depth after the push, with 1 for the outermost section. Passing this
		// value to endSection(int) closes this section and any opened inside it.
		return sectionsStack.size();
	}

	public int startSection(String title) {
		checkValidExtendedOps();
		return startSection(title, null);
	}

	public int startSection() {
		checkValidExtendedOps();
		return startSection(""); //$NON-NLS-1$
	}

	public int startFormatSection(String type, String args) {
		checkValidExtendedOps();
		buffer.add(new ItemStartSection(FORMAT, null, "type=\"" + type + "\"" + (args == null ? "" : " args=\"" + args + "\"")));
		sectionsStack.push(FORMAT);
		return sectionsStack.size();
	}

	public int startFormatSection(String type) {
		checkValidExtendedOps();
		return startFormatSection(type, null);
	}

	public int startIdentitySection() {
		checkValidExtendedOps();
		buffer.add(new ItemStartSection(IDENTITY, null, null));
		sectionsStack.push(IDENTITY);
		return sectionsStack.size();
	}

	public void endSection() {
		checkValidExtendedOps();
		// An empty stack is a mismatch, and so is a REPORT marker on top. A REPORT marker can only
		// be ended by its report, not by endSection.
		if (sectionsStack.empty() || (sectionsStack.peek()==REPORT)) {
			if(debugSections) { 
				printLiteral("*** DEBUG: Mismatched start/end sections in AnalysisReport");
			} else {
				throw new IllegalStateException("Mismatched start/end sections in AnalysisReport"); //$NON-NLS-1$
			}
		} else {
			buffer.add(new ItemEndSection((String)sectionsStack.pop()));
		}
	}

	public void endSection(int size) {
		// A depth already below size means this section was already ended. size is expected to be
		// a value returned by a start method.
		if(sectionsStack.size() < size) {
			String msg = MessageFormat.format("Invalid depth for AnalysisReport.endSection() (expected {0} / found {1})", new Object[] { new Integer(size), new Integer(sectionsStack.size()) });  
			if(debugSections) { 
				printLiteral("*** DEBUG: "+msg);
			} else {
				throw new IllegalStateException(msg); 
			}
		}
		// Ends sections until the depth drops below size. For example, with depth 3 and size 2,
		// sections 3 and 2 are ended and depth becomes 1.
		while (sectionsStack.size() >= size) {
			endSection();
		}
	}


}
