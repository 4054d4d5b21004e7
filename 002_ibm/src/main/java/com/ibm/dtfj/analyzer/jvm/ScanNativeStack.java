/*
 * Reports on the native stack of each thread in the current process. The runtime parameter
 * "threadID" limits the report to one thread, and "command" selects what is printed for each
 * stack: dump, dumptop and walk print raw memory or frame-chain walks, while any other value
 * prints free space and checks the stack and base pointer registers. SystemModel supplies the
 * processor type and register names; dump, dumptop and walk run only on processor type 2, and an
 * unsupported type only sets a "restricted" note. printStackUsage records minima in two fields,
 * which produceReport prints after all threads. findStackStart chooses the starting address for
 * dump and walk.
 */
package com.ibm.dtfj.analyzer.jvm;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.AllImageThreads;
import com.ibm.dtfj.analyzer.helpers.OneImageSection;
import com.ibm.dtfj.analyzer.helpers.OneImageThread;
import com.ibm.dtfj.analyzer.helpers.base.SystemModel;
import com.ibm.dtfj.analyzer.util.AddressFormatter;
import com.ibm.dtfj.analyzer.util.LongTextFormatter;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.java.JavaRuntime;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This scans all native stacks for further evidence.
 */
public class ScanNativeStack extends SimpleAnalyzerBean {
	public String getVersion() {
		return "0.0.1.20070627-EXPERIMENTAL(alpha)";
	}

	public String getShortDescription() {
		return getString("ScanNativeStack.ShortDesc");
	}

	public String getLongDescription() {
		LongTextFormatter txt = new LongTextFormatter(this);
		txt.addTranslatedParagraph(getShortDescription(), 0);
		txt.addTranslatedParagraph(
				getString("ScanNativeStack.LongDesc_Version") + getVersion(), 0);
		txt.addParagraph("ScanNativeStack.LongDesc_Line1", 0);
		txt.addParagraph("ScanNativeStack.LongDesc_commands", 0);
		txt.addParagraph("ScanNativeStack.LongDesc_command_dump", 14);
		txt.addParagraph("ScanNativeStack.LongDesc_command_dumptop", 14);
		txt.addParagraph("ScanNativeStack.LongDesc_command_walk", 14);
		txt.addParagraph("ScanNativeStack.LongDesc_command_threadID", 14);
		return txt.toString();
	}

	public boolean isPrimaryAnalyzer() {
		return true;
	}

	private JavaRuntime theJavaRuntime;

	/**
	 * The assert allows binding to a runtime only once, and the cast requires a JavaRuntime.
	 */
	public void setParent(Object parent) {
		assert (theJavaRuntime == null);
		super.setParent(parent);
		theJavaRuntime = (JavaRuntime) parent;
	}

	/**
	 * Running minima across all threads, updated by printStackUsage. A value still at MAX_VALUE
	 * means no thread was measured, and its summary line is then omitted.
	 */
	private long lowestFreeBytes = Long.MAX_VALUE;
	private int lowestFreePercent = Integer.MAX_VALUE;

