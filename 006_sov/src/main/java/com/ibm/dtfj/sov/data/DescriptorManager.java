package com.ibm.dtfj.sov.data;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The structure descriptors of an image, loaded from the XML that AllCtypes writes and looked up
 * by struct, union or typedef name. A later load adds to the earlier ones, and replaces a
 * descriptor of the same name.
 */
public class DescriptorManager {

	/** struct or union name to DataObjectDescriptor */
	private HashMap descriptors = new HashMap();

	/** typedef name to the name of the type it stands for */
	private HashMap typedefs = new HashMap();

	/**
	 * An empty file, as left for an image that carries no type definitions, holds no descriptors.
	 * A file that can't be read or parsed is reported.
	 */
	public void loadConfiguration(File structures) {
		if (structures.isFile() && structures.length() == 0) {
			return;
		}
		try {
			load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(structures));
		} catch (Exception e) {
			System.err.println("Could not load structure descriptions from " + structures + ": " + e);
		}
	}

	public void loadConfiguration(InputStream structures) {
		try {
			load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(structures));
		} catch (Exception e) {
			System.err.println("Could not load structure descriptions: " + e);
		}
	}

	private void load(Document doc) {
		Element root = doc.getDocumentElement();
		String kinds[] = {"struct", "union"};
		for (int k = 0; k < kinds.length; k++) {
			NodeList list = root.getElementsByTagName(kinds[k]);
			for (int i = 0; i < list.getLength(); i++) {
				Element structure = (Element)list.item(i);
				descriptors.put(structure.getAttribute("name"), new DataObjectDescriptor(structure));
			}
		}
		NodeList list = root.getElementsByTagName("typedef");
		for (int i = 0; i < list.getLength(); i++) {
			Element typedef = (Element)list.item(i);
			typedefs.put(typedef.getAttribute("name"), typedef.getAttribute("type"));
		}
	}

	/**
	 * The descriptor of the named struct or union, following typedefs; null when there is none.
	 */
	public DataObjectDescriptor getDescriptor(String name) {
		// typedefs that lead round in a loop end after a few steps
		for (int i = 0; name != null && i < 16; i++) {
			DataObjectDescriptor descriptor = (DataObjectDescriptor)descriptors.get(name);
			if (descriptor != null) {
				return descriptor;
			}
			name = (String)typedefs.get(name);
		}
		return null;
	}
}
