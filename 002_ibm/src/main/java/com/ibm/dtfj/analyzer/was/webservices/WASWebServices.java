package com.ibm.dtfj.analyzer.was.webservices;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IMessageLogger;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectFinder;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapperCollection;
import com.ibm.dtfj.analyzer.j2se.wrappers.AutoMapWrapper;
import com.ibm.dtfj.analyzer.j2se.wrappers.ConcurrentHashMapWrapper;
import com.ibm.dtfj.analyzer.j2se.wrappers.HashMapWrapper;
import com.ibm.dtfj.analyzer.j2se.wrappers.HashtableWrapper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.LongTextFormatter;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.analyzer.was.WASHeader;
import com.ibm.dtfj.analyzer.was.WASVersion;
import com.ibm.dtfj.analyzer.was.base.WASAnalyzerBase;
import com.ibm.dtfj.analyzer.was.webservices.wrappers.EndpointReferenceWrapper;
import com.ibm.dtfj.analyzer.was.webservices.wrappers.MessageContextWrapper;
import com.ibm.dtfj.analyzer.was.webservices.wrappers.OperationsMapEntryWrapper;
import com.ibm.dtfj.analyzer.was.webservices.wrappers.ParameterIncludeWrapper;
import com.ibm.dtfj.analyzer.was.webservices.wrappers.ParameterWrapper;
import com.ibm.dtfj.analyzer.was.webservices.wrappers.QNameWrapper;
import com.ibm.dtfj.image.DTFJException;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class is used to analyze Web Services information in WAS
 */
public class WASWebServices extends WASAnalyzerBase {

	/** number of configurations found */
	int statNumConfigurations = 0;
	/** number of service groups found */
	int statNumServiceGroups = 0;
	/** number of services found */
	int statNumServices = 0;
	/** number of operations (definitions) found */
	int statNumOperationDefinitions = 0;
	/** number of operations (in progress) found */
	int statNumOperationInProgress = 0;
	/** number of distinct operations (in progress) found */
	int statNumDistinctOperationInProgress = 0;
	
	/** mode value for printing a section;
	 *  this needs to be a value which produces an object section with the object
	 *  identity as part of the section's title */
	private int printMode = 19;
	/** Maximum number of OperationContext objects to scan */
	private int MAX_OPERATIONCONTEXTS_SCAN = 1000;  // max # OperationContext to scan
	/** Maximum number of OperationContext objects to print details for */
	private int MAX_OPERATIONCONTEXTS_DETAILS = 50;  // max # OperationContext to print details for
	
	/**
	 * The application/module name of a configuration context is used as parent key for child
	 * axisconfigurations, their service groups, and their services.
	 * if it can't be determined it is nulled and used as the key.
	 * <p>
	 * eg,
	 * <pre>
	 *   key config context    -> "App1/module.war"
	 *   key axisConfiguration -> "App1/module.war"
	 *   key serviceGroup      -> "App1/module.war :: Global Modules"
	 *   key service           -> "App1/module.war :: Global Modules :: nextgen"
	 * </pre>
	 */
	private class ConfigMap extends LinkedHashMap {
		static final long serialVersionUID = 2008022201L;
		
		/**
		 * A parent must be registered before its children, because a child's key is the parent's
		 * key followed by " :: " and idString. For example, parent "App1/module.war" and idString
		 * "Global Modules" give "App1/module.war :: Global Modules". An unregistered parent makes
		 * the key start with "null :: ", and a null idString makes it end with "null".
		 */
		void registerEntry(ObjectWrapper obj, ObjectWrapper parent, String idString) {
			if (parent != null) {
				put(obj, (String) get(parent) + " :: " + idString);
			} else {
				// A null idString stores a null value, which lookupEntry shows as "[null]".
				put(obj,idString);
			}
			
		}
		
		/**
		 * An object that was never registered also gives "[null]", since get returns null and
		 * string concatenation prints it as "null".
		 */
		String lookupEntry(ObjectWrapper obj) {
			return "[" + (String) get(obj) + "]";
		}
		
	}
	
	/** Configuration context map */
	ConfigMap configMap = new ConfigMap();
	
	/** Holds a list of all objects of type org/apache/axis2/context/ServiceContext;
	 *  this is used to find out whether we have printed the object;
	 *  the key is the identity string of the object */
	private class ObjectsMap extends TreeSet {
						
		static final long serialVersionUID = 2007120201L;
	    
		/**
		 * Register an object of type org/apache/axis2/context/ServiceContext
		 * @param obj symbolic object wrapper for the object
		 */
		void registerObject(ObjectWrapper obj) {
			// The identity string is stored rather than the wrapper, so a lookup matches on the
			// object's identity. The TreeSet keeps each string once.
			String id = IdentityStringHelper.buildIdentString(obj);
			add(id);
		}
		
