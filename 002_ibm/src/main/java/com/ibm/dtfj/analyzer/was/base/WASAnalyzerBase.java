package com.ibm.dtfj.analyzer.was.base;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

public abstract class WASAnalyzerBase extends SimpleAnalyzerBean {
	public String getResourceBundleName() {
		/* Make sure resource bundle is named explicitly, as we want to
		 * use the resource bundle for this class rather than the one
		 * of a subclass.
		 */
		return WASAnalyzerBase.class.getName();
	}

	/**
	 * We want a resource bundle name that can be over-ridden, but also
	 * to be able to access the resources that belong to this class. Thus
	 * we return the overridden bundle name, plus the resource for this 
	 * class.
	 */
	protected String[] getResourceBundleNames() {
		String[] superNames = super.getResourceBundleNames();

		// Copy into an ArrayList because the list from Arrays.asList is fixed-size and cannot be
		// appended to. The inherited names keep their order, and this class's bundle goes last.
		ArrayList names = new ArrayList(Arrays.asList(superNames));
		names.add(WASAnalyzerBase.class.getName());

		return (String[])names.toArray(new String[0]);
	}

	public boolean isPrimaryAnalyzer() {
		return false;
	}
	
	public String[] getCategories() {
		// The resource is resolved relative to this class's package, not a subclass's. If the file
		// is missing or cannot be read, a RuntimeException is thrown, so every subclass depends on
		// it.
		InputStream catStream = WASAnalyzerBase.class.getResourceAsStream("categories.properties");
		Properties catProps = new Properties();
		
		if(catStream != null) {
			try {
				catProps.load(catStream);
			}
			catch (IOException e) {
				RuntimeException e2 = new RuntimeException(getString("WASAnalyzerBase.Cannot_load_categories_configuration_file"));
				e2.initCause(e);
				throw e2;
			}
			finally {
				try {
					catStream.close();
				}
				catch (IOException e) {
				}
			}
		}
		else {
			RuntimeException e2 = new RuntimeException(getString("WASAnalyzerBase.Cannot_load_categories_configuration_file"));
			throw e2;
		}
		
		// The lookup is keyed by the analyzer name. With no entry, only the package category is
		// returned.
		String cat = catProps.getProperty(getName());
		
		if(cat != null) {
			return new String[] {
				getClass().getPackage().getName(),
				getString("WebSphere Application Server") + "." + getString(cat)
			};
		}
		else {
			return new String[] {
				getClass().getPackage().getName()
			};
		}
	}
}
