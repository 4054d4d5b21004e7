package com.ibm.j9ddr.tools;

import com.ibm.j9ddr.CTypeParser;
import com.ibm.j9ddr.CTypeParser.TypeFormat;
import com.ibm.j9ddr.StructureReader;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;

public abstract class CodeGenerator  {

	private static final String PKG_POINTER = "pointer.generated";
	private static final String PKG_STUB = "structure";
	
	protected HashMap<String,String> opts = new HashMap<String,String>();
	protected StructureReader structureReader = null;
	protected File outputDir = null;
	protected Properties registry = null;
	
	protected enum JavaSourceObjectType {
		STUB,
		POINTER,
		OTHER
	}
	
	/**
	 * Pointer is tested first, so a declaration containing both segments is POINTER. Segments must
	 * be dot-delimited, so "x.structure.Y" is STUB.
	 */
	protected JavaSourceObjectType getType(String declaration) {
		if(declaration.contains("." + PKG_POINTER + ".")) {
			return JavaSourceObjectType.POINTER;
		} else if(declaration.contains("." + PKG_STUB + ".")) {
			return JavaSourceObjectType.STUB;
		} else {
			return JavaSourceObjectType.OTHER;
		}
	}
	
	/**
	 * JavaSourceObject uses structure names and type definitions to 
	 * calculate a Java 'like' package and class name and a location 
	 * on the file system where the corresponding Java file should exist
	 * 
	 * The file name returned by this class may not already exist.
	 */
	protected class JavaSourceObject {
		private final String structureName;
		private String pkgname;
		private String name;
		private File javaFile;
		private CTypeParser.JavaType jtype;
		private JavaSourceObjectType type;
		
		JavaSourceObject(String declaration, JavaSourceObjectType type) {

			structureName = declaration;
			this.type = type;
			
			// Anything not STUB, including OTHER, is placed under the pointer package.
			String rootPkg = type.equals(JavaSourceObjectType.STUB) ? PKG_STUB : PKG_POINTER;
			
			CTypeParser parser = CTypeParser.fromBlob(declaration);
			jtype = parser.getJavaType();
			// javaFile starts as the directory for the type; getFile later appends the class file
			// name.
			javaFile = new File(outputDir, rootPkg.replace('.', '/') + "/" + jtype.getPackageFragment(TypeFormat.JAVA_SLASH));
			name = jtype.getName();

			if(jtype.hasPackageFragment()) {
				/* Java nested inner classes are defined by a class name and
				 * a directory hierarchy, unlike the CTypeParser nested class
				 * model - ie <root> : left : right.
				 * 
				 * The following loop finds out if this class is a nested/inner class and
				 * translates into a valid Java file system location
				 */
				pkgname = jtype.getPackageFragment(TypeFormat.JAVA_DOT);
				// While the enclosing fragment, converted to blob form, names a known structure,
				// it is an outer class rather than a package. For example, fragment "a.B" and name
				// "C", with B a known structure, become class "B$C" in package "a" and directory
				// .../a.
				while(structureReader.getStructureNames().contains(jtype.getPackageFragment(TypeFormat.JAVA_DOT, pkgname, TypeFormat.BLOB))) {
					name = javaFile.getName() + "$" + name;
					javaFile = javaFile.getParentFile();
					int pos = pkgname.lastIndexOf('.');
					if(pos == -1) {
						// A fragment with no dot leaves an empty package, whose trailing dot is
						// removed below.
						pkgname = "";
					} else {
						pkgname = pkgname.substring(0, pos);
					}
					
				}
				pkgname = opts.get("-p") + "." + rootPkg + "." + pkgname;
			} else {
				pkgname = opts.get("-p") + "." + rootPkg;
			}
			
			// Strips the dot left by an empty fragment, so "p.structure." becomes "p.structure".
			if(pkgname.endsWith(".")) {
				pkgname = pkgname.substring(0, pkgname.length() - 1);
			}
		}
		
		public String getPackageName() {
			return pkgname;
		}
		
		public String getClassName() {
			return name;
		}
		
		public String getFullClassName() {
			return getPackageName() + "." + getClassName();
		}
		
		/**
		 * Creates the directories first. Each call appends another <classname>.java to javaFile,
		 * so it is called once per object.
		 */
		public File getFile() {

			if(!javaFile.exists()) {
				javaFile.mkdirs();
			}
		
			/* are we generating code from a template registry ? */
			if(registry == null) {
				/* no - append <classname>.java to the filesystem name */
				javaFile = new File(javaFile, getClassName() + ".java");
			} else {
				/* generating code from a template registry is not supported */
				throw new UnsupportedOperationException("Code generation from a template registry is not yet supported");
			}
			
			return javaFile;
		}
		
		public CTypeParser.JavaType getType() {
			return jtype;
		}
		
		public String getStructureName() {
			return structureName;
		}
		
		public JavaSourceObjectType getSourceType() {
			return type;
		}
	}
}