		/**
		 * Lookup object of type org/apache/axis2/context/ServiceContext
		 * @param obj symbolic object wrapper for the object
		 * @return true if the object has been registered
		 */
		boolean lookupObject(ObjectWrapper obj) {
			String id = IdentityStringHelper.buildIdentString(obj);
			return contains(id);
		}
		
	}
	
	/** objects map */
	ObjectsMap objectsMap = new ObjectsMap();
	
	/** operations map for OperationContexts;
	    this maps "AxisOperation -> sequence of OperationContext", where
	    the latter are the "instances" of use of the AxisOperation */
	private class OperationsMap extends HashMap {
		
		static final long serialVersionUID = 2007120202L;
		
		/**
		 * Register an occurrence of a AxisOperation; duplicate entries are logged and ignored
		 * @param operationContext symbolic object wrapper for an OperationContext object
		 * @param axisOperation symbolic object wrapper for an AxisOperation object
		 * @throws IllegalArgumentException if any of the symbolic object wrappers does 
		 *         not represent an instance of the right type
		 */
		void registerOperation(ObjectWrapper operationContext, ObjectWrapper axisOperation) {
			
			// Both wrappers are type-checked before anything is stored, so a rejected pair leaves
			// the map and the counters unchanged.
			if (!axisOperation.isInstanceOf("org/apache/axis2/description/AxisOperation")) {
				throw new IllegalArgumentException("WASWebServices.OperationsMap.registerOperation()_expected_a_AxisOperation");
			}
			if (!operationContext.isInstanceOf("org/apache/axis2/context/OperationContext")) {
				throw new IllegalArgumentException("WASWebServices.OperationsMap.registerOperation()_expected_a_OperationContext");
			}
			// Each AxisOperation gets one insertion-ordered set of OperationContexts. The distinct
			// counter grows only when a new key is created, so it counts AxisOperations with at
			// least one registered context.
			LinkedHashSet list = (LinkedHashSet)get(axisOperation);
			if (list == null) {
				list = new LinkedHashSet();
				put(axisOperation,list);					
				statNumDistinctOperationInProgress++;
			}
			// ensure no duplicates
			if (list.contains(operationContext)) {
				logExceptionMessage("", new AnalyzerException("WASWebServices.Found_duplicate_entry_for_operation_{0}",
						new Object[] {operationContext} ), null);
			} else {
				list.add(operationContext);
			}
			statNumOperationInProgress++;			
		}
		
		/**
		 * List the (sequence) of operation contexts registered for an AxisOperation
		 * @param axisOperation symbolic object wrapper for an AxisOperation object
		 * @return ordered list of OperationContext objects of type org/apache/axis2/context/OperationContext
		 * described by their symbolic object wrappers; null if not found
		 */
		Set listOperations(ObjectWrapper axisOperation) {
			// Returns null rather than an empty set when no context was registered for the
			// operation, so callers must check for null.
			return (Set)this.get(axisOperation);
		}
		
	}
	
	/** operations map */
	OperationsMap operationsMap = new OperationsMap();
	
				
	/**
     * Returns the name of the property file used to
     * look up any resources. The concrete class should
     * return its own file name so it can reuse the standard
     * support classes. This would normally be the name of the
     * extending class.
     *
     * @return fully qualified classname of the resource bundle
     */
    @Override
    public String getResourceBundleName() {
    	return WASWebServices.class.getName();
    }

    /**
	 * Indicate whether this analyzer is to be included
	 * when no options are passed to the image analyzer
	 *
	 * @return boolean
	 */
    @Override
    public boolean isPrimaryAnalyzer() {
    	return true;    	
	}
    
    /**
     * Return a human readable short description of what
     * this analyzer does. This will typically be a line
     * long.
     *
     * @return short description of this analyzer
     */
    @Override
    public String getShortDescription() {
    	return getString("WASWebServices.ShortDescription"); //$NON-NLS-1$
    }
    
    
    /**
     * Return a human readable long description of what
     * this analyzer does. This will typically be one or
     * more paragraphs long.
     *
     * @return long description of this analyzer
     */
    @Override
    public String getLongDescription() {
    	LongTextFormatter txt = new LongTextFormatter(this);
    	txt.addTranslatedParagraph(getShortDescription(), 0);
    	txt.addTranslatedParagraph("Version: " + getVersion(), 0);
    	// An empty paragraph separates the version line from the long description.
    	txt.addParagraph("", 0);
    	txt.addParagraph("WASWebServices.LongDescription", 0);
    	
    	return txt.toString();
    }
    
    /**
     * Returns the version of this analyzer
     *
     * @return version of this analyzer
     */
    @Override
    public String getVersion() {
        return "1.2.0.20120324"; //$NON-NLS-1$    
    }
    
