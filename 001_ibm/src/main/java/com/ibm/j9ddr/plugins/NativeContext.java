/*
 * Gives plugins a native view of a dump: the DTFJ image, address space and process it was built
 * with, plus a property set that callers fill through getProperties and query with
 * hasPropertyBeenSet. The constructor decides once whether native libraries count as missing, and
 * hasMissingLibraries only reports that cached answer. A J9DDR process's memory ranges become
 * image sections. The same native element, with asid, process id and platform, is written either
 * as an XML string by toXML or through an OutputBuilder by the three-argument toString.
 */
package com.ibm.j9ddr.plugins;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageModule;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.j9ddr.corereaders.memory.IMemoryRange;
import com.ibm.j9ddr.corereaders.memory.IProcess;
import com.ibm.j9ddr.view.dtfj.image.J9DDRImageProcess;
import com.ibm.j9ddr.view.dtfj.image.J9DDRImageSection;
import com.ibm.java.diagnostics.core.NumberUtils;
import com.ibm.java.diagnostics.core.PluginUtilsXML;
import com.ibm.java.diagnostics.utils.OutputBuilder;
import com.ibm.java.diagnostics.utils.PluginContext;
import com.ibm.java.diagnostics.utils.commands.ICommand;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

public abstract class NativeContext extends PluginContext implements INativeContext {
	
	protected final ImageAddressSpace space;
	protected final ImageProcess proc;
	protected final Image image;
	/**
	 * Shared by every caller of getProperties; hasPropertyBeenSet reads its flags from here.
	 */
	protected final Properties props = new Properties();
	/**
	 * This class sets it only during construction and never resets it afterwards.
	 */
	protected boolean missingLibraries = false;
	
	public NativeContext(Image image, ImageAddressSpace space, ImageProcess proc) {
		this.proc = proc;
		this.space = space;
		this.image = image;
		
		// With no image there is nothing to inspect, so libraries count as missing without calling
		// setMissingLibraries.
		if (image == null) {
			missingLibraries = true;
		} else {
			setMissingLibraries();
		}
	}

	/**
	 * A property counts as set only when its value's string form parses as true, ignoring case:
	 * "TRUE" gives true, while "yes", "1" or an absent key give false.
	 */
	public boolean hasPropertyBeenSet(String propName) {

		if(getProperties().containsKey(propName)) {
			Object v = getProperties().get(propName);
			if(v == null) {
				return false;
			} else {
				return Boolean.parseBoolean(v.toString());
			}
		}
		
		return false;
	}
	
	public Image getImage() {
		return image;
	}
	
	public URI getSource() {
		return image.getSource();
	}
	
	public ImageAddressSpace getAddressSpace() {
		return space;
	}

	public ImageProcess getProcess() {
		return proc;
	}

	public Properties getProperties() {
		return props;
	}
	
	public void addGlobalCommand(ICommand command) {
		globalCommands.add(command);
	}
	
	private void setMissingLibraries() {
		
		try {
			String os = image.getSystemType().toLowerCase();
			// Other systems skip the check, so the flag keeps its false default.
			if (!(os.contains("linux") || os.contains("aix"))) {
				return;
			}
			
			/*
			 * On linux and aix the native libraries are reported as missing
			 * unless the process exposes at least one image module.
			 */
			missingLibraries = true;

			/*
			 * Without a process the libraries cannot be checked,
			 * so they stay reported as missing.
			 */
			if (proc == null) {
				return;
			}

			// Only the first entry is inspected; one ImageModule is enough to clear the flag.
			Iterator<?> modules = proc.getLibraries();
			if (!modules.hasNext()) {
				return;
			}
			
			Object obj = modules.next();
			if (!( obj instanceof ImageModule)) {
				return;
			}
			
			missingLibraries = false;
		} catch(DataUnavailable du) {
			logger.log(Level.FINE, "Warning : native libraries are not available for " + image.getSource().toString());
		} catch(Exception e) {
			logger.log(Level.FINE, "Error determining if native libraries are required for " + image.getSource().toString(), e);
		}
	}
	
