/*
 * Turns an object read from a DTFJ dump image into a short identity string by testing its runtime
 * type in a fixed order and handing it to one private formatter per type; an object that matches
 * no test falls back to its own toString. The formatters read names, IDs and addresses from the
 * object and render addresses through AddressFormatter.toHexString. Some of them nest: a monitor,
 * thread or class loader embeds the string of its Java object, and a wrapper with no identity
 * string of its own recurses into its parent. When a formatter throws DTFJException, the
 * two-argument entry point counts the failure in shared static state, logs it if a logger was
 * given and rethrows it, while the one-argument entry point returns a bracketed message instead.
 */
package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.ext.IAnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IWrapper;
import com.ibm.dtfj.analyzer.internal.ClassNameHelper;
import com.ibm.dtfj.analyzer.internal.analysisreport.SimpleAnalysisReport;
import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageModule;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.image.ImageStackFrame;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaLocation;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.java.JavaMonitor;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaStackFrame;
import com.ibm.dtfj.java.JavaThread;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class consolidates the code for handling identity strings into
 * one spot, dispatching on the type of the object. Several varieties of
 * missing data are reported as <code>DataUnavailable</code> errors.
 *
 */
public class IdentityStringHelper {
	/**
	 * Count of identity failures across every caller since the class was loaded; it is never
	 * reset, and its current value is appended to each failure message.
	 */
	private static long badIdentCount = 0l;
	
	/**
	 * Create a string using the identity of an object.
	 * @param refKey Object for which to create identity
	 * @param logger Logger to use for messages (possibly <code>null</code>)
	 * @return (hopefully non-<code>null</code>) Identity string
	 */
	public static String buildIdentString(Object refKey, Logger logger) throws DTFJException {
		try {
			// The order of these tests matters because an object implementing several of the types
			// is handled by the first match, so an IWrapper that is also an IAnalyzerBase gets its
			// wrapper identity rather than just its name.
			if (refKey instanceof SimpleAnalysisReport) return handleSimpleAnalysisReport((SimpleAnalysisReport) refKey);
			if (refKey instanceof IWrapper) return handleIAnalyzerChild((IWrapper) refKey, logger);
			if (refKey instanceof IAnalyzerBase) return handleIAnalyzerBase((IAnalyzerBase) refKey);
			if (refKey instanceof JavaObject) return handleJavaObject((JavaObject) refKey);
			if (refKey instanceof JavaClass) return handleJavaClass((JavaClass)refKey);
			if (refKey instanceof ImageSection) return handleImageSection((ImageSection)refKey);
			if (refKey instanceof JavaMonitor) return handleJavaMonitor((JavaMonitor)refKey);
			if (refKey instanceof JavaThread) return handleJavaThread((JavaThread)refKey);
			if (refKey instanceof JavaClassLoader) return handleJavaClassLoader((JavaClassLoader)refKey);
			if (refKey instanceof JavaHeap) return handleJavaHeap((JavaHeap)refKey);
			if (refKey instanceof JavaRuntime) return handleJavaRuntime((JavaRuntime)refKey);
			if (refKey instanceof Image) return handleImage((Image)refKey);
			if (refKey instanceof ImageModule) return handleImageModule((ImageModule)refKey);
			if (refKey instanceof ImageProcess) return handleImageProcess((ImageProcess)refKey);
			if (refKey instanceof ImageAddressSpace) return handleImageAddressSpace((ImageAddressSpace)refKey);
			if (refKey instanceof ImageThread) return handleImageThread((ImageThread)refKey);
			if (refKey instanceof ImageStackFrame) return handleImageStackFrame((ImageStackFrame)refKey);
			if (refKey instanceof JavaStackFrame) return handleJavaStackFrame((JavaStackFrame)refKey);
			if (refKey instanceof JavaMethod) return handleJavaMethod((JavaMethod) refKey);
			if (refKey instanceof ImagePointer) return handleImagePointer((ImagePointer)refKey);
			if (refKey instanceof CorruptData) return handleCorruptData((CorruptData)refKey);
			// Types with no dedicated formatter are logged at FINE only when a logger was passed,
			// and their own toString becomes the identity.
			if (logger != null) logger.log(Level.FINE, "Unknown reference type: {0}", refKey.toString());
			return refKey.toString();
		} catch(DTFJException e) {
			// The counter is incremented before the message is built, so the first failure reports
			// (1).
			badIdentCount ++;
			String msg = "Error getting identity string for "+refKey.toString()+"   ("+badIdentCount+")";
			// Logged twice: once with the parameterised text and once with the exception attached,
			// so the stack trace is kept.
			if (logger != null) {
				logger.log(Level.FINE, "Error getting identity string for {0}   ({1})",
						new Object[]{refKey.toString(), new Long(badIdentCount)});
				logger.log(Level.FINE, msg, e);
			}
			Exception ex = new DTFJException(msg);
			ex.initCause(e);
			throw e;
		}
	}
	
