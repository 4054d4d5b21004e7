/*
 * Runs WASHeader on was70.xml and checks the WebSphere version string, the cell, node and cluster
 * names, which are string values and so carry &quot; escapes, and the user.install.root property.
 */
package com.ibm.dtfj.analyzer.was;

import static com.ibm.dtfj.analyzer.was.WasDump.assertFields;

import org.junit.Test;

public class WASHeaderTest {
	@Test
	public void serverIdentityAndInstallRoots() throws Exception {
		String report = WasDump.run("com.ibm.dtfj.analyzer.was.WASHeader");
		assertFields(report,
				"WebSphere version", "WebSphere Platform 7.0.0.19 [ND 7.0.0.19 cf191132.09]",
				"Cell name", "&quot;cell01&quot;",
				"Node name", "&quot;node01&quot;",
				"Cluster name", "&quot;cluster1&quot;",
				"user.install.root", "/opt/IBM/WebSphere/AppServer/profiles/AppSrv01");
	}
}
