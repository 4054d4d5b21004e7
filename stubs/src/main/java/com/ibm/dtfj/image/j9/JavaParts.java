package com.ibm.dtfj.image.j9;

import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaLocation;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.java.JavaMonitor;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaStackFrame;
import com.ibm.dtfj.java.JavaThread;
import com.ibm.dtfj.java.JavaVMInitArgs;
import com.ibm.dtfj.java.JavaVMOption;
import com.ibm.dtfj.runtime.ManagedRuntime;

/**
 * Stand-in for the dump API implementation (the reader of real memory dumps cannot be had here):
 * the Java runtime of a dump description, its class loaders, classes, heaps, objects, threads and
 * monitors. Classes and objects are found by name or address among those of their <runtime>.
 */
public class JavaParts {

	private static final String PRIMITIVES = "Zboolean Bbyte Cchar Sshort Iint Jlong Ffloat Ddouble";

	/** The base of the runtime's objects: finds classes, objects and threads of the runtime. */
	public abstract static class JavaNode extends XmlNode {
		protected JavaNode(Dump dump, Element el) {
			super(dump, el);
		}

		protected Index index() {
			return dump.index(ancestor("runtime"));
		}

		/** The class of a name (demo/Main) or address (0x...). */
		protected JClass cls(String ref) throws CorruptDataException {
			Element e = ref.startsWith("0x") ? index().byId.get(Long.valueOf(parse(ref))) : index().classes.get(ref);
			if (e == null || !e.getTagName().equals("class")) {
				throw corrupt("No class " + ref + " in the dump");
			}
			return (JClass)dump.make(e);
		}

		/** The object at an address; null for a null reference ("null", 0 or none). */
		protected JObject object(String ref) throws CorruptDataException {
			if (ref == null || ref.trim().equals("null") || parse(ref) == 0) {
				return null;
			}
			Element e = index().byId.get(Long.valueOf(parse(ref)));
			if (e == null || e.getTagName().equals("class")) {
				throw corrupt("No object at " + ref + " in the dump");
			}
			return (JObject)dump.make(e);
		}

		/** The Java thread of a name or of a thread object address. */
		protected JThread thread(String ref) throws CorruptDataException {
			for (Element e : children(ancestor("runtime"), "thread")) {
				if (ref.equals(e.getAttribute("name"))
						|| ref.startsWith("0x") && e.hasAttribute("object") && parse(ref) == parse(e.getAttribute("object"))) {
					return (JThread)dump.make(e);
				}
			}
			throw corrupt("No Java thread " + ref + " in the dump");
		}

		/** A value of a type (signature letter) written as text; null text gives the type's default. */
		protected Object value(char type, String text) throws CorruptDataException {
			boolean none = text == null;
			switch (type) {
			case 'Z': return Boolean.valueOf(!none && Boolean.parseBoolean(text.trim()));
			case 'B': return Byte.valueOf((byte)(none ? 0 : parse(text)));
			case 'C': return Character.valueOf(none ? 0 : text.length() == 1 ? text.charAt(0) : (char)parse(text));
			case 'S': return Short.valueOf((short)(none ? 0 : parse(text)));
			case 'I': return Integer.valueOf((int)(none ? 0 : parse(text)));
			case 'J': return Long.valueOf(none ? 0 : parse(text));
			case 'F': return Float.valueOf(none ? 0 : Float.parseFloat(text));
			case 'D': return Double.valueOf(none ? 0 : Double.parseDouble(text));
			default: return object(text);
			}
		}
	}

	/** <runtime version="" vm="">: implements both JavaRuntime and ManagedRuntime. */
	public static class Runtime extends JavaNode implements JavaRuntime, ManagedRuntime {
		public Runtime(Dump dump, Element el) {
			super(dump, el);
		}

		public Iterator getCompiledMethods() {
			List ret = new ArrayList();
			for (Element l : children(el, "loader")) {
				for (Element c : children(l, "class")) {
					for (Element m : children(c, "method")) {
						if (!children(m, "compiled").isEmpty()) {
							ret.add(dump.make(m));
						}
					}
				}
			}
			return ret.iterator();
		}

