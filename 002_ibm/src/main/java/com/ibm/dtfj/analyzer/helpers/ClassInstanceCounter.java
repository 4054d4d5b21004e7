/*
 * Counts, for each Java heap of the current runtime, how many objects belong to each class named
 * in the comma separated className runtime parameter. produceReport hands the runtime to
 * analyzeHeap. analyzeHeap splits the parameter into a name array, calls countInstances once per
 * heap and prints one "Class Instance Counts" section per heap. countInstances canonicalizes the
 * requested names, then walks the heap's objects and increments the slot of each name that equals
 * the object's canonical class name.
 */
package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Stand-alone analyzer to count the number of instances of classes. Can take multiple comma separated
 * classes as a parameter, e.g. -className:java/io/File
 */
public class ClassInstanceCounter extends AnalyzerBase implements IReport {
	private static String description = "Analyzer to count the number of instances of classes. Takes a parameter of either a single fully qualified classname " +
		"or a comma separated list of" +						
		"classes, ie java/io/File, java/net/Socket";
	public String getShortDescription()
	{
		return description;
	}

	/**
	 * Version of the ClassInstanceCounter analyzer
	 */
	public String getVersion()
	{
		return "1.0.0.00";
	}
	
	public IAnalysisReport produceReport() 
	{
		IAnalysisReport ret=allocateReport();
		JavaRuntime r=getContext().getCurrentJavaRuntime();
		analyzeHeap(r, ret);
		return ret;
	}

	private void analyzeHeap(JavaRuntime r, IAnalysisReport report)
	{
		//Extract the parameter
		String parms=getContext().getRuntimeParameters().getValue("className", null);
		// Without the parameter only a usage hint is printed, and no heap is read.
		if (parms==null) {
			report.printLiteral("Please supply the className parameter ie, -className:java/io/File");
			return;
		}
		
		// For example "java/io/File,java/net/Socket" gives two tokens, so classes and found both
		// have length 2, with slot 0 for File and slot 1 for Socket.
		StringTokenizer className=new StringTokenizer(parms,",");
		int i=0;
		String[] classes=new String[className.countTokens()];
		int[] found=new int[className.countTokens()];
		while (className.hasMoreTokens()) 
		{
			classes[i]=className.nextToken();
			i++;
		}
		
		try 
		{
			Iterator it = buildSafeIterator(r.getHeaps());
			while (it.hasNext()) 
			{
				Object heap = it.next();
				// Counts are per heap, not summed: each call returns a new array, so a heap with 3
				// File objects and 1 Socket prints 3 and 1 regardless of the other heaps.
				found=countInstances(heap, classes);
				if (report != null) 
				{
					report.startSection("Class Instance Counts");
				    for (int j=0; j<found.length; j++)
					{
						report.printField("Number of " + classes[j], found[j]);
					}
				    report.endSection();
				}
			}
		} 
		catch (NoSuchElementException e) 
		{
			handleError("no version information ", e);
		}
	}
	
	public int[] countInstances(Object heap, String[] classes) 
	{	
		int[] results=new int[classes.length];	
		for(int i=0; i<results.length; i++) {
			results[i]=0;
		}
		// Rewrites the caller's array in place, so the names analyzeHeap later prints are the
		// canonical forms.
		for(int i=0; i<classes.length; i++) {
			classes[i]=OneJavaClass.makeCanonicalName(classes[i]);
			}
			
		// Anything other than a JavaHeap leaves every count at zero.
		if (heap instanceof JavaHeap) 
		{
			JavaHeap h = (JavaHeap) heap;
			try {
				// The name is read only so that a NullPointerException can be reported; its value
				// is not used.
				h.getName();
			} 
			catch (NullPointerException e) 
			{
				handleError("heap name", e);
			}
			
			try 
			{
				Iterator it = buildSafeIterator(h.getSections());
				while (it.hasNext()) 
				{
					Object sect = it.next();
					sect.getClass().getName();
				}
			} 
			catch (NoSuchElementException e) 
			{
				handleError("No heap sections", e);
			}
			
			try 
			{
				Iterator it = buildSafeIterator(h.getObjects());
				while (it.hasNext()) 
				{
					try {
						Object qobj = it.next();
						if (qobj instanceof JavaObject) 
						{
							JavaObject obj = (JavaObject) qobj;
							JavaClass cls = obj.getJavaClass();
							if (cls != null) 
							{
								String key = OneJavaClass.makeCanonicalName(cls.getName());
							
								// Every matching slot is incremented, so a class listed twice gets
								// the same count in both slots.
								for (int i=0; i < classes.length; i++) {
									if (key.equals(classes[i])) {
										results[i]++;
									}
								}
							}
						} 
						else 
						{
							// Entries that are not Java objects are reported and skipped; a
							// DTFJException on one object is reported below, and the walk
							// continues with the next object.
							handleTypeError("Not a Java object", qobj);
						}
					} 
					catch (DTFJException e) 
					{
						handleError("single object failure", e);
						}
				}
			} 
			catch (NoSuchElementException e) 
			{
				handleError("no heap objects", e);
			}
		}
	return results;
	}
}
