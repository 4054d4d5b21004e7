/*
 * Stand-in for the DDR library's image section (com.ibm.j9ddr.view.dtfj.image), which can't be had here: an
 * image section made from a memory range of a DDR process. Only the members that the callers use; the
 * DDR process stand-in knows no access rights, so those are unavailable.
 */
package com.ibm.j9ddr.view.dtfj.image;

import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.j9ddr.corereaders.memory.IProcess;

import java.util.Properties;

/**
 * A section of a DDR process's memory.
 */
public class J9DDRImageSection implements ImageSection {

	private final ImagePointer base;
	private final String name;
	private long size;

	public J9DDRImageSection(IProcess process, long baseAddress, String name) {
		base = process.getPointer(baseAddress);
		this.name = name;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public ImagePointer getBaseAddress() {
		return base;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

	public boolean isExecutable() throws DataUnavailable {
		throw new DataUnavailable("The DDR process does not record access rights"); //$NON-NLS-1$
	}

	public boolean isReadOnly() throws DataUnavailable {
		throw new DataUnavailable("The DDR process does not record access rights"); //$NON-NLS-1$
	}

	public boolean isShared() throws DataUnavailable {
		throw new DataUnavailable("The DDR process does not record access rights"); //$NON-NLS-1$
	}

	public Properties getProperties() {
		return new Properties();
	}
}
