package com.ibm.dtfj.image.sov;

import com.ibm.dtfj.sov.image.ImageProxy;
import com.ibm.dtfj.sov.image.ImageProxyImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the dump reader's image proxy of the older (Sovereign) JVM's dumps (the reader of real
 * memory dumps cannot be had here): it holds the C type definitions that such a dump carries, a zip
 * archive with a "jvmdcf" symbol file entry. Here the symbol file is the one that the dump
 * description's &lt;typedefs symbols="file"/&gt; element names (a path relative to the description).
 */
class SovImageProxy extends ImageProxyImpl implements ImageProxy {

	private final File description;

	SovImageProxy(File description) {
		this.description = description;
	}

	/**
	 * Null when the description names no typedefs or the symbol file can't be read (reported).
	 */
	public byte[] getCTypedefs() {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(description).getDocumentElement();
			NodeList typedefs = root.getElementsByTagName("typedefs");
			if (typedefs.getLength() == 0) {
				return null;
			}
			File symbols = new File(((Element)typedefs.item(0)).getAttribute("symbols"));
			if (!symbols.isAbsolute()) {
				symbols = new File(description.getAbsoluteFile().getParentFile(), symbols.getPath());
			}
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				out.putNextEntry(new ZipEntry("jvmdcf_" + symbols.getName()));
				out.write(Files.readAllBytes(symbols.toPath()));
			}
			return zip.toByteArray();
		} catch (Exception e) {
			System.err.println("Could not read the typedefs of " + description + ": " + e);
			return null;
		}
	}
}
