package com.ibm.dtfj.plugins;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.j9ddr.plugins.NativeContext;
import com.ibm.java.diagnostics.utils.ISubContext;
import com.ibm.java.diagnostics.utils.OutputBuilder;
import com.ibm.java.diagnostics.utils.SubContext;
import com.ibm.java.diagnostics.utils.commands.BaseCommand;
import com.ibm.java.diagnostics.utils.plugins.PluginConfig;
import com.ibm.java.diagnostics.utils.plugins.PluginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** This class encapsulates a DTFJ native context. Such a
 * context ties together the various important components of a native
 * context. These are:
 * <ul>
 * <li>The Image
 * <li>The image address space
 * <li>The image process
 * <li>The Java runtime
 * <li>The Java version (major/minor)
 * </ul>
 *
 */
public class DTFJContext extends NativeContext implements IDTFJContext {
	
	private final JavaRuntime rt;
	private final int major;
	private final int minor;
	private final String apiLevel;
	private final boolean hasImage;
	private DTFJPluginManager manager;
	/**
	 * Null until a tenant is added or getSubContexts() is called.
	 */
	private List<TenantSubContext> tenantSubContexts = null;
	private String description = null;

	/**
	 * Construct a new DTFJ context
	 * @param maj The major version of Java
	 * @param min The minor version of Java
	 * @param image The image
	 * @param space The image address space
	 * @param proc The image process
	 * @param rt The JRE
	 */
	public DTFJContext(int maj, int min, Image image, ImageAddressSpace space, ImageProcess proc, JavaRuntime rt) {
		super(image,space,proc);
		this.rt = rt;
		major = maj;
		minor = min;
		hasImage = (image != null);
		// For example, maj 1 and min 8 give "1.8", which is passed to the plugin manager when
		// listing plugins.
		apiLevel = String.format("%d.%d", maj, min); //$NON-NLS-1$
		// props comes from NativeContext; every DTFJ context carries extract.mode set to true.
		props.setProperty("extract.mode", "true"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public int getMajorVersion() {
		return major;
	}

	@Override
	public int getMinorVersion() {
		return minor;
	}

	@Override
	public JavaRuntime getRuntime() {
		return rt;
	}
	
	private int numTenants() { 
		if (tenantSubContexts == null) {
			return 0;
		} else {
			return tenantSubContexts.size();
		}
	}

	@Override
	public List<? extends SubContext> getSubContexts() {
		if (tenantSubContexts == null) {
			tenantSubContexts = Collections.emptyList();
		}
		return tenantSubContexts;
	}
	
	public ISubContext getSelectedSubContext() {
		// get any selected tenant id 
		Integer selectedSubContextId =  ((Integer)getProperties().get("subcontext")); //$NON-NLS-1$
		if (selectedSubContextId == null) {
			return null;
		} else {
			// The property holds a list index; addTenantContext gives each tenant its list
			// position as its ID, so index and ID agree.
			return tenantSubContexts.get(selectedSubContextId);
		}
	}
	
	/**
	 * Add a context / tenant to the main context.
	 */
	public void addTenantContext(long address) {
		if (tenantSubContexts == null) { // create
			tenantSubContexts = new ArrayList<TenantSubContext> ();
		}
		// The ID is the size before adding, so tenants are numbered 0, 1, 2 in order of addition.
		tenantSubContexts.add(new TenantSubContext(address, tenantSubContexts.size(), this));
	}


	public void initManager(PluginManager mgr) {
		// Must run before getPluginList, which uses manager.
		this.manager = new DTFJPluginManager(mgr);
		addListeners(mgr,"com.ibm.java.diagnostics.plugins.listener",getClass().getClassLoader()); //$NON-NLS-1$
	}

	public List<PluginConfig> getPluginList() {
		// Passes whether an image and a runtime are present so plugins can be matched against this
		// context.
		return manager.getPlugins(this.apiLevel, hasImage, rt != null);
	}

	@Override
	public boolean equals(Object other) {
		if ((other == null) || !(other instanceof DTFJContext)) {
			return false;
		} else {
			// Contexts are equal when their runtimes are equal; hashCode follows the same rule.
			return ((DTFJContext) other).rt.equals(rt);
		}
	}

	@Override
	public int hashCode() {
		return rt.hashCode();
	}

	@Override
	public String toString() {
		// The one-line form is built on first use and reused after that.
		if (description == null) {
			description = toString(true);
		}
		return description;
	}

	public String toString(boolean matchColons) {

		StringBuilder sb = new StringBuilder();

		try {
			if (rt == null) {
				sb.append("No JRE"); //$NON-NLS-1$
			}
			else {
				String version = rt.getVersion();
				// The multi-line form puts each trimmed version line on a new line after two tabs;
				// the one-line form keeps only the trimmed first line.
				if (!matchColons) {
					String[] lines = version.split("\n"); //$NON-NLS-1$
					for (String line : lines) {
						sb.append("\n\t\t" + line.trim()); //$NON-NLS-1$
					}
				}
				else {
					// get the first line
					int newline = version.indexOf("\n"); //$NON-NLS-1$
					String result = null;
					if (newline == -1) {
						// An empty version string gets a placeholder so the description is never
						// blank.
						if (version.length() == 0) {
							result = "[cannot determine JRE level]"; //$NON-NLS-1$
						} else {
							result = version;
						}
					} else {
						result = version.substring(0, newline).trim();
					}
					sb.append(result);
				}
			}
		}
		catch(CorruptDataException e) {
			sb.append("<corrupt Java runtime>"); //$NON-NLS-1$
		}
		catch(Exception ex){
			// Any other failure is shown inline rather than thrown, so describing a context never
			// fails.
			sb.append("<error : " + ex.getMessage() + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		return sb.toString();
	}

	public String toXML(String childrenXML, String peersXML) {

		StringBuilder ret = new StringBuilder();
		// The attribute value is written by whichever branch runs: "false" when the version is
		// readable, "true" when it is not.
		ret.append("<jvm corrupt=\""); //$NON-NLS-1$

		try {
			String version = BaseCommand.encode(getRuntime().getVersion());
			ret.append("false\">\n"); //$NON-NLS-1$
			ret.append("<version>"); //$NON-NLS-1$
			ret.append(version);
			ret.append("</version>\n"); //$NON-NLS-1$

			try {
				ret.append("<id>"); //$NON-NLS-1$
				long address = getRuntime().getJavaVM().getAddress();
				String id = Long.toHexString(address);
				ret.append(id);
			}
			catch(CorruptDataException e) {
				// An unreadable VM address is written as "0" while the runtime still counts as not
				// corrupt.
				ret.append("0"); //$NON-NLS-1$
			}

			ret.append("</id>\n"); //$NON-NLS-1$
		}
		catch(CorruptDataException e) {
			// When the version cannot be read, neither the version nor the id element is written.
			ret.append("true\" >\n"); //$NON-NLS-1$
		}
		
		// if there are any tenants, add data on these too
		if (numTenants() > 0) {
			// Tenant IDs restart at 0 in list order, matching the IDs from addTenantContext;
			// addresses are written in decimal, unlike the hex VM id.
			int id = 0;
			for (TenantSubContext tenantSubContext : tenantSubContexts) {
				ret.append("<tenant>\n"); //$NON-NLS-1$
				ret.append("<id>");	//$NON-NLS-1$
				ret.append(id++);
				ret.append("</id>\n"); //$NON-NLS-1$
				ret.append("<address>"); //$NON-NLS-1$
				ret.append(tenantSubContext.getTenantContextAddr());
				ret.append("</address>\n"); //$NON-NLS-1$
				ret.append("</tenant>\n"); //$NON-NLS-1$
			}
		}

		// Children go inside the jvm element; peers go after its closing tag as siblings.
		if(childrenXML != null) ret.append(childrenXML);

		ret.append("</jvm>\n"); //$NON-NLS-1$

		if(peersXML != null) ret.append(peersXML);
		return ret.toString();
	}
	
	/**
	 * The explicit super call runs NativeContext's version, not the override below.
	 */
	public void toString(OutputBuilder builder) {
		// delegate to the three-argument form of NativeContext
		super.toString(builder, null, null);
	}

	@Override
	public void toString(OutputBuilder builder, OutputBuilder children, OutputBuilder peers) {

		builder.startContainer("jvm"); //$NON-NLS-1$

		try {
			String version = BaseCommand.encode(getRuntime().getVersion());
			builder.addAttribute("corrupt", "false"); //$NON-NLS-1$ //$NON-NLS-2$
			builder.startContainer("version"); //$NON-NLS-1$
			builder.addData(version);
			builder.endContainer("version"); //$NON-NLS-1$

			builder.startContainer("id"); //$NON-NLS-1$
			try {
				long address = getRuntime().getJavaVM().getAddress();
				String id = Long.toHexString(address);
				builder.addData(id);
			}
			catch(CorruptDataException e) {
				builder.addData("0"); //$NON-NLS-1$
			}
			builder.endContainer("id"); //$NON-NLS-1$
		}
		catch(CorruptDataException e) {
			builder.addAttribute("corrupt", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// if there are any tenants, add data on these too
		if (numTenants() > 0) {
			int id = 0;
			for (TenantSubContext tenantSubContext : tenantSubContexts) {
				builder.startContainer("tenant");	//$NON-NLS-1$
				builder.startContainer("id"); //$NON-NLS-1$
				builder.addData(Long.toString(id++));
				builder.endContainer("id"); //$NON-NLS-1$
				builder.startContainer("address"); //$NON-NLS-1$
				// Written in decimal, like the XML form.
				builder.addData(Long.toString(tenantSubContext.getTenantContextAddr()));
				builder.endContainer("address"); //$NON-NLS-1$
				builder.endContainer("tenant"); //$NON-NLS-1$
			}
		}

		if (children != null) builder.merge(children);

		builder.endContainer("jvm"); //$NON-NLS-1$

		if (peers != null) builder.merge(peers);
		
	}

}