		public String getFullVersion() throws CorruptDataException {
			return str("fullVersion") != null ? str("fullVersion") : getVersion();
		}

		public Iterator getHeapRoots() {
			// Always empty in this stub, unlike the DTFJ library, which returns the heap roots
			// found in the dump.
			return Collections.emptyIterator();
		}

		public Iterator getHeaps() {
			return list("heap");
		}

		public Properties getJITProperties() {
			return props("jitProperty");
		}

		public Iterator getJavaClassLoaders() {
			return list("loader");
		}

		public ImagePointer getJavaVM() throws CorruptDataException {
			return ptr(parse(must("vm")));
		}

		public JavaVMInitArgs getJavaVMInitArgs() throws DataUnavailable {
			for (Element e : children(el, "initArgs")) {
				return (JavaVMInitArgs)dump.make(e);
			}
			throw new DataUnavailable(this + " has no initArgs");
		}

		public Iterator getMemoryCategories() throws DataUnavailable {
			// Always throws in this stub, whatever the description holds; the DTFJ library returns
			// the runtime's native memory categories when the dump records them.
			throw new DataUnavailable("The dump description holds no memory categories");
		}

		public Iterator getMemorySections(boolean includeFreed) {
			List ret = new ArrayList();
			for (Element h : children(el, "heap")) {
				for (Iterator it = ((Heap)dump.make(h)).getSections(); it.hasNext();) {
					ret.add(it.next());
				}
			}
			return ret.iterator();
		}

		public Iterator getMonitors() {
			return list("monitor");
		}

		public JavaObject getObjectAtAddress(ImagePointer address) throws CorruptDataException {
			JavaObject o = object("0x" + Long.toHexString(address.getAddress()));
			if (o == null) {
				throw corrupt("No object at null");
			}
			return o;
		}

		public Iterator getThreads() {
			return list("thread");
		}

		public Object getTraceBuffer(String name, boolean formatted) {
			return null;
		}

		public String getVersion() throws CorruptDataException {
			return must("version");
		}

		public boolean isJITEnabled() throws DataUnavailable {
			return Boolean.parseBoolean(need("jit"));
		}

		public long getStartTime() throws DataUnavailable {
			return parse(need("startTime"));
		}

		public long getStartTimeNanos() throws DataUnavailable {
			return parse(need("startTimeNanos"));
		}
	}

	/** <initArgs version="" ignoreUnrecognized=""> holding <option value="" extra=""/>. */
	public static class InitArgs extends JavaNode implements JavaVMInitArgs {
		public InitArgs(Dump dump, Element el) {
			super(dump, el);
		}

		public Iterator getOptions() {
			return list("option");
		}

		public boolean getIgnoreUnrecognized() throws DataUnavailable {
			return Boolean.parseBoolean(need("ignoreUnrecognized"));
		}

		public int getVersion() throws DataUnavailable {
			return (int)parse(need("version"));
		}
	}

	public static class Option extends JavaNode implements JavaVMOption {
		public Option(Dump dump, Element el) {
			super(dump, el);
		}

		public String getOptionString() throws CorruptDataException {
			return must("value");
		}

		public ImagePointer getExtraInfo() throws DataUnavailable {
			return ptr(parse(need("extra")));
		}
	}

	/** <loader object="" cached="names">: its <class> children are its defined classes. */
	public static class Loader extends JavaNode implements JavaClassLoader {
		public Loader(Dump dump, Element el) {
			super(dump, el);
		}

		/** The defined classes and those named (space-separated) in the cached attribute. */
		public Iterator getCachedClasses() {
			List ret = new ArrayList();
			for (Iterator it = getDefinedClasses(); it.hasNext();) {
				ret.add(it.next());
			}
			if (str("cached") != null) {
				for (String n : str("cached").trim().split("\\s+")) {
					try {
						ret.add(cls(n));
					} catch (CorruptDataException e) {
						ret.add(new ImageParts.Corrupt(dump, el, e.getMessage()));
					}
				}
			}
			return ret.iterator();
		}

		public Iterator getDefinedClasses() {
			return list("class");
		}

