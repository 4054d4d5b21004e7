/*
 * Walks every heap of a Java runtime image and prints a field-level report for each object whose
 * class name hints at JSP, Jasper, Struts or writer code. Report options for the per-object
 * reports are pushed before the scan and popped after it, so they apply only inside the loops. A
 * DTFJException while reading one object is logged, and the scan moves on to the next object.
 */
package com.ibm.dtfj.analyzer.was.temp;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.helpers.OneJavaObject;
import com.ibm.dtfj.analyzer.was.base.WASAnalyzerBase;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;

import java.util.Iterator;

/**
 * Scan the objects within the heap image, looking for objects in the JSP subsystems 
 * 
 */
public class ScanJSPObjects extends WASAnalyzerBase {

	public String getVersion() {
		return "0.0.1.20070713b-EXPERIMENTAL(alpha)";
	}
	
	public String getShortDescription() {
		return getString("Scan all the objects within the JVM image and print the contents of any object in the JSP subsystem");
	}

	public boolean isPrimaryAnalyzer() {
		return true;
	}

	/**
	 * The single category is this class's package name, com.ibm.dtfj.analyzer.was.temp.
	 */
	public String[] getCategories() {
		return new String[] { getClass().getPackage().getName() };
	}
	
	public IAnalysisReport produceReport()  {
		IAnalysisReport out = allocateReport(null);
		printReportInfoHeader(out);
		
		// Each object report shows its description and its fields, including inherited ones, but
		// hides the basic and sections parts.
		IReportOptions localOptions = allocateReportOptions();
		localOptions.setOption(OneJavaObject.class.getName()+".desc=enabled");
		localOptions.setOption(OneJavaObject.class.getName()+".basic=disabled");
		localOptions.setOption(OneJavaObject.class.getName()+".sections=disabled");
		localOptions.setOption(OneJavaObject.class.getName()+".fields=enabled");
		localOptions.setOption(OneJavaObject.class.getName()+".fields.superclasses=enabled");
		localOptions.push();
		
		// The parent must be a JavaRuntime, or the cast throws ClassCastException.
		Iterator ith = ((JavaRuntime) getParent()).getHeaps();
		JavaHeap heap = null;
		// getNextValidObject returns null when the heaps run out, which ends the loop.
		while((heap = (JavaHeap) getNextValidObject(ith,"JavaRuntime.getHeaps()",out)) != null) {

			Iterator ito = heap.getObjects();
			JavaObject obj = null;
			while((obj = (JavaObject) getNextValidObject(ito,"JavaHeap.getObjects()",out)) != null) {
				
				try {
					// The class name is lowercased before substring matching, so JspServlet
					// matches jsp, and java.io.PrintWriter matches writer.
					String className = obj.getJavaClass().getName().toLowerCase();
					if(className.indexOf("jsp") >= 0 ||
							className.indexOf("jasper") >= 0 ||
							className.indexOf("writer") >= 0 ||
							className.indexOf("strut") >= 0
					) {
						OneJavaObject ojo = OneJavaObject.getInstance(getContext(),obj);
						out.printReport("Object",ojo.produceReport(),"TAG_STANDOUT");
					}
				} catch (DTFJException e) {
					// Only this object is skipped; the inner loop continues with the next one.
					logExceptionMessage("Object",e,out);
				}
			}
			
		}
		
		
		// Restores the options that were in effect before the push.
		localOptions.pop();
		return out;
	}
	
}
