/*
 * Groups the runtime's class loaders by the class name of each loader object and reports, for each
 * group, how many loader instances it has, how many classes they define and the byte sizes of
 * those classes' method sections. produceReport fetches the loader iterator and hands it to
 * analyzeLoaders. analyzeLoaders fills a name-keyed table of CountedLoader entries and prints two
 * totals. It then calls printLoaders three times with different comparators, listing the same
 * entries by name, by instance count and by bytes.
 */
package com.ibm.dtfj.analyzer.jvm.memory;

import com.ibm.dtfj.analyzer.base.AnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.util.CountedName;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.java.JavaRuntime;

import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Attempts to diagnose various parameters of the class loaders.
 * Counts numbers of classes per loader, instances, and native bytes.
 **/

public class AnalyzeLoaders extends AnalyzerBase implements IReport
{
	/**
	 * Only loaders that pass the null checks count toward this cap; once 10000 have been counted,
	 * the remaining loaders are ignored.
	 */
	private static final int LIMIT = 10000; /* Maximum loaders to analyze */
	
	public String getShortDescription()
	{
		return(getString("DBDA_AnalyzeLoaders_shortDescription"));
	}

	//
	//	Class used to hold analysis about each loader
	//
	
	static class CountedLoader extends CountedName
	{
		/**
		 * addBytecode adds the same amount to the inherited byte total through addBytes, so that
		 * total includes this value.
		 */
		private long bcode;	/* Bytecode only */
		private long ccode;	/* Compiled code only */
		/**
		 * Summed over every loader instance grouped under this name, unlike the per-instance
		 * maximum kept in analyzeLoaders.
		 */
		private int nclass;

		public CountedLoader(String name)
		{
			super(name);
		}
		
		public void addClass()
		{
			nclass++;
		}
		
		public int getClasses()
		{
			return(nclass);
		}

		public void addBytecode(long b)
		{
			bcode += b;
			addBytes(b);
		}

		public void addCompcode(long c)
		{
			ccode += c;
			addBytes(c);
		}

		public long getBytecode()
		{
			return(bcode);
		}

		public long getCompcode()
		{
			return(ccode);
		}
	}
	//
	//	Entry point for a generic report run
	//
	
	public IAnalysisReport produceReport()
	{
		IAnalysisReport ret = allocateReport();

		/* Get the data */
		JavaRuntime run = getContext().getCurrentJavaRuntime();
		Iterator ldrs = buildSafeIterator(run.getJavaClassLoaders());

		/* Do the analysis */
		analyzeLoaders(run, ldrs, ret);
		return(ret);
	}

	//
	//	Main code
	//
	