		public JavaObject getObject() throws CorruptDataException {
			return object(str("object"));
		}

		public JavaClass findClass(String name) throws CorruptDataException {
			for (Iterator it = getCachedClasses(); it.hasNext();) {
				Object c = it.next();
				if (c instanceof JClass && ((JClass)c).getName().equals(name)) {
					return (JClass)c;
				}
			}
			return null;
		}
	}

	/**
	 * <class name="" id="" super="" object="" modifiers="" instanceSize="" interfaces="" constantPool=""
	 * protectionDomain=""> holding <field> and <method>; an array class is named [C, [Ljava/lang/String; ...
	 */
	public static class JClass extends JavaNode implements JavaClass {
		public JClass(Dump dump, Element el) {
			super(dump, el);
		}

		public JavaClassLoader getClassLoader() {
			return (JavaClassLoader)dump.make((Element)el.getParentNode());
		}

		public JavaClass getComponentType() throws CorruptDataException {
			String c = getName().substring(1);
			int p = PRIMITIVES.indexOf(c);
			if (c.length() == 1 && p >= 0) {
				c = PRIMITIVES.substring(p + 1, PRIMITIVES.indexOf(' ', p) < 0 ? PRIMITIVES.length() : PRIMITIVES.indexOf(' ', p));
			} else if (c.startsWith("L")) {
				c = c.substring(1, c.length() - 1);
			}
			return cls(c);
		}

		/** The classes and objects whose addresses the constantPool attribute lists. */
		public Iterator getConstantPoolReferences() {
			List ret = new ArrayList();
			if (str("constantPool") != null) {
				for (String a : str("constantPool").trim().split("[\\s,]+")) {
					Element e = index().byId.get(Long.valueOf(parse(a)));
					ret.add(e != null ? dump.make(e) : new ImageParts.Corrupt(dump, el, "No class or object at " + a));
				}
			}
			return ret.iterator();
		}

		public Iterator getDeclaredFields() {
			return list("field");
		}

		public Iterator getDeclaredMethods() {
			return list("method");
		}

		public ImagePointer getID() {
			return ptrAttr("id");
		}

		public long getInstanceSize() throws DataUnavailable {
			return parse(need("instanceSize"));
		}

		/** The names of the interfaces (space-separated in the interfaces attribute). */
		public Iterator getInterfaces() {
			String v = str("interfaces");
			return v == null || v.trim().isEmpty() ? Collections.emptyIterator() : List.of(v.trim().split("[\\s,]+")).iterator();
		}

		public int getModifiers() {
			return modifiers();
		}

		public String getName() throws CorruptDataException {
			return must("name");
		}

		public JavaObject getObject() throws CorruptDataException {
			return object(str("object"));
		}

		public JavaObject getProtectionDomain() throws CorruptDataException {
			return object(str("protectionDomain"));
		}

		public Iterator getReferences() {
			// Always empty in this stub, while the DTFJ library returns the references this class
			// holds to other classes and objects.
			return Collections.emptyIterator();
		}

		/** The super attribute; an array class without one extends java/lang/Object. */
		public JavaClass getSuperclass() throws CorruptDataException {
			if (str("super") != null) {
				return cls(str("super"));
			}
			return isArray() ? cls("java/lang/Object") : null;
		}

		public boolean isArray() throws CorruptDataException {
			return getName().startsWith("[");
		}

		public String toString() {
			return el.getAttribute("name");
		}
	}

	/**
	 * <field name="" signature="I" modifiers="" value=""/> of a class; a static field holds its value, an
	 * instance field's value is in the object's <field name="" value=""/>.
	 */
	public static class Field extends JavaNode implements JavaField {
		public Field(Dump dump, Element el) {
			super(dump, el);
		}

		public Object get(JavaObject obj) throws CorruptDataException {
			char type = getSignature().charAt(0);
			if (Modifier.isStatic(getModifiers())) {
				return value(type, str("value"));
			}
			return value(type, ((JObject)obj).fieldText(getName(), getDeclaringClass().getName()));
		}