	/**
	 * Variant for callers that do not handle checked exceptions: nothing is logged, and a failure
	 * yields the exception's localized message wrapped in "[<" and ">]" instead of throwing.
	 */
	public static String buildIdentString(Object refKey) {
		try {
			return buildIdentString(refKey, null);
		} catch (DTFJException e) {
			return "[<" + e.getLocalizedMessage() + ">]";
		}
	}
	
	// --------------------------------------------------------------------------------------------
	// Private methods to handle actual work of creating identity strings for each type of object
	// --------------------------------------------------------------------------------------------
	private static String handleIAnalyzerBase(IAnalyzerBase obj) throws DTFJException {
		return obj.getName();
	}
	
	private static String handleIAnalyzerChild(IWrapper obj, Logger logger) throws DTFJException {
		StringBuffer buf = new StringBuffer();
		String str = obj.getIdentityString(); // this may return null
		if (str != null) {
			buf.append(str);
		} else {
			// With no identity string of its own, a wrapper whose parent is the JavaRuntime is
			// named by its own getName, which requires it to also be an IAnalyzerBase for the
			// cast; any other parent is identified through buildIdentString, so a failure for the
			// parent propagates to this caller.
			Object parent = obj.getParent();
			if (parent instanceof JavaRuntime) {
				buf.append(((IAnalyzerBase ) obj).getName());
			} else {
				buf.append(buildIdentString(obj.getParent(), logger));
			}
	    }
		return buf.toString();
	}
	
	private static String handleImage(Image obj) throws DTFJException {
		// Fixed text; the Image argument is not read.
		StringBuffer buf = new StringBuffer();
		buf.append("Image: (no identity)");
		return buf.toString();
	}

	private static String handleImageAddressSpace(ImageAddressSpace obj) throws DTFJException {
		// A toString that is more than the Object default is preferred over the fixed placeholder.
		String ret = nonDefaultToString(obj);
		if (ret != null) return ret;
		StringBuffer buf = new StringBuffer();
		buf.append("AddressSpace: (no identity)");
		return buf.toString();
	}

	/**
	 * Determine whether an object's implementation of <code>toString</code>
	 * returns a String which is more than the default.
	 * @param obj
	 * @return <code>obj.toString()</code> if <code>obj</code> if <code>obj.toString()</code>
	 * returns something "sensible", <code>null</code> otherwise.
	 **/
	private static String nonDefaultToString(Object obj) {
		// Object's default toString is the class name, '@' and a hash code, so a result with that
		// prefix is treated as uninformative: a class a.B without an override gives something like
		// "a.B@1f2e", which starts with "a.B@" and yields null.
		String info = obj.toString();
		String prefix = obj.getClass().getName() +"@";
		if (! info.startsWith(prefix)) return info;
		return null;
	}
	
	private static String handleImageModule(ImageModule obj) throws DTFJException {
		StringBuffer buf = new StringBuffer();
		String name = obj.getName();
		if (name != null) {
			buf.append(name);
		} else {
			throw new DataUnavailable("Module name is null");
		}
		
		return buf.toString();
	}

	private static String handleImageProcess(ImageProcess obj) throws DTFJException {
		StringBuffer buf = new StringBuffer();
		buf.append("PID:");
		String ID = obj.getID();
		// An empty process ID is rejected just like a null one.
		if ((ID == null) || (ID.length() == 0)) {
			throw new DataUnavailable("Process ID is null");
		} else {
			buf.append(ID);
		}
		
		return buf.toString();
	}
	