	private void analyzeLoaders(JavaRuntime runtime, Iterator ldr, IAnalysisReport report)
	{
		try {
			Hashtable loaders = new Hashtable();
			
			/*
			 *	First analyze all the class loaders
			 */
			
			int ctr = 0;
			int mxcls = 0;
			
			// ctr rises only after a loader passes the null checks, so skipped loaders do not use
			// up the LIMIT.
			while (ldr.hasNext() && ctr < LIMIT) {
				JavaClassLoader obj = (JavaClassLoader)ldr.next();
				try {
					JavaClass lcls = null;
					// Loaders with no object, or whose object has no class, are skipped by the
					// continue below.
					if (obj != null && obj.getObject() != null) {
						lcls = obj.getObject().getJavaClass();
					}
					
					if (lcls == null) {
						continue;
					}
					String name = lcls.getName();
					// Keyed by the loader object's class name, so two instances of the same loader
					// class share one CountedLoader, whose count becomes 2.
					CountedLoader c = (CountedLoader) loaders.get(name);
					if (c == null) {
						c = new CountedLoader(name);
						loaders.put(name, c);
					}
					
					c.increment();
					ctr++;
					
					Iterator def = buildSafeIterator(obj.getDefinedClasses());
					int ncls = 0;
					while (def.hasNext()) {
						JavaClass cls = (JavaClass) def.next();
						/* Collect the data for this class */
						c.addClass();
						Iterator it = buildSafeIterator(cls.getDeclaredMethods());
						while (it.hasNext()) {
							JavaMethod m = (JavaMethod) it.next();
							Iterator bytecodeSections = buildSafeIterator(m.getBytecodeSections());
							while (bytecodeSections.hasNext()) {
								ImageSection s = (ImageSection) bytecodeSections.next();
								c.addBytecode(s.getSize());	/* Bytecode */
							}
							Iterator compiledSections = buildSafeIterator(m.getCompiledSections());
							while (compiledSections.hasNext()) {
								ImageSection s = (ImageSection) compiledSections.next();
								// Compiled sections go only to the inherited byte total, so the
								// Bytes column covers bytecode plus compiled code while the
								// Bytecode column covers bytecode alone.
								c.addBytes(s.getSize());
							}
						}
						ncls++;
					}
					// mxcls is the most classes defined by a single loader instance, not by a
					// whole name group.
					mxcls = Math.max(mxcls, ncls);
				} catch (Exception e) {
					// A failure partway through one loader is reported and the loop moves on;
					// counts already added for that loader stay in place.
					handleError("Internal error", e);
				}
			}
			
			report.printField("Total loaders", ctr);
			report.printField("Max classes per loader", mxcls);

			/*
			 *	Now sort it all
			 */
			
			Comparator compName = new Comparator()
			{
				public int compare(Object o1, Object o2)
				{
					CountedLoader a = (CountedLoader)o1;
					CountedLoader b = (CountedLoader)o2;
					return(a.getName().compareTo(b.getName()));
				}
			};
			
			printLoaders("Sort by name",loaders,compName,report);

			Comparator compInst = new Comparator()
			{
				public int compare(Object o1, Object o2)
				{
					CountedLoader a = (CountedLoader)o1;
					CountedLoader b = (CountedLoader)o2;
					int r = a.getCount() - b.getCount();
					if (r < 0) {
						return(-1);
					} else if (r == 0) {
						// Ties fall back to the name, and names are unique because they are the
						// table's keys, so no two entries collapse into one in the TreeSet.
						return(a.getName().compareTo(b.getName()));
					} else {
						return(1);
					}
				}
			};
			
			printLoaders("Sort by instances",loaders,compInst,report);
		
			Comparator compBytes = new Comparator()
			{
				public int compare(Object o1, Object o2)
				{
					CountedLoader a = (CountedLoader)o1;
					CountedLoader b = (CountedLoader)o2;
					long r = a.getBytes() - b.getBytes();
					if (r < 0) {
						return(-1);
					} else if (r == 0) {
						return(a.getName().compareTo(b.getName()));
					} else {
						return(1);
					}
				}
			};
			
			printLoaders("Sort by bytes",loaders,compBytes,report);

		} catch (Exception e) {
			handleError("Internal error", e);
		}
	}
	
	private String formatNum(long num, int width)
	{
		StringBuffer buf = new StringBuffer();
		buf.append(num);
		
		// Commas go in from the right every three digits: 1234567 gets one at index 4, giving
		// 1234,567, then one at index 1, giving 1,234,567.
		for (int i = buf.length()-3; i > 0; i -= 3) {
			buf.insert(i, ',');
		}

		// Left-pads with spaces up to width; the callers here pass 0, so no padding is added.
		while (buf.length() < width) {
			buf.insert(0, ' ');
		}
		
		return(buf.toString());
	}
			

	private void printLoaders(String msg, Hashtable loaders, Comparator comp, IAnalysisReport report)
	{
		report.printLiteral("");
		report.startSection(msg);
		
		// The TreeSet orders entries by comp and keeps only one of any entries it judges equal.
		TreeSet sc = new TreeSet(comp);
		sc.addAll(loaders.values());

		// The header and every data row use the same column spec, so the five values line up under
		// their titles.
		report.startFormatSection("FORMAT_COLUMNS", "8 1 2 2 1");
		report.printLiteral("Name");
		report.printLiteral("Count");
		report.printLiteral("Bytes");
		report.printLiteral("Bytecode");
		report.printLiteral("Classes");
		report.endSection();
		
		Iterator cit = sc.iterator();
		while (cit.hasNext()) {
			CountedLoader c = (CountedLoader) cit.next();
			report.startFormatSection("FORMAT_COLUMNS", "8 1 2 2 1");
			report.printLiteral(c.getName());
			report.printLiteral(formatNum(c.getCount(),0));
			report.printLiteral(formatNum(c.getBytes(),0));
			report.printLiteral(formatNum(c.getBytecode(),0));
			report.printLiteral(formatNum(c.getClasses(),0));
			report.endSection();
		}
		
		report.endSection();
	}

	
}
