package com.ibm.jvm.dump.frame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Walks the Java and native stacks of the target's threads through its memory.
 * <p>
 * The target's words are 8 bytes, little-endian.
 * <ul>
 * <li>Native frames follow the frame-pointer chain from the thread's frame pointer: at each
 * frame the caller's frame pointer, then the return address. The walk stays in the thread's
 * stack, where the callers' frames lie at higher addresses.</li>
 * <li>Java frames: the JVM's RAS block holds, at its offset 8, the offset in an execution
 * environment of the pointer to the thread's innermost Java frame. Each Java frame holds the
 * caller's frame (0 for the outermost), the address of the method's name (NUL-terminated:
 * <code>class/Name.method(signature)</code>) and the pc.</li>
 * </ul>
 * Memory that can't be read counts as 0, which ends a chain. Native frames are named from the
 * modules that hold them and from the symbols of the JVM's map file (absolute addresses) and of
 * <code>&lt;libPath&gt;/&lt;module file name&gt;.map</code> (offsets in the module); a map file
 * holds one symbol a line, its hexadecimal address first and its name last.
 */
public class FrameTraverser {

	private static final int MAX_FRAMES = 1024;
	private static final int MAX_NAME = 512;

	private TargetReader reader;
	private long jvmRas;
	private LoadMap[] maps;
	private int trace;
	private TreeMap symbols = new TreeMap(); // Long address -> String name

	/**
	 * @param jvmMaps the modules of the process, or null
	 * @param otherMaps more modules to name frames from, or null
	 * @param libPath the folder of the modules' map files, or null
	 * @param mapFileName the JVM's map file, or null
	 */
	public FrameTraverser(TargetReader reader, long jvmRas, LoadMap[] jvmMaps, LoadMap[] otherMaps,
			String libPath, String mapFileName, int trace) {
		this.reader = reader;
		this.jvmRas = jvmRas;
		this.trace = trace;
		ArrayList all = new ArrayList();
		for (int n = 0; n < 2; n++) {
			LoadMap[] list = n == 0 ? jvmMaps : otherMaps;
			for (int i = 0; list != null && i < list.length; i++) {
				all.add(list[i]);
				if (libPath != null) {
					String name = new File(list[i].name.replace('\\', '/')).getName();
					int dot = name.lastIndexOf('.');
					loadSymbols(new File(libPath, (dot > 0 ? name.substring(0, dot) : name) + ".map"), list[i].start);
				}
			}
		}
		maps = (LoadMap[]) all.toArray(new LoadMap[all.size()]);
		if (mapFileName != null) {
			loadSymbols(new File(mapFileName), 0);
		}
	}

	private void loadSymbols(File file, long base) {
		if (!file.isFile()) {
			return;
		}
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					String[] words = line.trim().split("\\s+");
					if (words.length < 2) {
						continue;
					}
					String hex = words[0].startsWith("0x") ? words[0].substring(2) : words[0];
					try {
						symbols.put(Long.valueOf(base + Long.parseUnsignedLong(hex, 16)), words[words.length - 1]);
					} catch (NumberFormatException e) {
						// not a symbol line
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			System.err.println("Jextract:Can't read symbols from " + file);
		}
		if (trace > 1) {
			System.out.println("Jextract:FrameTraverser: " + symbols.size() + " symbols after " + file);
		}
	}

	private long readWord(long address) {
		byte[] buf = new byte[8];
		if (reader.readBytes(buf, address, 8) != 8) {
			return 0;
		}
		long value = 0;
		for (int i = 7; i >= 0; i--) {
			value = (value << 8) | (buf[i] & 0xff);
		}
		return value;
	}

	private String readName(long address) {
		byte[] buf = new byte[MAX_NAME];
		int n = reader.readBytes(buf, address, buf.length);
		int end = 0;
		while (end < n && buf[end] != 0) {
			end++;
		}
		return new String(buf, 0, end);
	}

	/**
	 * Returns the Java frames of a thread, innermost first, or null where it has none.
	 */
	public JavaFrame[] getJavaFrames(ThreadContext fc) {
		if (jvmRas == 0 || fc.ee == 0) {
			return null;
		}
		ArrayList frames = new ArrayList();
		long frame = readWord(fc.ee + readWord(jvmRas + 8));
		while (frame != 0 && frames.size() < MAX_FRAMES) {
			frames.add(new JavaFrame(frame, readName(readWord(frame + 8)), readWord(frame + 16)));
			frame = readWord(frame);
		}
		if (trace > 1) {
			System.out.println("Jextract:FrameTraverser: ee " + Long.toHexString(fc.ee) + ", java frames = " + frames.size());
		}
		return frames.isEmpty() ? null : (JavaFrame[]) frames.toArray(new JavaFrame[frames.size()]);
	}

	/**
	 * Returns the native frames of a thread, innermost first, or null where it has none.
	 */
	public NativeFrame[] getNativeFrames(ThreadContext fc) {
		ArrayList frames = new ArrayList();
		long ip = fc.ip;
		long bp = fc.bp;
		while (ip != 0 && frames.size() < MAX_FRAMES) {
			frames.add(nativeFrame(ip, bp));
			if (bp < fc.stackBase || bp - fc.stackBase >= fc.stackSize) {
				break;
			}
			long callerBp = readWord(bp);
			ip = readWord(bp + 8);
			if (callerBp != 0 && callerBp <= bp) {
				break;
			}
			bp = callerBp;
		}
		if (trace > 1) {
			System.out.println("Jextract:FrameTraverser: ip " + Long.toHexString(fc.ip) + ", native frames = " + frames.size());
		}
		return frames.isEmpty() ? null : (NativeFrame[]) frames.toArray(new NativeFrame[frames.size()]);
	}

	private NativeFrame nativeFrame(long ip, long bp) {
		for (int i = 0; i < maps.length; i++) {
			if (maps[i].contains(ip)) {
				Map.Entry symbol = symbols.floorEntry(Long.valueOf(ip));
				if (symbol != null && ((Long) symbol.getKey()).longValue() >= maps[i].start) {
					long at = ((Long) symbol.getKey()).longValue();
					return new NativeFrame(ip, bp, maps[i].name, ip - maps[i].start, (String) symbol.getValue(), ip - at);
				}
				return new NativeFrame(ip, bp, maps[i].name, ip - maps[i].start, null, 0);
			}
		}
		return new NativeFrame(ip, bp, null, 0, null, 0);
	}
}
