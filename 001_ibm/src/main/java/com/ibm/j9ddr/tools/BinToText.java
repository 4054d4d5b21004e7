package com.ibm.j9ddr.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The tool for turning a binary file into an embeddable C text file
 */
public class BinToText {
	
	/** The valid flags and their values */
	private static final Map<String, String> flags = new HashMap<String, String>();

	/**
	 * The input file flag.  The value is a path to the binary input file
	 */
	private static final String ARG_INPUT = "-f";
	
	
	/**
	 * The output file flag.  The value is the full path of the output file.
	 */
	private static final String ARG_OUTPUT = "-o";
	
	
	/** Marker written after the binary data */
	private static final String BLOB_FOOTER = "0xb1,0x0b,0x10,0xad";
	
	
	
	static {
		// Null values mark flags not yet given. processArgs rejects any flag still null, so every
		// registered flag is mandatory.
		flags.put(ARG_INPUT, null);
		flags.put(ARG_OUTPUT, null);
	}
	
	public static void main(String[] args) throws Exception {
		
		processArgs(args);
		
		File input = getFile(flags.get(ARG_INPUT));
		File output = new File(flags.get(ARG_OUTPUT));
		
		create(input, output);
	}
	
	private static void create(File in, File out) throws Exception {
		
		System.out.println("Converting " + in.getAbsolutePath());
		System.out.println("Output : " + out.getAbsolutePath());
		
		// The output file is created or overwritten; only the input is checked for existence.
		FileInputStream fis = new FileInputStream(in);
		FileWriter fout = null;
		try {
		fout = new FileWriter(out);
		
		byte[] buffer = new byte[1024 * 4];
		int count = 0;
		
		/*
		 * The input file is written into the output file as a blob.
		 * The file contents are written out as hex values so the output
		 * is valid C data and can be #included into the source code
		 */
		
		writeCopyright(fout);
		// The header opens the include guard that writeFooter closes, so it must come before the
		// data and the footer must come last.
		writeHeader(fout);
		
		/* begin writing out the binary data as hex strings */
		fout.write("const unsigned char blob[] = {");
		
		int bcount = 0;
		while( (count = fis.read(buffer)) != -1) {
			
			for(int i = 0; i < count; i++) {
				
				// %x on a Byte formats negatives as unsigned, so -1 becomes "0xff,". Every value
				// carries a trailing comma so the footer can follow directly.
				String msg = String.format("0x%x,", buffer[i]);
				fout.write(msg);
				
				/* try to break the data output up into lines so that its readable */
				if(bcount == 20) {
					// Inserts a newline roughly every 20 values to keep lines short; it has no
					// effect on the data.
					fout.write("\n");
					bcount = 0;
				}
				
				bcount++;
			}
		}
		
		/*
		 * Write the marker after the data
		 */
		fout.write(BLOB_FOOTER);
		
		/* finish off the text file */
		fout.write("};\n\n");
		
		// Because the footer bytes always follow the data, even an empty input produces a
		// non-empty C array.
		writeFooter(fout);
		
		} finally {
			try {
				fis.close();
			} finally {
				if (fout != null) {
					fout.close();
				}
			}
		}

		System.out.println("Finished");
	}
	
	private static File getFile(String path) {
		File file = new File(path);

		if(!file.exists() || !file.isFile()) {
			System.out.println("ERROR : the specified file " + file.getAbsolutePath() + " does not exist or is not a file");
			System.exit(1);
		}
		
		return file;
	}
	
	/**
	 * Args must come in flag/value pairs. An odd count, an unknown flag or an unset flag exits
	 * with status 1. A repeated flag keeps its last value.
	 */
	private static void processArgs(String[] args) {
		
		/* all args are binary flag/value pairs */
		if(args.length % 2 != 0) {
			System.out.println("ERROR : Unmatched argument, all args are flag/value pairs");
			System.exit(1);
		}
		
		/* 
		 * Walk through the input and extract the flag and its value 
		 * Since the args are all binary pairs i can step over them in twos
		 */
		for(int i = 0; i < args.length; i+=2) {
			
			String flag = args[i];
			String value = args[i+1];
			
			if(flags.containsKey(flag)) {
				// A value starting with a quote loses its first and last characters, so
				// "\"out.h\"" becomes out.h.
				if(value.charAt(0) == '\"') {
					value = value.substring(1, value.length() - 1);
				}
				
				flags.put(flag, value);
			} else {
				System.out.println("ERROR : Unknown option : " + flag + " " + value);
				System.exit(1);
			}
		}
		
		
		/* check all flags were set.  All flags are mandatory */
		for(String key : flags.keySet()) {
			
			if(flags.get(key) == null) {
				System.out.println("ERROR : Mandatory flag " + key + " was not set");
				System.exit(1);
			}
		}
		
	}
	
	private static void writeCopyright(Writer writer) throws IOException {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		
		writer.write("/*******************************************************************************\n");
		writer.write(" * Licensed Materials - Property of IBM\n");
		writer.write(" * \"Restricted Materials of IBM\"\n");
		writer.write(" * \n");
		writer.write(" * (c) Copyright IBM Corp. " + year + " All Rights Reserved\n");
		writer.write(" * \n");
		writer.write(" * US Government Users Restricted Rights - Use, duplication or disclosure\n");
		writer.write(" * restricted by GSA ADP Schedule Contract with IBM Corp.\n");
		writer.write(" *******************************************************************************/\n\n");
	}
	
	private static void writeHeader(Writer writer) throws IOException {
		writer.write("#ifndef blob_h\n");
		writer.write("#define blob_h\n\n");
		writer.write("#define BLOB_H_IN_MEMORY_BLOB\n\n");
	}
	
	private static void writeFooter(Writer writer) throws IOException {
		writer.write("#endif     /* blob_h */\n\n");
	}
}
