/*
 * Cache entry holding a single String, written with Java serialization and read back through a
 * stream that refuses to resolve any class, so only a String or null can be read from it.
 */
package com.ibm.java.diagnostics.core.cache.entry;

import com.ibm.java.diagnostics.core.LoggerFactory;
import com.ibm.java.diagnostics.core.cache.ICacheEntry;
import com.ibm.java.diagnostics.core.messages.MessageTypeCache;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StringCacheEntry implements ICacheEntry{

	private static final Logger logger = LoggerFactory
			.getLoggerFor(LoggerFactory.loggers.CACHE);
	
	private final String eTag;
	private static final String CACHE_TYPE = "String";
	private String result = null;
	
	public StringCacheEntry(String eTag){
		this.eTag = eTag;
	}

	public void setResult(String result){
		this.result = result;
	}
	
	public String getResult(){
		return this.result;
	}
	
	public void read(InputStream in) throws IOException {
		// Strings are stored as string records that need no class lookup, so a plain String still
		// reads while any other object fails in resolveClass or resolveProxyClass.
		ObjectInputStream stream = new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				throw new InvalidClassException(desc.getName(),
						"Unexpected class in String cache entry");
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces)
					throws IOException, ClassNotFoundException {
				throw new InvalidClassException(
						"Unexpected proxy class in String cache entry");
			}
		};
		
		// An empty stream or a failed read leaves result unchanged; failures are logged at WARNING
		// instead of thrown, so a caller such as load sees no exception and keeps the file.
		try{
		
		Object obj = stream.readObject();
		if(obj != null)result = (String)obj;
		
		} catch (EOFException e){
		} catch (Exception cne) {
			logger.log(Level.WARNING,MessageTypeCache.CACHE_ENTRY_FAILED_READ.getMessage(), cne);
		}
		stream.close();
	}

	public void write(OutputStream out) throws IOException {
	
		ObjectOutputStream stream = new ObjectOutputStream(out);
		// A null result is written as a null record, which on read leaves result as it was.
		stream.writeObject(result);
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