	public boolean hasMissingLibraries() {
		return missingLibraries;
	}
	
	public Collection<ImageSection> getMemorySections() {
		
		/* only J9DDR processes expose their memory ranges, 
		 * otherwise return an empty collection
		 */
		if (proc instanceof J9DDRImageProcess) {
			// Each memory range becomes a section with the range's base address, name and size;
			// other process types get the immutable empty list below.
			IProcess iproc = ((J9DDRImageProcess)proc).getIProcess();
			ArrayList<ImageSection> sections = new ArrayList<ImageSection>();
			
			for(IMemoryRange range : iproc.getMemoryRanges()) {
				J9DDRImageSection isection = new J9DDRImageSection(iproc, range.getBaseAddress(), range.getName());
				isection.setSize(range.getSize());
				sections.add(isection);
			}
			
			return sections;
		}
		
		return Collections.emptyList();
	}
	
	public String toXML(String children, String peers) {
		StringBuilder data = new StringBuilder();
		
		try {
			// Read failures write a fixed message as the asid, so the element is always opened.
			data.append("<native asid=\"" + PluginUtilsXML.encode(getAddressSpace().getID()) + "\" ");
		} catch (DataUnavailable e) {
			data.append("<native asid=\"ASID not available\" ");
		} catch (CorruptDataException e) {
			data.append("<native asid=\"Corrupt ASID\" ");
		}
		
		if(getProcess() != null) {
			try {
				// A NumberFormatException is swallowed, which leaves the process attribute out
				// entirely.
				data.append("process=\"" + NumberUtils.toHexString(getProcess().getID()) + "\" ");
			} catch (NumberFormatException num) {
			} catch (DataUnavailable e) {
				data.append("process=\"Process id not available\" ");
			} catch (CorruptDataException e) {
				data.append("process=\"Corrupt process\" ");
			}
		}
		
		data.append(" >\n");
			
		data.append("<platform>");
		// The system type is joined with the pointer size, so Linux with 64 gives "Linux 64bit";
		// without a process only the system type is written.
		try {
			data.append(image.getSystemType());
			if(proc != null) {
				data.append(" ").append(proc.getPointerSize() + "bit");
			}	
		} catch (Exception e) {
			data.append("Unknown platform");
		}
		
		data.append("</platform>\n");
		
		// children land inside the native element, while peers are appended after its closing tag
		// as siblings.
		if(children != null) {
			data.append(children);
		}

		data.append("</native>\n");
		
		if(peers != null) {
			data.append(peers);
		}

		return data.toString();
	}
	
	public void toString(OutputBuilder ob) {
		toString(ob, null, null);
	}
	
	/**
	 * Builds the same structure as toXML; children are added as data inside native, and peers are
	 * merged after it closes.
	 */
	public void toString(OutputBuilder result, OutputBuilder children, OutputBuilder peers) {
		
		result.startContainer("native");
		
		try {
			result.addAttribute("asid", getAddressSpace().getID());
		} catch (DataUnavailable e) {
			result.addAttribute("asid", "ASID not available");
		} catch (CorruptDataException e) {
			result.addAttribute("asid", "Corrupt ASID");
		}
		
		if(getProcess() != null) {
			try {
				result.addAttribute("process", NumberUtils.toHexString(getProcess().getID()));
			} catch (NumberFormatException num) {
			} catch (DataUnavailable e) {
				result.addAttribute("process", "Process id not available");
			} catch (CorruptDataException e) {
				result.addAttribute("process", "Corrupt process");
			}
		}
		
		result.startContainer("platform");
		
		StringBuilder data = new StringBuilder();
		
		try {
			data.append(image.getSystemType());
			if(proc != null) {
				data.append(" ").append(proc.getPointerSize() + "bit");
			}	
		} catch (Exception e) {
			data.append("Unknown platform");
		}
		
		result.addData(data.toString());
		
		result.endContainer("platform");
		
		if(children != null) {
			result.addData(children);
		}

		result.endContainer("native");
		
		if(peers != null) {
			result.merge(peers);
		}
	}
}
