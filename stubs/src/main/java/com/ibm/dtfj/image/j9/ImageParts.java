package com.ibm.dtfj.image.j9;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Element;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageModule;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.ImageRegister;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.image.ImageStackFrame;
import com.ibm.dtfj.image.ImageSymbol;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.image.MemoryAccessException;

/**
 * Stand-in for the dump API implementation (the reader of real memory dumps cannot be had here):
 * the image, its address spaces, processes, modules, native threads, sections and memory, each
 * answering from its element of the dump description.
 */
public class ImageParts {

	/** <image>: the system the dump was taken on. */
	public static class DumpImage extends XmlNode implements Image {
		public DumpImage(Dump dump, Element el) {
			super(dump, el);
		}

		public Iterator getAddressSpaces() {
			return list("addressSpace");
		}

		public String getProcessorType() throws DataUnavailable {
			return need("processorType");
		}

		public String getProcessorSubType() throws DataUnavailable {
			return need("processorSubType");
		}

		public int getProcessorCount() throws DataUnavailable {
			return (int)parse(need("processorCount"));
		}

		public String getSystemType() throws DataUnavailable {
			return need("systemType");
		}

		public String getSystemSubType() throws DataUnavailable {
			return need("systemSubType");
		}

		public long getInstalledMemory() throws DataUnavailable {
			return parse(need("installedMemory"));
		}

		public long getCreationTime() throws DataUnavailable {
			return parse(need("creationTime"));
		}

		public long getCreationTimeNanos() throws DataUnavailable {
			return parse(need("creationTimeNanos"));
		}

		public String getHostName() throws DataUnavailable {
			return need("hostName");
		}

		public Iterator getIPAddresses() {
			return list(el, "ip", e -> {
				try {
					return InetAddress.getByName(e.getAttribute("address"));
				} catch (UnknownHostException x) {
					return new Corrupt(dump, e, "Bad IP address " + e.getAttribute("address"));
				}
			});
		}

		/**
		 * Does nothing in this stub; the DTFJ library's close releases the resources it holds for
		 * the dump, and objects from that image are not to be used afterwards.
		 */
		public void close() {
		}

		public Properties getProperties() {
			return props("property");
		}

		public URI getSource() {
			return str("source") != null ? URI.create(str("source")) : dump.file.toURI();
		}
	}

	/** <addressSpace>: memory, sections and processes. */
	public static class AddressSpace extends XmlNode implements ImageAddressSpace {
		public AddressSpace(Dump dump, Element el) {
			super(dump, el);
		}

		/**
		 * Gives the first <process> of the space, skipping corrupt entries, or null if there is
		 * none; the DTFJ library gives the process that caused the dump to be created.
		 */
		public ImageProcess getCurrentProcess() {
			Iterator it = getProcesses();
			while (it.hasNext()) {
				Object p = it.next();
				if (p instanceof ImageProcess) {
					return (ImageProcess)p;
				}
			}
			return null;
		}

		public Iterator getProcesses() {
			return list("process");
		}

		public ImagePointer getPointer(long addr) {
			return ptr(addr);
		}

		public Iterator getImageSections() {
			return list("section|memory");
		}

		public String getID() throws DataUnavailable {
			return need("id");
		}

		public Properties getProperties() {
			return props("property");
		}
	}

	/** <process>: command line, environment, signal, modules, native threads and runtimes. */
	public static class Process extends XmlNode implements ImageProcess {
		public Process(Dump dump, Element el) {
			super(dump, el);
		}

		public Iterator getRuntimes() {
			return list("runtime");
		}

		public String getCommandLine() throws DataUnavailable {
			return need("commandLine");
		}

		public Properties getEnvironment() {
			return props("env");
		}

		public String getID() throws DataUnavailable {
			return need("id");
		}

		public Iterator getLibraries() {
			return list(el, "module", e -> "true".equals(e.getAttribute("executable")) ? null : dump.make(e));
		}

		public ImageModule getExecutable() throws DataUnavailable {
			for (Element e : children(el, "module")) {
				if ("true".equals(e.getAttribute("executable"))) {
					return (ImageModule)dump.make(e);
				}
			}
			throw new DataUnavailable(this + " has no executable module");
		}

		public Iterator getThreads() {
			return list("thread");
		}

		/** The native thread named by currentThread, or null when the description names none. */
		public ImageThread getCurrentThread() throws CorruptDataException {
			return str("currentThread") == null ? null : thread(str("currentThread"));
		}

		/** The native thread of this process with an ID. */
		ImageThread thread(String id) throws CorruptDataException {
			for (Element e : children(el, "thread")) {
				if (sameId(e.getAttribute("id"), id)) {
					return (ImageThread)dump.make(e);
				}
			}
			throw corrupt(this + " has no thread " + id);
		}

		private static boolean sameId(String a, String b) {
			try {
				return parse(a) == parse(b);
			} catch (NumberFormatException e) {
				return a.equals(b);
			}
		}

		public int getSignalNumber() throws DataUnavailable {
			return (int)parse(need("signalNumber"));
		}

		public String getSignalName() throws DataUnavailable {
			return need("signalName");
		}

		public int getPointerSize() {
			// Falls back to 64 when the description has no pointerSize, where the DTFJ library
			// reads the pointer size from the dump itself.
			return (int)num("pointerSize", 64);
		}

		public Properties getProperties() {
			return props("property");
		}
	}

	/** <module>: the executable or a library. */
	public static class Module extends XmlNode implements ImageModule {
		public Module(Dump dump, Element el) {
			super(dump, el);
		}

