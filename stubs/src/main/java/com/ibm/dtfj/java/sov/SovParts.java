package com.ibm.dtfj.java.sov;

import org.w3c.dom.Element;

import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.j9.JavaParts;
import com.ibm.dtfj.image.j9.XmlNode;

/**
 * Stand-in for the dump API implementation for the older (Sovereign) JVM's dumps (the reader of real
 * memory dumps cannot be had here): its runtime and objects, answering from a dump description like
 * those of com.ibm.dtfj.image.j9; an object's heap and lock attributes are its heapAttributes and
 * lockAttributes.
 */
public class SovParts {

	public static class Runtime extends JavaParts.Runtime {
		public Runtime(XmlNode.Dump dump, Element el) {
			super(dump, el);
		}
	}

	public static class SovObject extends JavaParts.JObject implements SovJavaObject {
		public SovObject(XmlNode.Dump dump, Element el) {
			super(dump, el);
		}

		public String getHeapAttributes() throws DataUnavailable {
			return need("heapAttributes");
		}

		public String getLockAttributes() {
			return str("lockAttributes");
		}
	}
}
