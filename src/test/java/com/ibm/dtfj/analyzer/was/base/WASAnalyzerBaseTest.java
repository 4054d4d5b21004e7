/*
 * Checks that getCategories returns the analyzer's package name followed by its category names,
 * taken from a categories file. WASBasicInfo alone among these three adds "Start Here".
 */
package com.ibm.dtfj.analyzer.was.base;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import com.ibm.dtfj.analyzer.was.WASBasicInfo;
import com.ibm.dtfj.analyzer.was.samples.HelloWorldAnalyzer;
import com.ibm.dtfj.analyzer.was.webservices.WASWebServices;

public class WASAnalyzerBaseTest {
	@Test
	public void categoriesComeFromTheCategoriesFile() {
		assertArrayEquals(new String[] { "com.ibm.dtfj.analyzer.was.webservices", "WebSphere Application Server.Web services" },
				new WASWebServices().getCategories());
		assertArrayEquals(new String[] { "com.ibm.dtfj.analyzer.was.samples", "WebSphere Application Server.Samples" },
				new HelloWorldAnalyzer().getCategories());
		assertArrayEquals(new String[] { "com.ibm.dtfj.analyzer.was", "WebSphere Application Server.Overview", "Start Here" },
				new WASBasicInfo().getCategories());
	}
}
