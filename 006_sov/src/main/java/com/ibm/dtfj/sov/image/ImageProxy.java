package com.ibm.dtfj.sov.image;

/**
 * The image behind an ImageEffigy.
 */
public interface ImageProxy {

	/**
	 * The C type definitions carried by the image: a zip archive whose "jvmdcf" entries are
	 * JVMSYMS symbol files, or null when the image holds none.
	 */
	public byte[] getCTypedefs();
}
