/*
 * Models one Java stack frame location, filled in through setters from raw frame values and a
 * frame name string. setName splits the name into a file name and line number. getMethod resolves
 * the frame's method lazily from the method block address and caches it. It prefers an entry in
 * the runtime's JIT-compiled method map and otherwise builds a new method proxy. Callers must set
 * the name before calling getMethod, and the pc before calling hashCode, because those methods
 * read these fields without checking them.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.imp.JavaLocationEffigy;
import com.ibm.dtfj.sov.java.JavaLocationProxy;
import com.ibm.dtfj.sov.java.JavaMethodProxy;

import java.util.TreeMap;

/**
 * Implementation for sov JavaLocationProxy
 * 
 */
public class JavaLocationProxyImpl implements JavaLocationProxy {

	private long methodBlockAddress;

	private long pc;

	private long sp;

	private long args;

	private long vars;
	
	private String name;

	private String myFileName = "";

	private int myLineNumber = -1;

	private TreeMap compiledMethods;

	private ImagePointerProxy addressPointer;
	
	private AddressSpaceProxy context;

	private JavaMethodProxyImpl method=null;
	/**
	 * @param context
	 */
	public JavaLocationProxyImpl(AddressSpaceProxy context) {
		this.context = context;
		// Fetched once at construction; the map may be null, and getMethod handles that by always
		// building a fresh method proxy.
		this.compiledMethods = context.getJavaRuntimeProxy().getJITCompiledMethods();
	}


	/* (non-Javadoc)
	 * @see com.ibm.dtfj.sov.java.JavaLocationProxy#getAddress()
	 */
	public ImagePointerProxy getAddress() throws CorruptDataException{
		return addressPointer;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.sov.java.JavaLocationProxy#getLineNumber()
	 */
	public int getLineNumber() throws DataUnavailable, CorruptDataException {
		// -1 is the sentinel setName stores whenever the name carries no numeric line.
		if (myLineNumber == -1) {
			throw new DataUnavailable("line_no not available");
		}
		else {
			return myLineNumber;
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.sov.java.JavaLocationProxy#getFilename()
	 */
	public String getFilename() throws DataUnavailable, CorruptDataException {
		// Unknown file names come back as an empty string rather than as an exception.
		return myFileName;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.sov.java.JavaLocationProxy#getCompilationLevel()
	 */
	public int getCompilationLevel() throws CorruptDataException {
		// Resolves the method through getMethod, which caches it in the same field.
		method = (JavaMethodProxyImpl) getMethod();
		return method.getCompilationLevel();
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		if (name == null || name.equals("pseudo frame")) {
			return new String("pseudo frame");
		}
		else {
			return name;
		}
	}

	public JavaMethodProxy getMethod() throws CorruptDataException{
		try {
			// Pseudo frames never consult the compiled-method map; their method is built once and
			// then reused.
			if (name.equals("pseudo frame")) {
				if (method == null) {
					method = new JavaMethodProxyImpl(methodBlockAddress, context, name); 
				}
				return method;
			} 
			if (method != null) {
				// A cached method is reused only while it matches the current address; after setMb
				// changes the address, the method is resolved again. Map keys are decimal strings,
				// so address 4096 is looked up as "4096".
				if (methodBlockAddress != method.getAddress()) {
					if (compiledMethods != null) {
						method = (JavaMethodProxyImpl)compiledMethods.get(String.valueOf(methodBlockAddress));
						if (method == null) {
							method = new JavaMethodProxyImpl(methodBlockAddress, context, name); 
						}
					}
					else {
						method = new JavaMethodProxyImpl(methodBlockAddress, context, name); 
					}
				}
			}
			else {
				if (compiledMethods != null) {
					method = (JavaMethodProxyImpl)compiledMethods.get(String.valueOf(methodBlockAddress));
					if (method == null) {
						method = new JavaMethodProxyImpl(methodBlockAddress, context, name); 
					}
				}
				else {
					method = new JavaMethodProxyImpl(methodBlockAddress, context, name); 
				}
			}
		}
		catch(MemoryAccessException e) {
			// Building a method proxy reads image memory; a failed read is reported as corrupt
			// data at the failing pointer.
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}
		return (JavaMethodProxy)method;
	}

	/**
	 * @param mb
	 *            The mb to set.
	 */
	public void setMb(long mb) {
		this.methodBlockAddress = mb;
	}

	/**
	 * @param pc
	 *            The pc to set.
	 */
	public void setPc(long pc) {
		this.pc = pc;
		// The pc also becomes the location's address pointer, which getAddress, hashCode and
		// equals use.
		addressPointer = new ImagePointerProxy(pc, context);
	}

	/**
	 * @param sp
	 *            The sp to set.
	 */
	public void setSp(long sp) {
		this.sp = sp;
	}

	/**
	 * @param args
	 *            The args to set.
	 */
	public void setArgs(long args) {
		this.args = args;
	}

	/**
	 * @param vars
	 *            The vars to set.
	 */
	public void setVars(long vars) {
		this.vars = vars;
	}


	/* (non-Javadoc)
	 * @see com.ibm.dtfj.sov.java.JavaLocationProxy#getBasePointer()
	 */
	public ImagePointerProxy getBasePointer() {
		// Derived from sp, with a new pointer object on each call.
		return new ImagePointerProxy(sp, context);
	}

	public void setName(String name) {
		this.name = name;
        // Placeholder frame names carry no source position, so any earlier file and line are
        // cleared.
        if((name.equals("pseudo frame")) || (name.equals("__unknown__")) || (name.equals("empty frame") ) ) {
           myFileName = "";
           myLineNumber = -1;
        }else if(name.indexOf(58)>0) {
           myFileName = name.substring(name.indexOf(40)+1, name.indexOf(58));
           String linenumber = name.substring(name.indexOf(58)+1, name.indexOf(41));
           if(!linenumber.equals("Compiled method")){ 
              myLineNumber = Integer.parseInt(linenumber);
           }else{ 
              myLineNumber = -1;
           }
        }else{
           // Without a colon, the whole text between the parentheses becomes the file name, so
           // "Foo.bar(Foo.java)" gives "Foo.java".
           myFileName = name.substring(name.indexOf(40)+1, name.indexOf(41));
           myLineNumber = -1;
        }
    }
    /**
     * calculate a hash code using context & address
     */
    public int hashCode() {
        // The method is left out of the hash, so locations that equals treats as equal still share
        // a hash.
        return context.hashCode()^addressPointer.hashCode();
    }
    /**
     * Two JavaLocations are equal when their contexts, addresses and methods are equal.
     */
    public boolean equals(Object obj) {
        // Only JavaLocationEffigy wrappers can match; their inner proxies are compared on context,
        // address and method, with two null methods counting as equal.
        if (obj instanceof JavaLocationEffigy) {
            JavaLocationEffigy local = (JavaLocationEffigy)obj;
            if ((context.equals(((JavaLocationProxyImpl)local.getProxy()).context)) &&
                (addressPointer.equals(((JavaLocationProxyImpl)local.getProxy()).addressPointer)) &&
                (method == null ? ((JavaLocationProxyImpl)local.getProxy()).method == null : method.equals(((JavaLocationProxyImpl)local.getProxy()).method))) {
                return true;
            }
        }
        return false;
    }
	
}
