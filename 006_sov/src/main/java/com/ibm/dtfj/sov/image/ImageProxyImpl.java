package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.sov.data.DataObjectDescriptor;
import com.ibm.dtfj.sov.data.DescriptorManager;
import com.ibm.dtfj.sov.nativeXML.Generator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Generic subclass to abstract the nativeXML file
 * 
 */
public abstract class ImageProxyImpl {
	DescriptorManager myDescriptorManager;
	File nativeStructureFile=null;
	
	public ImageProxyImpl() {
		this.myDescriptorManager = new DescriptorManager();
	}
	
	/**
	 * The given file is truncated and filled with XML generated from this image's typedefs, then
	 * loaded as descriptors, so the write must come before the load.
	 */
	public void initStructures(File dump) throws FileNotFoundException, IOException {
		nativeStructureFile = dump;
		Generator.extractFromDump((ImageProxy)this, new PrintStream(new FileOutputStream(nativeStructureFile)));
		myDescriptorManager.loadConfiguration(nativeStructureFile);

		// look for ClassLoader structures
		if (myDescriptorManager.getDescriptor("ClassCacheEntry") == null ||
				myDescriptorManager.getDescriptor("ClData") == null) {
				// The bundled clData.xml is loaded only when either ClassLoader descriptor is
				// missing from the generated definitions.
				InputStream clDataIS = getClass().getResourceAsStream("/clData.xml");
				if (clDataIS != null) {
					getClass().getResource("/clData.xml");
					myDescriptorManager.loadConfiguration(clDataIS);
				} else {
					System.err.println("WARNING: No ClassLoader structure definitions found in dump.\n" +
							"         No default definitions found in jar file.\n" +
							"         ClassLoader data will not be reported");
				}
			}
	}

	
	/**
	 * Load structure descriptions from the supplied file.
	 * nativeStructures can be the symbols.xml file used to
	 * build the dump, or it can be a compiled image.
	 * 
	 * @param nativeStructures
	 */
	public void loadExternalStructures(File nativeStructures) {
		myDescriptorManager.loadConfiguration(nativeStructures);
	}
	
	/**
	 * Get a structure decriptor for the named structure
	 * 
	 * @param name
	 */
	public DataObjectDescriptor getDescriptor(String name) {
		return myDescriptorManager.getDescriptor(name);
	}
	
	
}
