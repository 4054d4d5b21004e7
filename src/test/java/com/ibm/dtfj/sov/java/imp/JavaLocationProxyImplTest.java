/*
 * Tests a Java stack location built over a mock address space made of dynamic proxies. Every
 * pointer reads the value 0x5000 inside 0x1000 to 0x10ff and throws MemoryAccessException outside
 * that range. The location takes its file and line from the frame name. Its method is found in the
 * runtime's compiled-method map, keyed by the decimal string of the method block address, or else
 * built by reading the method block.
 */
package com.ibm.dtfj.sov.java.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImagePointerProxy;

import java.lang.reflect.Proxy;
import java.util.TreeMap;

import org.junit.Test;

public class JavaLocationProxyImplTest {

	/**
	 * A raw map handed to the runtime. Keys are String.valueOf of the method block address.
	 */
	private final TreeMap compiled = new TreeMap();

	/** An address space whose memory is the words at 0x1000 to 0x10ff */
	private final AddressSpaceProxy context = new AddressSpaceProxy(
			(ImageAddressSpace) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ImageAddressSpace.class},
					(space, m, a) -> pointer((Long) a[0])),
			new JavaRuntimeProxyImpl(compiled));

	private static ImagePointer pointer(long address) {
		// getAddress returns the pointer's address. Any other call treats its first argument as a
		// Long offset.
		return (ImagePointer) Proxy.newProxyInstance(ImagePointer.class.getClassLoader(), new Class[] {ImagePointer.class},
				(p, m, a) -> {
					if (m.getName().equals("getAddress")) {
						return address;
					}
					long at = address + (Long) a[0];
					// The check uses address plus offset: base 0x10f8 with offset 8 gives 0x1100,
					// which fails.
					if (at < 0x1000 || at >= 0x1100) {
						throw new MemoryAccessException((ImagePointer) p, "no memory at 0x" + Long.toHexString(at));
					}
					return 0x5000L;
				});
	}

	private JavaLocationProxyImpl location(String name, long mb) {
		JavaLocationProxyImpl location = new JavaLocationProxyImpl(context);
		location.setName(name);
		location.setMb(mb);
		// pc and sp come back as getAddress and getBasePointer.
		location.setPc(0x7000);
		location.setSp(0x8000);
		return location;
	}

	private static void assertNoLine(JavaLocationProxyImpl location) throws CorruptDataException {
		try {
			location.getLineNumber();
			fail("line number of " + location);
		} catch (DataUnavailable expected) {
		}
	}

	@Test
	public void fileAndLineComeFromTheFrameName() throws Exception {
		// The file is the text between '(' and ':', and the line is the number after the colon.
		JavaLocationProxyImpl line = location("a.B.c(B.java:42)", 0x1000);
		assertEquals("B.java", line.getFilename());
		assertEquals(42, line.getLineNumber());
		// "Compiled method" is not a number, so getLineNumber throws DataUnavailable.
		JavaLocationProxyImpl compiledFrame = location("a.B.c(B.java:Compiled method)", 0x1000);
		assertEquals("B.java", compiledFrame.getFilename());
		assertNoLine(compiledFrame);
		// Without a colon, all of the text in the parentheses is taken as the file name.
		JavaLocationProxyImpl nativeFrame = location("a.B.n(Native Method)", 0x1000);
		assertEquals("Native Method", nativeFrame.getFilename());
		assertNoLine(nativeFrame);
		JavaLocationProxyImpl pseudo = location("pseudo frame", 0x1000);
		// A name without parentheses gives an empty file name, and toString gives the raw name.
		assertEquals("", pseudo.getFilename());
		assertNoLine(pseudo);
		assertEquals("pseudo frame", pseudo.toString());
	}

	@Test
	public void methodIsTheCompiledOneOrBuiltFromTheMethodBlock() throws Exception {
		JavaMethodProxyImpl jitted = new JavaMethodProxyImpl(0x1000, context, "a.B.c(B.java:Compiled method)");
		// The key for 0x1000 is "4096".
		compiled.put(String.valueOf(0x1000), jitted);
		JavaLocationProxyImpl location = location("a.B.c(B.java:42)", 0x1000);
		assertSame(jitted, location.getMethod());
		// The level is 1 when the method comes from the compiled map.
		assertEquals(1, location.getCompilationLevel());
		location.setMb(0x1080);
		// At 0x1080 no compiled entry exists, so the level is 0 and the method is built from
		// memory there.
		assertEquals(0, location.getCompilationLevel());
		JavaMethodProxyImpl built = (JavaMethodProxyImpl) location.getMethod();
		assertNotSame(jitted, built);
		assertEquals(0x1080, built.getAddress());
		assertEquals(new ImagePointerProxy(0x7000, context), location.getAddress());
		assertEquals(new ImagePointerProxy(0x8000, context), location.getBasePointer());
	}

	@Test
	public void badMethodBlockGivesCorruptData() throws Exception {
		try {
			// 0x9000 lies outside the mapped memory, so the read fails and surfaces as corrupt
			// data at that address.
			location("a.B.c(B.java:42)", 0x9000).getMethod();
			fail("method of a bad method block");
		} catch (CorruptDataException e) {
			assertEquals(0x9000, e.getCorruptData().getAddress().getAddress());
		}
	}
}
