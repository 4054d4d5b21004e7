package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * Lists every classloader of a JavaRuntime, sorted by object address unless explicit sorting is
 * disabled.
 */
public class AllJavaClassLoaders extends SimpleAnalyzerBean
{
	/**
	 * Gets an instance of this class.
	 * An instance is allocated and setParent is called if there is no
	 * object already cached under the specified parent.
	 * @param context The analysis context.
	 * @param parent A JavaRuntime instance.
	 * @return An AllJavaClassLoaders instance.
	 */
	public static AllJavaClassLoaders getInstance(IAnalyzerContext context, JavaRuntime parent)
	{
		return (AllJavaClassLoaders)getInstance(context, AllJavaClassLoaders.class.getName(), parent);
	}

	/* ------------------------------------------------------------ */
	
	private JavaRuntime theJavaRuntime;

	/* ------------------------------------------------------------ */
	
	public void setParent(Object parent)
	{
		assert theJavaRuntime == null;
		super.setParent(parent);
		theJavaRuntime = (JavaRuntime)parent;
	}

	/* ------------------------------------------------------------ */
	
	private static IReportOptions localOptions =
		allocateReportOptions();

	static {
		localOptions.declareOption(AllJavaClassLoaders.class.getName()+".explicitSort",
				"enabled",
				"Force explicit sorting of the list of classloaders");
	}

	/**
	 * Returns a sorted iterator over all the classloaders. This may take a while.
	 * Items that cause a DTFJException are reported and skipped.
	 * @param out If non-null, exceptions are reported to this output.
	 */
	public Iterator getSortedList(IAnalysisReport out)
	{
		// Keys are Long object addresses compared as signed numbers, so 0x1000 sorts before
		// 0x2000. A loader with no object gets key 0 and sorts first. Loaders sharing a key keep
		// only the last one seen.
		if (localOptions.checkGlobalOption(AllJavaClassLoaders.class.getName()+".explicitSort", true)) {
			Iterator it = theJavaRuntime.getJavaClassLoaders();
			TreeMap list = new TreeMap();
			if (it != null && it.hasNext()) {
				JavaClassLoader cl;
				while ((cl = (JavaClassLoader) getNextValidObject(it, "ClassLoader", out)) != null) {
					try {
						JavaObject obj = cl.getObject();
						long id;
						if (OneJavaObject.isNull(obj)) {
							id = 0;
						} else {
							id = obj.getID().getAddress();
						}
						list.put(new Long(id), cl);
					} catch (DTFJException e) {
						// A loader whose object can't be read is logged and left out of the sorted
						// list.
						logExceptionMessage("ClassLoader", e, out);
					}
				}
			} else {
				// A null or empty loader list is logged as an unexpected null, and an empty
				// iterator is returned.
				logExceptionMessage("ClassLoader", new UnexpectedNullException(), out);
			}
			return list.values().iterator();
		} else {
			// Unsorted, the runtime's iterator is returned as is; produceReport reads both forms
			// through getNextValidObject.
			return theJavaRuntime.getJavaClassLoaders();
		}
	}

	/**
	 * Produces the list of all classloaders.
	 */

	public IAnalysisReport produceReport()
	{
		IAnalysisReport out = allocateReport(null);
		Iterator it = getSortedList(out);
		JavaClassLoader cl;
		while ((cl = (JavaClassLoader) getNextValidObject(it, "ClassLoader", out)) != null) {
			printEmbeddedReport(out, "ClassLoader", OneJavaClassLoader.class.getName(), cl, "TAG_STANDOUT");
		}
		return out;
	}

}