	public IAnalysisReport produceReport() {
		// Processor types accepted for any per-thread analysis. For other types, only the thread
		// ID and stack section are printed.
		int[] supportedProcessors = { 2, 1 };

		IAnalysisReport out = allocateReport(this);
		printReportInfoHeader(out);

		SystemModel mod = (SystemModel) getContext().loadAnalyzer(
				SystemModel.class.getName());
		AllImageThreads ait = AllImageThreads.getInstance(getContext(),
				getContext().getCurrentProcess());

		String threadID = getContext().getRuntimeParameters().getValue(
				"threadID", null);
		String command = getContext().getRuntimeParameters().getValue(
				"command", null);
		// A missing command becomes empty, so the comparisons below need no null check and fall
		// through to the default branch.
		if (command == null) {
			command = "";
		}

		Iterator it;
		// Without a threadID every thread is scanned. An unknown ID is logged and the report is
		// returned holding only its header.
		if (threadID == null) {
			it = getContext().getCurrentProcess().getThreads();
		} else {
			ImageThread th = ait.getImageThreadByID(threadID);
			if (th == null) {
				logExceptionMessage("", new IllegalArgumentException(
						"Image thread \"" + threadID + "\" not found"), out);
				return out;
			} else {
				ArrayList list = new ArrayList();
				list.add(th);
				it = list.iterator();
			}
		}

		boolean restricted = false;
		ImageThread th;
		while ((th = (ImageThread) getNextValidObject(it, "Image Threads", out)) != null) {
			OneImageThread oith = OneImageThread.getInstance(getContext(), th);
			OneImageSection ois;
			out.startSection("Thread");
			out.printIdent("ID", th);
			// A thread whose stack section cannot be read, or is null, is logged and skipped. Its
			// section is closed so that the report's nesting stays balanced.
			try {
				ois = oith.getStackSection();
			} catch (DTFJException e) {
				logExceptionMessage("Thread stack section", e, out);
				out.endSection();
				continue;
			}
			if (ois == null) {
				logExceptionMessage("Thread stack section",
						new UnexpectedNullException(), out);
				out.endSection();
				continue;
			}
			out.printIdent("Stack Section", ois.getParent());

			if (!mod.processorTypeIsOneOf(supportedProcessors)) {
				/* Not a supported platform */
				restricted = true;
			} else {
				/* Things will be different depending on command */
				if (command.equalsIgnoreCase("dump")) {
					// On processor type 1, dump, dumptop and walk only set restricted; the default
					// branch runs on both accepted types.
					if (mod.getProcessorType() == 2) {
						printStackContents(out, ois, findStackStart(oith, ois));
					} else {
						restricted = true;
					}
				} else if (command.equalsIgnoreCase("dumptop")) {
					if (mod.getProcessorType() == 2) {
						// dumptop starts at the section base, whereas dump starts at the address
						// chosen by findStackStart.
						printStackContents(out, ois, ois.getBase()
								.getAddress());
					} else {
						restricted = true;
					}
				} else if (command.equalsIgnoreCase("walk")) {
					if (mod.getProcessorType() == 2) {
						printWalkStacks(out, oith, ois);
					} else {
						restricted = true;
					}
				} else {
					printStackUsage(out, oith, ois);
					checkRegisters(out, oith, ois);
				}
			}
			out.endSection();
		}

		out.printLiteral("");
		if (lowestFreeBytes < Long.MAX_VALUE) {
			out.printField("Lowest number of free bytes", lowestFreeBytes);
		}
		if (lowestFreePercent < Integer.MAX_VALUE) {
			out.printField("Lowest free percentage", lowestFreePercent);
		}
		if (restricted) {
			out
					.printLiteral("This analyzer has restricted capability on this platform");
		}
		return out;
	}

	/**
	 * The offset is taken relative to the section base, and the length is capped at 4096 bytes.
	 * For example, a 65536-byte stack prints 4096 bytes starting at that offset.
	 */
	private void printStackContents(IAnalysisReport out, OneImageSection ois,
			long startAddress) {
		out.startSection();
		long size = ois.getSize();
		if (size > 4096)
			size = 4096;
		ois.printRawContents(out, startAddress - ois.getBase().getAddress(),
				size);
		out.endSection();
	}

	/**
	 * Free space is the top of the stack minus the section base, and the percentage uses integer
	 * division. For example, with base 0x1000, size 65536 and top 0x5000, free is 16384 and the
	 * percentage is 25. Fewer than 512 free bytes also logs a medium observation.
	 */
	private void printStackUsage(IAnalysisReport out, OneImageThread oith,
			OneImageSection ois) {
		try {
			long top = oith.getTopOfStack();
			long free = top - ois.getBase().getAddress();

			out.startFormatSection("FORMAT_COLUMNS", "1 1");
			out.printField("Free bytes", free);
			out.printField("Free percent", free * 100 / ois.getSize());
			lowestFreeBytes = Math.min(lowestFreeBytes, free);
			lowestFreePercent = Math.min(lowestFreePercent, (int) (free * 100 / ois
					.getSize()));
			out.endSection();

			if (free < 512) {
				logMessage(IAnalyzerContext.LEVEL_DBDA_OBSERVATION_MEDIUM,
						"Thread is within less than 512 bytes of the end of the stack for thread: {0}", oith
								.getImageThread().getID(), out);
			}
			
		} catch (DTFJException e) {
			logExceptionMessage("stack usage", e, out);
		}
	}

