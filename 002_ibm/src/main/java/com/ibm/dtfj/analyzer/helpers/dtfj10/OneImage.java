/*
 * Reports on a DTFJ Image. setParent casts and stores the Image, then produceReport fills one
 * report with printCommon, host details and printRuntimes, in that order. Each host lookup that
 * throws DTFJException is logged into the report and the rest still prints.
 */
package com.ibm.dtfj.analyzer.helpers.dtfj10;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.Image;

import java.net.InetAddress;
import java.util.Iterator;

public class OneImage extends com.ibm.dtfj.analyzer.helpers.dtfj00.OneImage {
	// Keep hold of our parent
	private Image theImage = null;

	/*
	 * We start by using the setParent() mechanism to remember which Java Image we are looking at
	 */
	public void setParent(Object parent) {
		super.setParent(parent);
		theImage = (Image) parent;
	}
	
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(getParent());
		printCommon(out);
		printHostinfo(out);
		printRuntimes(out);
		return out;
	}
	protected void printHostinfo(IAnalysisReport out) {
		
		try {
			out.printField("Host Name", theImage.getHostName());
		} catch(DTFJException ex) {
			logExceptionMessage("Host Name", ex, out);
		}
		
		try {
			Iterator it = theImage.getIPAddresses();
			// An image with no IP addresses at all is logged as an UnexpectedNullException.
			// Otherwise each address is printed until getNextValidObject returns null.
			if(it.hasNext()) {
				InetAddress ip;
				while((ip = (InetAddress) getNextValidObject(it, "IP address", out)) != null) {
					out.printField("IP address", ip.toString());
				}
			} else {
				logExceptionMessage("IP addresses", new UnexpectedNullException(), out);
			}
		} catch(DTFJException ex) {
			logExceptionMessage("IP addresses", ex, out);
		}
	}
}
