/*
 * Converts a binary JVM symbol file into native-structure XML. It reads either a file named
 * directly, or the typedefs of a dump, whose zip entries starting with "jvmdcf" are first copied
 * to a temporary file. processTypes checks the header and loads the string table. It then reads
 * fixed five-int records into AllCtypes, post-processes them and writes them as XML to the given
 * stream. main writes to standard output, and debug also dumps the raw types to standard error.
 */
package com.ibm.dtfj.sov.nativeXML;

import com.ibm.dtfj.image.sov.ImageFactory;
import com.ibm.dtfj.sov.image.ImageProxy;
import com.ibm.dtfj.sov.image.UnsupportedFormatException;
import com.ibm.dtfj.sov.imp.ImageEffigy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** 
 * Class to generate the native structures XML file 
 * from an image or from the types section itself.
 * 
 */
public class Generator {
	/** Not intended to be instantiated */
	private Generator() {
	}

	/**
	 * Set only by main when the second argument is "-debug".
	 */
	private static boolean debug = false;
	
	/**
	 * Counts bytes up to a zero byte or the end of the table and drops one trailing ';'. For
	 * example, "int;" followed by a zero yields "int". An out-of-range offset, an empty string or
	 * an encoding failure gives null.
	 */
	private static String getString(byte strings[], int offset, String encoding) {
		// strings are null-terminated but sometimes the
		// last character is a semi-colon which we don't want
		if (offset < 0 || offset >= strings.length) return null;
		int len = 0;
		for(int i = offset; i < strings.length && strings[i] != 0; i++) {
			 len++;
		}
		if (len == 0) return null;
		// throw away semi-colon
		if (strings[offset+len-1] == ';') len--;
		String str;
		try {
			str = new String(strings, offset, len, encoding);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return str;
	}
	
	public static void 
	main(String arg[]) throws UnsupportedFormatException 
	{
		// Files ending in ".sdff" are opened as dump images and their typedefs extracted; any
		// other file is read directly as a symbol file.
		String fileName = arg[0];
		if (arg.length > 1 && arg[1].equals("-debug")) {
			System.err.println("Generator.main(): setting debug to true");
			debug = true;
		}
		
		try {
		if (fileName.endsWith(".sdff")) {
			ImageFactory imageFactory = new ImageFactory();
			ImageProxy theImage = ((ImageEffigy)(imageFactory.getImage(new File(fileName)))).getProxy();
			fileName = extractFromDump(theImage, System.out);
		} else {
			processTypes(fileName, System.out);
		}
		} catch (IOException e) {
			System.err.println("Error processing .sdff");
			e.printStackTrace();
		}
	}

	public static String 
	extractFromDump(ImageProxy theImage, PrintStream xmlStream) 
	{
		// A dump without typedefs produces no XML at all.
		byte types[] = theImage.getCTypedefs();
		if (types == null) return null;
		File tmpFile = null;
		
		try 
		{
			ByteArrayInputStream b = new ByteArrayInputStream(types);
			tmpFile = File.createTempFile("tmp", ".types");
			
			FileOutputStream out = new FileOutputStream(tmpFile);
			try {
			ZipInputStream zip = new ZipInputStream(b);
			ZipEntry zipEntry;
			while ((zipEntry = zip.getNextEntry()) != null) {
				if (zipEntry.getName().startsWith("jvmdcf")) {
					byte tmp[] = new byte[1024];
					int len;
					while ((len =zip.read(tmp, 0, 1024)) != -1) {
						out.write(tmp, 0, len);
					}
			
				}
			}
			} finally {
				// The stream is closed here so every copied byte is on disk before processTypes
				// reopens the file by path.
				out.close();
			}
			processTypes(tmpFile.getPath(), xmlStream);
			tmpFile.delete();
			
		} catch (IOException e) 
		{
			System.err.println("Could not read typedefs :" + e);
			// The temporary file is removed on failure as well as on success.
			if (tmpFile != null)
				tmpFile.delete();
		}
		return null; 

	}
	
	public static void processTypes(String fileName, PrintStream xmlStream) 
	{
		byte magic[] = new byte[8];
		final int  MAGIC_OFFSET = 0;
		byte strings[];
		String encoding;
		String name;
		String description;
		int nameOffset, descriptionOffset, size;
		int typeNum, baseType;
		int numSyms, strOffset, strSize;
		int enc;
		
		AllCtypes myCtypes = new AllCtypes();
		try {
			RandomAccessFile in = new RandomAccessFile(fileName, "r");
			try {
			
			// Verify file type
			in.read(magic, MAGIC_OFFSET, magic.length);
			in.readInt();
			enc = in.readInt();
			// A flag of 1 selects the EBCDIC code page Cp037; any other value means ASCII, and the
			// choice also governs how the string table is decoded.
			encoding = (enc == 1) ? "Cp037":"ascii";
			// Only the first 7 of the 8 magic bytes are compared.
			String magicStr = new String (magic, 0, 7, encoding);
			if (!magicStr.equals("JVMSYMS"))
			{
				System.err.println("Unrecognized symbol file "+fileName);
				return;
			}
			numSyms = in.readInt();
			in.readInt();
			in.readInt();
			strOffset = in.readInt();
			strSize = in.readInt();
			// The sum is taken in long so that large values cannot wrap past the int limit and
			// pass the bounds check.
			if (strOffset < 0 || strSize < 0 || (long)strOffset + (long)strSize > in.length())
			{
				System.err.println("Invalid string table in symbol file "+fileName);
				return;
			}

			// grab string table
			long cur = in.getFilePointer();
			in.seek(strOffset);
			strings = new byte[strSize];
			in.read(strings, 0, strSize);
			// Returns to the first symbol record, just after the header.
			in.seek(cur);
			
			for(int i = 0; i < numSyms; i++) {
				// Each record is five ints, 20 bytes, read in this order.
				typeNum = in.readInt();
				baseType = in.readInt();
				size = in.readInt();
				nameOffset = in.readInt();
				descriptionOffset = in.readInt();
				// Records without a description are dropped when the type number is zero or
				// positive; those with negative type numbers are kept with an empty description.
				if(descriptionOffset == 0) {
					if(typeNum >= 0) {
						continue;
					} else {
						description = "";
					}
				} else {
					description = getString(strings, descriptionOffset, encoding);
				}
				name = getString(strings, nameOffset, encoding);
				// Offset 0 always means no name, whatever getString returned for it.
				if(nameOffset == 0) {
					name = "";
				}
				myCtypes.create(typeNum, baseType, size, name, description);
				
			}
			
			} finally {
				in.close();
			}
		} catch(IOException e) {
			e.printStackTrace();
			return;
		}
		
		if(debug) {
			myCtypes.dumpAllTypes(System.err);
		}
		// Post-processing must run before the XML dump, which writes the processed types.
		myCtypes.postProcess();
		myCtypes.dumpAllTypesAsXML(xmlStream);
	}

}