	/**
	 * Treats startAddress as a frame-pointer slot: it reads the next frame pointer there and a
	 * return address one pointer further on. It follows the chain while each next pointer is
	 * non-zero, strictly higher and inside the section. The do-while prints at most 11 frames (0
	 * to 10) and returns the number printed. The walk section is opened only at the first valid
	 * frame, so a candidate that fails at once prints nothing, not even an abort line.
	 */
	private int checkWalkStack(IAnalysisReport out, OneImageSection ois,
			long startAddress) {
		int count = 0;

		int ptrSize = getContext().getCurrentProcess().getPointerSize();
		ImagePointer basePtr = ois.getBase();
		long base = basePtr.getAddress();
		// end is the inclusive last byte of the section.
		long end = base + ois.getSize() - 1;

		if (startAddress < base || startAddress > end)
			return 0;

		long curAddr = startAddress;
		do {
			long newAddr;
			long curIP;
			try {
				if (ptrSize <= 32) {
					// ptrSize is in bits, and (ptrSize + 7) / 8 converts it to bytes, giving 4 for
					// 32 and 8 for 64. The mask reads 32-bit values as unsigned.
					newAddr = 0xFFFFFFFFL & basePtr.getIntAt(curAddr - base);
					curIP = 0xFFFFFFFFL
							& basePtr.getIntAt(curAddr - base
									+ ((ptrSize + 7) / 8));
				} else {
					newAddr = basePtr.getLongAt(curAddr - base);
					curIP = basePtr.getLongAt(curAddr - base
							+ ((ptrSize + 7) / 8));
				}
			} catch (DTFJException e) {
				if (count > 0) {
					out.printLiteral("Aborting walk - exception "
							+ e.getLocalizedMessage());
				}
				break;
			}

			if (newAddr == 0) {
				if (count > 0) {
					out.printLiteral("Aborting walk - null next base pointer");
				}
				break;
			}

			// Requiring strictly rising addresses stops a loop in a cyclic chain before the frame
			// cap is reached.
			if (newAddr <= curAddr) {
				if (count > 0) {
					out
							.printLiteral("Aborting walk - next base pointer moving backward");
				}
				break;
			}

			if (newAddr < base || newAddr > end) {
				if (count > 0) {
					out
							.printLiteral("Aborting walk - next base pointer out of stack range");
				}
				break;
			}

			if (count == 0) {
				out.startSection("Attempting stack walk starting at "
						+ AddressFormatter.toHexString(startAddress));
			}
			out.startFormatSection("FORMAT_COLUMNS", "1 1 1");
			out.printField("Frame", count);
			out.printFieldHex("bp", curAddr);
			out.printFieldHex("ip", curIP);
			out.endSection();

			curAddr = newAddr;
		} while (++count <= 10);

		if (count > 0) {
			out.endSection();
		}
		return count;
	}

	/**
	 * Tries 200 candidate starts, every 4 bytes across 800 bytes from the chosen start. Each
	 * candidate that forms a valid chain prints its own section.
	 */
	private void printWalkStacks(IAnalysisReport out, OneImageThread oith,
			OneImageSection ois) {
		long start = findStackStart(oith, ois);

		for (int offset = 0; offset < 800; offset += 4) {
			checkWalkStack(out, ois, start + offset);
		}
	}

	/**
	 * Each register is checked only if SystemModel names it, and read failures are ignored without
	 * output. The variable esp is reused for the base pointer value.
	 */
	private void checkRegisters(IAnalysisReport out, OneImageThread oith,
			OneImageSection ois) {
		SystemModel mod = (SystemModel) getContext().loadAnalyzer(
				SystemModel.class.getName());
		long esp;

		if (mod.getStackPointerRegister() != null) {
			try {
				esp = oith.getRegisterValue(mod.getStackPointerRegister());

				if (!ois.isAddressInRange(esp)) {
					logMessage(
							IAnalyzerContext.LEVEL_DBDA_OBSERVATION_HIGH,
							"ESP register not pointing within the stack for thread: {0}", oith
									.getImageThread().getID(), out);
				}
			} catch (DTFJException e) {
			}
		}

		if (mod.getBasePointerRegister() != null) {
			try {
				esp = oith.getRegisterValue(mod.getBasePointerRegister());

				if (!ois.isAddressInRange(esp)) {
					logMessage(
							IAnalyzerContext.LEVEL_DBDA_OBSERVATION_HIGH,
							"EBP register not pointing within the stack for thread: {0}", oith
									.getImageThread().getID(), out);
				}
			} catch (DTFJException e) {
			}
		}
	}

	/**
	 * Returns the lower of the base and stack pointer registers among those that can be read and
	 * lie inside the section. An unreadable or out-of-range register counts as MAX_VALUE. For
	 * example, ebp 0x2000 and esp 0x1800 give 0x1800; with neither usable, the section base is
	 * returned.
	 */
	private long findStackStart(OneImageThread oith, OneImageSection ois) {
		SystemModel mod = (SystemModel) getContext().loadAnalyzer(
				SystemModel.class.getName());

		long ebp = Long.MAX_VALUE;
		long esp = Long.MAX_VALUE;

		if (mod.getBasePointerRegister() != null) {
			try {
				ebp = oith.getRegisterValue(mod.getBasePointerRegister());

				if (!ois.isAddressInRange(ebp))
					ebp = Long.MAX_VALUE;
			} catch (DTFJException e) {
			}
		}

		if (mod.getStackPointerRegister() != null) {
			try {
				esp = oith.getRegisterValue(mod.getStackPointerRegister());

				if (!ois.isAddressInRange(esp))
					esp = Long.MAX_VALUE;
			} catch (DTFJException e) {
			}
		}

		if (ebp < esp)
			return ebp;
		if (esp < Long.MAX_VALUE)
			return esp;

		return ois.getBase().getAddress();
	}
}
