/*
 * Wraps one JavaClassLoader as an analyzer bean whose report shows the loader's object, then the
 * classes it defines, then the classes it caches.
 */
package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaObject;

import java.util.Iterator;

public class OneJavaClassLoader extends SimpleAnalyzerBean
{
	/**
	 * The wrapped loader, assigned once by setParent.
	 */
	private JavaClassLoader   theJavaClassLoader;
    
    public static OneJavaClassLoader getInstance(IAnalyzerContext context, JavaClassLoader parent)
    {
    	return (OneJavaClassLoader)getInstance(context, OneJavaClassLoader.class.getName(), parent);
    }

    public void setParent(Object parent)
    {
    	assert theJavaClassLoader == null;
        super.setParent(parent);
        theJavaClassLoader = (JavaClassLoader)parent;
    } 

    public IAnalysisReport produceReport()
    {
        IAnalysisReport out = allocateReport(theJavaClassLoader);       
        
        out.startIdentitySection();
        try {
            JavaObject obj = theJavaClassLoader.getObject();
            // A null object is shown with a fixed placeholder in place of an identity.
            if(OneJavaObject.isNull(obj))
            {
                out.printField("Object", "???@00000000");
            }
            else
            {                
                out.printIdent("Object", obj);
            }
        }
        catch (DTFJException ex) {
            logExceptionMessage("Object", ex, out);
        }
        out.endSection();
        
        out.startSection("Defined Classes");
        
            JavaClass cls;
            Iterator it = theJavaClassLoader.getDefinedClasses();
            // A null or empty iterator prints a placeholder literal instead of leaving the section
            // blank.
            if (it != null && it.hasNext()) {
                while ((cls = (JavaClass)getNextValidObject(it, "Defined classes", out)) != null)
                    out.printIdent(cls);
            }
            else
                out.printLiteral("(no defined classes)");
        
        out.endSection();
        
        out.startSection("Cached Classes");
        
            // Cached classes are listed separately from defined classes, with the same placeholder
            // handling.
            it = theJavaClassLoader.getCachedClasses();
            if (it != null &&  it.hasNext()) {
                while ((cls = (JavaClass)getNextValidObject(it, "Cached classes", out)) != null)
                    out.printIdent(cls);
            }
            else
                out.printLiteral("(no cached classes)");
        
        out.endSection();
        return out;
    }
}
