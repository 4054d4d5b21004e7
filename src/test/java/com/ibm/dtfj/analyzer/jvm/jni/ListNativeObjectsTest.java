package com.ibm.dtfj.analyzer.jvm.jni;

import static com.ibm.dtfj.analyzer.jvm.Reports.assertHas;

import org.junit.Test;

import com.ibm.dtfj.analyzer.AnalyzerRun;

public class ListNativeObjectsTest {
	@Test
	public void countsInstancesOfClassesWithNativeMethods() throws Exception {
		// app.xml: three app.NativeLib objects, the only class outside java.lang with a native method
		String r = AnalyzerRun.run(AnalyzerRun.resource("/com/ibm/dtfj/analyzer/jvm/app.xml"), "-format:text",
				"com.ibm.dtfj.analyzer.jvm.jni.ListNativeObjects");
		assertHas(r, "Total classes with native methods: 1", "Total instances with native methods: 3",
				"Class name: app.NativeLib\\s+Instances: 3");
	}
}
