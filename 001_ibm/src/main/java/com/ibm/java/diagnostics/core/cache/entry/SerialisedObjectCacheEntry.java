/*
 * Cache entry holding an array of objects, written one after another with Java serialization and
 * read back until the stream ends; the ETag names its file and its type is reported as "object".
 */
package com.ibm.java.diagnostics.core.cache.entry;

import com.ibm.java.diagnostics.core.cache.ICacheEntry;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SerialisedObjectCacheEntry implements ICacheEntry{
	
	private final String eTag;
	private static final String CACHE_TYPE = "object";
	
	private Object[] objects = null;
	
	/**
	 * Given to the object input stream on read; null when the one-argument constructor is used.
	 */
	private final ClassLoader loader;
	
	public SerialisedObjectCacheEntry(String eTag){
		this.eTag = eTag;
		this.loader = null;
	}
	
	public SerialisedObjectCacheEntry(String eTag, ClassLoader loader){
		this.eTag = eTag;
		this.loader = loader;
	}

	public void setObjects(Object... objects){
		this.objects = objects;
	}
	
	public Object[] getObjects(){
		return this.objects;
	}
	
	public void read(InputStream in) throws IOException {
		CustomObjectInputStream stream = new CustomObjectInputStream(in);
		stream.setLoader(loader);
		
		ArrayList<Object> objs = new ArrayList<Object>();
		
		try{
		
		// EOFException marks the normal end; the finally block assigns objects even when reading
		// fails, so a failed read keeps whatever was read so far.
		while(true){
			Object obj = stream.readObject();
			objs.add(obj);
		}
		
		} catch (EOFException e){
		} catch (ClassNotFoundException cne) {
			throw new IOException(cne);
		}finally {
			stream.close();
			objects = objs.toArray();
		}
		
	}

	public void write(OutputStream out) throws IOException {
	
		ObjectOutputStream stream = new ObjectOutputStream(out);
		
		// setObjects must be called before write, since the array is walked directly.
		for(Object obj : objects){
			stream.writeObject(obj);
		}
		
		stream.close();
		
	}

	public String getETag() {
		return this.eTag;
	}

	public void dispose() {


	}
	public String getType() {
		return CACHE_TYPE;
	}

	
}
