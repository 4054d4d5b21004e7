/*
 * Rebuilds a Properties object found in a dump as a read-only java.util.Properties, including any
 * chain of defaults, and reports its contents. setParent binds and type-checks the dump object.
 * getData has the helper check initialization; its initialize() first wraps the "defaults" object
 * the same way, recursively, then copies each entry of the bucket array into Data through
 * setPropertyInternal. produceReport and entrySet both read that Data: the report lists names
 * sorted with defaults included, while entrySet gives only this object's own entries, sorted by
 * key.
 */
package com.ibm.dtfj.analyzer.j2se.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.base.MapWrapperBase;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaObject;

import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class PropertiesWrapper
	extends MapWrapperBase
{
	protected JavaObject theJavaObject;
	
	/**
	 * Obtain an instance of the PropertiesWrapper class.
	 * 
	 * @return a PropertiesWrapper reference.
	 */
	public static PropertiesWrapper getInstance(IAnalyzerContext context, JavaObject parent) {
		return (PropertiesWrapper)getInstance(context, PropertiesWrapper.class.getName(), parent);
	}
	
	public void setParent(Object parent) {
		assert(theJavaObject == null);
		super.setParent(parent);
		theJavaObject = (JavaObject)parent;
		
		if (!this.isInstanceOf("java/util/Properties")) {
			throw new IllegalArgumentException("Attempting to initialize a PropertiesWrapper with an object of the wrong type: " +
					IdentityStringHelper.buildIdentString(parent));
		}
	}

	/**
	 * Name of the field holding the entry array; a subclass can override it to read a different
	 * field.
	 */
	protected String getDataFieldName() { return "elementData"; }

	private InitializationHelper initializationHelper =
		new InitializationHelper(this) {
			public void initialize() throws DTFJException {
				int i;
				ObjectWrapper ojo = ObjectWrapper.getInstance(getContext(), theJavaObject);
				
				// Does the Properties object have a parent, i.e. "defaults"?
				ObjectWrapper defaultsField = ojo.getValueAtPath("defaults");
				// When defaults are present, the defaults wrapper's Data becomes the fallback
				// table, so getProperty and propertyNames also see inherited keys; that getData
				// call loads the defaults chain before this object's own entries.
				if (defaultsField != null) {
					PropertiesWrapper defaultsContents = PropertiesWrapper.getInstance(
						getContext(), defaultsField.getJavaObjectValue());
					data = new Data(defaultsContents.getData());
				} else {
					data = new Data();
				}
						
				ObjectWrapper table = ojo.getValueAtPath(getDataFieldName());
				
				// The contents of the properties object are represented as
				// an array of Hashtable$Entry objects
				
				if (!table.getJavaObjectValue().isArray()) {
					throw new AnalyzerException(
						"PropertiesWrapper.getContents() was expecting an array of entries");
				}
				int arraySize = table.getJavaObjectValue().getArraySize();			
				JavaObject [] contents = new JavaObject [arraySize];
				table.getJavaObjectValue().arraycopy(0, contents, 0, arraySize);

				for (i = 0; i < arraySize; i++) {
					ObjectWrapper entry = ObjectWrapper.getInstance(getContext(), contents[i]);
					while (entry != null) {
						String keyStr = entry.getValueAtPath("key").getStringValue();

						ObjectWrapper value = entry.getValueAtPath("value");
						String valueStr;
						// Values are stored as strings: a String is copied, a boolean or int is
						// formatted (true becomes "true", 42 becomes "42"), and any other type is
						// logged and stored via toString().
						if (value.isString()) {
							valueStr = value.getStringValue();
						} else if (value.isBoolean()) {
							valueStr = Boolean.toString(value.getBooleanValue());
						} else if (value.isInteger()) {
							valueStr = Integer.toString(value.getIntegerValue());
						} else {
							logExceptionMessage("PropertiesWrapper initialization",
								new AnalyzerException("PropertiesWrapper expected a value of type String, got {0}",
								new Object[]{value.getTypeSignature()}), null);
							valueStr = value.toString();
						}
											
						// Uses the internal call because put and setProperty are overridden to
						// throw.
						data.setPropertyInternal(keyStr, valueStr);

						ObjectWrapper next = entry.getValueAtPath("next");
						if (next != null) {
							entry = next;
						} else {
							entry = null;
						}
					}
				}
			}	
		};
		
	private Data data;
	
	public class Data extends Properties {
		
		static final long serialVersionUID = 20070424L;
		
		Data() {
			super();
		}
		
		Data(Properties defaults){
			super(defaults);
		}
			
		/**
		 * Every public mutator below throws UnsupportedOperationException, so callers of getData
		 * cannot change the rebuilt properties.
		 */
		public Object setProperty(String key, String value) {
			throw new UnsupportedOperationException("Cannot modify the data in PropertiesWrapper");
		}
		public void load(InputStream inStream) {
			throw new UnsupportedOperationException("Cannot modify the data in PropertiesWrapper");
		}
		public Object put(Object key, Object value) {
			throw new UnsupportedOperationException("Cannot modify the data in PropertiesWrapper");
		}
		public void putAll(Map t) {
			throw new UnsupportedOperationException("Cannot modify the data in PropertiesWrapper");
		}
		
		// Internal call-through to avoid the override above
		private Object setPropertyInternal(String key, String value) {
			// super.put reaches the inherited Properties put, bypassing the throwing override in
			// Data.
			return super.put(key, value);
		}
	}
	
	public Data getData() throws DTFJException {
		initializationHelper.checkInitialization();
		return data;		
	}
	
	/**
	 * Build an analysis report for the object.
	 * 
	 * @return IAnalysisReport reference to the analysis report.
	 */
	public IAnalysisReport produceReport() {
		// If loading fails, the exception is logged into the report and the report is returned
		// without identity or content sections.
		IAnalysisReport out = allocateReport(this);
		
		Data props;
		try {
			props = getData();
		} catch (DTFJException ex) {
			logExceptionMessage("Properties", ex, out);
			return out;
		}

		out.startIdentitySection();
		out.printIdent(theJavaObject);
		
		out.startFormatSection("FORMAT_VERBATIM");

		// Prints "  (N entries)"; a failing size() is logged in place of the number.
		out.printLiteral("  (");
		try {
			int size = props.size();
			out.printField("Number of entries", size);
		} catch (IllegalStateException e) {
			logExceptionMessage("Number of entries", e, out);
		}
		out.printLiteral(" entries)");
			
		out.endSection();
		out.endSection();
		
		out.startSection("Contents", "TAG_HIDETITLE");

		// propertyNames includes names from the defaults chain, and sorting orders the report
		// alphabetically; a name present in both is listed once, with the value getProperty
		// resolves, where this object's own entry takes precedence.
		List keys = Collections.list(props.propertyNames());
		Collections.sort(keys);
		Iterator it = keys.iterator();	
		while (it.hasNext()) {
			out.startSection("Property", "TAG_HIDETITLE");
			out.startFormatSection("FORMAT_VERBATIM");
			String key = (String)it.next();
			out.printField("Name", key);
				
			out.printLiteral("=");
			
			// Names matched by checkMaskedField have their value replaced by a fixed placeholder.
			if (checkMaskedField(key)) {
				out.printField("Value", "[<masked password>]");
			} else {
				out.printField("Value", props.getProperty(key));
			}
			out.endSection();
			out.endSection();
		}		
		out.endSection();
		
		return out;
	}
	
	public Set entrySet() {
		try {
			// Properties contents are sorted by key value
			TreeMap sorted = new TreeMap();
			Iterator it = getData().entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next(); 
				sorted.put(e.getKey().toString(), e.getValue());
			}
			return sorted.entrySet();
		} catch (DTFJException e) {
			IllegalStateException e2 = new IllegalStateException(
					"Error during PropertiesWrapper initialization");
			e2.initCause(e);
			throw e2;
		}
	}

}
