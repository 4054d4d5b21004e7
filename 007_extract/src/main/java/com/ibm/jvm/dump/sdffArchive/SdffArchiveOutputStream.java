package com.ibm.jvm.dump.sdffArchive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * The SDFF archive: a jar file holding the SDFF header file and the original dump, each an entry
 * under its file name. The manifest names both entries (<code>SDFF-Header</code>,
 * <code>Original-Dump</code>).
 */
public class SdffArchiveOutputStream {

	private JarOutputStream out;
	private IOException failure;

	/**
	 * Creates the archive <code>name</code>. Where it can't be created, every later write throws
	 * the reason.
	 */
	public SdffArchiveOutputStream(String name, File header, File dump) {
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("SDFF-Header", header.getName());
		main.putValue("Original-Dump", dump.getName());
		try {
			out = new JarOutputStream(new FileOutputStream(name), manifest);
		} catch (IOException e) {
			failure = e;
		}
	}

	/**
	 * Copies a file into the archive as an entry under its file name, with the comment given.
	 */
	public void putFile(File file, String comment) throws IOException {
		if (out == null) {
			throw failure;
		}
		ZipEntry entry = new ZipEntry(file.getName());
		entry.setComment(comment);
		out.putNextEntry(entry);
		InputStream in = new FileInputStream(file);
		try {
			in.transferTo(out);
		} finally {
			in.close();
		}
		out.closeEntry();
	}

	/**
	 * Finishes the archive (writes its central directory) and closes it.
	 */
	public void close() {
		if (out == null) {
			return;
		}
		try {
			out.close();
		} catch (IOException e) {
			System.err.println("Jextract:Error closing the SDFF archive");
		}
	}
}
