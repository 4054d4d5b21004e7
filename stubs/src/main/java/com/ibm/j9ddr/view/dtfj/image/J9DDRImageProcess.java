/*
 * Stand-in for the DDR library's DTFJ view of a process (com.ibm.j9ddr.view.dtfj.image), which can't be had
 * here. A view made by open() answers the dump API's process calls from a process of the dump API stand-in, and
 * gives the DDR process (IProcess) whose memory ranges are the image sections of the process's address space.
 * Only the members that the callers use, beside the ImageProcess ones.
 */
package com.ibm.j9ddr.view.dtfj.image;

import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.j9ddr.corereaders.memory.IMemoryRange;
import com.ibm.j9ddr.corereaders.memory.IProcess;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A process read through DDR.
 */
public interface J9DDRImageProcess extends ImageProcess {

	/**
	 * @return the DDR process behind this view
	 */
	public IProcess getIProcess();

	/**
	 * Reads a process through DDR.
	 * @param space the address space the process lives in
	 * @param process the process as the dump API reads it
	 */
	public static J9DDRImageProcess open(final ImageAddressSpace space, final ImageProcess process) {
		final IProcess iprocess = new IProcess() {
			/** the address space's image sections; corrupt entries are left out */
			public Collection<? extends IMemoryRange> getMemoryRanges() {
				List<IMemoryRange> ranges = new ArrayList<IMemoryRange>();
				for (Iterator it = space.getImageSections(); it.hasNext();) {
					Object next = it.next();
					if (next instanceof ImageSection) {
						final ImageSection section = (ImageSection) next;
						ranges.add(new IMemoryRange() {
							public long getBaseAddress() {
								return section.getBaseAddress().getAddress();
							}

							public long getSize() {
								return section.getSize();
							}

							public String getName() {
								return section.getName();
							}
						});
					}
				}
				return ranges;
			}

			public ImagePointer getPointer(long address) {
				return space.getPointer(address);
			}
		};
		// getIProcess answers from the DDR process, every ImageProcess call from the dump API's process
		return (J9DDRImageProcess) Proxy.newProxyInstance(J9DDRImageProcess.class.getClassLoader(),
				new Class<?>[] { J9DDRImageProcess.class }, (proxy, method, args) -> {
					if (method.getName().equals("getIProcess")) { //$NON-NLS-1$
						return iprocess;
					}
					try {
						return method.invoke(process, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}
}
