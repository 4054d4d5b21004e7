package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.helpers.base.SectionsTableBase;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.java.JavaRuntime;

import java.util.Iterator;

/**
 * This representative produces a list or a report for all
 * Java Methods, their bytecode sections and their bytecode addresses.
 */

public class AllBytecodeMethods extends SectionsTableBase
{
	/**
	 * Gets an instance of this class.
	 * An instance is allocated and setParent is called if there is no
	 * object already cached under the specified parent.
	 * @param context The analysis context.
	 * @param parent A JavaRuntime instance.
	 * @return An AllBytecodeMethods instance.
	 */
	public static AllBytecodeMethods getInstance(IAnalyzerContext context, JavaRuntime parent)
	{
		return (AllBytecodeMethods)getInstance(context, AllBytecodeMethods.class.getName(), parent);
	}

	/* ------------------------------------------------------------ */
	
	private JavaRuntime theJavaRuntime;

	/* ------------------------------------------------------------ */
	
	public void setParent(Object parent)
	{
		// setParent runs once per cached instance; the assert catches any attempt to re-parent it.
		assert theJavaRuntime == null;
		theJavaRuntime = (JavaRuntime)parent;
		super.setParent(parent);
		// The helper is a field initializer, so it already exists here when the base class
		// receives it.
		super.setChildInitializationHelper(initializationHelper);
	}

	/* ------------------------------------------------------------ */
	
	private int allMethodsCount = 0;
	private int allBytecodeMethodsCount = 0;
	private int allNonNullBytecodeMethodsCount = 0;
	
	/**
	 * Initialization is the same walk as the report with no output, so counts and sections are
	 * built without printing anything.
	 */
	private InitializationHelper initializationHelper = new InitializationHelper(this)
	{
		public void initialize() throws DTFJException
		{
			scanAllMethods(null);
		}
	};

	/* ------------------------------------------------------------ */

	/**
	 * @return The total number of all methods.
	 */
	
	public int getMethodsCount() throws DTFJException
	{
		initializationHelper.checkInitialization();
		return allMethodsCount;
	}

	/**
	 * @return The total number of all methods that have any bytecode sections.
	 * The sections are not necessarily mapped and usable.
	 */
	
	public int getBytecodeMethodsCount() throws DTFJException
	{
		initializationHelper.checkInitialization();
		return allBytecodeMethodsCount;
	}

	/**
	 * @return The total number of all methods that have any mapped (usable) bytecode sections.
	 */
	
	public int getNonNullBytecodeMethodsCount() throws DTFJException
	{
		initializationHelper.checkInitialization();
		return allNonNullBytecodeMethodsCount;
	}

	/* ------------------------------------------------------------ */

	private static IReportOptions localOptions =
		allocateReportOptions();

	static {
		// In this report each method's embedded report shows its bytecode sections and hides its
		// compiled ones.
		localOptions.setOption(OneJavaMethod.class.getName() + ".bytecodesections=enabled");
		localOptions.setOption(OneJavaMethod.class.getName() + ".compiledsections=disabled");
	}

	/**
	 * Produces a list of all Java methods and their bytecode sections.
	 */

	public IAnalysisReport produceReport()
	{
		IAnalysisReport out = allocateReport(null);
		scanAllMethods(out);
		return out;
	}

	/**
	 * Serves both initialization (out null) and produceReport. Counting and section registration
	 * happen only while the helper is uninitialized, so a second pass never double-counts.
	 */
	private void scanAllMethods(IAnalysisReport out)
	{
		int count = 0;
		Iterator jclIT = theJavaRuntime.getJavaClassLoaders();
		JavaClassLoader jcl;
		while ((jcl = (JavaClassLoader) getNextValidObject(jclIT,
				"JavaRuntime.getJavaClassLoaders()", out)) != null) {
			Iterator clIT = jcl.getDefinedClasses();
			JavaClass cl;
			while ((cl = (JavaClass) getNextValidObject(clIT,
					"JavaClassLoader.getDefinedClasses()", out)) != null) {
				Iterator mIT = cl.getDeclaredMethods();
				JavaMethod m;
				while ((m = (JavaMethod) getNextValidObject(mIT,
						"JavaClass.getDeclaredMethods()", out)) != null) {
					// This local count covers every method in this pass and only decides the "(no
					// methods)" line; allMethodsCount grows on the first pass only.
					count++;
					if (! initializationHelper.isInitialized()) {
						Iterator sIT = m.getBytecodeSections();
						boolean hasSections = false;
						boolean hasNonNullSections = false;
						ImageSection s;
						while ((s = (ImageSection) getNextValidObject(sIT,
								"JavaMethod.getBytecodeSections()", out)) != null) {
							hasSections = true;
							// A null section still marks the method as having sections, but it is
							// neither registered nor counted as non-null.
							if (! OneImageSection.isNull(s)) {
								hasNonNullSections = true;
								try {
									OneImageSection ois = OneImageSection.getInstance(getContext(), s);
									ois.setAnnotation(
											"Bytecode section for method "
											+ m.getDeclaringClass().getName()
											+ "." + m.getName() + "()");
									super.initializeOneSection(ois);
								} catch (DTFJException e) {
									// One bad section is recorded on the helper rather than
									// thrown, so the remaining sections and methods are still
									// scanned.
									initializationHelper.setInitializationException(e);
								}
							}
						}
						allMethodsCount++;
						if (hasSections) {
							allBytecodeMethodsCount++;
						}
						if (hasNonNullSections) {
							allNonNullBytecodeMethodsCount++;
						}
					}
					if (out != null) {
						printEmbeddedReportWithOptions(out, "Method", OneJavaMethod.class.getName(), m, localOptions, null);
					}
				}
			}
		}
		// A report that runs before any count query stands in for initialization; the guard keeps
		// it from being marked twice.
		if (! initializationHelper.isInitialized()) {
			initializationHelper.setInitialized();
		}
		if (out != null && count == 0) {
			out.printLiteral("(no methods)");
		}
	}

}