    /**
     * Prints a long field holding milliseconds since the epoch as a Date string. Zero is printed
     * as the number 0 instead of as the epoch date, and a missing value is printed as "null". A
     * read failure is logged under the label and does not stop the caller.
     */
    private void _printOneDateField(ObjectWrapper target, String label, String path,
    		IAnalysisReport out) {
    	
		try {
			ObjectWrapper val = target.getValueAtPath(path);
			if (val != null) {
				long d = val.getLongValue();
		      	if (d != 0) {
		      		out.printField(label, (new Date(d)).toString());
		      	} else {
		      		out.printField(label, (long)0);
		      	}
			} else {
				out.printField(label, "null"); 
			}
		} catch (DTFJException e) {
			logExceptionMessage(label, e, out);
		}
    	
    }
    
	/**
	 * Print summary for one operation definition
	 * @param summaryReport report for summary information
	 * @param detailsReport report for detailed information 
	 * @param operation symbolic object wrapper for an org/apache/axis2/description/AxisOperation
	 * @param parentService symbolic object wrapper for an org/apache/axis2/description/AxisService
	 */
	private void printOneAxisOperation(IAnalysisReport summaryReport, IAnalysisReport detailsReport, 
			ObjectWrapper operation, ObjectWrapper parentService) {
		
		String serviceName;
		
		// Header information for the AxisOperation
		try {
			// This registration must happen before the lookupEntry below and before
			// printAllOperationContext looks up the same operation.
			serviceName = operation.getValueAtPath("name", QNameWrapper.class.getName()).getStringValue();  //$NON-NLS-1$
			configMap.registerEntry(operation, parentService, serviceName);
			getLogger().finer("configMap.registerEntry(" + IdentityStringHelper.buildIdentString(operation) + "," + 
					IdentityStringHelper.buildIdentString(parentService) + "," + serviceName + ")");
		} catch (Exception e) {
			// On failure the operation is still registered, with a null name, so its key ends in "
			// :: null" but still carries the parent chain.
			configMap.registerEntry(operation, parentService, null);
			logExceptionMessage("WASWebServices.Error_extracting_basic_AxisOperation_header_information", e, summaryReport);
		}
		// Filled earlier by scanAllOperationContexts. It is null when no OperationContext refers
		// to this operation.
		Set operationContexts = operationsMap.listOperations(operation);
		if (operationContexts != null) {
			getLogger().finer("operationsMap.listOperations(" + IdentityStringHelper.buildIdentString(operation) + ")size -> " + operationContexts.size());
		} else {
			getLogger().finer("operationsMap.listOperations(" + IdentityStringHelper.buildIdentString(operation) + ")-> null");
		}
		// Counted even when the header could not be read.
		statNumOperationDefinitions++;
		
		// Print summary
		summaryReport.startFormatSection("FORMAT_COLUMNS", "2 1");
		operation.printValueAtPath(summaryReport, "Operation", "name", QNameWrapper.class.getName());
		operation.printValueAtPath(summaryReport, null, null);
		summaryReport.endSection();
		
		if (operationContexts != null) {
			summaryReport.startSection("Number of operations", "TAG_HIDETITLE");
			summaryReport.printField("Number of OperationContexts", operationContexts.size());
			summaryReport.endSection();
		}
		
		// Print details
		int detailsDepth;
		detailsDepth = detailsReport.startSection("Details for one Operation", "TAG_MAJORHEADING"); 
		detailsReport.printField("", configMap.lookupEntry(operation));
		
		IAnalysisReport out2 = operation.startPrintGroup(detailsReport, "Operation", operation.getParent(), printMode, "TAG_STANDOUT");
		operation.printValueAtPath(out2, "name", "name", QNameWrapper.class.getName());															//$NON-NLS-1$ //$NON-NLS-2$
		operation.printValueAtPath(out2, "mepURI", "mepURI");
		operation.printReportAtPath(out2, "parameterInclude", "parameterInclude", ParameterIncludeWrapper.class.getName());
		operation.printCollectionEntriesAtPath(out2, "children", "Entry", "children", ConcurrentHashMapWrapper.class.getName());
		operation.endPrintGroup();
		
		detailsReport.startSection("OperationContext objects associated with this Operation (see other sections below for details)");
		if (operationContexts != null) {
			detailsReport.printField("Number of OperationContexts", operationContexts.size());
			Iterator it = operationContexts.iterator();
			while (it.hasNext()) {
				ObjectWrapper o = (ObjectWrapper) it.next();
				// Only the identity is listed here. printAllOperationContext prints details for at
				// most MAX_OPERATIONCONTEXTS_DETAILS contexts, so some contexts listed here may
				// have no details section.
				detailsReport.printIdent(o.getParent());
			}
		} else {
			// With no contexts an explicit 0 is printed rather than leaving the field out.
			detailsReport.printField("Number of OperationContexts", (long) 0);
		}
		
		detailsReport.endSection();	
		// Closes every section opened since detailsDepth was taken.
		detailsReport.endSection(detailsDepth);
	}
	
