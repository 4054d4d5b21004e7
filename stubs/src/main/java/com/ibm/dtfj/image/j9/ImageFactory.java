package com.ibm.dtfj.image.j9;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.helpers.DefaultHandler;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.Image;

/**
 * Stand-in for the dump API implementation (the reader of real memory dumps cannot be had here):
 * the factory that the dump analyzer loads by default. It reads a dump description, a small XML
 * file written by hand (or the single .xml entry of a .dmp.zip), and answers the dump API from it.
 * The elements and attributes of a description are described in the README.
 */
public class ImageFactory implements com.ibm.dtfj.image.ImageFactory {

	public Image getImage(File dump) throws CorruptDataException, DataUnavailable, IOException {
		return read(dump, dump);
	}

	/** The dump(meta) form: the description is the metadata file, the dump is the image's source. */
	public Image getImage(File dump, File meta) throws CorruptDataException, DataUnavailable {
		return read(dump, meta);
	}

	private Image read(File dump, File description) throws CorruptDataException, DataUnavailable {
		Element root;
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			db.setErrorHandler(new DefaultHandler());	// a fault is thrown, not printed
			if (description.getName().endsWith(".zip")) {
				try (ZipFile zip = new ZipFile(description)) {
					ZipEntry xml = null;
					for (Enumeration en = zip.entries(); en.hasMoreElements();) {
						ZipEntry e = (ZipEntry)en.nextElement();
						if (e.getName().endsWith(".xml")) {
							if (xml != null) {
								throw new DataUnavailable(description + " holds more than one .xml entry");
							}
							xml = e;
						}
					}
					if (xml == null) {
						throw new DataUnavailable(description + " holds no .xml entry");
					}
					try (InputStream in = zip.getInputStream(xml)) {
						root = db.parse(in).getDocumentElement();
					}
				}
			} else {
				try (InputStream in = Files.newInputStream(description.toPath())) {
					root = db.parse(in).getDocumentElement();
				}
			}
		} catch (DataUnavailable e) {
			throw e;
		} catch (Exception e) {
			CorruptDataException c = new CorruptDataException(description + " is not a dump description: " + e.getMessage());
			c.initCause(e);
			throw c;
		}
		if (!root.getTagName().equals("image")) {
			throw new CorruptDataException(description + " is not a dump description: its root is <" + root.getTagName() + ">");
		}
		return (Image)make(new XmlNode.Dump(this, dump, root), root);
	}

	/** The API object for an element of the description, chosen by its tag (and its parent's). */
	protected Object make(XmlNode.Dump d, Element e) {
		String tag = e.getTagName();
		String parent = e.getParentNode() instanceof Element ? ((Element)e.getParentNode()).getTagName() : "";
		boolean inRuntime = XmlNode.ancestor(e, "runtime") != null;
		switch (tag) {
		case "image": return new ImageParts.DumpImage(d, e);
		case "addressSpace": return new ImageParts.AddressSpace(d, e);
		case "process": return new ImageParts.Process(d, e);
		case "module": return new ImageParts.Module(d, e);
		case "section": case "memory": case "stack": case "bytecode": case "compiled": return new ImageParts.Section(d, e);
		case "symbol": return new ImageParts.Symbol(d, e);
		case "thread": return inRuntime ? new JavaParts.JThread(d, e) : new ImageParts.NativeThread(d, e);
		case "frame": return inRuntime ? new JavaParts.JFrame(d, e) : new ImageParts.NativeFrame(d, e);
		case "register": return new ImageParts.Register(d, e);
		case "runtime": return new JavaParts.Runtime(d, e);
		case "initArgs": return new JavaParts.InitArgs(d, e);
		case "option": return new JavaParts.Option(d, e);
		case "loader": return new JavaParts.Loader(d, e);
		case "class": return new JavaParts.JClass(d, e);
		case "field": return new JavaParts.Field(d, e);
		case "method": return new JavaParts.Method(d, e);
		case "heap": return new JavaParts.Heap(d, e);
		case "object": case "array": return new JavaParts.JObject(d, e);
		case "monitor": return new JavaParts.Monitor(d, e);
		case "corrupt": return new ImageParts.Corrupt(d, e);
		default: return new ImageParts.Corrupt(d, e, parent.isEmpty() ? "<" + tag + ">" : "<" + tag + "> in <" + parent + ">");
		}
	}

	public int getDTFJMajorVersion() {
		return 1;
	}

	public int getDTFJMinorVersion() {
		return 8;
	}

	public int getDTFJModificationLevel() {
		return 0;
	}
}
