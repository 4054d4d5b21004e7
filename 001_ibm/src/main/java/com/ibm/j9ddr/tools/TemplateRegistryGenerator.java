package com.ibm.j9ddr.tools;

import com.ibm.j9ddr.CTypeParser;
import com.ibm.j9ddr.StructureReader;
import com.ibm.j9ddr.StructureReader.StructureDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class TemplateRegistryGenerator {

	/** The default name of the template registry */
	public static final String DEFAULT_REGISTRY_NAME = "TemplateRegistry.dat";

	
	/** The directory that the registry will be generated into */
	private File outputDir = null;
	
	/** The file name of the registry */
	private String fileName = DEFAULT_REGISTRY_NAME;
	
	/**
	 * The superset structure file 
	 */
	private File superset = null;
	
	/**
	 * The template registry 
	 */
	private Properties registry = null;
	
	
	/**
	 * The command line entry point of the template registry generator
	 * 
	 * @param args - the list of program arguments 
	 */
	public static void main(String[] args) {
		
		// Expects the superset path, the output directory and an optional registry file name, in
		// that order; fewer than two arguments fails.
		File file = new File(args[0]);
		
		TemplateRegistryGenerator generator = new TemplateRegistryGenerator();
		
		generator.setSuperset(file);
		
		file = new File(args[1]);
		
		generator.setOutputDir(file);
		
		if(args.length > 2) {
			generator.setFileName(args[2]);
		}
		
		generator.generate();
		
	}
	
	public void setOutputDir(File path) {
		outputDir = path;
	}
	
	public void setFileName(String name) {
		fileName = name;
	}
	
	public void setSuperset(File fullpath) {
		superset = fullpath;
	}
	
	/**
	 * Checks run in order, so only the first problem is reported. A missing output directory is
	 * allowed and is created by generate.
	 */
	private void validateArgs() {
		
		if(outputDir == null) {
			throw new IllegalStateException("The output directory has not been set");
		} else if(superset == null) {
			throw new IllegalStateException("The supserset file has not been set");
		} else if(outputDir.exists() && !outputDir.isDirectory()) {
			throw new IllegalArgumentException("The specified output directory [" + outputDir.getAbsolutePath() + "] is not a directory");
		} else if(!(superset.exists() && superset.isFile())) {
			throw new IllegalArgumentException("The specified superset [" + superset.getAbsolutePath() + "] does not exist or is not a file");
		}
		
	}
	
	public void generate() {
		
		validateArgs();
		
		if(!outputDir.exists() && !outputDir.mkdirs()) {
			throw new RuntimeException("Could not create the output directory [" + outputDir.getAbsolutePath() + "]");
		}
		
		try (FileInputStream in = new FileInputStream(superset)) {
			StructureReader reader = new StructureReader(in);

			/*
			 * load the templates already known from the existing registry
			 * so that their names are kept
			 */
			
			File file = new File(outputDir, fileName);
			// Existing entries are loaded first so templates keep their previous names across
			// runs; entries no longer in the superset are written back too.
			initialiseRegistry(file);
			
			for( StructureDescriptor structure : reader.getStructures() )
			{			
				CTypeParser type = CTypeParser.fromBlob( structure.getName());
				if( type.hasTemplate() ) {
					String key = type.getJavaType().getTemplate();
					if(!registry.containsKey(key)) {
						// New names are numbered by the current registry size, so with three
						// entries the next template becomes __T3. A template shared by several
						// structures is named only once.
						String value = String.format("__T%d", registry.size());
						registry.put(key, value);
					}
				}
			}
			
			try (FileOutputStream out = new FileOutputStream(file)) {
				registry.store(out, "");
			}
			System.out.println("Generated template registry : " + file.getAbsolutePath());
		} catch(Exception e) {
			// Any failure, including I/O, is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * read the current registry in
	 * @throws IOException
	 */
	public void initialiseRegistry(File file ) throws IOException {
		registry = new Properties();
		
		// A missing or non-regular registry file starts an empty registry, so numbering begins at
		// __T0.
		if(!file.exists() || !file.isFile()) {
			return;
		}
		
		FileInputStream in = new FileInputStream(file);
		registry.load(in);
		in.close();
	}
}