		public Iterator getSections() {
			return list("section");
		}

		public String getName() throws CorruptDataException {
			return must("name");
		}

		public Properties getProperties() {
			return props("property");
		}

		public Iterator getSymbols() {
			return list("symbol");
		}
	}

	/**
	 * A range of memory: <section>, <memory>, <stack>, <bytecode>, <compiled> (base, size, name and flags), or
	 * the range an object takes.
	 */
	public static class Section extends XmlNode implements ImageSection {
		private final String name;
		private final ImagePointer base;
		private final long size;

		public Section(Dump dump, Element el) {
			super(dump, el);
			name = str("name") != null ? str("name") : el.getTagName();
			base = ptr(num("base", 0));
			size = Math.max(num("size", 0), str("bytes") == null ? 0 : str("bytes").replaceAll("\\s", "").length() / 2);
		}

		Section(Dump dump, Element owner, String name, ImagePointer base, long size) {
			super(dump, owner);
			this.name = name;
			this.base = base;
			this.size = size;
		}

		public ImagePointer getBaseAddress() {
			return base;
		}

		public String getName() {
			return name;
		}

		public long getSize() {
			return size;
		}

		public boolean isExecutable() {
			return "true".equals(str("executable"));
		}

		public boolean isReadOnly() {
			return "true".equals(str("readOnly"));
		}

		public boolean isShared() {
			return "true".equals(str("shared"));
		}

		public Properties getProperties() {
			return props("property");
		}

		public boolean equals(Object o) {
			return super.equals(o) && ((Section)o).base.equals(base) && ((Section)o).size == size;
		}

		public String toString() {
			return name + " " + base + " size " + size;
		}
	}

	/** <symbol name="" address=""/> of a module. */
	public static class Symbol extends XmlNode implements ImageSymbol {
		public Symbol(Dump dump, Element el) {
			super(dump, el);
		}

		public ImagePointer getAddress() {
			return ptrAttr("address");
		}

		public String getName() {
			return str("name");
		}
	}

	/** <thread> of a process: a native thread with registers, frames and stack sections. */
	public static class NativeThread extends XmlNode implements ImageThread {
		public NativeThread(Dump dump, Element el) {
			super(dump, el);
		}

		public Iterator getStackSections() {
			return list("stack");
		}

		public String getID() throws CorruptDataException {
			return must("id");
		}

		public Properties getProperties() {
			return props("property");
		}

		public Iterator getStackFrames() {
			return list("frame");
		}

		public Iterator getRegisters() {
			return list("register");
		}
	}

	/** <register name="" value=""/> of a native thread. */
	public static class Register extends XmlNode implements ImageRegister {
		public Register(Dump dump, Element el) {
			super(dump, el);
		}

		public String getName() {
			return str("name");
		}

		public Number getValue() throws DataUnavailable {
			return Long.valueOf(parse(need("value")));
		}
	}

	/** <frame procedure="" address="" base=""/> of a native thread. */
	public static class NativeFrame extends XmlNode implements ImageStackFrame {
		public NativeFrame(Dump dump, Element el) {
			super(dump, el);
		}

		public ImagePointer getProcedureAddress() throws DataUnavailable {
			return ptr(parse(need("address")));
		}

		public ImagePointer getBasePointer() throws CorruptDataException {
			return ptr(parse(must("base")));
		}

		public String getProcedureName() throws DataUnavailable {
			return need("procedure");
		}
	}

	/** An address in an address space; reads the <memory> blocks of that space. */
	public static class Pointer extends XmlNode implements ImagePointer {
		private final long address;

		public Pointer(Dump dump, Element space, long address) {
			super(dump, space);
			this.address = address;
		}

		public long getAddress() {
			return address;
		}

		public ImagePointer add(long offset) {
			return new Pointer(dump, el, address + offset);
		}

		public byte getByteAt(long offset) throws MemoryAccessException {
			return dump.read(this, address + offset);
		}

		public int getIntAt(long offset) throws MemoryAccessException {
			return (int)bytes(offset, 4);
		}

		public long getLongAt(long offset) throws MemoryAccessException {
			return bytes(offset, 8);
		}

		private long bytes(long offset, int n) throws MemoryAccessException {
			long v = 0;
			for (int i = 0; i < n; i++) {
				long b = dump.read(this, address + offset + (dump.bigEndian ? i : n - 1 - i)) & 0xff;
				v = (v << 8) | b;
			}
			return v;
		}

		public ImageAddressSpace getAddressSpace() {
			return (ImageAddressSpace)dump.make(el);
		}

		public boolean equals(Object o) {
			return super.equals(o) && ((Pointer)o).address == address;
		}

		public int hashCode() {
			return Long.hashCode(address);
		}

		public String toString() {
			return "0x" + Long.toHexString(address);
		}
	}

	/** <corrupt address="" message=""/> in a list: a CorruptData in place of an element. */
	public static class Corrupt extends XmlNode implements CorruptData {
		private final String message;

		public Corrupt(Dump dump, Element el) {
			this(dump, el, el.hasAttribute("message") ? el.getAttribute("message") : "corrupt " + el.getAttribute("list"));
		}

		/** Corrupt data found while reading an element (not a <corrupt> entry). */
		public Corrupt(Dump dump, Element el, String message) {
			super(dump, el);
			this.message = message;
		}

		public ImagePointer getAddress() {
			return "corrupt".equals(el.getTagName()) ? ptrAttr("address") : null;
		}

		public String toString() {
			return "Corrupt data: " + message + (getAddress() != null ? " at " + getAddress() : "");
		}
	}
}
