package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImageProcess;

import java.util.Iterator;
import java.util.Properties;

/**
 * Returns a list of environment variables.
 */

public class AllEnvVars extends SimpleAnalyzerBean
{
	/**
	 * Gets an instance of this class.
	 * An instance is allocated and setParent is called if there is no
	 * object already cached under the specified parent.
	 * @param context The analysis context.
	 * @param parent An ImageProcess instance.
	 * @return An AllEnvVars instance.
	 */
	public static AllEnvVars getInstance(IAnalyzerContext context, ImageProcess parent)
	{
		return (AllEnvVars)getInstance(context, AllEnvVars.class.getName(), parent);
	}

	/* ------------------------------------------------------------ */
	
	private ImageProcess theImageProcess;

	/* ------------------------------------------------------------ */
	
	public void setParent(Object parent)
	{
		assert theImageProcess == null;
		super.setParent(parent);
		theImageProcess = (ImageProcess)parent;
	}

	/* ------------------------------------------------------------ */

	private Properties props = null;
	
	/**
	 * The environment is fetched once. A null result leaves props null, so the next call fetches
	 * again.
	 */
	private void initProps() throws DataUnavailable, CorruptDataException {
		if (props != null) return;
		props = theImageProcess.getEnvironment();
	}

	/**
	 * Returns the named environment variable's value.
	 * @param key The environment variable's name.
	 * @return The environment variable's value or null.
	 */
	public String getEnvVar(String key) throws DataUnavailable, CorruptDataException {
		initProps();
		if (props != null) {
			// Null means either an absent key or an unavailable environment.
			return (String) props.get(key);
		}
		return null;
	}

	/**
	 * @return A report listing all environment variables.
	 */
	public IAnalysisReport produceReport()
	{
		IAnalysisReport out = allocateReport(null);
		try {
			initProps();
			if (props != null) {
				// Variables appear in Properties hash order, not sorted.
				for (Iterator i = props.keySet().iterator(); i.hasNext(); ) {
					out.startSection("Variable", "TAG_HIDETITLE");
					out.startFormatSection("FORMAT_VERBATIM");
					String key = (String) i.next();
					out.printField("Name", key);
					out.printLiteral("=");
					// A Hashtable holds no null values, so a key taken from keySet always has a
					// value here.
					out.printField("Value", props.get(key).toString());
					out.endSection();
					out.endSection();
				}
			} else {
				// A missing environment is reported as an unexpected null rather than as an empty
				// list.
				logExceptionMessage("Environment", new UnexpectedNullException(), out);
			}
		} catch (DTFJException ex) {
			// Both exceptions initProps declares are caught here.
			logExceptionMessage("Environment", ex, out);
		}
		return out;
	}
}