		private Number number(JavaObject obj) throws CorruptDataException {
			Object v = get(obj);
			if (v instanceof Character) {
				return Integer.valueOf(((Character)v).charValue());
			}
			if (v instanceof Number) {
				return (Number)v;
			}
			throw new IllegalArgumentException(this + " is not of a number type");
		}

		public boolean getBoolean(JavaObject obj) throws CorruptDataException {
			Object v = get(obj);
			if (v instanceof Boolean) {
				return ((Boolean)v).booleanValue();
			}
			throw new IllegalArgumentException(this + " is not boolean");
		}

		public byte getByte(JavaObject obj) throws CorruptDataException {
			return number(obj).byteValue();
		}

		public char getChar(JavaObject obj) throws CorruptDataException {
			Object v = get(obj);
			if (v instanceof Character) {
				return ((Character)v).charValue();
			}
			throw new IllegalArgumentException(this + " is not char");
		}

		public JavaClass getDeclaringClass() {
			return (JavaClass)dump.make((Element)el.getParentNode());
		}

		public double getDouble(JavaObject obj) throws CorruptDataException {
			return number(obj).doubleValue();
		}

		public float getFloat(JavaObject obj) throws CorruptDataException {
			return number(obj).floatValue();
		}

		public int getInt(JavaObject obj) throws CorruptDataException {
			return number(obj).intValue();
		}

		public long getLong(JavaObject obj) throws CorruptDataException {
			return number(obj).longValue();
		}

		public int getModifiers() {
			return modifiers();
		}

		public String getName() throws CorruptDataException {
			return must("name");
		}

		public short getShort(JavaObject obj) throws CorruptDataException {
			return number(obj).shortValue();
		}

		public String getSignature() throws CorruptDataException {
			return must("signature");
		}

		/** The text of the java/lang/String object that the field refers to (whatever the field's declared type). */
		public String getString(JavaObject obj) throws CorruptDataException {
			Object s = get(obj);
			if (s != null && !(s instanceof JObject && ((JObject)s).getJavaClass().getName().equals("java/lang/String"))) {
				throw new IllegalArgumentException(this + " does not hold a String");
			}
			return s == null ? null : ((JObject)s).string();
		}

		public boolean isNestedPacked() {
			return false;
		}

		public boolean isNestedPackedArray() {
			return false;
		}
	}

	/** <method name="" signature="" modifiers=""> holding <bytecode base="" size=""/> and <compiled .../>. */
	public static class Method extends JavaNode implements JavaMethod {
		public Method(Dump dump, Element el) {
			super(dump, el);
		}

		public Iterator getBytecodeSections() {
			return list("bytecode");
		}

		public JavaClass getDeclaringClass() {
			return (JavaClass)dump.make((Element)el.getParentNode());
		}

		public String getName() throws CorruptDataException {
			return must("name");
		}

		public Iterator getCompiledSections() {
			return list("compiled");
		}

		public String getSignature() throws CorruptDataException {
			return must("signature");
		}

		public int getModifiers() {
			return modifiers();
		}
	}

	/** <heap name=""> holding <section/>, <object/> and <array/>. */
	public static class Heap extends JavaNode implements JavaHeap {
		public Heap(Dump dump, Element el) {
			super(dump, el);
		}

		public Iterator getSections() {
			return list("section");
		}

		public String getName() {
			return str("name");
		}

		public Iterator getObjects() {
			return list("object|array");
		}
	}

	/**
	 * <object id="" class="" size="" hashcode=""> holding <field name="" [class=""] value=""/>, or
	 * <array id="" class="[I" values="1,2"/> (a char array may give text="..." instead).
	 */
	public static class JObject extends JavaNode implements JavaObject {
		public JObject(Dump dump, Element el) {
			super(dump, el);
		}

		/** The value text of an instance field of this object, or null. */
		String fieldText(String name, String declaringClass) {
			for (Element f : children(el, "field")) {
				if (f.getAttribute("name").equals(name)
						&& (declaringClass == null || !f.hasAttribute("class") || f.getAttribute("class").equals(declaringClass))) {
					return f.hasAttribute("value") ? f.getAttribute("value") : null;
				}
			}
			return null;
		}

