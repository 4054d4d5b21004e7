/*
 * Prints whether global and application security appear enabled in a WAS server dump, whether
 * WebSphere Java2 security is on, and counts of authentication cache entries, CSIv2 connections,
 * CSIv2 sessions and security contexts. The enablement fields come from one of three sources,
 * chosen by what the dump holds: the generatedData map of a single CSIv2ConfigImpl; a security
 * component field and the Policy class when that map read throws IllegalArgumentException; or the
 * ConfigURLProperties class when there is no CSIv2ConfigImpl. If none of these applies, the method
 * prints an explanation and returns; if reading them throws, it logs the error and returns, and in
 * both cases the Java2 line and the counts are not printed. The ObjectFinder used for the counts
 * is created on first use through the InitializationHelper.
 */
package com.ibm.dtfj.analyzer.was;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectFinder;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapperCollection;
import com.ibm.dtfj.analyzer.j2se.wrappers.HashMapWrapper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.analyzer.was.base.WASAnalyzerBase;
import com.ibm.dtfj.image.DTFJException;

public class WASSecurityBasic extends WASAnalyzerBase {

	/**
	 * Returns the version of the analyzer, formatted as
	 * major.minor.build_release.yyyymmdd_of_last_update
	 */
	public String getVersion() {
		return "1.0.0.20080310";
	}

	/**
	 * Returns the short description of the analyzer.
	 */
	public String getShortDescription() {
		return getString("WASSecurityBasic.Basic_information_about_the_security_subsystem_in_a_WAS_server_process");
	}

	public boolean isPrimaryAnalyzer() {
		return false;
	}

	// ********************************************************************
	
	private ObjectFinder objectFinder = null;
	
	/**
	 * The helper's initialize() fills objectFinder; until checkInitialization has run it, the
	 * field stays null.
	 */
	private InitializationHelper initializationHelper = new InitializationHelper(this) {
		public void initialize() throws DTFJException {
			objectFinder = ObjectFinder.getInstance(WASSecurityBasic.this.getContext(),WASSecurityBasic.this.getContext().getCurrentJavaRuntime());
		}
	};

	// ********************************************************************

