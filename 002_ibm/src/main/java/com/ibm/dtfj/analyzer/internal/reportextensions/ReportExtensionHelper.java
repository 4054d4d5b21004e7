/*
 * Holds one shared registry of report extensions and a loader that fills it. It runs the analyzers
 * registered on an extension point and prints each one's report into a given report. Providers are
 * stored as ReportExtensionSchema records and read back in processReportExtensions, gated by
 * global options.
 */
package com.ibm.dtfj.analyzer.internal.reportextensions;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.internal.reportoptions.SimpleReportOptions;

import java.util.Iterator;
import java.util.logging.Level;

/**
 * this class provides a common support infrastructure for reporting  
 * extensions.
 */
public class ReportExtensionHelper {

    private static ReportExtensionHelper singleton = null;
    
    public static ReportExtensionHelper getInstance() {
        // The instance is created on the first call, and every later call returns it, so all
        // callers share one registry.
        if (singleton == null) {
            singleton = new ReportExtensionHelper();
        }
        return singleton;
    }

    private SimpleExtensionRegistry theExtensionRegistry;
    private SimpleExtensionLoader theExtensionLoader;

    private ReportExtensionHelper() {
        super();
        theExtensionRegistry = new SimpleExtensionRegistry();
        // The loader is given this same registry, so extensions it finds in classes land where
        // processReportExtensions looks for them.
        theExtensionLoader = new SimpleExtensionLoader(theExtensionRegistry);
    }
    
    private SimpleExtensionRegistry getExtensionRegistry() {
        return theExtensionRegistry;
    }
    
    public SimpleExtensionLoader getExtensionLoader() {
        return theExtensionLoader;
    }
    
    private IReportOptions defaultOptions = new SimpleReportOptions();

    public void registerReportExtensionPoint(String epid) {
        // Fixing the schema to ReportExtensionSchema makes the registry reject provider data of
        // any other type on this point.
        getExtensionRegistry().registerExtensionPoint(epid, ReportExtensionSchema.class);
    }
    
    public void registerReportExtensionProvider(String epid, String analyzerName, int sortOrder, String reportTitle) {
        ReportExtensionSchema data = new ReportExtensionSchema();
        data.analyzerName = analyzerName;
        data.sortOrder = sortOrder;
        data.reportTitle = reportTitle;
        // The provider id comes from the analyzer name, so "Foo" becomes "Foo.extension.report".
        // Registering the same analyzer twice on one point replaces the earlier entry.
        getExtensionRegistry().registerExtensionProvider(epid, analyzerName + ".extension.report", data);
    }
    
    public void processReportExtensions(String epid, IAnalyzerContext context, Object parent, IAnalysisReport out) {
        // The whole extension point is skipped when its global option check fails. True is passed
        // here and false for each analyzer below.
        if (!defaultOptions.checkGlobalOption(epid, true)) {
            return;
        }
        Iterator it = getExtensionRegistry().getExtensions(epid);
        SimpleExtensionRegistry.ExtensionProviderDef def;
        // getExtensions returns null for an unregistered epid, and this check turns that into
        // doing nothing.
        while (it != null && it.hasNext()) {
            def = (SimpleExtensionRegistry.ExtensionProviderDef) it.next();

            ReportExtensionSchema data = (ReportExtensionSchema) def.data;
            try {
                if (!defaultOptions.checkGlobalOption(data.analyzerName, false)) {
                    continue;
                }
                IReport target = (IReport) context.loadAnalyzer(data.analyzerName, parent);
                IAnalysisReport report = target.produceReport();
                out.printReport(data.reportTitle, report);
            }
            catch (Throwable t) {
                // A failing analyzer is logged as a warning under its report title, and the loop
                // goes on with the next provider.
                context.logMessage(Level.WARNING, data.reportTitle, t, out);
            }
        }
    }
    
    public void activateExtensionsForAnalyzer(String analyzerName) {
        getExtensionLoader().activateExtensionsFromClass(analyzerName);
    }
}