	private static String handleImagePointer(ImagePointer obj) throws DTFJException {
		StringBuffer buf = new StringBuffer();
		long addr = obj.getAddress();
		buf.append(AddressFormatter.toHexString(addr));
		return buf.toString();
	}
	
	private static String handleImageSection(ImageSection obj) throws DTFJException {
		StringBuffer buf = new StringBuffer();
		// The end address is inclusive: start 0x1000 with size 0x100 prints 0x1000-0x10FF, while a
		// size of zero or less prints the start address twice.
		long start = obj.getBaseAddress().getAddress();
		long size = obj.getSize();
		buf.append(AddressFormatter.toHexString(start));
		buf.append("-");
		if (size > 0) {
			buf.append(AddressFormatter.toHexString(start+size - 1));
		} else {
			buf.append(AddressFormatter.toHexString(start));
		}
		buf.append("  (");
		// Sizes under 1024 are shown in bytes, larger ones in whole KB rounded down, so 1536
		// prints "1 KB".
		if (size < 1024) {
			buf.append(size);
			buf.append(" bytes");
		} else {
			buf.append(size / 1024);
			buf.append(" KB");
		}
		buf.append(")   \"");
		buf.append(obj.getName());
		buf.append("\"");
		
		return buf.toString();
	}

	private static String handleImageStackFrame(ImageStackFrame obj) throws DTFJException {
		StringBuffer buf = new StringBuffer();
		buf.append("ip=");
		// The instruction pointer comes from the procedure address and the stack pointer from the
		// base pointer, followed by the procedure name.
		buf.append(AddressFormatter.toHexString(obj.getProcedureAddress().getAddress()));
		buf.append("/");
		buf.append("sp=");
		buf.append(AddressFormatter.toHexString(obj.getBasePointer().getAddress()));
		buf.append(":  ");
		buf.append(obj.getProcedureName());
		return buf.toString();
	}
	
	private static String handleImageThread(ImageThread obj) throws DTFJException {
		StringBuffer buf = new StringBuffer();
		buf.append(obj.getID());
		return buf.toString();
	}

	private static String handleJavaClass(JavaClass obj) throws DTFJException {
		StringBuffer buf = new StringBuffer();
		buf.append("class(");
		buf.append(ClassNameHelper.makeCanonicalName(obj.getName()));
		buf.append("@@");
		ImagePointer clsid = obj.getID();
		// A missing class ID is printed as address 0 rather than raising DataUnavailable.
		buf.append(AddressFormatter.toHexString(clsid == null ? 0 : clsid.getAddress()));
		buf.append(")");
		return buf.toString();
	}

	private static String handleJavaClassLoader(JavaClassLoader obj) throws DTFJException {
		StringBuffer buf = new StringBuffer();
		JavaObject jo = obj.getObject();
		if (jo != null) {
			ImagePointer id = jo.getID();
			// Only a loader whose Java object has a nonzero address is shown as that object; every
			// other loader gets the fixed placeholder.
			if (id != null && id.getAddress() != 0) {
				buf.append(handleJavaObject(jo));
				return buf.toString();
			}
		}
		buf.append("???@00000000");
		return buf.toString();
	}

	private static String handleJavaHeap(JavaHeap obj) throws DTFJException {
		StringBuffer buf = new StringBuffer();
		buf.append(obj.getName());
		return buf.toString();
	}
	
	private static String handleJavaMonitor(JavaMonitor obj) throws DTFJException {
		StringBuffer buf = new StringBuffer();
		String name = obj.getName();
		// A null monitor name is shown as "(no name)" instead of failing; a monitor with no Java
		// object is reported as a raw monitor.
		buf.append(name == null ? "(no name)" : name);
		buf.append("  ID=");
		buf.append(AddressFormatter.toHexString(obj.getID().getAddress()));
		buf.append("  (");
		JavaObject locked = obj.getObject();
		if (null != locked) {
			buf.append(handleJavaObject(locked));
		} else {
			buf.append("(Raw monitor - no Java object)");
		}
		buf.append(")");
		return buf.toString();
	}

