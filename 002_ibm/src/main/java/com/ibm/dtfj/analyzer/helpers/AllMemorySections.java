/*
 * Registers every image section of an address space in the inherited sections table and reports on
 * them. The initialization helper walks the address space's sections, passing each raw
 * ImageSection to initializeOneSection without an annotation. produceReport reads the table back
 * through getAllSections and prints one report per section. Whether that report is embedded or
 * printed plainly depends on a class-wide option declared when the class is loaded.
 */
package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.helpers.base.SectionsTableBase;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageSection;

import java.util.Iterator;

public class AllMemorySections extends SectionsTableBase {

	// Constructors & parent:
	
	public static AllMemorySections getInstance(IAnalyzerContext context, ImageAddressSpace parent) 
	{
		return (AllMemorySections)getInstance(context, AllMemorySections.class.getName(), parent);
	}

	/**
	 * Header: synONRelationship
	 */
	public void setParent(Object parent) 
	{
		assert(theImageAddressSpace == null);
		super.setParent(parent);
		theImageAddressSpace = (ImageAddressSpace)parent;
		super.setChildInitializationHelper(initializationHelper);
	}
	
	private ImageAddressSpace theImageAddressSpace;

	/**
	 * Shared by all instances and set once by the static block below.
	 */
	private static IReportOptions localOptions;
	
	private InitializationHelper initializationHelper = new InitializationHelper(this) 
	{
		public void initialize() throws DTFJException 
		{
			Iterator it = theImageAddressSpace.getImageSections();
			ImageSection s;
			while ((s = (ImageSection)getNextValidObject(it, "ImageAddressSpace.getImageSections()", null)) != null) 
			{
				initializeOneSection(s);
			}
		}
	};
	
	static 
	{
		localOptions = allocateReportOptions();
		// Declares the details option with the default value "disabled".
		localOptions.declareOption(AllMemorySections.class.getName() + ".sections.details", "disabled", "");
	}
	
	
	public IAnalysisReport produceReport() 
	{
		IAnalysisReport out = allocateReport(null);
		
		try 
		{
			java.util.Iterator it = super.getAllSections();
			if (it == null || ! it.hasNext()) 
			{
				logExceptionMessage("Section", new UnexpectedNullException(), out);
			} 
			else
			{
				// Each element is cast to OneImageSection, so the table must hold only that type
				// here.
				while (it.hasNext())
				{
					OneImageSection ois = (OneImageSection)it.next();
					// When the option check passes, the section is embedded through
					// printEmbeddedReport; otherwise its own report is printed directly under
					// "Section".
					if (localOptions.checkGlobalOption(AllMemorySections.class.getName() + ".sections.details", true)) {
						printEmbeddedReport(out, "Section", ois, null);
					} else {
						out.printReport("Section", ois.produceReport());
					}
				}
			}
		} 
		catch (DTFJException ex) 
		{
			logExceptionMessage("Section", ex, out);
		}
		return out;
	}

	
}
