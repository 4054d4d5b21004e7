/*
 * Base for analyzer beans that describe one parent object within an analyzer context, giving
 * default metadata, resource-bundle names, and helpers for reports. The name, category and
 * descriptions come from the concrete subclass's class and package. getNextValidObject walks DTFJ
 * iterators past CorruptData entries. printEmbeddedReport variants load or take another IReport,
 * check the report options keyed by that subject's name, and nest its produced report in an output
 * report. setContext must run before getLogger, allocateReport or the by-name embedding helpers,
 * because they all dereference the stored context.
 */
package com.ibm.dtfj.analyzer.base;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IMessageLogger;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.ext.IWrapper;
import com.ibm.dtfj.analyzer.internal.TranslatableAnalyzer;
import com.ibm.dtfj.analyzer.internal.reportextensions.ReportExtensionHelper;
import com.ibm.dtfj.analyzer.internal.reportoptions.SimpleReportOptions;
import com.ibm.dtfj.analyzer.util.LongTextFormatter;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DTFJException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An abstract bean for a JavaBean-style DTFJ Analyzer.
 * 
 * Bean instances implement the {@link com.ibm.dtfj.analyzer.ext.IWrapper}
 * interface in order to support assignment of a value indicating the object to
 * which they are contextual.
 */
public abstract class SimpleAnalyzerBean extends TranslatableAnalyzer implements IAnalyzerBase, IWrapper, IReport {
	/**
	 * Null until setContext is called; getLogger, allocateReport, allocateSecondaryReport and
	 * loading by analyzer name all dereference it.
	 */
	private IAnalyzerContext analyzerContext = null;
	/* (non-Javadoc)
	 * @see com.ibm.dtfj.analyzer.ext.IAnalyzerBase#getContext()
	 */
	public final IAnalyzerContext getContext() {
		return analyzerContext;
	}
	public final void setContext(IAnalyzerContext context) {
		analyzerContext = context;
		// The same context object is handed to the superclass after it is stored here, so both
		// layers see one context.
		super.setContext(analyzerContext);
	}
	public String getName() {
		// The runtime class's fully qualified name, so each subclass gets its own name; it is also
		// the option key checked before embedding and the title given to allocated reports.
		return this.getClass().getName();
	}
	public String getVersion() {
		return "EXPERIMENTAL";
	}	
	/* (non-Javadoc)
	 * @see com.ibm.dtfj.analyzer.ext.IAnalyzerBase#getCategories()
	 */
	public String[] getCategories() {
		// One category, the concrete subclass's package; for example, a class in
		// com.ibm.dtfj.analyzer.base yields {"com.ibm.dtfj.analyzer.base"}.
		return new String[] {
				this.getClass().getPackage().getName()
		};
	}
	/* (non-Javadoc)
	 * @see com.ibm.dtfj.analyzer.ext.IAnalyzerBase#getShortDescription()
	 */
	public String getShortDescription() {
		final String translatedDefaultDescription = getString("Analyzer:_{0}__Version:_{1}__(default_description)"); //$NON-NLS-1$
		MessageFormat messageFormat = new MessageFormat(translatedDefaultDescription);
		// {0} receives getName() and {1} receives getVersion(); a subclass x.Foo that keeps the
		// default version fills in "x.Foo" and "EXPERIMENTAL".
		final String description = messageFormat.format(new Object[] {getName(),getVersion()} );
		return description;
	}
	/* (non-Javadoc)
	 * @see com.ibm.dtfj.analyzer.ext.IAnalyzerBase#getLongDescription()
	 */
	public String getLongDescription() {
		LongTextFormatter txt = new LongTextFormatter(this);
		// The long text is the already-translated short description followed by a placeholder
		// paragraph, both at indent 0.
		txt.addTranslatedParagraph(getShortDescription(),0);
		txt.addParagraph("(no_long_description_available)",0); //$NON-NLS-1$
		return txt.toString();
	}
	public boolean isPrimaryAnalyzer() {
		return false;
	}
	
	
	/**
	 * References the resource bundle containing the messages for this class
	 */
	public String getResourceBundleName() {
		return SimpleAnalyzerBean.class.getName();
	}
	protected String[] getResourceBundleNames() {
		String[] baseNames = super.getResourceBundleNames();
		ArrayList names = new ArrayList(Arrays.asList(baseNames));
		// Appended after the inherited names without removing duplicates, so the superclass's
		// bundles stay first in the list.
		names.add(SimpleAnalyzerBean.class.getName());
		return (String[]) names.toArray(new String[] {});
	}
	
