/*
 * Builds an address-ordered map of memory sections found in a core dump and prints it, marking
 * overlaps. Sections come from the current address space, the libraries of the current process,
 * each Java thread stack, each native thread stack, each Java heap, and the compiled and bytecode
 * sections of every declared method. Each section is wrapped with a text annotation saying where
 * it came from. The map is keyed by base address. setParent must supply the JavaRuntime before
 * produceReport, which rebuilds the map through initialize and then walks it in ascending key
 * order.
 */
package com.ibm.dtfj.analyzer.jvm.memory;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.OneImageSection;
import com.ibm.dtfj.analyzer.helpers.OneImageThread;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImageModule;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaThread;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * NativeMemoryMap prints all OneImageSection objects in the entire core dump.
 * */
public class
NativeMemoryMap
    extends
        SimpleAnalyzerBean
{
    /**
     * Set once by setParent. initialize reads threads, heaps and class loaders from it.
     */
    private JavaRuntime                 theJavaRuntime;
    /**
     * Maps a Long base address to a OneImageSection. TreeMap ordering is what makes the report
     * ascend by address.
     */
    private SortedMap map;

    public String getVersion()
    {
        return "0.0.1.20070624-EXPERIMENTAL(alpha)";
    }

    public String
    getShortDescription(
    )
    {
        return getString("NativeMemoryMap.ShortDesc");
    }

    public boolean
    isPrimaryAnalyzer()
    {
        return true;
    }

    /**
     * Sets the parent, which is the JavaRuntime to be analyzed
     */
    public void setParent(Object parent)
    {
        // Guards against a second setParent call, but only when assertions are enabled.
        assert theJavaRuntime == null;
        super.setParent(parent);
        theJavaRuntime = (JavaRuntime)parent;
    }

    private void
    addOneSection(
        Object  obj,
        String  annotation,
        boolean fixupNeeded
    )
    {
        // Objects that are not ImageSections are skipped without any message.
        if (! (obj instanceof ImageSection))
        {
            return;
        }

        ImageSection    s = (ImageSection)obj;
        OneImageSection ois = OneImageSection.getInstance(getContext(), s);

        ois.setAnnotation(annotation);
        ImagePointer    baseAddress;

        // Only a caller passing fixupNeeded, and only the sov helper subtype, gets
        // fixupImageSection. The base address is then read from the wrapper's parent section
        // instead of s.
        if (    fixupNeeded
            && (ois instanceof com.ibm.dtfj.analyzer.helpers.sov.OneImageSection))
        {
            ((com.ibm.dtfj.analyzer.helpers.sov.OneImageSection)ois).fixupImageSection();
            baseAddress = ((ImageSection)ois.getParent()).getBaseAddress();
        }
        else
        {
            baseAddress = s.getBaseAddress();
        }

        // Sections without a base address never reach the map. A later section with the same base
        // replaces the earlier entry.
        if (baseAddress != null)
        {
            long    base = baseAddress.getAddress();

            map.put(new Long(base), ois);
        }
    }

    private void
    addAllSections(
        Iterator                            it,
        String                              annotation,
        boolean                             fixupNeeded
    )
    {
        Object  o;
        int     count = 0;

        // A null from getNextValidObject ends the loop, so count numbers only the objects
        // returned, for example "Heap: h   - section #0", then "#1".
        while ((o = getNextValidObject(it, "Iterator", null)) != null)
        {
            addOneSection(o, annotation + "   - section #" + count, fixupNeeded);
            ++count;
        }
    }

    private void
    initialize(
    )
    {
        // A fresh map on each call stops repeated reports from accumulating entries.
        map = new TreeMap();

        //  Start with all sections in current address space.

        Iterator        it = getContext().getCurrentAddressSpace().getImageSections();
        int             count = 0;

        // Address space sections are added one by one rather than through addAllSections, so each
        // gets its own "Memory region #n" annotation.
        while ((it != null) && it.hasNext())
        {
            addOneSection(it.next(), "Memory region #" + count, false);
            ++count;
        }

        //  Add all modules from current process

        it = null;

        // If getLibraries throws, the exception is logged, it stays null, and the library loop is
        // skipped.
        try
        {
            it = getContext().getCurrentProcess().getLibraries();
        }
        catch (DTFJException e)
        {
            logExceptionMessage("", e, null);
        }

        while ((it != null) && it.hasNext())
        {
            ImageModule     lib = (ImageModule)it.next();
            String          name;

            // A failing name lookup uses the exception text as the name, so the library's sections
            // are still added.
            try
            {
                name = lib.getName();
            }
            catch (DTFJException e)
            {
                name = e.toString();
            }
            catch (NullPointerException e)
            {
                name = e.toString();
            }

            addAllSections(lib.getSections(), "Library: " + name, false);
        }

        //  Add all Java stacks

        it = theJavaRuntime.getThreads();

        while ((it != null) && it.hasNext())
        {
            JavaThread  th = (JavaThread)it.next();
            String      name;

            try
            {
                name = th.getName();
            }
            catch (DTFJException e)
            {
                name = e.toString();
            }
            catch (NullPointerException e)
            {
                name = e.toString();
            }

            addAllSections(th.getStackSections(), "Java stack for thread: " + name, false);
        }

        //  Add all native stacks

        it = getContext().getCurrentProcess().getThreads();

        while ((it != null) && it.hasNext())
        {
            ImageThread th = (ImageThread)it.next();
            String      name;

            try
            {
                name = th.getID();
            }
            catch (DTFJException e)
            {
                name = e.toString();
            }
            catch (NullPointerException e)
            {
                name = e.toString();
            }

            try
            {
                OneImageThread  oith = OneImageThread.getInstance(getContext(), th);
                // The Java thread is the parent of the associated-thread wrapper. A null parent or
                // DataUnavailable both produce "(no associated Java thread)".
                JavaThread      jth = (JavaThread)oith.getAssociatedJavaThread().getParent();

                if (jth != null)
                {
                    name += " (" + jth.getName() + ")";
                }
                else
                {
                    name += " (no associated Java thread)";
                }
            }
            catch (DataUnavailable e)
            {
                name += " (no associated Java thread)";
            }
            catch (DTFJException e)
            {
                name += " (" + e.toString() + ")";
            }
            catch (NullPointerException e)
            {
                name += " (" + e.toString() + ")";
            }

            // Native stacks are the only sections added with fixupNeeded set to true.
            addAllSections(th.getStackSections(), "Native stack for thread: " + name, true);
        }

        //  Add all heap sections

        it = theJavaRuntime.getHeaps();

        while ((it != null) && it.hasNext())
        {
            JavaHeap    hp = (JavaHeap)it.next();
            String      name;

            // Only NullPointerException is caught here, unlike the thread and library name
            // lookups.
            try
            {
                name = hp.getName();
            }
            catch (NullPointerException e)
            {
                name = e.toString();
            }

            addAllSections(hp.getSections(), "Heap: " + name, false);
        }

        // add all compiled/bytecode sections

        Iterator        jclIT = theJavaRuntime.getJavaClassLoaders();
        JavaClassLoader jcl;

        // Walks class loaders, then defined classes, then declared methods. Each method's compiled
        // and bytecode sections share one name of the form class.methodSignature.
        while ((jcl = (JavaClassLoader)getNextValidObject(jclIT, "JavaRuntime.getJavaClassLoaders()", null)) != null)
        {
            Iterator    clIT = jcl.getDefinedClasses();
            JavaClass   cl;

            while ((cl = (JavaClass)getNextValidObject(clIT, "JavaClassLoader.getDefinedClasses()", null)) != null)
            {
                Iterator    mIT = cl.getDeclaredMethods();
                JavaMethod  m;

                while ((m = (JavaMethod)getNextValidObject(mIT, "JavaClass.getDeclaredMethods()", null)) != null)
                {
                    String  name;

                    try
                    {
                        name = cl.getName() + "." + m.getName() + m.getSignature();
                    }
                    catch (DTFJException e)
                    {
                        name = e.toString();
                    }
                    catch (NullPointerException e)
                    {
                        name = e.toString();
                    }

                    addAllSections(m.getCompiledSections(), "Compiled method: " + name, false);
                    addAllSections(m.getBytecodeSections(), "Bytecode method: " + name, false);
                }
            }
        }
    }

    public IAnalysisReport
    produceReport(
    )
    {
        initialize();

        // Holds the highest inclusive end address seen so far. Starting at -1 means a first
        // section at base 0 or above is never flagged.
        long                lastAddress = -1;
        IAnalysisReport     out = allocateReport(null);

        printReportInfoHeader(out);

        Iterator    it = map.entrySet().iterator();

        while (it.hasNext())
        {
            Map.Entry       entry = (Map.Entry)it.next();
            long            base = ((Long)entry.getKey()).longValue();
            OneImageSection ois = (OneImageSection)entry.getValue();
            // The end is inclusive, so base 0x1000 with size 0x100 gives end 0x10FF.
            long            end = base + ((ImageSection)ois.getParent()).getSize() - 1;

            out.startFormatSection("FORMAT_COLUMNS", "5 1");
            out.printIdent(ois.getParent());
            // If an earlier section ended at 0x10FF, a section starting at 0x1080 is marked
            // *OVERLAP*. Because lastAddress is a running maximum, a section inside any earlier
            // long section is flagged too.
            if (base <= lastAddress)
            {
                out.printLiteral("  *OVERLAP*");
            }
            else
            {
                // The empty literal keeps a second column in rows without overlap.
                out.printLiteral("");
            }
            out.endSection();
            // The watermark only rises, so a short section nested in a longer one does not lower
            // it.
            if (end > lastAddress)
            {
                lastAddress = end;
            }
        }

        return out;
    }


}
