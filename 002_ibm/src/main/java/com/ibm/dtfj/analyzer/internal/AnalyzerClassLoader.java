/*
 * Loads analyzer classes from jar files and finds script files, both gathered from a list of
 * locations, where a directory is scanned one level deep and a single file is kept if it matches.
 * Class lookups always try a delegate first (myParent if set, else Class.forName) and fall back to
 * defining classes from jar bytes. listClasses walks every jar, defines each class and its package
 * that the delegate cannot supply, and returns the names of concrete IAnalyzerBase types.
 * findResource looks beside the scripts first, then inside the jars.
 */
package com.ibm.dtfj.analyzer.internal;

import com.ibm.dtfj.analyzer.ext.IAnalyzerBase;
import com.ibm.dtfj.analyzer.util.ScriptHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.jar.Attributes;
import java.util.jar.Attributes.Name;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class AnalyzerClassLoader extends ClassLoader {
	
	/**
	 * Package name to the Package defined by this loader; filled only by listClasses, which checks
	 * it first so definePackage is never called twice for one name.
	 */
	private final HashMap packages = new HashMap();
	
	private final JarFile[] jarFiles;
	
	private final File[] smlFiles;
	
	/**
	 * Optional delegate, separate from the superclass parent, which the implicit no-arg super
	 * constructor sets to the system class loader.
	 */
	private ClassLoader myParent;
	private final static boolean isJar(final String name) {
		return name.endsWith(".jar"); //$NON-NLS-1$
	}
	
	private final static boolean isJar(final File file) {
		return file.isFile() && isJar(file.getName());
	}
	
	/**
	 * Any regular file not ending in ".jar" counts as a script, not only ".sml" files.
	 */
	private final static boolean isScript(final File file) {
		return file.isFile() && !isJar(file.getName());
	}
	
	/**
	 * Returns true only for a concrete type implementing IAnalyzerBase with a public no-argument
	 * constructor; getConstructor finds only public ones, and any lookup failure counts as false.
	 */
	private final boolean isAnalyzer(final Class cls) {
		if (cls == null) {
			return false;
		}
        if (!IAnalyzerBase.class.isAssignableFrom(cls)) {
        	return false;
        }
        // Interfaces also carry the ABSTRACT bit, so this one mask check rejects both.
        if ((cls.getModifiers() & (Modifier.ABSTRACT | Modifier.INTERFACE)) !=0) {
        	return false;
        }
        try {
        	return cls.getConstructor() != null;
        } catch (NoSuchMethodException ex) {
        } catch (SecurityException ex) {
        } catch (java.lang.NoClassDefFoundError ex) {
        }
        return false;
	}

	private final static String class2entry(final String clsname) {
		// For example "a.b.C" becomes "a/b/C.class".
		return clsname.replace('.', '/') + ".class"; //$NON-NLS-1$
	}
	
	private final static String entry2class(final String name) {
		if (name.endsWith(".class")) { //$NON-NLS-1$
			// Six is the length of ".class", so "a/b/C.class" becomes "a.b.C".
			return name.substring(0, name.length() - 6).replace('/', '.');
		}
		return null;
	}
	
	private final static String entry2package(final String name) {
		final int index = name.lastIndexOf('/');
		// Requiring index > 0 gives null for entries at the jar root, so default-package classes
		// get no Package.
		if (index > 0) {
			return name.substring(0, index).replace('/', '.');
		}
		return null;
	}
	
	public AnalyzerClassLoader(final JarFile[] jarFiles, final File[] smlFiles) {
		this.jarFiles = jarFiles;
		this.smlFiles = smlFiles;
	}

	public AnalyzerClassLoader(final String[] locations) {
		this(jarFromLocation(locations), smlFromLocation(locations));
	}

	/**
	 * A null array or a location that is neither a directory nor an existing regular file adds
	 * nothing, giving an empty array rather than null.
	 */
	private static File[] smlFromLocation(final String[] locations) {
		final ArrayList files = new ArrayList(1);
		if (locations != null) {
			for(int l = 0; l < locations.length; l++) {
				final File file = new File(locations[l]);
				File[] result = null;
				if (file.isDirectory()) {
					result = file.listFiles(new FileFilter() {
						public boolean accept(final File pathname) {
							return isScript(pathname);
						}
					});
				} else if ( isScript(file)) {
					result = new File[] { file };
				}
				if (result != null) {
					for(int i = 0; i < result.length; i++) {
						files.add(result[i]);
					}
				}
			}
		}
		return (File[])files.toArray(new File[0]);
	}

	private static JarFile[] jarFromLocation(final String[] locations) {
		final ArrayList files = new ArrayList(1);
		if (locations != null) {
			for(int l = 0; l < locations.length; l++) {
				final File file = new File(locations[l]);
				File[] result = null;
				if (file.isDirectory()) {
					result = file.listFiles(new FileFilter() {
						public boolean accept(final File file) {
							return isJar(file);
						}
					});
				} else if ( isJar(locations[l]) && file.exists() ) {
					result = new File[] { file };
				}
				if (result != null) {
					for(int i = 0; i < result.length; i++) {
						try {
							files.add(new JarFile(result[i]));
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}
		return (JarFile[])files.toArray(new JarFile[0]);
	}
	
	public String[] listJars() {
		final String[] result = new String[jarFiles.length];
		for(int i = 0; i < jarFiles.length; i++) {
			result[i] = jarFiles[i].getName();
		}
		return result;
	}
	
	public File[] listScripts() {
		// Returns the loader's own array, not a copy.
		return smlFiles;
	}
	
	public IAnalyzerBase loadScript(final File script) {
		// ScriptHelper is tried first with this loader; only if it yields null is a ".sml" file
		// built as a StateMachine, and any other file gives null.
		IAnalyzerBase result = ScriptHelper.getAsScript(script.getAbsolutePath(),this);
		if (result == null) {
			if (script.getName().endsWith(".sml")) { //$NON-NLS-1$
				result = StateMachine.build(null,script.getAbsolutePath(),null);
		
			}
		}
		return result;
	}
	
	/**
	 * Only checks that some jar holds the entry; nothing is loaded and the delegate is not asked.
	 */
	public boolean checkClass(String className) {
		for(int i = 0; i < jarFiles.length; i++) {
			if (jarFiles[i].getJarEntry(class2entry(className)) != null) {
				return true;
			}
		}
		return false;
	}
	
	public String[] listClasses() {
		final ArrayList result = new ArrayList(10);
		for(int i = 0; i < jarFiles.length; i++) {
			result.addAll(listClasses(jarFiles[i]));
		}
		return (String[])result.toArray(new String[0]);
	}
	
	/**
	 * Defines classes and packages in this loader as a side effect. getSize is -1 when the size is
	 * unknown, so such entries are skipped along with empty and directory entries.
	 */
	private ArrayList listClasses(final JarFile jar) {
		final ArrayList result  = new ArrayList(10);
		Manifest manifest = null;
		try {
			manifest = jar.getManifest();
		} catch (IOException ex) {
		}
		for(Enumeration entries = jar.entries(); entries.hasMoreElements();) {
			final JarEntry je = (JarEntry)entries.nextElement();
			if (!je.isDirectory() && je.getSize() > 0) {
				final String clsname = entry2class(je.getName());
				if (clsname != null) {
					Class cls = null;
					try {
						// A class the delegate can load is not redefined here, but it is still
						// tested by isAnalyzer and listed if it qualifies.
						cls = findClassInParent(clsname);
					} catch (ClassNotFoundException ex) {
						final String pkgname = entry2package(je.getName());
						if (pkgname != null && !packages.containsKey(pkgname)) {
							String specTitle = null;
							String specVersion = null;
							String specVendor = null;
							String implTitle = null;
							String implVersion = null;
							String implVendor = null;
							Attributes attr = null;
							if (manifest != null) {
								attr = manifest.getMainAttributes();
							}
							if (attr != null) {
								specTitle = attr.getValue(Name.SPECIFICATION_TITLE);
								specVersion = attr.getValue(Name.SPECIFICATION_VERSION);
								specVendor = attr.getValue(Name.SPECIFICATION_VENDOR);
								implTitle = attr.getValue(Name.IMPLEMENTATION_TITLE);
								implVersion = attr.getValue(Name.IMPLEMENTATION_VERSION);
								implVendor = attr.getValue(Name.IMPLEMENTATION_VENDOR);
							}
							// Entry attributes, when present, replace all six values, even with
							// null. For example, a main Implementation-Version of 1.0 becomes null
							// if the entry's section lacks that key.
							try {
								attr = je.getAttributes();
							} catch (IOException e) {
								attr = null;
							}
							if (attr != null) {
								specTitle = attr.getValue(Name.SPECIFICATION_TITLE);
								specVersion = attr.getValue(Name.SPECIFICATION_VERSION);
								specVendor = attr.getValue(Name.SPECIFICATION_VENDOR);
								implTitle = attr.getValue(Name.IMPLEMENTATION_TITLE);
								implVersion = attr.getValue(Name.IMPLEMENTATION_VERSION);
								implVendor = attr.getValue(Name.IMPLEMENTATION_VENDOR);
							}
							packages.put(pkgname,definePackage(pkgname, specTitle, specVersion, specVendor, implTitle, implVersion, implVendor, null));
						}
						try {
							// If no class comes back, cls stays null and isAnalyzer drops the
							// entry.
							cls = getClass(clsname, je, jar);
						} catch (LinkageError er) {
							er.printStackTrace();
						}
					}
					if (isAnalyzer(cls)) {
						result.add(clsname);
					}
				}
			}
		}
		return result;
	}
		
	public void setMyParent(ClassLoader parent) {
		myParent = parent;
	}
	
	public ClassLoader getMyParent() {
		return myParent;
	}
	
	protected Class findClassInParent(String className) throws ClassNotFoundException {
		if (myParent != null) {
			return myParent.loadClass(className);
		} else {
			return Class.forName(className);
		}
	}
	
	/**
	 * The delegate is asked again, then each jar in array order, so the first jar holding the
	 * class wins; super.findClass ends with ClassNotFoundException.
	 */
	protected Class findClass(String className) throws ClassNotFoundException {
		try {
			return findClassInParent(className);
		} catch (ClassNotFoundException ex) {
		}
		for(int i = 0; i < jarFiles.length; i++) {
			final Class result = findClass(className, jarFiles[i]);
			if ( result != null) {
				return result;
			}
		}
		return super.findClass(className);
	}

	private Class findClass(final String className, final JarFile jar) {
		return getClass(className, jar.getJarEntry(class2entry(className)), jar);
	}

	/**
	 * A class this loader has already defined is returned as it is. Otherwise reads the whole entry
	 * into a buffer sized from the entry's recorded length. Returns null when the entry is absent,
	 * the read stops short, or defineClass rejects the bytes.
	 */
	private Class getClass(final String className, final JarEntry je, final JarFile jar) {
		if (je == null) {
			return null;
		}
		// Without this check, a second defineClass for the same name would throw LinkageError and
		// the caller would get null.
		final Class loaded = findLoadedClass(className);
		if (loaded != null) {
			return loaded;
		}
		final int size = (int)je.getSize();
		int sofar = 0;
		final byte[] buf = new byte[size];
		try {
			final InputStream in = jar.getInputStream(je);
			// A read of -1 adds -1 to sofar and stops the loop, so a short stream never matches
			// size. For example, size 100 read as 60 then -1 leaves sofar at 59, and null is
			// returned.
			for(int read = 0; sofar < size && read >= 0; sofar += read) {
				read = in.read(buf, sofar, size - sofar);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		if (sofar == size) {
			try {
				return defineClass(className, buf, 0, size);
			} catch (java.lang.ClassFormatError ex) {
			} catch (LinkageError ex) {
			}
		}
		return null;
	}

	

	/**
	 * Only packages this loader defined in listClasses are returned; the delegate is not
	 * consulted.
	 */
	protected Package getPackage(String name) {
		return (Package)packages.get(name);
	}
	
	protected Package[] getPackages() {
		return (Package[])packages.values().toArray(new Package[0]);
	}
	
	/**
	 * Hook that finds nothing here, so the lookups below always run.
	 */
	protected URL findResourceInParent(String name) {
		return null;
	}
	
	protected URL findResource(final String name) {
		final URL result = findResourceInParent(name); 
		if (result != null) {
			return result;
		}
		for(int i = 0; i < smlFiles.length; i++) {
			// The name is resolved against each script's directory, so scripts sharing a folder
			// yield the same candidate.
			final File resource = new File(smlFiles[i].getParentFile(), name);
			if (resource.isFile()) {
				try {
					return resource.toURL();
				} catch (MalformedURLException ex) {
				}
			}
		}
		for(int i = 0; i < jarFiles.length; i++) {
			final JarEntry je = jarFiles[i].getJarEntry(name);
			if (je != null && !je.isDirectory()) {
				try {
					// Builds a jar URL such as "jar:file:/x/a.jar!/p/r.txt" from the jar's path
					// and the entry name.
					return new URL(MessageFormat.format("jar:{0}!/{1}", new Object[] {new File(jarFiles[i].getName()).toURL(), name})); //$NON-NLS-1$
				} catch (MalformedURLException ex) {
				}
			}
		}
		return null;
	}
}
