/*
 * Derives a key that identifies a dump object. buildIdentKey tests the object against a fixed list
 * of analyzer and DTFJ types and passes it to the matching handler. That handler returns a name,
 * an ID string or an ImagePointer, or the object itself when nothing better can be read. Wrappers
 * are resolved through their parent by calling buildIdentKey again. DTFJ read failures fall back
 * to the input object instead of propagating.
 */
package com.ibm.dtfj.analyzer.internal;

import com.ibm.dtfj.analyzer.ext.IAnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IWrapper;
import com.ibm.dtfj.analyzer.internal.analysisreport.SimpleAnalysisReport;
import com.ibm.dtfj.image.CorruptDataException;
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
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.java.JavaMonitor;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaStackFrame;
import com.ibm.dtfj.java.JavaThread;

import java.util.Iterator;

public class IdentityKeyHelper {


	/**
	 * Test order matters: an object of several listed types takes the first match. So a
	 * SimpleAnalysisReport stays as is even if it also implements a later type, and an IWrapper is
	 * handled before IAnalyzerBase. A null input matches nothing and comes back as null.
	 */
	public static Object buildIdentKey(Object refKey) {
		Object ret = null;
		try{
			if( refKey instanceof SimpleAnalysisReport ) ret = handleSimpleAnalysisReport( (SimpleAnalysisReport) refKey) ;
			else if( refKey instanceof IWrapper ) ret = handleIAnalyzerChild( (IWrapper) refKey) ;
			else if( refKey instanceof IAnalyzerBase ) ret = handleIAnalyzerBase( (IAnalyzerBase) refKey) ;
			else if( refKey instanceof JavaObject ) ret = handleJavaObject( (JavaObject) refKey) ;
			else if( refKey instanceof JavaClass ) ret = handleJavaClass( (JavaClass) refKey) ;
			else if( refKey instanceof ImageSection ) ret = handleImageSection( (ImageSection) refKey) ;
			else if( refKey instanceof JavaMonitor ) ret = handleJavaMonitor( (JavaMonitor) refKey) ;
			else if( refKey instanceof JavaThread ) ret = handleJavaThread( (JavaThread) refKey) ;
			else if( refKey instanceof JavaClassLoader ) ret = handleJavaClassLoader( (JavaClassLoader) refKey) ;
			else if( refKey instanceof JavaHeap ) ret = handleJavaHeap( (JavaHeap) refKey) ;
			else if( refKey instanceof JavaRuntime ) ret = handleJavaRuntime( (JavaRuntime) refKey) ;
			else if( refKey instanceof Image ) ret = handleImage( (Image) refKey) ;
			else if( refKey instanceof ImageModule ) ret = handleImageModule( (ImageModule) refKey) ;
			else if( refKey instanceof ImageProcess ) ret = handleImageProcess( (ImageProcess) refKey) ;
			else if( refKey instanceof ImageAddressSpace ) ret = handleImageAddressSpace( (ImageAddressSpace) refKey) ;
			else if( refKey instanceof ImageThread ) ret = handleImageThread( (ImageThread) refKey) ;
			else if( refKey instanceof ImageStackFrame ) ret = handleImageStackFrame( (ImageStackFrame) refKey) ;
			else if( refKey instanceof JavaStackFrame ) ret = handleJavaStackFrame( (JavaStackFrame) refKey) ;
			else if( refKey instanceof JavaMethod ) ret = handleJavaMethod( (JavaMethod) refKey) ;
			else if( refKey instanceof ImagePointer ) ret = handleImagePointer( (ImagePointer) refKey) ;
			else ret = refKey;
		}catch(DTFJException x){
			// A DTFJException that a handler lets through, such as one from getIdentityString,
			// makes the object its own key.
			return refKey;
		}

		// A handler result of null, such as a null name, also falls back to the object.
		if(ret!=null ) return ret;
		return refKey;
	}


	private static String handleIAnalyzerBase(IAnalyzerBase obj) {
		return obj.getName();
	}


	/**
	 * The wrapper's own identity string wins. Otherwise a base object directly under a JavaRuntime
	 * is keyed by its name, and any other wrapper takes its parent's key, recursing up the chain.
	 */
	private static Object handleIAnalyzerChild(IWrapper obj) throws DTFJException {
		String str = obj.getIdentityString();
		if (str != null) return str;

		final Object parent = obj.getParent();

		if(parent instanceof JavaRuntime && obj instanceof IAnalyzerBase){
			return ((IAnalyzerBase) obj).getName();
		}else{
			return buildIdentKey(obj.getParent());
		}
	}


