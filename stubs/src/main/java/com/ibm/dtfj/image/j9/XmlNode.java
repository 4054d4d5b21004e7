package com.ibm.dtfj.image.j9;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;

/**
 * Stand-in for the dump API implementation (the reader of real memory dumps cannot be had here):
 * the base of every object that answers the dump API from one element of a dump description.
 * Two objects are equal when they are of one class and stand for one element.
 */
public abstract class XmlNode {

	/** What the objects of one description share: the factory that makes them, memory, lookups. */
	public static class Dump {
		final ImageFactory factory;
		final File file;
		final boolean bigEndian;
		private final Map memory = new HashMap();	// <memory> element -> its bytes
		private final Map indexes = new HashMap();	// <runtime> element -> Index
		private final Map made = new HashMap();	// element -> its API object, one for each element

		Dump(ImageFactory factory, File file, Element root) {
			this.factory = factory;
			this.file = file;
			this.bigEndian = "big".equals(root.getAttribute("byteOrder"));
		}

		Object make(Element e) {
			Object o = made.get(e);
			if (o == null) {
				o = factory.make(this, e);
				made.put(e, o);
			}
			return o;
		}

		/** The byte at an address of an address space, from its <memory> blocks (zeros after the bytes up to size). */
		byte read(ImageParts.Pointer p, long addr) throws MemoryAccessException {
			for (Element m : children(p.el, "memory")) {
				byte[] bytes = (byte[])memory.get(m);
				if (bytes == null) {
					String hex = m.getAttribute("bytes").replaceAll("\\s", "");
					bytes = new byte[Math.max(hex.length() / 2, m.hasAttribute("size") ? (int)parse(m.getAttribute("size")) : 0)];
					for (int i = 0; i < hex.length() / 2; i++) {
						bytes[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
					}
					memory.put(m, bytes);
				}
				long off = addr - parse(m.getAttribute("base"));
				if (off >= 0 && off < bytes.length) {
					return bytes[(int)off];
				}
			}
			throw new MemoryAccessException(p.add(addr - p.getAddress()), "No memory in the dump at 0x" + Long.toHexString(addr));
		}

		/** Classes and objects of one runtime by address and classes by name. */
		Index index(Element runtime) {
			Index ix = (Index)indexes.get(runtime);
			if (ix == null) {
				ix = new Index();
				for (Element l : children(runtime, "loader")) {
					for (Element c : children(l, "class")) {
						ix.classes.putIfAbsent(c.getAttribute("name"), c);
						ix.byId.put(Long.valueOf(parse(c.getAttribute("id"))), c);
					}
				}
				for (Element h : children(runtime, "heap")) {
					for (Element o : children(h, "object|array")) {
						ix.byId.put(Long.valueOf(parse(o.getAttribute("id"))), o);
					}
				}
				indexes.put(runtime, ix);
			}
			return ix;
		}
	}

	static class Index {
		final Map<String, Element> classes = new HashMap<String, Element>();
		final Map<Long, Element> byId = new HashMap<Long, Element>();
	}

	protected final Dump dump;
	protected final Element el;

	protected XmlNode(Dump dump, Element el) {
		this.dump = dump;
		this.el = el;
	}

	/** A number written in hex (0x...) or decimal; 64-bit hex addresses may have the top bit set. */
	static long parse(String v) {
		v = v.trim();
		if (v.startsWith("0x") || v.startsWith("0X")) {
			return Long.parseUnsignedLong(v.substring(2), 16);
		}
		return Long.parseLong(v);
	}

	/** The direct children with one of the tags (a|b). */
	static List<Element> children(Element parent, String tags) {
		return children(parent, tags, false);
	}

