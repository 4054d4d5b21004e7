package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.base.SectionsTableBase;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaThread;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * 
 * This class gathers together all JavaThreads that belong to a JavaRuntime.
 * 
 * It also keeps an overview of the JavaThread stack sections and it also allows accessing a JavaThread that 
 * belongs to a given JavaObject (thread).
 * 
 * It produces an overview report for all JavaThreads and prepares objects to return information about all JavaThread sections.
 * 
 *
 */
public class AllJavaThreads extends SectionsTableBase {
	
	// Constructors & parent:
	
	public static AllJavaThreads getInstance(IAnalyzerContext context, JavaRuntime parent) 
	{
		return (AllJavaThreads)getInstance(context, AllJavaThreads.class.getName(), parent);
	}

	/**
	 * Header: synONRelationship
	 */
	public void setParent(Object parent) 
	{
		assert(theJavaRuntime == null);
		super.setParent(parent);
		theJavaRuntime = (JavaRuntime)parent;
		super.setChildInitializationHelper(initializationHelper);
	}
	
	private JavaRuntime theJavaRuntime;
	
	// Private class a.k.a. initialization sequence:
	
	private InitializationHelper initializationHelper = new InitializationHelper(this) 
	{		
		/** 
		 * Method: AllJavaThreads.Initialization (overridden)
		 * @throws DTFJException 
		 */
		public void initialize() throws DTFJException 
		{
			// The map is created here, so threadsTable stays null until initialization runs; every
			// reader must call checkInitialization first.
			threadsTable = new LinkedHashMap();	
			
			java.util.Iterator it1 = theJavaRuntime.getThreads();
			JavaThread t;
			while ((t = (JavaThread)getNextValidObject(it1, "JavaRuntime.getThreads()", null)) != null) 
			{
				// Keyed by the thread's Java object; a later thread with an equal object replaces
				// the earlier entry, and the insertion order of threads is kept.
				final JavaObject thobj = t.getObject();
				threadsTable.put(thobj, t);
				Iterator it2 = t.getStackSections();
				ImageSection s;
				while ((s = (ImageSection)getNextValidObject(it2, "JavaThread.getStackSections()", null)) != null) 
				{
					OneImageSection ois = OneImageSection.getInstance(getContext(), s);
					String name;
					// A thread whose name cannot be read is labelled "?" so its stack sections are
					// still registered.
					try
					{
						name = t.getName();
					}
					catch (NullPointerException e)
					{
						name = "?";
					}
					ois.setAnnotation("Section from stack of Java thread " + name);
					initializeOneSection(ois);
				}
			}
		}
	};
	
	// Results of initialization:
	
	private LinkedHashMap threadsTable;

/**
	 * Header: synProduceReport.
	 */
	public IAnalysisReport produceReport() 
	{
		IAnalysisReport out = allocateReport(null);

		java.util.Iterator it = theJavaRuntime.getThreads();
		// An empty thread list is logged as an unexpected null rather than yielding an empty
		// report.
		if (it == null || ! it.hasNext()) 
		{
			logExceptionMessage("Java Thread", new UnexpectedNullException(), out);
		} 
		else 
		{
			JavaThread th;
			while ((th = (JavaThread)getNextValidObject(it, "Java Thread", out)) != null) 
			{
				printEmbeddedReport(out, "Java Thread", OneJavaThread.class.getName(), th, "TAG_STANDOUT");
			}
		}
		return out;
	}

	
	// Interface a.k.a. what this class provides:


	/** Method: AllJavaThreads.getThreadsCount
	 * 
	 * Determines the number of JavaThreads of the enclosing JavaRuntime 
	 * 
	 * @throws DTFJException, if it cannot read because of Corefile corruption...
	 * @return 0, if none
	 */
	public int getThreadsCount() throws DTFJException
	{
		initializationHelper.checkInitialization();		
		// Counts map entries, so threads sharing one Java object count once.
		return threadsTable.size();
	}	
	
	
/**
	 * Method: AllJavaThreads.getThreadFromObject
	 * 
	 * @param thobj Thread object
	 * @return JavaThread belonging to this object, or null
	 * @throws DTFJException - if it cannot determine
	 */
	public JavaThread getThreadFromObject(JavaObject thobj) throws DTFJException 
	{
		initializationHelper.checkInitialization();
		return (JavaThread)threadsTable.get(thobj);
	}

	
	/**
	 * Runs produceReport at most once and discards the report; only its side effects of building
	 * the per-thread reports matter here.
	 */
	private InitializationHelper assocInitializationHelper = new InitializationHelper(this) 
	{
		public void initialize() throws DTFJException 
		{
			produceReport();
		}
	};
	
	
	/**
	 * Method: AllJavaThreads.initializeJavaThreadAssociation
	 * @throws DTFJException 
	 */
	public void initializeJavaThreadAssociation() throws DTFJException 
	{
		assocInitializationHelper.checkInitialization();
	}
	
}