	private static Object handleImage(Image obj) throws DTFJException{
		return obj;
	}


	/**
	 * Keyed by the base address of the first section, so address spaces whose first sections share
	 * a base share a key. With no sections, or a first element that is not an ImageSection, the
	 * space is its own key.
	 */
	private static Object handleImageAddressSpace(ImageAddressSpace obj) {
		final Iterator sections = obj.getImageSections();
		if(sections.hasNext()){
			final Object section = sections.next();
			if(section instanceof ImageSection) return handleImageSection((ImageSection) section);
		}
		return obj;
	}


	private static Object handleImageModule(ImageModule obj) {
		try{
			final String id = obj.getName();
			// An empty or unreadable name leaves the module as its own key.
			if(id!=null && id.length()>0) return id;
		}catch(CorruptDataException x){
			//ignore, return object on fall through
		}
		return obj;
	}


	private static Object handleImageProcess(ImageProcess obj) {
		try{
			final String id = obj.getID();
			if(id!=null && id.length()>0) return id;
		}catch(CorruptDataException x){
			//ignore, return object on fall through
		}catch(DataUnavailable x){
			//ignore, return object on fall through
		}
		return obj;
	}


	/**
	 * The pointer object itself is the key; each handler that resolves to an address routes
	 * through here.
	 */
	private static Object handleImagePointer(ImagePointer obj) {
		return obj;
	}


	private static Object handleImageSection(ImageSection obj) {
		return handleImagePointer(obj.getBaseAddress());
	}


	private static Object handleImageStackFrame(ImageStackFrame obj) {
		try{
			return handleImagePointer(obj.getBasePointer());
		}catch(CorruptDataException x){
			return obj;
		}
	}


	private static Object handleImageThread(ImageThread obj) {
		try{
			return obj.getID();
		}catch(CorruptDataException x){
		}catch(NullPointerException npe){ //getID may throw a NullPointerException; fall back to the object
		}
		return obj;
	}


	private static Object handleJavaClass(JavaClass obj) {
		return handleImagePointer(obj.getID());
	}


	/**
	 * Keyed by the address of the loader's Java object; without one, or if it cannot be read, the
	 * loader is its own key.
	 */
	private static Object handleJavaClassLoader(JavaClassLoader obj) {
		try{
			JavaObject jo = obj.getObject(); 
			if(jo==null) return obj;
			else return handleImagePointer(jo.getID());
		}catch(CorruptDataException x){
			//ignore and fall through
		}
		return obj;
	}


	private static Object handleJavaHeap(JavaHeap obj) {
		try{
			return obj.getName();
		}catch(NullPointerException npe){ //getName may throw a NullPointerException; fall back to the object
		}
		return obj;
	}


	private static Object handleJavaMonitor(JavaMonitor obj) {
		return handleImagePointer(obj.getID());
	}


	private static Object handleJavaObject(JavaObject obj) {
		return handleImagePointer(obj.getID());
	}


	private static Object handleJavaRuntime(JavaRuntime obj) {
		try {
			return handleImagePointer(obj.getJavaVM());
		} catch (CorruptDataException e) {
			// Ignore and fall through
		}
		return obj;
	}


	private static Object handleJavaStackFrame(JavaStackFrame obj) {
		try {
			return handleImagePointer(obj.getBasePointer());
		} catch (CorruptDataException e1) {
			//ignore and fall through
		}
		return obj;
	}


	/**
	 * With name "main" and native thread ID "42" the key is "main42". The name alone is used if
	 * the native thread is null or unavailable. A CorruptDataException from getName or from the
	 * native getID reaches the outer catch, so the JNIEnv pointer becomes the key, or the thread
	 * itself if that is also unreadable.
	 */
	private static Object handleJavaThread(JavaThread obj) {
		try {
			final String n = obj.getName();
			try {
				final ImageThread img = obj.getImageThread();
				if (img!=null) return n + img.getID() ;
			} catch (DataUnavailable e) {
				//ignore
			}
			return n;
		} catch (CorruptDataException e) {
			try {
				return handleImagePointer(obj.getJNIEnv());
			} catch (CorruptDataException e1) {
				// ignore and fall through
				return obj;
			}
		}
	}


	/**
	 * Keyed by name alone, so methods with the same name, in one class or in different classes,
	 * get equal keys.
	 */
	private static Object handleJavaMethod(JavaMethod obj) {
		try{
			return obj.getName();
		}catch(CorruptDataException x){
			return obj;
		}
	}

	private static Object handleSimpleAnalysisReport(SimpleAnalysisReport obj) {	return obj; }

}
