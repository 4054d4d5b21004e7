package com.ibm.dtfj.analyzer.was;

import static com.ibm.dtfj.analyzer.was.WasDump.field;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WASHeaderTest {
	@Test
	public void serverIdentityAndInstallRoots() throws Exception {
		String report = WasDump.run("com.ibm.dtfj.analyzer.was.WASHeader");
		assertTrue(report, report.contains(field("WebSphere version", "WebSphere Platform 7.0.0.19 [ND 7.0.0.19 cf191132.09]")));
		assertTrue(report, report.contains(field("Cell name", "&quot;cell01&quot;")));
		assertTrue(report, report.contains(field("Node name", "&quot;node01&quot;")));
		assertTrue(report, report.contains(field("Cluster name", "&quot;cluster1&quot;")));
		assertTrue(report, report.contains(field("user.install.root", "/opt/IBM/WebSphere/AppServer/profiles/AppSrv01")));
	}
}
