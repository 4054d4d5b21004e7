/*
 * Tests how an image loads structure descriptors. An in-memory zip of symbol records serves as the
 * image's typedefs, and initStructures writes their XML to a temporary file and loads it. The
 * tests check that class-loader structures from the image win over the bundled /clData.xml and
 * that an external XML file adds to or replaces loaded descriptors.
 */
package com.ibm.dtfj.sov.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.dtfj.sov.nativeXML.SymbolFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageProxyImplTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An image whose typedefs are a zip holding the given symbol records as a jvmdcf entry */
	static class Image extends ImageProxyImpl implements ImageProxy {
		/**
		 * The zip bytes that getCTypedefs returns.
		 */
		byte[] typedefs;

		Image(Object[][] records) throws Exception {
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			ZipOutputStream out = new ZipOutputStream(zip);
			// Records sit in one entry named "jvmdcf.syms".
			out.putNextEntry(new ZipEntry("jvmdcf.syms"));
			out.write(SymbolFile.bytes(records, false));
			out.close();
			typedefs = zip.toByteArray();
		}

		public byte[] getCTypedefs() {
			return typedefs;
		}
	}

	@Test
	public void initStructuresLoadsTheImagesTypes() throws Exception {
		Image image = new Image(SymbolFile.CLASS_LOADER_TYPES);
		// Each record is {typeNum, baseType, size, name, description}. Pair's fields start at bits
		// 0 and 32, so "b" lies at byte offset 4.
		Object[][] withoutClData = {{-1, 0, 4, "int", ""}, {1, 0, 8, "Pair", "sa:-1,0,32;b:-1,32,32;"}};
		Image other = new Image(withoutClData);
		// Each call takes the file to write the generated XML to.
		image.initStructures(tmp.newFile("image.xml"));
		other.initStructures(tmp.newFile("other.xml"));
		// ClData is the image's own, also through its typedef
		assertEquals(24, image.getDescriptor("ClDataT").getSize());
		// count starts at bit 128, which is byte 16.
		assertEquals(16, image.getDescriptor("ClData").getFieldOffset("count"));
		// Pair is not in this image's records, so there is no descriptor for it.
		assertNull(image.getDescriptor("Pair"));
		// without class-loader structures the bundled /clData.xml stands in
		assertEquals(4, other.getDescriptor("Pair").getFieldOffset("b"));
		assertEquals(8, other.getDescriptor("ClassCacheEntry").getFieldOffset("name"));
		// The bundled file supplies ClData and ClassCacheEntry beside the image's own Pair.
		assertEquals(24, other.getDescriptor("ClData").getSize());
	}

	@Test
	public void loadExternalStructuresAddsToThoseOfTheImage() throws Exception {
		File xml = tmp.newFile("symbols.xml");
		java.nio.file.Files.write(xml.toPath(), ("<structures><struct name=\"ClData\" size=\"40\"/>"
				+ "<struct name=\"Extra\" size=\"4\"><field name=\"x\" type=\"int\" offset=\"0\" size=\"4\"/></struct>"
				+ "</structures>").getBytes("US-ASCII"));
		Image image = new Image(SymbolFile.CLASS_LOADER_TYPES);
		image.initStructures(tmp.newFile("image.xml"));
		image.loadExternalStructures(xml);
		// The external ClData, of 40 bytes, replaces the image's 24-byte one.
		assertEquals(40, image.getDescriptor("ClData").getSize());
		assertEquals(0, image.getDescriptor("Extra").getFieldOffset("x"));
		// An unknown field name gives -1.
		assertEquals(-1, image.getDescriptor("Extra").getFieldOffset("y"));
		// Types not named in the external file stay as the image gave them.
		assertEquals(32, image.getDescriptor("ClassCacheEntry").getSize());
	}
}
