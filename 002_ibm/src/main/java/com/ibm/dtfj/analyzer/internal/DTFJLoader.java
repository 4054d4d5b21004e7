/*
 * Class loader that defines classes from the bytes of one jar. Names under java., javax. and
 * org.xml., and classes the DTFJInterface jar contains, go straight to the loader that loaded
 * DTFJLoader itself. Other names are looked up in this jar first and delegated only if absent.
 * tryLoadClass caches each class it defines in cached. The first class from each package also
 * defines a Package from manifest attributes, recorded in packages. Both maps are updated while
 * holding the cached lock.
 */
package com.ibm.dtfj.analyzer.internal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DTFJLoader extends ClassLoader {
    private JarFile jar;
    private DTFJInterface ifLdr;
    private Hashtable cached;
    private HashMap packages;
    private Manifest manifest;
    private Logger logger;

    DTFJLoader(File name, DTFJInterface ifLdr) {
	this(name, ifLdr, null);
    }

    DTFJLoader(File name, DTFJInterface ifLdr, Logger log) {
	this.ifLdr = ifLdr;

	cached = new Hashtable();
	packages = new HashMap();

	// Logger is set only after the jar opens, so a failed open leaves logging off. It also leaves
	// jar null, and tryLoadClass then fails inside its try and throws ClassNotFoundException.
	try {
	    jar = new JarFile(name);

            try {
                manifest = jar.getManifest();
            }
            catch(IOException ex) {
		manifest = null;
            }

	    logger = log;
	}
	catch(IOException e) {
	    e.printStackTrace();
	}
    }

    /**
     * "com/x/Y.class" gives "com.x"; an entry without a slash, or with only a leading one, has no
     * package and gives null.
     */
    private String entry2package(String name) {
	int index = name.lastIndexOf('/');

	if (index > 0) {
	    return(name.substring(0, index).replace('/','.'));
	}
	else {
	    return null;
	}
    }


    /**
     * Uses the loader that loaded this class, not getParent(), which the implicit no-argument
     * super constructor set to the system class loader.
     */
    protected Class loadFromSuperclass(String name) throws ClassNotFoundException {
	ClassLoader ldr = getClass().getClassLoader();
	if (logger != null) {
	    logger.log(Level.FINEST, "delegate 1 <{0}>", name);
	}
	return ldr.loadClass(name);
    }

    public Class loadClass(String name) throws ClassNotFoundException {
	if (logger != null) {
	    logger.log(Level.FINEST, "load <{0}>", name);
	}
	// Classes of known java namespaces and of the interface jar are delegated
	// immediately. Any other class is first looked up in this jar, and
	// delegated only if it is not found there.

	if (name.startsWith("java.") || name.startsWith("javax.") 
	    || name.startsWith("org.xml.")
	    || ifLdr.contains(name)) {
	    if (logger != null) {
		logger.log(Level.FINEST, "delegate 1 <{0}>", name);
	    }
	    return loadFromSuperclass(name);
	}
	else {
	    // Null means only that the jar has no such entry; read or define failures throw, skipping
	    // the delegation below.
	    Class found = tryLoadClass(name);
	    if (found != null) {
		return found;
	    }
	    else {
		if (logger != null) {
		    logger.log(Level.FINEST, "delegate 2 <{0}>", name);
		}
		return loadFromSuperclass(name);
	    }
	}
    }

    public Class tryLoadClass(String name) throws ClassNotFoundException {
	Class found = null;

	if (logger != null) {
	    logger.log(Level.FINEST, "tryLoadClass {0}", name);
	}
	// a classloader do not unload, the classes are only garbage collected
	// if the classloader is unreachable. So it is safe to keep
	// all loaded class and only release references at the end when the
	// classloader itself become unreachable.

	synchronized(cached) {
	    found = (Class) cached.get(name);
	    if (found != null) {
		if (logger != null) {
		    logger.log(Level.FINEST, "already loaded <{0}>", name);
		}
		return found;
	    }
	}

	String fname = name.replace('.', '/') + ".class";

	try {
	    JarEntry ent = jar.getJarEntry(fname);
	    if (ent != null) {
		if (logger != null) {
		    logger.log(Level.FINEST, "found in jar <{0}>", fname);
		}

		// for each entry there is a package, build it only once
		synchronized(cached) {
		    // Holding the lock keeps two threads from both missing the package in the map and
		    // calling definePackage twice, which throws for a duplicate name.
		    buildPackage(ent);
		}

		InputStream stream = jar.getInputStream(ent);

		// Reads the entry in 1000-byte chunks, growing clsData by copying; the loop stops when
		// read returns 0 or -1.
		byte[] clsData = new byte[0];
		byte buf[] = new byte[1000];
		int len = 0;

		try {
		do {
		    len = stream.read(buf);
		    if (len > 0) {
			byte temp[] = new byte[clsData.length + len];
			System.arraycopy(clsData, 0, temp, 0, clsData.length);
			System.arraycopy(buf, 0, temp, clsData.length, len);
			clsData = temp;
		    }
		} while(len > 0);
		}
		finally {
		    stream.close();
		}

		synchronized(cached) {
		    // Another thread may have defined this class while the bytes were read outside the
		    // lock; reusing its result avoids a second defineClass, which throws LinkageError for
		    // a duplicate.
		    Class prior = (Class) cached.get(name);
		    if (prior != null) {
			return prior;
		    }
		    found = defineClass(name, clsData, 0, clsData.length);
		    if (found == null) {
			throw new ClassNotFoundException("failed to define class : " + name);
		    }
		    cached.put(name, found);
		}
		return found;
	    }
	    return null;
	}
	catch(Exception e) {
	    // Every failure here, including the define failure just above, is rethrown with this
	    // message and without its cause.
	    throw new ClassNotFoundException("failed to load class : " + name);
	}
    }

    private void buildPackage(JarEntry ent) {
	String pkgname = entry2package(ent.getName());
	if ((pkgname == null) || packages.containsKey(pkgname)) {
	    // nothing to do, either because no package or already there
	    return;
	}

	String specTitle = null;
	String specVersion = null;
	String specVendor = null;
	String implTitle = null;
	String implVersion = null;
	String implVendor = null;


	// there are multiple way to accessing attributes

	Attributes attr = null;

	if (manifest != null) {
	    attr = manifest.getMainAttributes();
	}

	// try first jar level

	if (attr != null) {
	    specTitle = attr.getValue(Attributes.Name.SPECIFICATION_TITLE);
	    specVersion = attr.getValue(Attributes.Name.SPECIFICATION_VERSION);
	    specVendor = attr.getValue(Attributes.Name.SPECIFICATION_VENDOR);
	    implTitle = attr.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
	    implVersion = attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
	    implVendor = attr.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
	}

	// try second, the local entry (Java Class)

	try {
	    // When the entry has its own manifest section, these values replace all six jar-level
	    // ones, including with null for attributes that section lacks.
	    attr = ent.getAttributes();
	}
	catch(IOException e) {
	    attr = null;
	}

	if (attr != null) {
	    specTitle = attr.getValue(Attributes.Name.SPECIFICATION_TITLE);
	    specVersion = attr.getValue(Attributes.Name.SPECIFICATION_VERSION);
	    specVendor = attr.getValue(Attributes.Name.SPECIFICATION_VENDOR);
	    implTitle = attr.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
	    implVersion = attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
	    implVendor = attr.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
	}

	packages.put(pkgname,
		     definePackage(pkgname,
				   specTitle,
				   specVersion,
				   specVendor,
				   implTitle,
				   implVersion,
				   implVendor,
				   null));
    }

    /**
     * Answers only from packages this loader defined, never from parent loaders.
     */
    protected Package getPackage(String name) {
	return (Package)packages.get(name);
    }

    protected Package[] getPackages() {
	return (Package[])packages.values().toArray(new Package[0]);
    } 

    protected URL findResource(String name) {
	throw new RuntimeException("JarLoader.findResource " + name);
    }

    public String toString() {
	return("JarLoader(" + hashCode() + ")");
    }

    public String showParents() {
	StringBuffer buf = new StringBuffer();

	ClassLoader c = this;
	while(c != null) {
	    buf.append("Loader:" + c + ",");
	    c = c.getParent();
	}
	return buf.toString();
    }

}
