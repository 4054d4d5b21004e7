package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.base.SectionsTableBase;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaRuntime;

import java.util.Iterator;

/**
 * 
 * This class gathers together all the JavaHeaps that belong to a JavaRuntime.
 * 
 * It also keeps an overview of the JavaHeap sections, produces overview report for all JavaHeaps and an embedded one for each, 
 * and prepares objects to return information about all JavaHeap sections.
 * 
 *
 */
public class AllJavaHeaps extends SectionsTableBase {
	
	// Constructors & parent:
	
	public static AllJavaHeaps getInstance(IAnalyzerContext context, JavaRuntime parent) 
	{
		// The cast holds only if the base getInstance created this instance from the class name
		// passed here.
		return (AllJavaHeaps)getInstance(context, AllJavaHeaps.class.getName(), parent);
	}

	/**
	 * Header: synONRelationship
	 */
	public void setParent(Object parent) 
	{
		// setParent may run only once per instance; a second call would rebind the runtime after
		// sections were registered.
		assert(theJavaRuntime == null);
		super.setParent(parent);
		theJavaRuntime = (JavaRuntime)parent;
		// The section table is filled lazily by this helper, so it must be attached before any
		// section query.
		super.setChildInitializationHelper(initializationHelper);
	}
	
	private JavaRuntime theJavaRuntime;
	
	// Private class a.k.a. initialization sequence:
	
	private InitializationHelper initializationHelper = new InitializationHelper(this) 
	{	
		public void initialize() throws DTFJException 
		{
			Iterator it1 = theJavaRuntime.getHeaps();
			JavaHeap h;
			
			// A heap counts even when it has no sections; getNextValidObject returning null ends
			// each loop.
			while ((h = (JavaHeap)getNextValidObject(it1, "JavaRuntime.getHeaps()", null)) != null) {
				allHeapsCount++;
				Iterator it2 = h.getSections();
				ImageSection s;
				while ((s = (ImageSection)getNextValidObject(it2, "JavaHeap.getSections()", null)) != null) {
					OneImageSection ois = OneImageSection.getInstance(getContext(), s);
					String name;
					// The name is read again for every section; a heap whose name cannot be read
					// is labelled "?" instead of aborting the scan.
					try {
						name = h.getName();
					} catch (NullPointerException e) {
						name = "?";
					}
					ois.setAnnotation("Section from heap " + name);
					initializeOneSection(ois);
				}
			}
		}
	};
	
	// Results of initialization:
	
	private int allHeapsCount = 0;

	/**
	 * Header: synProduceReport.
	 */
	public IAnalysisReport produceReport() 
	{
		IAnalysisReport out = allocateReport(null);
		java.util.Iterator it = null;
		getReportExtensionHelper().activateExtensionsForAnalyzer("com.ibm.dtfj.analyzer.jvm.memory.HeapStats");

		try {
			it = theJavaRuntime.getHeaps();
			// An empty heap list is reported as an unexpected null, the same as a missing
			// iterator.
			if (it == null || ! it.hasNext()) 
			{
				logExceptionMessage("Heap", new UnexpectedNullException(), out);
			} 
			else 
			{
				JavaHeap h;
				while ((h = (JavaHeap)getNextValidObject(it, "Java Heap", out)) != null) {
					OneJavaHeap ojm = OneJavaHeap.getInstance(getContext(), h);					
					printEmbeddedReport(out, "Heap", ojm, "TAG_STANDOUT");
				}
			}
		} 
		catch (NullPointerException e) 
		{
			logExceptionMessage("heaps", e, out);
		}
		return out;
	}
	

	
	// Interface a.k.a. what this class provides:


	/** Method: AllJavaHeaps.getHeapsCount
	 * 
	 * Determines the number of JavaHeaps of the enclosing JavaRuntime 
	 * 
	 * @throws DTFJException, if it cannot read because of Corefile corruption...
	 * @return 0, if none
	 */
	public int getHeapsCount() throws DTFJException
	{
		// Fills allHeapsCount on first call; before that the field is still 0.
		initializationHelper.checkInitialization();
		return allHeapsCount;
	}
}
