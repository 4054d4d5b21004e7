package com.ibm.j9ddr.tools;

import com.ibm.j9ddr.StructureReader;
import com.ibm.j9ddr.StructureReader.StructureDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An example code generator: for each structure of a superset it works out the Java package, class name and file
 * of the structure's class and of its pointer class.
 * Start: ExampleCodeGenerator &lt;superset&gt; &lt;outDir&gt; &lt;package&gt;
 */
public class ExampleCodeGenerator extends CodeGenerator {

	public ExampleCodeGenerator(File superset, File outputDir, String pkg) throws IOException {
		FileInputStream in = new FileInputStream(superset);
		structureReader = new StructureReader(in);
		in.close();
		this.outputDir = outputDir;
		opts.put("-p", pkg);
	}

	public List<JavaSourceObject> getSourceObjects() {
		List<JavaSourceObject> sources = new ArrayList<JavaSourceObject>();
		for (StructureDescriptor structure : structureReader.getStructures()) {
			sources.add(new JavaSourceObject(structure.getName(), JavaSourceObjectType.STUB));
			sources.add(new JavaSourceObject(structure.getName(), JavaSourceObjectType.POINTER));
		}
		return sources;
	}

	public static void main(String[] args) throws IOException {
		ExampleCodeGenerator generator = new ExampleCodeGenerator(new File(args[0]), new File(args[1]), args[2]);
		for (JavaSourceObject source : generator.getSourceObjects()) {
			System.out.println(source.getStructureName() + " -> " + source.getFullClassName() + " in " + source.getFile());
		}
	}
}
