package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.helpers.base.SectionsTableBase;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.java.JavaRuntime;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * This representative produces a list or a report for all
 * JIT-compiled Java Methods, their compiled sections and their addresses.
 */

public class AllCompiledMethods extends SectionsTableBase
{
	/**
	 * Gets an instance of this class.
	 * An instance is allocated and setParent is called if there is no
	 * object already cached under the specified parent.
	 * @param context The analysis context.
	 * @param parent A JavaRuntime instance.
	 * @return An AllCompiledMethods instance.
	 */
	public static AllCompiledMethods getInstance(IAnalyzerContext context, JavaRuntime parent)
	{
		return (AllCompiledMethods)getInstance(context, AllCompiledMethods.class.getName(), parent);
	}

	/* ------------------------------------------------------------ */
	
	private JavaRuntime theJavaRuntime;

	/* ------------------------------------------------------------ */
	
	public void setParent(Object parent)
	{
		assert theJavaRuntime == null;
		theJavaRuntime = (JavaRuntime)parent;
		super.setParent(parent);
		super.setChildInitializationHelper(initializationHelper);
	}

	/* ------------------------------------------------------------ */
	
	private int allCompiledMethodsCount = 0;
	
	/**
	 * Initialization counts compiled methods and registers every compiled section, annotated with
	 * its method.
	 */
	private InitializationHelper initializationHelper = new InitializationHelper(this)
	{
		public void initialize() throws DTFJException
		{
			Iterator it1 = theJavaRuntime.getCompiledMethods();
			JavaMethod m;
			while ((m = (JavaMethod) getNextValidObject(it1,
					"JavaRuntime.getCompiledMethods()", null)) != null) {
				allCompiledMethodsCount++;
				Iterator it2 = m.getCompiledSections();
				ImageSection s;
				while ((s = (ImageSection) getNextValidObject(it2,
						"JavaMethod.getCompiledSections()", null)) != null ) {
					OneImageSection ois = OneImageSection.getInstance(getContext(), s);
					String declaredClassName;
					try {
						JavaClass declaringClass = m.getDeclaringClass();
						// A null declaring class is raised as UnexpectedNullException rather than
						// dereferenced.
						if (declaringClass == null) {
							throw new UnexpectedNullException();
						}
						declaredClassName = declaringClass.getName();
					} catch (DTFJException | NullPointerException e) {
						// A name lookup that throws a DTFJException or NullPointerException falls
						// back to "?", so the section is still annotated and registered.
						logExceptionMessage("DTFJ problem getting class name {0}", new Object[] { m, e }, null);
						declaredClassName = "?";
					}
					String methodName;
					try {
						methodName = m.getName();
					} catch (DTFJException | NullPointerException e) {
						logExceptionMessage("DTFJ problem getting method name {0}", new Object[] { m, e }, null);
						methodName = "?";
					}
					ois.setAnnotation("Section from compiled method "
							+ declaredClassName + "." + methodName + "()");
					// The qualified super reaches the outer class's inherited method from inside
					// the anonymous helper.
					AllCompiledMethods.super.initializeOneSection(ois);
				}
			}
		}
	};

	/* ------------------------------------------------------------ */

	/**
	 * @return The total number of all compiled methods.
	 */
	
	public int getCompiledMethodsCount() throws DTFJException
	{
		initializationHelper.checkInitialization();
		return allCompiledMethodsCount;
	}

	/* ------------------------------------------------------------ */

	private static IReportOptions localOptions =
		allocateReportOptions();

	static {
		// Sorting is on unless the option is set otherwise.
		localOptions.declareOption(AllCompiledMethods.class.getName()+".explicitSort",
				"enabled",
				"Force explicit sorting of the list of compiled methods");
		localOptions.setOption(OneJavaMethod.class.getName() + ".bytecodesections=disabled");
		localOptions.setOption(OneJavaMethod.class.getName() + ".compiledsections=enabled");
	}

	/**
	 * Returns a sorted iterator over all the compiled methods. This may take a while.
	 * Items that cause a DTFJException are reported and skipped.
	 * @param out If non-null, exceptions are reported to this output.
	 */
	public Iterator getSortedList(IAnalysisReport out)
	{
		// Keys are class name, method name, signature and the first section's base address in
		// decimal, e.g. "Af()V4096". Order is by string, so "Af()V4096" sorts before "Af()V512".
		// An equal key replaces the earlier method.
		if (localOptions.checkGlobalOption(AllCompiledMethods.class.getName()+".explicitSort", true)) {
			Iterator it = theJavaRuntime.getCompiledMethods();
			TreeMap list = new TreeMap();
			// A null or empty iterator is logged as an unexpected null, and an empty iterator is
			// returned.
			if (it != null && it.hasNext()) {
				JavaMethod m;
				while ((m = (JavaMethod) getNextValidObject(it, "Compiled Method", out)) != null) {
					try {
						StringBuffer ident = new StringBuffer();
						ident.append(m.getDeclaringClass().getName());
						ident.append(m.getName());
						ident.append(m.getSignature());
						Iterator its = m.getCompiledSections();
						if (its != null && its.hasNext()) {
							Object o = its.next();
							// A corrupt first section adds no address to the key.
							if (! (o instanceof CorruptData)) {
								ident.append(((ImageSection) o).getBaseAddress().getAddress());
							}
						}
						list.put(ident.toString(), m);
					} catch (DTFJException e) {
						// A method whose identity can't be read is logged and left out of the
						// sorted list.
						logExceptionMessage("Method", e, out);
					}
				}
			} else {
				logExceptionMessage("Method", new UnexpectedNullException(), out);
			}
			return list.values().iterator();
		} else {
			// Unsorted, the runtime's own iterator is returned; produceReport reads either form
			// through getNextValidObject.
			return theJavaRuntime.getCompiledMethods();
		}
	}

	/**
	 * Produces a list of all compiled Java methods and their sections.
	 */

	public IAnalysisReport produceReport()
	{
		IAnalysisReport out = allocateReport(null);
		Iterator it = getSortedList(out);
		JavaMethod m;
		while ((m = (JavaMethod) getNextValidObject(it, "Compiled Method", out)) != null) {
			printEmbeddedReportWithOptions(out, "Compiled Method", OneJavaMethod.class.getName(), m, localOptions, null);
		}
		return out;
	}

}
