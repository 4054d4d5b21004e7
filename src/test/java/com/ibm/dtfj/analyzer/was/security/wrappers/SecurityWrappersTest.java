/*
 * Builds an ImageContext from security.xml before each test and takes the analyzer context for
 * runtime ID "0.0.0". Each test finds the first instance of a class through
 * ObjectWrapperCollection, wraps it with the named wrapper class and formats the report. The tests
 * match the text with (?s) regexes, so the expected fields may span lines, and \S+ stands for
 * object addresses.
 */
package com.ibm.dtfj.analyzer.was.security.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collection;

import org.junit.Before;
import org.junit.Test;

import com.ibm.dtfj.analyzer.AnalyzerRun;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapperCollection;
import com.ibm.dtfj.analyzer.internal.ImageContext;

/**
 * The security wrappers' reports on the objects of was/security/wrappers/security.xml (Java 1.6.0 layouts), in a
 * context that the dump analyzer builds for the description.
 */
public class SecurityWrappersTest {
	/**
	 * Rebuilt for each test by openDescription.
	 */
	private ImageContext images;
	private IAnalyzerContext context;

	@Before
	public void openDescription() {
		images = new ImageContext();
		images.processDump(AnalyzerRun.resource("/com/ibm/dtfj/analyzer/was/security/wrappers/security.xml"));
		context = images.getAnalyzerForRuntimeID("0.0.0");
	}

	/**
	 * Wraps instance 0 of the class with the wrapper named by its class name and formats the
	 * report through the same ImageContext.
	 */
	private String report(String className, Class wrapper) throws Exception {
		ObjectWrapper w = ObjectWrapperCollection.getObjectInstances(context, className).getObjectWrapper(0, wrapper.getName());
		return images.formatReport(w.produceReport());
	}

	@Test
	public void keySetGroupListsKeySetsAndTheirKeyReferences() throws Exception {
		String report = report("com/ibm/ws/crypto/config/WSKeySetGroup", WSKeySetGroupWrapper.class);
		// two key sets; the first holds two key references, the second none
		assertTrue(report, report.matches("(?s).*keySetList: java\\.util\\.ArrayList@\\S+ +\\(Number of entries: 2 entries\\).*"));
		// Both key references, with their aliases and versions in order, appear before the set's
		// name LTPAKeySet.
		assertTrue(report, report.matches("(?s).*keyReferenceSet: java\\.util\\.TreeSet@\\S+ +\\(Number of entries: 2 entries\\)"
				+ ".*keyAlias: \"ltpa_key_1\".*version: 1.*keyAlias: \"ltpa_key_2\".*version: 2.*name: \"LTPAKeySet\".*"));
		// The empty set's count comes right before the "---" separator and the name EmptyKeySet.
		assertTrue(report, report.matches("(?s).*\\(Number of entries: 0 entries\\)\\s+---\\s+name: \"EmptyKeySet\".*"));
		// the key passwords are masked
		assertTrue(report, report.contains("keyPassword: [<masked password>]") && !report.contains("s3cret"));
	}

	@Test
	public void webAppCacheEntryListsItsConstraints() throws Exception {
		String report = report("com/ibm/ws/security/web/WebAppCacheEntry", WebAppCacheEntryWrapper.class);
		// the URI pattern list holds the first two slots of its data array
		assertTrue(report, report.matches("(?s).*URIPatternsList: org\\.demo\\.PatternList@\\S+\\s+: org\\.demo\\.PatternList@\\S+ +\\(Number of entries: 2 entries\\).*"));
		assertTrue(report, report.matches("(?s).*Methods: \\S+\\s+: \\S+ +\\(Number of entries: 2 entries\\).*"));
		// Reads the list again through BasicEListWrapper and takes its first element as an
		// ObjectWrapper to check its string value.
		ObjectWrapper pattern = (ObjectWrapper)((Collection)ObjectWrapperCollection.getObjectInstances(context, "org/demo/ResourceConstraint")
				.getObjectWrapper(0).getValueAtPath("URIPatternsList", BasicEListWrapper.class.getName())).iterator().next();
		assertEquals("/admin/*", pattern.getStringValue());
		assertTrue(report, report.contains("transportGuarantee: \"CONFIDENTIAL\""));
		// The required roles list has one entry, "manager".
		assertTrue(report, report.matches("(?s).*requiredRoles:.*\\(Number of entries: 1 entries\\).*\"manager\".*"));
		// the table's second slot is null
		assertTrue(report, report.contains("Constraint: null"));
	}
}
