/*
 * Walks the class loaders, classes and declared methods of the runtime given to setParent and
 * writes one report row per bytecode section. Each row holds the class and method name, the
 * section index, the size and a CRC32 of the section's bytes. Each nested loop runs until
 * getNextValidObject returns null. A name that cannot be read is replaced by the exception text,
 * so the walk goes on. Totals of classes, methods, and null and non-null sections close the
 * report.
 */
package com.ibm.dtfj.analyzer.jvm;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.OneJavaClass;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.java.JavaRuntime;

import java.util.Iterator;
import java.util.zip.CRC32;

/**
 * Specialized report to generate a checksum for all method bytecodes
 */
public class BytecodesChecksum extends SimpleAnalyzerBean {
	
	private JavaRuntime theJavaRuntime;
	
	public String getVersion() {
		return "0.0.1.20070402-EXPERIMENTAL(beta)";
	}

	public String getShortDescription() {
		return "Specialized report to generate a checksum for all method bytecodes" ;
	}

	public boolean isPrimaryAnalyzer() {
		return true;
	}
	
	public void setParent(Object parent) {
		// With assertions enabled, setParent may be called only once per instance.
		assert(theJavaRuntime==null);
		super.setParent(parent);
		theJavaRuntime = (JavaRuntime) parent;
	}
	
	
	public IAnalysisReport produceReport() {
		IAnalysisReport out = allocateReport(null);
		
		int allClassesCount=0, allMethodsCount=0,
			allNonNullSections=0, allNullSections=0;
		
		Iterator jclIT = theJavaRuntime.getJavaClassLoaders();
		JavaClassLoader jcl;
		while( (jcl=(JavaClassLoader) getNextValidObject(jclIT,"JavaRuntime.getJavaClassLoaders()", out)) != null) {
			Iterator clIT = jcl.getDefinedClasses();
			
			JavaClass cl;
			while ((cl=(JavaClass) getNextValidObject(clIT, "JavaClassLoader.getDefinedClasses()", out)) != null) {
				allClassesCount++;
				String className;
				try {
					className = OneJavaClass.makeCanonicalName(cl.getName());
				} catch (DTFJException e) {
					logExceptionMessage("",e,null);
					// The class is still counted, and its methods are listed under this bracketed
					// exception text.
					className = "[<" + e + ">]";
				}
				Iterator mIT = cl.getDeclaredMethods();
				
				JavaMethod m;
				while ((m=(JavaMethod) getNextValidObject(mIT, "JavaClass.getDeclaredMethods()", out)) != null) {
					allMethodsCount++;
					String methodSig;
					try {
						methodSig = (m.getName() + m.getSignature());
					} catch (DTFJException e) {
						logExceptionMessage("",e,null);
						methodSig = "[<" + e + ">]";
					} catch (NullPointerException e) {
						// the name or signature may be unavailable on some platforms
						logExceptionMessage("",e,null);
						methodSig = "[<" + e + ">]";
					}

					Iterator sIT = m.getBytecodeSections();
					ImageSection s;
					// The index restarts for each method, so a method with three sections shows 0,
					// 1 and 2.
					int sectionNumber = 0;
					
					while( (s = (ImageSection) getNextValidObject(sIT,"JavaMethod.getBytecodeSections()",out)) != null) {
						ImagePointer base = s.getBaseAddress();
						long size = s.getSize();
						
						// Opens a row of four columns: the name block, section, size and crc; a
						// null section leaves the crc column out.
						out.startFormatSection("FORMAT_COLUMNS","10 2 2 2");
						
						{
							out.startFormatSection("FORMAT_VERBATIM");
							out.printField("class name", className);
							out.printLiteral(".");
							out.printField("method name", methodSig);
							out.endSection();
						}
						
						out.printField("section", sectionNumber);
						// Only a section with both address 0 and size 0 counts as null and gets no
						// checksum; a section at address 0 with size 16 is still summed.
						if (base.getAddress()==0 && size==0) {
							allNullSections++;
							out.printField("size", 0l);
						} else {
							allNonNullSections++;
							out.printField("size", size);
							String crc32;
							try {
								// getValue yields the unsigned 32-bit CRC, so the text lies
								// between 0 and 4294967295.
								crc32 = Long.toString(getCRC32(base,size));
							} catch (DTFJException e) {
								logExceptionMessage("",e,null);
								crc32 = "[<" + e + ">]";
							}
							out.printField("crc", crc32);
						}
						out.endSection();
						
						sectionNumber++;
					}
				}
			}
		}
		
		out.printField("Number of classes",allClassesCount);
		out.printField("Number of methods",allMethodsCount);
		out.printField("Number of non-null bytecode sections",allNonNullSections);
		out.printField("Number of null bytecode sections",allNullSections);
		
		return out;
	}
	
	private final long getCRC32(ImagePointer base, long size) throws DTFJException {
		CRC32 crc = new CRC32();
		// Bytes are read one at a time by offset from base; for size 3, offsets 0, 1 and 2 are
		// read. An unreadable byte aborts the checksum with a DTFJException.
		for (int i = 0; i < size; i++) {
			byte byteValue = base.getByteAt(i);
			crc.update(byteValue);
		}
		return crc.getValue();
	}
}