		/** The elements of an array as text. */
		private List<String> values() throws CorruptDataException {
			if (!isArray()) {
				throw new IllegalArgumentException(this + " is not an array");
			}
			List<String> ret = new ArrayList<String>();
			if (str("text") != null) {
				for (char c : str("text").toCharArray()) {
					ret.add(String.valueOf(c));
				}
			} else if (str("values") != null && !str("values").isEmpty()) {
				for (String v : str("values").split(",", -1)) {
					ret.add(elementType() == 'C' ? v : v.trim());
				}
			}
			return ret;
		}

		private char elementType() throws CorruptDataException {
			return getJavaClass().getName().charAt(1);
		}

		/** The text of a java/lang/String object: its value array from offset for count chars (or bytes). */
		String string() throws CorruptDataException {
			JObject v = object(fieldText("value", null));
			if (v == null || !v.isArray()) {
				throw corrupt(this + " has no value array");
			}
			List<String> chars = v.values();
			int off = (int)(fieldText("offset", null) == null ? 0 : parse(fieldText("offset", null)));
			int count = fieldText("count", null) == null ? chars.size() - off : (int)parse(fieldText("count", null));
			StringBuilder b = new StringBuilder();
			for (int i = off; i < off + count; i++) {
				Object c = v.value(v.elementType(), chars.get(i));
				b.append(c instanceof Character ? ((Character)c).charValue() : (char)(((Number)c).intValue() & 0xff));
			}
			return b.toString();
		}

		public void arraycopy(int srcIndex, Object dst, int dstIndex, int length) throws CorruptDataException {
			List<String> vals = values();
			if (srcIndex < 0 || length < 0 || srcIndex + length > vals.size()) {
				throw new IndexOutOfBoundsException("Array of " + vals.size() + " has no elements " + srcIndex + " to " + (srcIndex + length - 1));
			}
			char type = elementType();
			for (int i = 0; i < length; i++) {
				Array.set(dst, dstIndex + i, value(type, vals.get(srcIndex + i)));
			}
		}

		public int getArraySize() throws CorruptDataException {
			return values().size();
		}

		public long getHashcode() throws DataUnavailable {
			return parse(need("hashcode"));
		}

		public JavaHeap getHeap() {
			return (JavaHeap)dump.make((Element)el.getParentNode());
		}

		public ImagePointer getID() {
			return ptrAttr("id");
		}

		public JavaClass getJavaClass() throws CorruptDataException {
			return cls(must("class"));
		}

		public long getPersistentHashcode() throws DataUnavailable {
			return getHashcode();
		}

		public Iterator getReferences() {
			// Always empty in this stub, while the DTFJ library returns the references this object
			// holds, such as its class and the objects its fields or elements point to.
			return Collections.emptyIterator();
		}

		public Iterator getSections() {
			try {
				return List.of(new ImageParts.Section(dump, el, "object " + getID(), getID(), getSize())).iterator();
			} catch (CorruptDataException e) {
				return List.of(new ImageParts.Corrupt(dump, el, e.getMessage())).iterator();
			}
		}

		/** The size attribute, else the class's instanceSize, else header and elements (arrays) or 16 bytes. */
		public long getSize() throws CorruptDataException {
			if (str("size") != null) {
				return parse(str("size"));
			}
			if (!isArray()) {
				return ((JClass)getJavaClass()).num("instanceSize", 16);
			}
			char t = elementType();
			long width = "ZB".indexOf(t) >= 0 ? 1 : "CS".indexOf(t) >= 0 ? 2 : "IF".indexOf(t) >= 0 ? 4 : "JD".indexOf(t) >= 0 ? 8
					: ((ImageParts.Process)dump.make(ancestor("process"))).getPointerSize() / 8;
			return (16 + width * getArraySize() + 7) & ~7L;
		}

		public boolean isArray() {
			return el.getTagName().equals("array");
		}

		public String toString() {
			return el.getAttribute("class") + "@" + el.getAttribute("id");
		}
	}