	/**
	 * Print summary for one service definition
	 * @param summaryReport report for summary information
	 * @param detailsReport report for detailed information 
	 * @param service symbolic object wrapper for an org/apache/axis2/description/AxisService
	 * @param parentServiceGroup symbolic object wrapper for an org/apache/axis2/description/AxisServiceGroup
	 */
	private void printOneAxisService(IAnalysisReport summaryReport, IAnalysisReport detailsReport, 
			ObjectWrapper service, ObjectWrapper parentServiceGroup) {
		
		String serviceName;
		
		// Header information for the AxisService
		try {
			serviceName = service.getValueAtPath("name").getStringValue();  //$NON-NLS-1$
			configMap.registerEntry(service, parentServiceGroup, serviceName);
		} catch (Exception e) {
			// On failure the service is registered with an empty name, giving a key that ends in "
			// :: ".
			configMap.registerEntry(service, parentServiceGroup, "");
			logExceptionMessage("WASWebServices.Error_extracting_basic_AxisService_header_information", e, summaryReport);
		}
		statNumServices++;
		
		// Print summary
		summaryReport.startFormatSection("FORMAT_COLUMNS", "2 1");
		service.printValueAtPath(summaryReport, "Service", "name");
		service.printValueAtPath(summaryReport, "", "");
		summaryReport.endSection();		
		
		// This section and the details "Operations" section below are closed after the try block.
		// An exception while reading the children therefore still leaves the report nesting
		// balanced.
		summaryReport.startSection("Operations", "TAG_HIDETITLE");
		
		// Print details
		int detailsDepth;
		detailsDepth = detailsReport.startSection("Details for one Service", "TAG_MAJORHEADING"); 
		detailsReport.printField("", configMap.lookupEntry(service));
		
		IAnalysisReport out2 = service.startPrintGroup(detailsReport, "Service", service.getParent(), printMode, "TAG_STANDOUT");
		service.printValueAtPath(out2, "name", "name");															//$NON-NLS-1$ //$NON-NLS-2$
		service.printReportAtPath(out2, "parameterInclude", "parameterInclude", ParameterIncludeWrapper.class.getName());
		service.printCollectionMapEntryReportsAtPath(out2, "children", "", "children", ConcurrentHashMapWrapper.class.getName(), OperationsMapEntryWrapper.class.getName());
		service.endPrintGroup();
		
		detailsReport.startSection("Operations", "TAG_HIDETITLE");
		try {
			ConcurrentHashMapWrapper w = (ConcurrentHashMapWrapper)service.getValueAtPath("children", ConcurrentHashMapWrapper.class.getName());

			Iterator operations = w.entrySet().iterator();
			if (!operations.hasNext()) {
				summaryReport.printLiteral("(no Operations found)");
			}
			while (operations.hasNext()) {
				Map.Entry entry = (Map.Entry) operations.next();
				ObjectWrapper operation = (ObjectWrapper) entry.getValue();

				// A null map value is logged and skipped, and the remaining operations are still
				// printed.
				if (operation == null) {
					logExceptionMessage("", new UnexpectedNullException("WASWebServices.Null_AxisOperation_for_AxisService_{0}",
							new Object[] {service}), summaryReport);
				} else {	
					// The service is passed as parent, so the operation's key extends the
					// service's key.
					printOneAxisOperation(summaryReport, detailsReport, operation, service);
				}
			}
		} catch (Exception e) {
			logExceptionMessage("WASWebServices.Error_reading_AxisService", e, summaryReport);
			
		}
		
		summaryReport.endSection();	
		detailsReport.endSection();	
		
		detailsReport.endSection(detailsDepth);
	}
	
	
	/**
	 * Print summary for one service group definition
	 * @param summaryReport report for summary information
	 * @param detailsReport report for detailed information 
	 * @param serviceGroup symbolic object wrapper for an org/apache/axis2/description/AxisServiceGroup
	 * @param parentAxisConfiguration symbolic object wrapper for an org/apache/axis2/description/AxisConfiguration
	 */
	private void printOneAxisServiceGroup(IAnalysisReport summaryReport, IAnalysisReport detailsReport, 
			ObjectWrapper serviceGroup, ObjectWrapper parentAxisConfiguration) {
		
		String serviceGroupName;
		
		// Header information for the AxisServiceGroup
		try {
			serviceGroupName = serviceGroup.getValueAtPath("serviceGroupName").getStringValue();  //$NON-NLS-1$
			configMap.registerEntry(serviceGroup, parentAxisConfiguration, serviceGroupName);
		} catch (Exception e) {
			// On failure the group is registered with an empty name, giving a key that ends in "
			// :: ".
			configMap.registerEntry(serviceGroup, parentAxisConfiguration, "");
			logExceptionMessage("WASWebServices.Error_extracting_basic_AxisServiceGroup_header_information", e, summaryReport);
		}
		statNumServiceGroups++;
		
		// Print summary
		summaryReport.startFormatSection("FORMAT_COLUMNS", "2 1");
		serviceGroup.printValueAtPath(summaryReport, "Service Group", "serviceGroupName");
		serviceGroup.printValueAtPath(summaryReport, "", "");
		summaryReport.endSection();
		
		// Closed after the try block together with the details "Services" section, so a failure
		// while reading children keeps the nesting balanced.
		summaryReport.startSection("Services", "TAG_HIDETITLE");
		
		// Print details
		int detailsDepth;
		detailsDepth = detailsReport.startSection("Details for one Service Group", "TAG_MAJORHEADING"); 
		detailsReport.printField("", configMap.lookupEntry(serviceGroup));
		
		IAnalysisReport out2 = serviceGroup.startPrintGroup(detailsReport, "Service Group", serviceGroup.getParent(), printMode, "TAG_STANDOUT");
		serviceGroup.printValueAtPath(out2, "serviceGroupName", "serviceGroupName");															//$NON-NLS-1$ //$NON-NLS-2$
		serviceGroup.printReportAtPath(out2, "parameterInclude", "parameterInclude", ParameterIncludeWrapper.class.getName());
		serviceGroup.printCollectionEntriesAtPath(out2, "children", "Entry", "children", ConcurrentHashMapWrapper.class.getName());
		serviceGroup.endPrintGroup();
		
		detailsReport.startSection("Services", "TAG_HIDETITLE");
		try {
			ConcurrentHashMapWrapper w = (ConcurrentHashMapWrapper)serviceGroup.getValueAtPath("children", ConcurrentHashMapWrapper.class.getName());
			
			Iterator services = w.entrySet().iterator();
			if (!services.hasNext()) {
				summaryReport.printLiteral("(no Services found)");
			}
			while (services.hasNext()) {
				Map.Entry entry = (Map.Entry) services.next();
				ObjectWrapper service = (ObjectWrapper) entry.getValue();
				
				if (service == null) {
					logExceptionMessage("", new UnexpectedNullException("WASWebServices.Null_AxisService_for_AxisServiceGroup_{0}",
							new Object[] {serviceGroup}), summaryReport);
				} else {	
					// The service group is passed as parent, so the service's key extends the
					// group's key.
					printOneAxisService(summaryReport, detailsReport, service, serviceGroup);
				}
			}
		} catch (Exception e) {
			logExceptionMessage("WASWebServices.Error_reading_AxisServiceGroup", e, summaryReport);
			
		}
		
		summaryReport.endSection();	
		detailsReport.endSection();	
		
		detailsReport.endSection(detailsDepth);
	}
	
