package com.ibm.dtfj.analyzer.j2se.wrappers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.dtfj.analyzer.AnalyzerRun;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.internal.ImageContext;
import com.ibm.dtfj.image.DTFJException;

/**
 * Opens a dump description as the dump analyzer does (one analyzer context per Java runtime) and reads wrapped
 * values back as plain strings.
 */
final class Descriptions {
	private Descriptions() {
	}

	/** The context of the first runtime of a description under src/test/resources. */
	static IAnalyzerContext context(String resource) {
		ImageContext images = new ImageContext();
		images.processDump(AnalyzerRun.resource(resource));
		return images.getAnalyzerForRuntimeID("0.0.0");
	}

	/** The elements of a wrapped collection as strings (null stays null). */
	static List<String> strings(Collection c) throws DTFJException {
		List<String> ret = new ArrayList<String>();
		for (Iterator it = c.iterator(); it.hasNext();) {
			ret.add(string(it.next()));
		}
		return ret;
	}

	/** The entries of a wrapped map as strings, in the wrapper's order. */
	static Map<String, String> strings(Map m) throws DTFJException {
		Map<String, String> ret = new LinkedHashMap<String, String>();
		for (Iterator it = m.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry)it.next();
			ret.put(string(e.getKey()), string(e.getValue()));
		}
		return ret;
	}

	private static String string(Object wrapper) throws DTFJException {
		return wrapper == null ? null : ((ObjectWrapper)wrapper).getStringValue();
	}
}
