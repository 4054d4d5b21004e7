/*
 * Collects the memory sections of an image process's executable and of each of its libraries, and
 * reports on those modules. Calling getLibrariesCount runs the anonymous initialization helper
 * through checkInitialization. That helper walks the executable's sections, then every library's
 * sections, wrapping each as a OneImageSection annotated with its module name and registering it
 * in the inherited sections table, while counting libraries. produceReport does not use that
 * table: it asks the process again for the executable and libraries and embeds one module report
 * for each.
 */
package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.base.SectionsTableBase;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImageModule;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.ImageSection;

import java.util.Iterator;

public class AllLibraries extends SectionsTableBase {
	
	// Constructors & parent:
	
	public static AllLibraries getInstance(IAnalyzerContext context, ImageProcess parent) 
	{
		return (AllLibraries)getInstance(context, AllLibraries.class.getName(), parent);
	}

	/**
	 * Header: synONRelationship
	 */
	public void setParent(Object parent) 
	{
		// Fails, when assertions are enabled, if a parent was already set, so the process
		// reference is bound only once.
		assert(theImageProcess == null);
		super.setParent(parent);
		theImageProcess = (ImageProcess)parent;
		super.setChildInitializationHelper(initializationHelper);
	}
	
	private ImageProcess theImageProcess;
	
	// Private class a.k.a. initialization sequence:
	
	private int allLibrariesCount = 0;
	private InitializationHelper initializationHelper = new InitializationHelper(this) 
	{
		public void initialize() throws DTFJException 
		{
			// Executable failures, including a null executable turned into a DTFJException, are
			// logged and swallowed here, so library sections are still gathered below.
			try {
				ImageModule m = theImageProcess.getExecutable();
				if (m == null) {
					throw new DTFJException("ImageProcess.getExecutable() returned null");
				}
				Iterator it = m.getSections();
				ImageSection s;
				while ((s = (ImageSection)getNextValidObject(it, "ImageModule.getSections(executable)", null)) != null) {
					OneImageSection ois = OneImageSection.getInstance(getContext(), s);
					String name;
					// If the module name cannot be read, the section is still registered,
					// annotated as "Main section from ?".
					try {
						name = m.getName();
					} catch (NullPointerException e) {
						name = "?";
					} catch (DTFJException e) {
						name = "?";
					}
					ois.setAnnotation("Main section from " + name);
					initializeOneSection(ois);
				}
			} catch (DTFJException ex) {
				AnalyzerException ex2 = new AnalyzerException("AllLibraries cannot obtain information about the Executable: {0}", new Object[]{ex.toString()});
				ex2.initCause(ex);
				logExceptionMessage("", ex2, null);
			}
			Iterator it1 = theImageProcess.getLibraries();
			ImageModule m;
			while ((m = (ImageModule)getNextValidObject(it1, "ImageProcess.getLibraries)", null)) != null) {
				// Counted for each library returned, before its sections, so a library with no
				// valid sections still counts; the executable is never added to this count.
				allLibrariesCount++;
				Iterator it2 = m.getSections();
				ImageSection s;
				while ((s = (ImageSection)getNextValidObject(it2, "ImageModule.getSections(libraries)", null)) != null) {
					OneImageSection ois = OneImageSection.getInstance(getContext(), s);
					// A failure reading the library name is only logged; the section is then
					// registered without this annotation being set.
					try
					{
						String libName = m.getName();
						ois.setAnnotation("Section from library " + libName);
					}
					catch (NullPointerException e)
					{
						logExceptionMessage("", e, null);
					}
					catch (DTFJException e)
					{
						logExceptionMessage("", e, null);
					}
					initializeOneSection(ois);
				}
			}
		}
	};
	
	// Interface a.k.a. what this class provides:

	
	/** Method AllLibraries produce report
	 * 
	 * Produces a report enclosing all executable's/libraries' reports 
	 */
	public IAnalysisReport produceReport() 
	{
		IAnalysisReport out = allocateReport(null);
		
		// The executable and the libraries each have their own try, so a failure on the executable
		// does not suppress the library reports.
		try {
			ImageModule m = theImageProcess.getExecutable();
			if (m != null) {
				OneImageModule oim = OneImageModule.getInstance(getContext(), m);
				printEmbeddedReport(out, "Executable", oim, "TAG_STANDOUT");
			} else {
				logExceptionMessage("Executable", new UnexpectedNullException(), out);
			}
		} catch (DTFJException ex) {
			logExceptionMessage("Executable", ex, out);
		}
		
		try {
			Iterator it = theImageProcess.getLibraries();
			// A null or empty library list is logged in the report as an unexpected null, and no
			// library reports follow.
			if (it == null || ! it.hasNext()) {
				logExceptionMessage("Library", new UnexpectedNullException(), out);
			}
			else
			{
				ImageModule m;
				while ((m = (ImageModule)getNextValidObject(it, "Library", out)) != null) {
					OneImageModule oim = OneImageModule.getInstance(getContext(), m);					
					printEmbeddedReport(out, "Library", oim, "TAG_STANDOUT");
				}
			}
		} catch (DTFJException ex) {
			logExceptionMessage("Library", ex, out);
		}
		return out;
	}
	
	/** Method AllLibraries get number of libraries
	 * 
	 * the ImageModules representing executable is not included
	 * 
	 * @return int number of libraries of the ImageProcess to which it belongs
	 */
	public int getLibrariesCount() throws DTFJException 
	{
		// Runs the initialization if it is not yet done, then returns the count; a process with
		// one executable and two libraries yields 2.
		initializationHelper.checkInitialization();
		return allLibrariesCount;
	}
	
}
