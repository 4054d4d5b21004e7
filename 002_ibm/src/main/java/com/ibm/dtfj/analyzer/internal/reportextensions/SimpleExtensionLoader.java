/*
 * Adds jar files, taken from a directory or given one by one, to this class loader's search path
 * and turns each .class entry into a class name. activateExtensionsFromClass loads that class. If
 * the class implements IDeclareExtensions, it is instantiated and handed the shared registry
 * through declareExtensions. Directory and jar errors are logged and thrown as Error, while a
 * class that cannot be loaded or instantiated is only logged.
 */
package com.ibm.dtfj.analyzer.internal.reportextensions;

import com.ibm.dtfj.analyzer.ext.IDeclareExtensions;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

/**
 * this class serves the task of searching and loading classes with  
 * report extensions.
 */
public class SimpleExtensionLoader extends URLClassLoader {

    public SimpleExtensionLoader(SimpleExtensionRegistry registry) {
        super(new URL[0]);
        this.registry = registry;
        // Setting the level to null makes this logger inherit its level from its parent.
        logger.setLevel(null);
    }
    
    Logger logger = Logger.getLogger(SimpleExtensionLoader.class.getName());
    
    private SimpleExtensionRegistry registry = null;
    
    private class fileNameFilter implements FilenameFilter {
        
        @Override
        public boolean accept(File dir, String name) {
            // The match is case-sensitive, so "x.JAR" is not picked up.
            return name.endsWith(".jar");
        }
    }
    
    public void activateExtensionsFromDirectory(String dirPath) {
        activateExtensionsFromDirectory(new File(dirPath));
    }
    
    public void activateExtensionsFromDirectory(File dir) {
        logger.log(Level.FINE, "scanning for extensions in directory \"{0}\"", dir.getPath());
        // A path that is missing or is not a directory is fatal: it is logged and then thrown as
        // an Error.
        if (!dir.isDirectory()) {
            String msg = "*** cannot open directory \"" + dir.getPath() + "\"";
            logger.log(Level.WARNING, "*** cannot open directory \"{0}\"", dir.getPath());
            throw new Error(msg);
        }
        File[] files = dir.listFiles(new fileNameFilter());
        // listFiles returns null on an I/O error, and in that case nothing is scanned and no error
        // is raised.
        if (files == null) {
            return;
        }
        for (int i=0; i<files.length; i++) {
            File file = files[i];
            activateExtensionsFromFile(file);
        }
    }
    
    public void activateExtensionsFromFile(String filePath) {
        File file = new File(filePath);
        activateExtensionsFromFile(file);
    }
    
    public void activateExtensionsFromFile(File file) {            
        try {
            URL url = new URL("file:///"+file.getAbsolutePath());
            activateExtensionsFromFile(url);
        }
        catch (MalformedURLException ex) {
            String msg = "  *** invalid file name \"" + file.getPath() + ": " + ex.toString() + "\"";
            logger.warning(msg);
            // The MalformedURLException is rethrown as an Error, so callers get an unchecked
            // failure.
            throw new Error(msg);
        }
    }
    
    public void activateExtensionsFromFile(URL url) {
        JarFile jf = null;
        try {
            // Opening the file through a jar: URL checks that it is a readable jar and gives
            // access to its entries. Only after that succeeds is the URL added to the search path,
            // so loadClass below can find its classes.
            URL jarUrl = new URL("jar:"+url.toString()+"!/");
            JarURLConnection conn = (JarURLConnection) jarUrl.openConnection();
            
            jf = conn.getJarFile();
            logger.log(Level.FINEST, "  adding classloader URL \"{0}\"", url);
            super.addURL(url);
        }
        catch (IOException ex) {
            // On an I/O failure the URL is not added, and the whole file is abandoned with an
            // Error.
            String msg = "  *** cannot open file at \"" + url.toString() + ": " + ex.toString() + "\"";
            logger.log(Level.WARNING, "  *** cannot open file at \"{0}\"", url.toString());
            logger.log(Level.WARNING, "reason", ex);
            logger.warning(msg);
            throw new Error(msg);
        }
        logger.log(Level.FINE, "  scanning for extensions in file \"{0}\"", url.toString());
        Enumeration entries;
        entries = jf.entries();
        while (entries.hasMoreElements()) {
            ZipEntry ze = null;
            ze = (ZipEntry)entries.nextElement();
            String ename = ze.getName();
            logger.log(Level.FINER, "    considering jar entry {0}", ename);
            if (!ename.endsWith(".class")) {
                logger.log(Level.FINER, "      skipping entry {0} (not a class)", ename);
                continue;
            }
            // turn the entry path into a class name, dropping ".class"
            String clsname = ename.replace('/', '.');
            // Example: "a/b/C.class" has 11 characters, and keeping the first 5 after the replace
            // gives "a.b.C".
            clsname = clsname.substring(0, clsname.length()-6);
            activateExtensionsFromClass(clsname);
        }
    }
    
    public void activateExtensionsFromClass(String clsname) {
        IDeclareExtensions target = null;
        try {
            // Loading goes through this loader, so it finds classes from the added jars as well as
            // those its parent loader can reach.
            Class cls = super.loadClass(clsname);
            if (IDeclareExtensions.class.isAssignableFrom(cls)) {
                // newInstance needs an accessible no-argument constructor. A failure here or in
                // loading lands in the catch, and the class is skipped.
                target = (IDeclareExtensions) cls.newInstance();
                logger.log(Level.CONFIG, "      loading extensions from class {0}", clsname);
            } else {
                logger.log(Level.FINER, "      skipping class {0} (no extensions)", clsname);
            }
        } catch (Throwable t) {
            logger.log(Level.FINER, "      cannot access class {0}", clsname);
            logger.log(Level.FINER, "      reason", t);
            target = null;
        }

        if (target != null) {
            // declareExtensions runs outside the try, so an exception it throws reaches the
            // caller.
            target.declareExtensions(registry);
        }
    }
}
