package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.helpers.base.SectionsTableBase;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.image.ImageThread;

import java.util.Iterator;

/**
 * Produces a report about all image threads.
 */

public class AllImageThreads extends SectionsTableBase
{
	/**
	 * Gets an instance of this class.
	 * An instance is allocated and setParent is called if there is no
	 * object already cached under the specified parent.
	 * @param context The analysis context.
	 * @param parent An ImageProcess instance.
	 * @return An AllImageThreads instance.
	 */
	public static AllImageThreads getInstance(IAnalyzerContext context, ImageProcess parent)
	{
		return (AllImageThreads)getInstance(context, AllImageThreads.class.getName(), parent);
	}

	/* ------------------------------------------------------------ */

	private ImageProcess theImageProcess;

	/* ------------------------------------------------------------ */

	public void setParent(Object parent)
	{
		assert theImageProcess == null;
		super.setParent(parent);
		theImageProcess = (ImageProcess)parent;
		// The helper is a field initializer, so it is non-null when handed to the base class.
		super.setChildInitializationHelper(initializationHelper);
	}

	/* ------------------------------------------------------------ */

	private static IReportOptions localOptions = allocateReportOptions();

	private int allThreadsCount = 0;

	/**
	 * Initialization counts threads and registers every stack section, annotated with the native
	 * thread ID.
	 */
	private InitializationHelper initializationHelper = new InitializationHelper(this)
	{
		public void initialize() throws DTFJException
		{
			Iterator it1 = theImageProcess.getThreads();
			ImageThread t;
			while ((t = (ImageThread) getNextValidObject(it1,
					"ImageProcess.getThreads()", null)) != null) {
				allThreadsCount++;
				Iterator it2 = t.getStackSections();
				ImageSection s;
				while ((s = (ImageSection) getNextValidObject(it2,
						"ImageThread.getStackSections()", null)) != null) {
					OneImageSection ois = OneImageSection.getInstance(getContext(), s);
					// When the context returns the sov variant, its section is fixed up before it
					// is annotated and registered.
					if (ois instanceof com.ibm.dtfj.analyzer.helpers.sov.OneImageSection) {
						((com.ibm.dtfj.analyzer.helpers.sov.OneImageSection) ois).fixupImageSection();
					}
					String id;
					try {
						id = t.getID();
					} catch (NullPointerException e) {
						// An ID lookup that throws NullPointerException or a DTFJ exception falls
						// back to "?", so the section is still registered.
						id = "?";
					} catch (DTFJException e) {
						id = "?";
					}
					ois.setAnnotation("Section from stack of native thread " + id);
					AllImageThreads.super.initializeOneSection(ois);
				}
			}
		}
	};

	/* ------------------------------------------------------------ */

	static {
		// By default only image threads with no Java thread are reported.
		localOptions.declareOption(
				AllImageThreads.class.getName() + ".associated",
				"disabled",
				"Include image threads that are associated with a Java thread");
		localOptions.declareOption(
				AllImageThreads.class.getName() + ".unassociated",
				"enabled",
				"Include image threads that are not associated with a Java thread");
	}

	/* ------------------------------------------------------------ */
	
	/**
	 * Returns the total image thread count
	 */
	public int getThreadsCount() throws DTFJException
	{
		initializationHelper.checkInitialization();
		return allThreadsCount;
	}

	/* ------------------------------------------------------------ */
	
	/**
	 * Produces an image thread report matching user policy.
	 */
	public IAnalysisReport produceReport()
	{
		IAnalysisReport out = allocateReport(null);
		boolean includeAssociated = localOptions.checkGlobalOption(AllImageThreads.class.getName() + ".associated", true);
		boolean includeUnassociated = localOptions.checkGlobalOption(AllImageThreads.class.getName() + ".unassociated", true);
		// Association is looked up only when exactly one option is on. With both on, or both off,
		// every thread is printed.
		boolean checkAssociated = (includeAssociated != includeUnassociated);
		Iterator it = theImageProcess.getThreads();
		if (it != null && it.hasNext()) {
			ImageThread th;
			while ((th = (ImageThread) getNextValidObject(it, "Image Thread", out)) != null) {
				OneImageThread oith = OneImageThread.getInstance(getContext(), th);
				try {
					OneJavaThread ojth = null;
					if (checkAssociated) {
						try {
							ojth = oith.getAssociatedJavaThread();
						} catch (DataUnavailable e) {
							// unassociated
							ojth = null;
						}
						if ((includeAssociated && ojth != null) ||
								(includeUnassociated && ojth == null)) {
							out.printReport("Image Thread", oith.produceReport(), "TAG_STANDOUT");
						}
					} else {
						out.printReport("Image Thread", oith.produceReport(), "TAG_STANDOUT");
					}
				} catch (Throwable t) {
					// Any failure for one thread, including errors, is logged and the loop moves
					// on to the next thread.
					logExceptionMessage("Image Thread", t, out);
				}
			}
		} else {
			// A null or empty thread list is logged as an unexpected null.
			logExceptionMessage("Image Thread", new UnexpectedNullException(), out);
		}
		return out;
	}

	/**
	 * Finds an Image thread with the specified ID, if any.
	 * Returns null if not found.
	 * @param ID The id of the thread that we are looking for.
	 * @return the ImageThread
	 */
	public ImageThread getImageThreadByID(String ID)
	{
		// Linear scan returning the first thread whose ID matches. A null ID matches nothing and
		// gives null.
		Iterator it = theImageProcess.getThreads();
		ImageThread th;
		while ((th = (ImageThread) getNextValidObject(it, "Image Thread", null)) != null) {
			try {
				String theID = th.getID();
				if (theID.equals(ID)) {
					return th;
				}
			} catch (DTFJException e) {
				// A thread whose ID can't be read is logged and skipped.
				logExceptionMessage("Image Thread", e, null);
			}
		}
		return null;
	}

}