	private Object theParent = null;
	/* (non-Javadoc)
	 * @see com.ibm.dtfj.analyzer.ext.IWrapper#setParent(java.lang.Object)
	 */
	public void setParent(Object parent) throws IllegalArgumentException {
		// A null parent is rejected with a NullPointerException naming the bean class.
		if (parent == null) {
			throw new NullPointerException("null parent for bean " + this.getClass().getName()); //$NON-NLS-1$
		} else {
			this.theParent = parent;
		}		
	}
	/* (non-Javadoc)
	 * @see com.ibm.dtfj.analyzer.ext.IWrapper#getParent()
	 */
	public final Object getParent() {
		return theParent;
	}
	/* (non-Javadoc)
	 * @see com.ibm.dtfj.analyzer.ext.IWrapper#getIdentityString()
	 */
	public String getIdentityString() throws DTFJException {
		// Null is the interface's signal that no identity string can be obtained.
		return null;
	}
	
	

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.analyzer.ext.IReport#produceReport()
	 */
	public IAnalysisReport produceReport() {
		// Subclasses must override this before they can be embedded; the embedding helpers catch
		// this throw and log it under the section title.
		throw new UnsupportedOperationException("Method produceReport() is not implemented in " + this.getName()); //$NON-NLS-1$
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.dtfj.analyzer.ext.IAnalyzerBase#getCachingPriority()
	 */
	public int getCachingPriority() {
		return 5;
	}
	

    protected static SimpleAnalyzerBean getInstance(IAnalyzerContext analyzerContext, String theSubjectName, Object theParentObject)  {
    	// Returns null without consulting the context; the embedding helper then fails on that
    	// null subject and logs it.
    	if (theParentObject == null) {
    		return null;
    	} 
    	SimpleAnalyzerBean theInstance = null;
    	// Throws ClassCastException if the loaded analyzer is not a SimpleAnalyzerBean.
    	theInstance = (SimpleAnalyzerBean) analyzerContext.loadAnalyzer(theSubjectName,theParentObject);
    	return theInstance;
    } 
    
	
	protected static Exception recordInternalExceptionStatic(Exception e) {
		String moreDetail = e.getMessage();
		// A message "boom" gives "[<***exception:  boom>]" with two spaces, and a null message
		// gives "[<***exception: >]".
		final String description = "[<***exception: " + (moreDetail == null ? "" : " " + moreDetail) + ">]";
		Logger.getAnonymousLogger().log(Level.WARNING, "INTERNAL EXCEPTION: " + description, e);
		// The same exception is returned so a caller can write throw
		// recordInternalExceptionStatic(e).
		return e;
	}
	
	

	/**
	 * Returns the next object from the supplied iterator that is not a
	 * DTFJ CorruptData item, logging each CorruptData item skipped.
	 * 
	 * If the iterator is null, prints an error message and returns null.
	 * If the iterator is exhausted, {@code null} is returned.
	 * If an exception occurs, or the iterator has yielded
	 * more than {@code maxBadIteratorItems} CorruptData elements,
	 * prints an error message and returns null.
	 */
	protected Object getNextValidObject(Iterator theIterator, String theIteratorTitle, IAnalysisReport output) {
		if (theIterator == null) {
			logExceptionMessage("Iterator",new UnexpectedNullException("Iterator {0}",new Object[] {theIteratorTitle}),output);
			// A null return here cannot be told apart from an exhausted iterator or an abort.
			return null;
		}
		Object nextObject = null;
		int countBadIteratorItems = 0;
		try {
			while (theIterator.hasNext()) {
				// The counter starts at 0 on each call and is tested before reading. With the
				// limit of 10, up to 11 corrupt items are consumed before the next loop pass
				// aborts, and it aborts only if more items remain.
				if (countBadIteratorItems > SimpleAnalyzerBean.maxBadIteratorItems) {
					logMessage(IMessageLogger.LEVEL_DBDA_DUMP_MAJOR,"Iterator {0} found more than {1} corrupted items in a row -- aborting",new Object[] {theIteratorTitle, new Integer(SimpleAnalyzerBean.maxBadIteratorItems)},output);
					return null;
				}
				nextObject = theIterator.next();
				if (nextObject instanceof CorruptData) {
					final CorruptData badObject = (CorruptData) nextObject;
					countBadIteratorItems += 1;
					// The CorruptData is wrapped in a CorruptDataException only so it can be
					// logged as an exception at minor level.
					logExceptionMessage(IMessageLogger.LEVEL_DBDA_DUMP_MINOR,"Iterator {0}",new Object[] {theIteratorTitle, new CorruptDataException(badObject)},output);
				} else {
					return nextObject;
				}
			}
		} catch (Exception e) {
			// Any exception from hasNext or next is logged twice, at major level and as an
			// exception message, and then ends the walk.
			logMessage(IMessageLogger.LEVEL_DBDA_DUMP_MAJOR,"Iterator {0} exception {1}",new Object[] {theIteratorTitle, e},output);
			logExceptionMessage("Iterator {0}",new Object[] {theIteratorTitle, e},output);
			return null;
		}	
		return null;		
	}
	/** Limit on maximum number of corrupted iterator items which can be in any queue
	 * before we will abort that queue */
	private static int maxBadIteratorItems = 10;

	protected Logger getLogger() {
		return getContext().getLogger();
	}
	

	protected void printEmbeddedReportWithOptions(IAnalysisReport output,
			String title, String subjectAnalyzerName, Object subjectObject, IReportOptions options, String sectionTag) {
		IReport subject;
		try {
			// Failures while loading, including the cast in getInstance, are logged under the
			// title, and nothing is embedded.
			subject = getInstance(this.getContext(), subjectAnalyzerName, subjectObject);
		} catch (Throwable e) {
			logExceptionMessage(title,e,output);
			return;
		}
		printEmbeddedReportWithOptions(output, title, subject, options, sectionTag);
	}
	protected void printEmbeddedReportWithOptions(IAnalysisReport output,
			String title, IReport subject, IReportOptions options, String sectionTag) {
		try { 
			if (options != null) {
				// Pushed inside the try and popped in the finally block, so the options stack
				// stays balanced on an early return or a failure.
				options.push();
				// skip report if enable option is defined and is set to false
				if (!options.checkGlobalOption(((IAnalyzerBase)subject).getName(), true)) {
					return;
				}
			} else {
				// The shared default options are only read, so no push or pop is needed.
				if (!defaultOptions.checkGlobalOption(((IAnalyzerBase)subject).getName(), true)) {
					return;
				}				
			}
			final IAnalysisReport sectionReport = subject.produceReport();
			output.printReport(title,sectionReport,sectionTag);
		} catch (Throwable e) {
			logExceptionMessage(title,e,output);
		} finally {
			if (options != null) {
				options.pop();
			}
		}
	}
	protected void printEmbeddedReport(IAnalysisReport output, String title,
			String subjectAnalyzerName, Object subjectObject, String sectionTag) {
		// A null options argument makes the check use the shared defaultOptions.
		printEmbeddedReportWithOptions(output, title, subjectAnalyzerName, subjectObject, null, sectionTag);	
	}	
	protected void printEmbeddedReport(IAnalysisReport output, String title,
			IReport subject, String sectionTag) {
		printEmbeddedReportWithOptions(output, title, subject, null, sectionTag);			
	}

	/**
	 * Empty hook; subclasses may override it to print header lines.
	 */
	protected void printReportInfoHeader(IAnalysisReport output) {
	}		


	protected IAnalysisReport allocateReport(Object refKey) {		
		// The report takes this bean's name as its title and its version as the summary, attached
		// to refKey.
		return getContext().allocateReport(getName(), getVersion(), refKey);	
	}
	protected IAnalysisReport allocateSecondaryReport(String nameExtension, Object refKey) {
		// The title is extended with a dot; for example, x.Foo with "threads" gives
		// "x.Foo.threads", with the summary "(no version)".
		return getContext().allocateReport(getName() + "." + nameExtension, "(no version)", refKey);
	}
	protected static IReportOptions allocateReportOptions() {
		return new SimpleReportOptions();
	}
	
	/**
	 * Created once when the class is initialized and used by every bean when no options are
	 * supplied.
	 */
	private static IReportOptions defaultOptions = allocateReportOptions();
	
	protected static ReportExtensionHelper getReportExtensionHelper() {
		return ReportExtensionHelper.getInstance();
	}

}