	/**
	 * <thread name="" object="" state="" priority="" jniEnv="" imageThread=""> holding <frame/> and
	 * <stack base="" size=""/>.
	 */
	public static class JThread extends JavaNode implements JavaThread {
		public JThread(Dump dump, Element el) {
			super(dump, el);
		}

		public JavaObject getObject() throws CorruptDataException {
			return object(str("object"));
		}

		public Iterator getStackSections() {
			return list("stack");
		}

		public String getName() throws CorruptDataException {
			return must("name");
		}

		public ImageThread getImageThread() throws CorruptDataException, DataUnavailable {
			return ((ImageParts.Process)dump.make(ancestor("process"))).thread(need("imageThread"));
		}

		public Iterator getStackFrames() {
			return list("frame");
		}

		public ImagePointer getJNIEnv() throws CorruptDataException {
			return ptr(parse(must("jniEnv")));
		}

		public int getState() throws CorruptDataException {
			return (int)parse(must("state"));
		}

		public int getPriority() throws CorruptDataException {
			return (int)parse(must("priority"));
		}
	}

	/** <frame class="" method="" signature="" file="" line="" level="" base="" address=""/> of a Java thread. */
	public static class JFrame extends JavaNode implements JavaStackFrame {
		public JFrame(Dump dump, Element el) {
			super(dump, el);
		}

		public JavaLocation getLocation() {
			return new Location(dump, el);
		}

		public ImagePointer getBasePointer() throws CorruptDataException {
			return ptr(parse(must("base")));
		}
	}

	/** The location of a Java frame: the same element as the frame. */
	public static class Location extends JavaNode implements JavaLocation {
		public Location(Dump dump, Element el) {
			super(dump, el);
		}

		public JavaMethod getMethod() throws CorruptDataException {
			for (Iterator it = cls(must("class")).getDeclaredMethods(); it.hasNext();) {
				Object m = it.next();
				if (m instanceof Method && ((Method)m).getName().equals(must("method"))
						&& (str("signature") == null || str("signature").equals(((Method)m).getSignature()))) {
					return (Method)m;
				}
			}
			throw corrupt("No method " + must("class") + "." + must("method") + " in the dump");
		}

		/** 0 interpreted, more for compiled code. */
		public int getCompilationLevel() {
			return (int)num("level", 0);
		}

		public int getLineNumber() throws DataUnavailable {
			return (int)parse(need("line"));
		}

		public String getFilename() throws DataUnavailable {
			return need("file");
		}

		public ImagePointer getAddress() throws DataUnavailable {
			return ptr(parse(need("address")));
		}

		public String toString() {
			String where = str("line") == null ? "" : ":" + str("line");
			where = str("file") == null ? (str("line") == null ? "Unknown Source" : "line " + str("line")) : str("file") + where;
			return el.getAttribute("class") + "." + el.getAttribute("method") + "(" + where + ")"
					+ (num("level", 0) > 0 ? " (Compiled Code)" : "");
		}
	}

	/** <monitor id="" object="" name="" owner=""> holding <enterWaiter thread=""/> and <notifyWaiter thread=""/>. */
	public static class Monitor extends JavaNode implements JavaMonitor {
		public Monitor(Dump dump, Element el) {
			super(dump, el);
		}

		public JavaThread getOwner() throws CorruptDataException {
			return str("owner") == null ? null : thread(str("owner"));
		}

		public Iterator getEnterWaiters() {
			return waiters("enterWaiter");
		}

		public Iterator getNotifyWaiters() {
			return waiters("notifyWaiter");
		}

		private Iterator waiters(String tag) {
			return list(el, tag, e -> {
				try {
					return thread(e.getAttribute("thread"));
				} catch (CorruptDataException x) {
					return new ImageParts.Corrupt(dump, e, x.getMessage());
				}
			});
		}

		public String getName() throws DataUnavailable {
			return need("name");
		}

		public JavaObject getObject() {
			try {
				return object(str("object"));
			} catch (CorruptDataException e) {
				return null;
			}
		}

		public ImagePointer getID() {
			return str("id") != null ? ptrAttr("id") : ptrAttr("object");
		}
	}
}
