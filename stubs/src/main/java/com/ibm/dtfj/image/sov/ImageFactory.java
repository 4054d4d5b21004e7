package com.ibm.dtfj.image.sov;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Element;

import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.j9.XmlNode;
import com.ibm.dtfj.java.sov.SovParts;
import com.ibm.dtfj.sov.imp.ImageEffigy;

/**
 * Stand-in for the dump API implementation for the older (Sovereign) JVM's dumps (the reader of real
 * memory dumps cannot be had here): reads the same dump description as the default factory, but its
 * runtime and objects are those of com.ibm.dtfj.java.sov, and the objects are SovJavaObjects.
 */
public class ImageFactory extends com.ibm.dtfj.image.j9.ImageFactory {

	/**
	 * An ImageEffigy, whose proxy holds the C type definitions that the description's
	 * &lt;typedefs symbols="file"/&gt; names. A description that can't be read is an IOException.
	 */
	public Image getImage(File dump) throws IOException {
		try {
			return new ImageEffigy(new SovImageProxy(dump), super.getImage(dump));
		} catch (DTFJException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	protected Object make(XmlNode.Dump d, Element e) {
		switch (e.getTagName()) {
		case "runtime": return new SovParts.Runtime(d, e);
		case "object": case "array": return new SovParts.SovObject(d, e);
		default: return super.make(d, e);
		}
	}
}