	private static String handleJavaObject(JavaObject obj) throws DTFJException {
		// Produces canonical class name, "@", then the hex object address; an object without a
		// class raises DataUnavailable, which the public entry point counts and rethrows.
		StringBuffer buf = new StringBuffer();
		JavaClass cls = obj.getJavaClass();
		if (cls == null) { 
			throw new DataUnavailable("Class of object is null"); 
		}
		else {
			buf.append(ClassNameHelper.makeCanonicalName(cls.getName()));
			buf.append("@");
			buf.append(AddressFormatter.toHexString(obj.getID().getAddress()));
		}
		return buf.toString();
	}

	private static String handleJavaRuntime(JavaRuntime obj) throws DTFJException {
		StringBuffer buf = new StringBuffer();
		buf.append("JavaVM@");
		buf.append(AddressFormatter.toHexString(obj.getJavaVM().getAddress()));
		return buf.toString();
	}

	private static String handleJavaStackFrame(JavaStackFrame obj) throws DTFJException {
		StringBuffer buf = new StringBuffer();
		JavaLocation loc = null;
		// A failure reading the location is swallowed so the frame still gets a string with
		// "(error)" in both the ip and location positions; a failure reading the base pointer is
		// not caught here.
		try {
			loc = obj.getLocation();
		} catch(DTFJException e) {
			// ignore - assume no location
			loc = null;
		}
		buf.append("ip=");
		if (loc != null) {
			buf.append(AddressFormatter.toHexString(loc.getAddress().getAddress()));
		} else {
			buf.append("(error)");
		}
		buf.append("/");
		buf.append("sp=");
		buf.append(AddressFormatter.toHexString(obj.getBasePointer().getAddress()));
		buf.append(": ");
		if (loc != null) {
			buf.append(loc.toString());
		} else {
			buf.append("(error)");
		}
		return buf.toString();
	}

	private static String handleJavaThread(JavaThread obj) throws DTFJException {
		// Both the thread name and its Java object are required, giving "name (class@address)";
		// either one missing raises DataUnavailable.
		StringBuffer buf = new StringBuffer();
		String name = obj.getName();
		if (name != null) {
			buf.append(name);
		} else {
			throw new DataUnavailable("Thread name is null"); 
		}
		buf.append(" (");
		JavaObject thobj = obj.getObject();
		if (thobj != null) { 
			buf.append(handleJavaObject(thobj)); 
		} else {
			throw new DataUnavailable("Thread object is null"); 
		}
		buf.append(")");
		
		return buf.toString();
	}
	
	private static String handleJavaMethod(JavaMethod obj) throws DTFJException {
		// Builds "Class.method signature" and requires the declaring class, its canonical name,
		// the method name and the signature all to be non-null, raising DataUnavailable for the
		// first one missing.
		StringBuffer buf = new StringBuffer();
		JavaClass cls = obj.getDeclaringClass();
		if (cls != null) { 
			String className = ClassNameHelper.makeCanonicalName(cls.getName());
			if (className != null) {
				buf.append(className);
			} else {
				throw new DataUnavailable("Method declaring class name is null"); 
			}
		} else {
			throw new DataUnavailable("Method declaring class is null"); 
		}
		buf.append(".");
		String methodName = obj.getName();
		if (methodName != null) {
			buf.append(methodName);
		} else {
			throw new DataUnavailable("Method name is null"); 
		}
		buf.append(" ");
		String sig = obj.getSignature();
		if (sig != null) {
			buf.append(sig);
		} else {
			throw new DataUnavailable("Method signature is null"); 
		}
		return buf.toString();
	}

	private static String handleSimpleAnalysisReport(SimpleAnalysisReport obj) throws DTFJException {
		return obj.getIdentString();
	}
	
	private static String handleCorruptData(CorruptData obj) {
		// The only formatter that never throws: it produces "[<data corrupted: text  @address>]",
		// printing "null" when the corrupt data carries no address.
		StringBuffer buf = new StringBuffer();
		buf.append("[<data corrupted: ");
		String msg = obj.toString();
		if (msg != null) {
			buf.append(msg+"  ");
		}
		buf.append("@");
		ImagePointer addr = obj.getAddress();
		if (addr != null) {
			buf.append(AddressFormatter.toHexString(addr.getAddress()));
		} else {
			buf.append("null");
		}
		buf.append(">]");
		return buf.toString();
	}

}
