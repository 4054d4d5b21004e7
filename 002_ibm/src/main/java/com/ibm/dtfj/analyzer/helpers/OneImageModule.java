/*
 * Reports on one ImageModule: its name as the identity, then optionally its properties as
 * key=value lines, then optionally each memory section. A section is shown either as an embedded
 * OneImageSection report or as a short identity. Three options, declared once in the static block
 * and read at report time, choose these parts. Missing values and DTFJ exceptions are logged into
 * the report as messages, so the remaining parts still print. getMemorySize separately sums the
 * sizes of the sections.
 */
package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImageModule;
import com.ibm.dtfj.image.ImageSection;

import java.util.Iterator;
import java.util.Properties;

public class OneImageModule extends SimpleAnalyzerBean {
	/**
	 * Set once by setParent and read by both produceReport and getMemorySize.
	 */
	private ImageModule theImageModule; 

	/**
	 * Return an instance of this analyzer bean, with parameters specified, 
	 * from the system instance cache
	 * @param context
	 * @return
	 */
	public static OneImageModule getInstance(IAnalyzerContext context, ImageModule parent) {
		return (OneImageModule)getInstance(context, OneImageModule.class.getName(), parent);
	}

	public void setParent(Object parent) {
		assert(theImageModule == null);
		super.setParent(parent);
		theImageModule = (ImageModule)parent;
	}
	
	/**
	 * Shared by all instances. Options are keyed by this class name plus a suffix; properties and
	 * sections default to enabled, section details to disabled.
	 */
	private static IReportOptions localOptions = allocateReportOptions();
	static {
	localOptions.declareOption(OneImageModule.class.getName() + ".properties", "enabled", "Include the library properties in the report");
	localOptions.declareOption(OneImageModule.class.getName() + ".sections", "enabled", "Include the memory sections occupied by this library in the report");
	localOptions.declareOption(OneImageModule.class.getName() + ".sections.details", "disabled", "");
	}
	
	
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(theImageModule);
		boolean includeProperties = localOptions.checkGlobalOption(OneImageModule.class.getName() + ".properties", true);
		boolean includeSectionsInfo = localOptions.checkGlobalOption(OneImageModule.class.getName() + ".sections", true);
		
		out.startIdentitySection();
		try {
			String name = theImageModule.getName();
			if (name != null) {
				out.printField("Name", name);
			} else {
				logExceptionMessage("Name", new UnexpectedNullException(), out);
			}
		} catch (DTFJException ex) {
			logExceptionMessage("Name",ex,out);
		}
		out.endSection();
		// If getProperties throws, the Properties section is never started, so only the exception
		// message appears. If it returns null, the section opens and holds an unexpected-null
		// message instead.
		if (includeProperties) try {
			Properties props = theImageModule.getProperties();
			out.startSection("Properties");
			if (props != null) {
				Iterator it = props.keySet().iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					out.startFormatSection("FORMAT_VERBATIM");
					out.printField("key", key);
					out.printLiteral("=");
					out.printField("value", props.get(key).toString());
					out.endSection();
				}
			} else {
				logExceptionMessage("Properties",new UnexpectedNullException(), out);
			}
			out.endSection();
		} catch (DTFJException ex) {
			logExceptionMessage("Properties",ex,out);	
		}
	
		if (includeSectionsInfo) {
			// dump sections 
			Iterator it = theImageModule.getSections();
			// A null or empty section iterator is logged as an unexpected null under "Memory
			// Layout". Otherwise the loop ends when getNextValidObject returns null.
			if ((it != null) && (it.hasNext())) {
				ImageSection s;
				while ((s = (ImageSection)(getNextValidObject(it, "Sections", out))) != null) {
					// With details enabled each section gets a full embedded OneImageSection
					// report; otherwise only its identity line is printed.
					if (localOptions.checkGlobalOption(OneImageModule.class.getName() + ".sections.details", true)) {
						printEmbeddedReport(out, "Memory Layout", OneImageSection.class.getName(), s, null);
					} else {
						out.printIdent("Memory Layout", s);						
					}
				}
			} else {
				logExceptionMessage("Memory Layout",new UnexpectedNullException(), out);
			}
		}
		return out;
	}
	
	public int getMemorySize() {
		// Adds the size of every section the iterator yields, narrowing each to int, so sections
		// of 4096 and 8192 bytes give 12288. With no sections the result is 0.
		int size = 0;
		Iterator it = theImageModule.getSections();
		ImageSection s;
		while ((s = (ImageSection)(getNextValidObject(it, "Sections", null))) != null) {
			size = size + (int)s.getSize();
		}
		return size;
	}
}
