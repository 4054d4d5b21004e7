/*
 * Sets up and runs the standard native memory analysis. It builds a long description from
 * paragraphs, and its report switches a fixed set of flags on or off before handing over to the
 * common analysis code. The flags are keyed by the common base class name rather than this
 * subclass.
 */
package com.ibm.dtfj.analyzer.jvm.memory;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.util.LongTextFormatter;

public class NativeMemAnalysis_Standard extends NativeMemAnalysis_Common
{
    public String
    getShortDescription(
    )
    {
        return getString("NativeMemAnalysis_Standard.ShortDesc");
    }

    public boolean
    isPrimaryAnalyzer()
    {
        return true;
    }

    public String
    getLongDescription(
    )
    {
        LongTextFormatter   txt = new LongTextFormatter(this);

        // The first two paragraphs take text already resolved through getString, plus the version.
        // The remaining calls pass resource keys, and the last three use a second argument of 7
        // instead of 0.
        txt.addTranslatedParagraph(getShortDescription(), 0);
        txt.addTranslatedParagraph(getString("NativeMemAnalysis_Standard.LongDesc_Base_version") + getVersion(),0);
        txt.addParagraph         ("NativeMemAnalysis_Standard.LongDesc_Line1",                     0);
        txt.addParagraph         ("NativeMemAnalysis_Standard.LongDesc_summary_memory_usage",      7);
        txt.addParagraph         ("NativeMemAnalysis_Standard.LongDesc_memory_segments",           7);
        txt.addParagraph         ("NativeMemAnalysis_Standard.LongDesc_regions",                   7);

        return txt.toString();
    }

    public IAnalysisReport
    produceReport(
    )
    {
        IReportOptions  options = allocateReportOptions();
        // Each option string has the form "<fully qualified NativeMemAnalysis_Common
        // name>.<flag>=enabled" or "=disabled", so the keys match the base class even though this
        // subclass sets them.
        String          baseClass = NativeMemAnalysis_Common.class.getName();

        options.setOption(baseClass + ".libraries=enabled");
        options.setOption(baseClass + ".heaps=enabled");
        options.setOption(baseClass + ".javathreads=enabled");
        options.setOption(baseClass + ".nativethreads=enabled");
        options.setOption(baseClass + ".compiled=enabled");
        options.setOption(baseClass + ".listsections=enabled");
        options.setOption(baseClass + ".checkreferences=enabled");
        options.setOption(baseClass + ".printinvalidreferences=disabled");
        options.setOption(baseClass + ".bytecodes=enabled");
        options.setOption(baseClass + ".classes=enabled");
        options.setOption(baseClass + ".nativeobjects=disabled");
        options.setOption(baseClass + ".nativepointers=disabled");


        try
        {
            // The pop in the finally block runs whether super.produceReport returns or throws, so
            // every push is paired with a pop.
            options.push();
            return super.produceReport();
        }
        finally
        {
            options.pop();
        }
    }
}
