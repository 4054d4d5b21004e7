package com.ibm.dtfj.analyzer.helpers.sov;

import com.ibm.dtfj.analyzer.util.AddressFormatter;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageSection;

import java.util.Properties;

/**
 * SOV-specific ImageSection helper that can replace its section by one with a fixed-up base address and size.
 *
 */

public class OneImageSection extends com.ibm.dtfj.analyzer.helpers.OneImageSection {

	/**
	 * When size equals the base address, the base is kept and the section is stretched to
	 * Long.MAX_VALUE - base - 1. Otherwise the recorded base is taken as the end, and the base
	 * moves down by the size. For example, base 0x2000 with size 0x1000 becomes base 0x1000 with
	 * size 0x1000. All other queries go to the wrapped section.
	 */
	private class FixupImageSection implements ImageSection {

		ImageSection realImageSection;
		ImagePointer fixedBasedAddress;
		long fixedSize;
	
		FixupImageSection(ImageSection s) {
			realImageSection = s;
			long originalBase = realImageSection.getBaseAddress().getAddress();
			long originalSize = realImageSection.getSize();
			if (originalSize == originalBase) {
				fixedBasedAddress = realImageSection.getBaseAddress();
				fixedSize = Long.MAX_VALUE - originalBase -1;
			}
			else {
				fixedBasedAddress = realImageSection.getBaseAddress().add(-realImageSection.getSize());
				fixedSize = originalSize;
			}
		}

		public ImagePointer getBaseAddress() {
			return fixedBasedAddress;
		}
		
		public String getName() {
			return realImageSection.getName() + OneImageSection.this.fixupInfo;
		}
	
		public long getSize() {
			return fixedSize;
		}
	
		public boolean isExecutable() throws DataUnavailable {
			return realImageSection.isExecutable();
		}
	
		public boolean isReadOnly() throws DataUnavailable {
			return realImageSection.isReadOnly();
		}
	
		public boolean isShared() throws DataUnavailable {
			return realImageSection.isShared();
		}
		
		public Properties getProperties() {
			return realImageSection.getProperties();
		}
	
	}

	private boolean fixedUp = false;
	private String fixupInfo = null;
	
	/**
	 * <p>Replace the stored ImageSection by one with a "fixed-up" base address
	 */
    public synchronized void fixupImageSection() {
    	// This is idempotent, so repeated calls never wrap an already fixed-up section a second
    	// time.
    	if (fixedUp) {
    		return;
    	}
    	ImageSection original = (ImageSection)super.getParent();
    	ImageSection newImageSection = new FixupImageSection(original);
    	super.substituteParent(newImageSection);    	
    	fixedUp = true;
    	// Keeps the original base and size so that getName and setAnnotation can show the
    	// pre-fixup values.
    	fixupInfo = "  *fixed-up* (" 
    				+ AddressFormatter.toHexString(original.getBaseAddress().getAddress())
    				+ "/"
    				+ AddressFormatter.toHexString(original.getSize())
    				+ ")";
    }
    
	/**
	 * <p>Appends an explanation to the annotation before passing it to the superclass
	 * if the image section has been 'fixed up'.
	 * @param annotation A message expressing understanding of this ImageSection.
	 */
	public void setAnnotation(String annotation) {
		if (fixedUp) {
			super.setAnnotation(annotation + fixupInfo);
		}
		else {
			super.setAnnotation(annotation);
		}
	}
		
}