	/** The direct children with one of the tags (a|b), and, if asked, the <corrupt> entries of that list. */
	static List<Element> children(Element parent, String tags, boolean corrupt) {
		List<Element> ret = new ArrayList<Element>();
		String bar = "|" + tags + "|";
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element e = (Element)n;
				String tag = e.getTagName();
				if (bar.contains("|" + tag + "|") || (corrupt && "corrupt".equals(tag)
						&& (!e.hasAttribute("list") || bar.contains("|" + e.getAttribute("list") + "|")))) {
					ret.add(e);
				}
			}
		}
		return ret;
	}

	/** The children of a list as API objects (map may drop one by giving null); a <corrupt> entry gives a CorruptData. */
	protected Iterator list(String tags) {
		return list(el, tags, null);
	}

	protected Iterator list(Element parent, String tags, Function<Element, Object> map) {
		List ret = new ArrayList();
		for (Element e : children(parent, tags, true)) {
			Object o = "corrupt".equals(e.getTagName()) || map == null ? dump.make(e) : map.apply(e);
			if (o != null) {
				ret.add(o);
			}
		}
		return ret.iterator();
	}

	protected String str(String name) {
		return el.hasAttribute(name) ? el.getAttribute(name) : null;
	}

	/** An attribute that the description may leave out: DataUnavailable when it does. */
	protected String need(String name) throws DataUnavailable {
		String v = str(name);
		if (v == null) {
			throw new DataUnavailable(this + " has no " + name);
		}
		return v;
	}

	/** An attribute that the dump must hold: CorruptDataException when the description leaves it out. */
	protected String must(String name) throws CorruptDataException {
		String v = str(name);
		if (v == null) {
			throw corrupt(this + " has no " + name);
		}
		return v;
	}

	/** The exception for corrupt data found at this element: it carries a CorruptData, as callers expect. */
	protected CorruptDataException corrupt(String message) {
		return new CorruptDataException(new ImageParts.Corrupt(dump, el, message));
	}

	protected long num(String name, long dflt) {
		String v = str(name);
		return v == null ? dflt : parse(v);
	}

	protected Element ancestor(String tag) {
		return ancestor(el, tag);
	}

	/** The element itself or its nearest enclosing element with a tag, or null. */
	static Element ancestor(Element e, String tag) {
		Node n = e;
		while (n instanceof Element && !((Element)n).getTagName().equals(tag)) {
			n = n.getParentNode();
		}
		return n instanceof Element ? (Element)n : null;
	}

	protected ImagePointer ptr(long addr) {
		return new ImageParts.Pointer(dump, ancestor("addressSpace"), addr);
	}

	/** A pointer attribute, or null when left out. */
	protected ImagePointer ptrAttr(String name) {
		String v = str(name);
		return v == null ? null : ptr(parse(v));
	}

	/** Name/value pairs from the <tag name="" value=""/> children. */
	protected Properties props(String tag) {
		Properties p = new Properties();
		for (Element e : children(el, tag)) {
			p.setProperty(e.getAttribute("name"), e.getAttribute("value"));
		}
		return p;
	}

	private static final String[] MODIFIERS = { "public", "private", "protected", "static", "final",
		"synchronized", "volatile", "transient", "native", "interface", "abstract", "strict" };

	/** Modifiers written as a number or as words ("public static final"). */
	protected int modifiers() {
		String v = str("modifiers");
		if (v == null || v.trim().isEmpty()) {
			return 0;
		}
		if (Character.isDigit(v.trim().charAt(0))) {
			return (int)parse(v);
		}
		int m = 0;
		for (String w : v.trim().split("[\\s,]+")) {
			for (int i = 0; i < MODIFIERS.length; i++) {
				if (MODIFIERS[i].equals(w)) {
					m |= 1 << i;	// the order of java.lang.reflect.Modifier's bits
				}
			}
		}
		return m;
	}

	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((XmlNode)o).el == el;
	}

	public int hashCode() {
		return System.identityHashCode(el);
	}

	public String toString() {
		String id = str("name") != null ? str("name") : str("id");
		return el.getTagName() + (id == null ? "" : " " + id);
	}
}