	/**
	 * Print summary for one WAS configuration entry
	 * @param summaryReport report for summary information
	 * @param detailsReport report for detailed information 
	 * @param configurationContext symbolic object wrapper for an org/apache/axis2/description/ConfigurationContext
	 */
	private void printOneConfigurationContext(IAnalysisReport summaryReport, IAnalysisReport detailsReport, ObjectWrapper configurationContext) {
		
		ObjectWrapper axisConfiguration = null;
		ObjectWrapper listenerManager = null;
		
		// Header information for the ConfigurationContext
		try {
			// A null axisConfiguration is turned into an exception so that the catch below records
			// null keys for both objects.
			axisConfiguration = configurationContext.getValueAtPath("axisConfiguration");  
			if (axisConfiguration == null) {
				throw new AnalyzerException("WASWebServices.Null_AxisConfiguration_for_ConfigurationContext_{0}", new Object[] {configurationContext});
			}
			
			ParameterIncludeWrapper pi = (ParameterIncludeWrapper)axisConfiguration.getValueAtPath("parameterInclude", ParameterIncludeWrapper.class.getName());
			// The key is "application/module", built from the ApplicationName and ModuleName
			// parameters; "App1" and "module.war" give "App1/module.war". If ApplicationName is
			// missing or has no value, nothing is registered here and both objects look up as
			// "[null]".
			ParameterWrapper p = pi.getParameter("ApplicationName");
			if (p != null) {
				if (p.getParameterValue() != null) {
					String appName = p.getParameterValue().getStringValue();
					p = pi.getParameter("ModuleName");
					// Any exception while reading ModuleName goes to the catch below, which
					// overwrites both entries with null.
					String moduleName = p.getParameterValue().getStringValue();
					String idString = appName + "/" + moduleName; 
					// assume application name is same throughout
					configMap.registerEntry(configurationContext, (ObjectWrapper)null, idString);
					// The AxisConfiguration gets the same key as its context because it is the
					// parent passed to every service group.
					configMap.registerEntry(axisConfiguration, (ObjectWrapper)null, idString);
				}
			}						
			listenerManager = configurationContext.getValueAtPath("listenerManager");
		} catch (Exception e) {
			// Both entries are set to null even if they were registered before the failure.
			// axisConfiguration may itself be null here, which LinkedHashMap accepts as a key.
			// listenerManager stays null, so its group is not printed.
			configMap.registerEntry(configurationContext, (ObjectWrapper)null, null);
			configMap.registerEntry(axisConfiguration, (ObjectWrapper)null, null);
			logExceptionMessage("WASWebServices.Error_extracting_basic_configuration_header_information", e, summaryReport);
		}
		statNumConfigurations++;
		
		// Print summary
		int summaryDepth;
		// Reads the key registered in the header block above, so it must come after that block.
		summaryDepth = summaryReport.startSection("Summary of Configuration " + configMap.lookupEntry(configurationContext), "TAG_MAJORHEADING"); 
		configurationContext.printValueAtPath(summaryReport, "ConfigurationContext", "");															//$NON-NLS-1$ //$NON-NLS-2$
		configurationContext.printValueAtPath(summaryReport, "AxisConfiguration", "axisConfiguration");
		
		summaryReport.startSection("ServiceGroups", "TAG_HIDETITLE");
		
		// Print details
		int detailsDepth;
		detailsDepth = detailsReport.startSection("Details for Configuration " + configMap.lookupEntry(configurationContext), "TAG_MAJORHEADING"); 
		detailsReport.printField("", configMap.lookupEntry(axisConfiguration));
		
		IAnalysisReport out2 = configurationContext.startPrintGroup(detailsReport, "ConfigurationContext", configurationContext.getParent(), printMode, "TAG_STANDOUT");
		configurationContext.printValueAtPath(out2, "axisConfiguration", "axisConfiguration");															//$NON-NLS-1$ //$NON-NLS-2$		
		configurationContext.printCollectionEntriesAtPath(out2, "operationContextMap", "Entry", "operationContextMap", ConcurrentHashMapWrapper.class.getName());
		configurationContext.printCollectionEntriesAtPath(out2, "serviceGroupContextMap", "Entry", "serviceGroupContextMap", HashtableWrapper.class.getName());
		_printOneDateField(configurationContext, "lastTouchedTime", "lastTouchedTime", out2);
		configurationContext.endPrintGroup();
		
		// Null when the header block failed at or before reading axisConfiguration. Its print
		// group and the service-group loop are then skipped.
		if (axisConfiguration != null) {
			out2 = axisConfiguration.startPrintGroup(detailsReport, "AxisConfiguration", axisConfiguration.getParent(), printMode, "TAG_STANDOUT");
			axisConfiguration.printReportAtPath(out2, "parameterInclude", "parameterInclude", ParameterIncludeWrapper.class.getName());
			axisConfiguration.printCollectionEntriesAtPath(out2, "allServices", "Entry", "allServices", AutoMapWrapper.class.getName());
			axisConfiguration.printCollectionEntriesAtPath(out2, "children", "Entry", "children", ConcurrentHashMapWrapper.class.getName());
			axisConfiguration.endPrintGroup();
		} 
		
		if (listenerManager != null) {
			out2 = listenerManager.startPrintGroup(detailsReport, "ListenerManager", listenerManager.getParent(), 0, "TAG_STANDOUT");
			listenerManager.printValueAtPath(out2, "stopped", "stopped");
			listenerManager.printCollectionEntriesAtPath(out2, "startedTransports", "", "startedTransports", HashMapWrapper.class.getName());
			listenerManager.endPrintGroup();
		} 
		
		detailsReport.startSection("ServiceGroups", "TAG_HIDETITLE"); 
		if (axisConfiguration != null) {
			try {
				ConcurrentHashMapWrapper w = (ConcurrentHashMapWrapper)axisConfiguration.getValueAtPath("children", ConcurrentHashMapWrapper.class.getName());

				Iterator serviceGroups = w.entrySet().iterator();
				if (!serviceGroups.hasNext()) {
					summaryReport.printLiteral("(no Service Groups found)");
				}
				while (serviceGroups.hasNext()) {
					Map.Entry entry = (Map.Entry) serviceGroups.next();
					ObjectWrapper serviceGroup = (ObjectWrapper) entry.getValue();

					if (serviceGroup == null) {
						logExceptionMessage("", new UnexpectedNullException("WASWebServices.Null_AxisServiceGroup_for_AxisConfiguration_{0}",
								new Object[] {axisConfiguration}), summaryReport);
					} else {	
						// The AxisConfiguration, not the ConfigurationContext, is the parent,
						// which is why both were registered under the same key.
						printOneAxisServiceGroup(summaryReport, detailsReport, serviceGroup, axisConfiguration);
					}
				}
			} catch (Exception e) {
				logExceptionMessage("WASWebServices.Error_reading_AxisConfiguration", e, summaryReport);
			}
		}
		
		summaryReport.endSection();	
		// Closes the "ServiceGroups" section first, then everything back to summaryDepth.
		summaryReport.endSection(summaryDepth);
		
		// Closes the details "ServiceGroups" section before unwinding to detailsDepth.
		detailsReport.endSection(); 
		detailsReport.endSection(detailsDepth);  
	}
	
	
	/**
	 * Print details for one OperationContext object (representing one Operation in progress).
	 * @param out the report 
	 * @param operationContext symbolic object wrapper for an org/apache/axis2/context/OperationContext
	 */
	private void printOneOperationContext(IAnalysisReport out, ObjectWrapper operationContext) {
		
		ObjectWrapper serviceContext;  // ServiceContext with which the OperationContext is associated
		
		out.startSection("Details for one OperationContext object (representing one operation in progress)", "TAG_MAJORHEADING"); 
				
		try {
			ObjectWrapper axisOperation = operationContext.getValueAtPath("axisOperation");  
			if (axisOperation == null) {
				throw new UnexpectedNullException("WASWebServices.Found_null_axisOperation_for_{0}", new Object[] {operationContext});
			}
			// If the configuration loop never reached this operation, the lookup prints "[null]".
			out.printField("", configMap.lookupEntry(axisOperation));
			getLogger().finer("configMap.lookupEntry(" + IdentityStringHelper.buildIdentString(axisOperation) + ") -> " + configMap.lookupEntry(axisOperation));
		} catch (DTFJException e) {
			logExceptionMessage("WASWebServices.Cannot_extract_AxisOperation_associated_with_OperationContext", e, out);
		} 
		
		// OperationContext
		IAnalysisReport out2 = operationContext.startPrintGroup(out, "OperationContext", operationContext.getParent(), printMode, "TAG_STANDOUT");
		_printOneDateField(operationContext, "lastTouchedTime", "lastTouchedTime", out2);
		operationContext.printCollectionValueReportsAtPath(out2, "messageContexts", "Message", "messageContexts", HashMapWrapper.class.getName(), MessageContextWrapper.class.getName());
		operationContext.endPrintGroup();
		
		try {
			// The ServiceContext is the "parent" field of the OperationContext, and it is checked
			// for type before its fields are printed.
			serviceContext = operationContext.getValueAtPath("parent");
			if (serviceContext == null) {
				throw new UnexpectedNullException("WASWebServices.Found_null_ServiceContext_for_{0}", new Object[] {operationContext});
			}
			if (!serviceContext.isInstanceOf("org/apache/axis2/context/ServiceContext")) {
				throw new AnalyzerException("WASWebServices.Expected_ServiceContext,_got_{0}",
						new Object[] {serviceContext} );
			}
			
			// When more than one OperationContext has the same ServiceContext as parent, its
			// details are printed only the first time and later ones print only its identity. The
			// lookup must come before registerObject, or nothing would ever be printed.
			if (objectsMap.lookupObject(serviceContext)) {
				out.printIdent("ServiceContext (details already printed elsewhere", serviceContext.getParent());
			} else {
				objectsMap.registerObject(serviceContext);

				// ServiceContext
				IAnalysisReport out3 = serviceContext.startPrintGroup(out, "ServiceContext", serviceContext.getParent(), printMode, "TAG_STANDOUT");
				_printOneDateField(serviceContext, "lastTouchedTime", "lastTouchedTime", out3);
				serviceContext.printReportAtPath(out3, "targetEPR", "targetEPR", EndpointReferenceWrapper.class.getName());
				serviceContext.printReportAtPath(out3, "myEPR", "myEPR", EndpointReferenceWrapper.class.getName());

				serviceContext.endPrintGroup();
			}
		} catch (DTFJException e) {
			logExceptionMessage("WASWebServices.Cannot_extract_ServiceContext_associated_with_OperationContext", e, out);
		} 


		out.endSection();  // "Details for one OperationContext object"

	}
	
	
	/**
	 * Print details for all OperationContext objects (representing Operations in progress).
	 * @param out the report 
	 */
	private void printAllOperationContext(IAnalysisReport out) {
		
		out.startSection("Details for OperationContext objects (representing operations in progress)", "TAG_MAJORHEADING"); 
		
		ObjectWrapperCollection instances;  // OperationContext objects of type org/apache/axis2/context/OperationContext
		instances = ObjectWrapperCollection.getObjectInstances(getContext(), "org/apache/axis2/context/OperationContext");   
		// Shows the full instance count even when fewer details are printed.
		out.printField("Number of instances", instances.size());
		
		// limit # operation contexts
		int count = instances.size();
		// For example, 120 instances print the count 120, log a message, and give details for the
		// first 50 only.
		if (count > MAX_OPERATIONCONTEXTS_DETAILS) {
			logMessage(IMessageLogger.LEVEL_DBDA_TOOL_MINOR,
					"WASWebServices.Found_{0}_instances_of_OperationContext_objects;_processing_only_the_first_{1}",
					new Object[] { new Integer(count), new Integer(MAX_OPERATIONCONTEXTS_DETAILS) }, out);
			count = MAX_OPERATIONCONTEXTS_DETAILS;
		}
		
		for (int i = 0; i < count; i++) {
			ObjectWrapper obj = (ObjectWrapper)instances.get(i);
			printOneOperationContext(out, obj);
		}
		
		out.endSection();  // "Details for all OperationContext objects"
	}