	public void printSummary(IAnalysisReport out) {
		try {
			initializationHelper.checkInitialization();
		} catch(DTFJException e) {
			logExceptionMessage("WASSecurityBasic.Cannot_initialize_the_WASSecurityBasic_analyzer",e,out);
			return;
		}
		
		// Errors while reading the security configuration are reported, but the
		// counts below are still printed.
		
		try {
			boolean foundOK = false; 
			ObjectWrapperCollection cSIv2ConfigImpls = ObjectWrapperCollection.getObjectInstances(getContext(),"com/ibm/ws/security/config/CSIv2ConfigImpl");
			// Exactly one CSIv2ConfigImpl selects the old-style path; two or more match neither
			// branch and leave foundOK false.
			if(cSIv2ConfigImpls.size() == 1) {
				// OLD STYLE
				ObjectWrapper cSIv2ConfigImpl = cSIv2ConfigImpls.getObjectWrapper(-1);
				// The property names are wrapped as ObjectWrappers so they can serve as lookup
				// keys in the wrapped map's data.
				ObjectWrapper key1 = ObjectWrapper.getInstance(getContext(),"com.ibm.CORBA.securityEnabled");
				ObjectWrapper key2 = ObjectWrapper.getInstance(getContext(),"com.ibm.CORBA.serverSecurityEnabled");
				try {
					// Any IllegalArgumentException raised in this block, including from reading
					// generatedData as a HashMapWrapper, switches to the fallback in the catch
					// below.
					HashMapWrapper props = (HashMapWrapper)cSIv2ConfigImpl.getValueAtPath("generatedData",HashMapWrapper.class.getName());
					ObjectWrapper val1 = props.getData().get(key1);
					if(val1 != null) {
						val1.printValueAtPath(out,"Global security enabled",null);
					} else {
						// A missing key is logged under its field label but does not count as a
						// failure; foundOK is still set afterwards.
						logExceptionMessage("Global security enabled",new AnalyzerException("WASSecurityBasic.Key_com.ibm.CORBA.securityEnabled_not_found"),out);
					}
					ObjectWrapper val2 = props.getData().get(key2);
					if(val2 != null) {
						val2.printValueAtPath(out,"Application security enabled",null);
					} else {
						logExceptionMessage("Application security enabled",new AnalyzerException("WASSecurityBasic.Key_com.ibm.CORBA.serverSecurityEnabled_not_found"),out);
					}
					foundOK = true;
				} catch(IllegalArgumentException i) {
					// The global flag is printed only when exactly one distSecurityComponentImpl
					// exists; otherwise it is left out silently.
					ObjectWrapperCollection secCompImpls = ObjectWrapperCollection.getObjectInstances(getContext(),"com/ibm/ws/security/core/distSecurityComponentImpl");
					if(secCompImpls.size() == 1) {
						ObjectWrapper secCompImpl = secCompImpls.getObjectWrapper(-1);
						secCompImpl.printValueAtPath(out,"Global security enabled","globalSecurityEnabled");
					}
					ObjectWrapperCollection systemL = ObjectWrapperCollection.getClassDefinitions(getContext(),"java/security/Policy");
					if(systemL.size() == 1) {
						ObjectWrapper system = systemL.getObjectWrapper(-1);
						// activePolicy is read from the Policy class definition, so it is a static
						// field; a type signature containing NullDynamicPolicy is reported as
						// disabled, any other type as enabled, and a null value prints nothing.
						ObjectWrapper activePolicy = system.getValueAtPath("activePolicy");
						if(activePolicy != null) {
							if(activePolicy.getTypeSignature().contains("NullDynamicPolicy")) {
								out.printLiteral("Application security disabled");
							} else {
								out.printLiteral("Application security enabled");
							}
						}
					}
					// foundOK is set even when neither fallback source produced output, so this
					// path never reaches the "unrecognized configuration" message.
					foundOK = true;
				}
			} else if(cSIv2ConfigImpls.size() == 0) {
				// NEW STYLE
				ObjectWrapperCollection securityConfigurations = ObjectWrapperCollection.getClassDefinitions(getContext(),"com/ibm/ISecurityUtilityImpl/ConfigURLProperties");
				if(securityConfigurations.size() == 1) {
					ObjectWrapper securityConfiguration = securityConfigurations.getObjectWrapper(-1);
					securityConfiguration.printValueAtPath(out,"Security enabled","securityEnabled");
					securityConfiguration.printValueAtPath(out,"Server security enabled","serverSecurityEnabled");
					foundOK = true;
				}
			}
			if(!foundOK) {
				out.printLiteral("This server may contain more than one security configuration or a type of security configuration that this analyzer does not recognize");
				out.printLiteral("Basic analysis can only be provided for simple security configurations");
				out.printLiteral("Use a specialized WASSecurity analyzer to display the complex security configuration");
				return;
			}
		} catch(Exception e) {
			// Returning here skips the Java2 security line and all four counts after any exception
			// in the configuration block.
			logExceptionMessage("WASSecurityBasic.Error_generating_summary_security_information",e,out);
			return;
		}

		// Java2 security is considered enabled when a WebSphere SecurityManager instance exists
		
		try {
			// A count of zero prints "false" and any positive count prints "true"; a failed count
			// is logged and the remaining counts still print.
			int numSecurityManagers = objectFinder.getObjectCountIncludingSubclasses("com/ibm/ws/security/core/SecurityManager");
			if(numSecurityManagers == 0) {
				out.printField("WebSphere Java2 security enabled","false");
			} else {
				out.printField("WebSphere Java2 security enabled","true");
			}
		} catch(DTFJException e) {
			logExceptionMessage("Java2 security enabled",e,out);
		}

		// The label marks this count as approximate because it counts Cache$Entry objects, which
		// need not match the number of entries actually in use.
		objectFinder.printObjectCountIncludingSubclasses(out,"Number of authentication cache entries (approximative)","com/ibm/ws/security/auth/Cache$Entry");
		objectFinder.printObjectCountIncludingSubclasses(out,"Number of CSIv2 connections","com/ibm/ISecurityLocalObjectCSIv2UtilityImpl/Connection");
		objectFinder.printObjectCountIncludingSubclasses(out,"Number of CSIv2 sessions","com/ibm/ISecurityLocalObjectCSIv2UtilityImpl/SessionEntry");
		objectFinder.printObjectCountIncludingSubclasses(out,"Number of active security contexts","com/ibm/ISecurityUtilityImpl/ThreadContextImpl");
	}
}
