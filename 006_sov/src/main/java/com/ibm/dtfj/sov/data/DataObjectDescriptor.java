package com.ibm.dtfj.sov.data;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.HashMap;

/**
 * The layout of a C struct or union of the image: its size and the byte offsets of its fields.
 */
public class DataObjectDescriptor {

	private int size;

	/** field name to Integer byte offset */
	private HashMap fieldOffsets = new HashMap();

	/**
	 * @param structure a struct or union element as AllCtypes writes it
	 */
	DataObjectDescriptor(Element structure) {
		size = Integer.parseInt(structure.getAttribute("size"));
		NodeList fields = structure.getElementsByTagName("field");
		for (int i = 0; i < fields.getLength(); i++) {
			Element field = (Element)fields.item(i);
			fieldOffsets.put(field.getAttribute("name"), Integer.valueOf(field.getAttribute("offset")));
		}
	}

	/**
	 * The size in bytes.
	 */
	public int getSize() {
		return size;
	}

	/**
	 * The offset in bytes of the named field, or -1 when there is no such field.
	 */
	public int getFieldOffset(String name) {
		Integer offset = (Integer)fieldOffsets.get(name);
		return offset == null ? -1 : offset.intValue();
	}
}