	/**
	 * Scan OperationContext objects and set up operationsMap
	 */
	private void scanAllOperationContexts() {
		ObjectWrapperCollection instances;  // OperationContext objects of type org/apache/axis2/context/OperationContext
		instances = ObjectWrapperCollection.getObjectInstances(getContext(), "org/apache/axis2/context/OperationContext");   

		// Every instance in the collection is registered, not just the first
		// MAX_OPERATIONCONTEXTS_DETAILS, so the per-operation counts in the configuration report
		// cover all contexts found.
		for (int i = 0; i < instances.size(); i++) {
			ObjectWrapper operationContext = (ObjectWrapper)instances.get(i);
			try {
				ObjectWrapper axisOperation = operationContext.getValueAtPath("axisOperation");
				if (axisOperation == null) {
					throw new UnexpectedNullException("WASWebServices.Found_null_axisOperation_for_{0}", new Object[] {operationContext});
				}
				operationsMap.registerOperation(operationContext, axisOperation);
				getLogger().finer("operationsMap.registerOperation(" + IdentityStringHelper.buildIdentString(operationContext) + ","
						+ IdentityStringHelper.buildIdentString(axisOperation) + ")");
			} catch (DTFJException e) {
				// No report is passed here. The loop goes on with the next context after a
				// failure.
				logExceptionMessage("WASWebServices.Cannot_extract_AxisOperation_associated_with_OperationContext", e, null);
			} 
		}
	}

