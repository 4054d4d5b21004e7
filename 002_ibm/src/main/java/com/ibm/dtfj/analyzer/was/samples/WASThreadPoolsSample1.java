/*
 * Lists each thread pool instance in the dump as a flat run of fields, with no sections: name,
 * minimum, maximum and current size, and the raw threads_ value.
 */
package com.ibm.dtfj.analyzer.was.samples;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapperCollection;
import com.ibm.dtfj.analyzer.was.base.WASAnalyzerBase;

public class WASThreadPoolsSample1 extends WASAnalyzerBase implements IReport {
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(null);
		
		ObjectWrapperCollection pools = ObjectWrapperCollection.getObjectInstances(getContext(), "com/ibm/ws/util/ThreadPool");
		
		// With no pools found, the loop body never runs and the report stays empty.
		for(int index = 0; index < pools.size(); index++) {
			ObjectWrapper pool = (ObjectWrapper) pools.get(index);
			
			pool.printValueAtPath(out, "Pool name", "name");
			pool.printValueAtPath(out, "Min size", "minimumPoolSize_");
			pool.printValueAtPath(out, "Max size", "maximumPoolSize_");
			pool.printValueAtPath(out, "Current size", "poolSize_");
			pool.printValueAtPath(out, "List of Threads", "threads_");
			
			// An empty literal line separates one pool's fields from the next.
			out.printLiteral("");
		}

		return out;
	}
}
