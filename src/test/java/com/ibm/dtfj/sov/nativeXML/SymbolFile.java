package com.ibm.dtfj.sov.nativeXML;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Test helper: writes a JVMSYMS symbol file in the layout that Generator reads (big-endian ints:
 * 8 magic bytes, an int, the encoding flag, the record count, two ints, the string table's
 * offset and size; then 20-byte records; then the string table).
 */
public class SymbolFile {

	/** A class-loader cache entry and ClData (64-bit), with the basic and pointer types they use */
	public static final Object[][] CLASS_LOADER_TYPES = {
		{-1, 0, 4, "int", ""}, {-2, 0, 1, "char", ""}, {-4, 0, 0, "void", ""},
		{1, -2, 8, "", "*"}, {3, 2, 8, "", "*"}, {4, -4, 8, "", "*"},
		{2, 0, 32, "ClassCacheEntry", "snext:3,0,64;name:1,64,64;clazz:4,128,64;loader:4,192,64;"},
		{6, 0, 24, "ClData", "sloader:4,0,64;cache:3,64,64;count:-1,128,32;"},
		{7, 6, 24, "ClDataT", "t"},
		{8, -1, 0, "dropped", ""},
	};

	/** records: {typeNum, baseType, size, name, description}; ebcdic selects Cp037 */
	public static byte[] bytes(Object[][] records, boolean ebcdic) throws IOException {
		String enc = ebcdic ? "Cp037" : "US-ASCII";
		ByteArrayOutputStream strings = new ByteArrayOutputStream();
		strings.write(0);
		ByteArrayOutputStream recs = new ByteArrayOutputStream();
		DataOutputStream r = new DataOutputStream(recs);
		for (Object[] rec : records) {
			r.writeInt((Integer) rec[0]);
			r.writeInt((Integer) rec[1]);
			r.writeInt((Integer) rec[2]);
			for (int i = 3; i < 5; i++) {
				String s = (String) rec[i];
				r.writeInt(s.isEmpty() ? 0 : strings.size());
				if (!s.isEmpty()) {
					strings.write((s + "\0").getBytes(enc));
				}
			}
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		out.write("JVMSYMS ".getBytes(enc));
		out.writeInt(1);
		out.writeInt(ebcdic ? 1 : 0);
		out.writeInt(records.length);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(36 + recs.size());
		out.writeInt(strings.size());
		out.write(recs.toByteArray());
		out.write(strings.toByteArray());
		return file.toByteArray();
	}
}