	@Override
	public IAnalysisReport produceReport() {
		
		IAnalysisReport topReport = allocateReport(null);
		IAnalysisReport summaryReport = allocateSecondaryReport("summary", null);
		IAnalysisReport observationReport = allocateSecondaryReport("observations", null);  
		IAnalysisReport configDetailsReport = allocateSecondaryReport("configDetails", null);
		IAnalysisReport operationsDetailsReport = allocateSecondaryReport("operationsDetails", null);
				
		// set limit for OperationContext objects to scan
		ObjectFinder objectFinder = ObjectFinder.getInstance(getContext(), getContext().getCurrentJavaRuntime());
		// Set before scanAllOperationContexts makes the first instance lookup of OperationContext,
		// so the MAX_OPERATIONCONTEXTS_SCAN limit is in place when that lookup runs.
		objectFinder.addCachingPattern("^org/apache/axis2/context/OperationContext", MAX_OPERATIONCONTEXTS_SCAN);
		
		// title header
		printReportInfoHeader(topReport);
		
		// print the WAS header information
		printEmbeddedReport(topReport, "WAS header information", WASHeader.class.getName(), getContext().getCurrentJavaRuntime(), "TAG_MAJORHEADING");
		
		// version check
        WASVersion wasVersion;
        wasVersion = WASVersion.getInstance(getContext(), getContext().getCurrentJavaRuntime());
        wasVersion.checkCompatibleVersion(topReport, "WASWebServices", new String[] {"7.0", "8.0", "8.5"}, false);

		//  observations section (no observations are produced)
        logMessage(IMessageLogger.LEVEL_DBDA_OBSERVATION_LOW, "No Observations", observationReport); //$NON-NLS-1$
		
		// build table for OperationContext objects
		scanAllOperationContexts();
		
		// loop over all configuration entries
		ObjectWrapperCollection configurationContexts;  // list of configuration entries
		// scanAllOperationContexts must have filled operationsMap before this loop, because
		// printOneAxisOperation reads it for every operation. This loop must in turn finish before
		// printAllOperationContext, which looks up the configMap keys registered here.
		configurationContexts = ObjectWrapperCollection.getObjectInstances(getContext(), "org/apache/axis2/context/ConfigurationContext");   //$NON-NLS-1$

		for (int i = 0; i < configurationContexts.size(); i++) {
			ObjectWrapper configurationContext = (ObjectWrapper)configurationContexts.get(i);
			printOneConfigurationContext(summaryReport, configDetailsReport, configurationContext);
		}
		
		// output the report
		topReport.startSection("Summary of the overall state of the web services system", "TAG_MAJORHEADING");
		
		// The counters are read only here, after scanAllOperationContexts and the configuration
		// loop have finished updating them. The two in-progress counters come from the scan and
		// the others from the print methods.
		topReport.printField("Total number of Axis Configuration definitions", statNumConfigurations);
		topReport.printField("Total number of AxisServiceGroup definitions", statNumServiceGroups);
		topReport.printField("Total number of AxisService definitions", statNumServices);
		topReport.printField("Total number of AxisOperation definitions", statNumOperationDefinitions);
		topReport.printField("Total number of Operations in progress", statNumOperationInProgress);
		topReport.printField("Total number of distinct Operations in progress", statNumDistinctOperationInProgress);
	
		topReport.printLiteral("...");
		
		topReport.printReport(summaryReport);
		topReport.endSection();
		
		topReport.printReport("Detailed configuration information", configDetailsReport, "TAG_MAJORHEADING");
		
		// Runs after the configuration loop, so configMap already holds a key for every
		// AxisOperation reached there. An operation the loop never reached is shown as "[null]".
		printAllOperationContext(operationsDetailsReport);
		topReport.printReport("Detailed operational information", operationsDetailsReport, "TAG_MAJORHEADING");
		
		return topReport;
	}
}
