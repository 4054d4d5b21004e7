/*
 * Narrows the runtime wrapper to one tenant. Class loaders are kept when their loader object's
 * tenantContext field points at the tenant context address. Threads come from running a helper
 * command through the DTFJ context and resolving each address it prints. init must be called
 * before getThreads, because ctx is null until then, and tenantContextAddr stays 0 until then as
 * well.
 */
package com.ibm.dtfj.java.extensions;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaObjectExt1;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaRuntimeTenantExt1;
import com.ibm.dtfj.java.JavaThread;
import com.ibm.dtfj.plugins.IDTFJContext;
import com.ibm.java.diagnostics.core.LoggerFactory;
import com.ibm.java.diagnostics.core.NumberUtils;
import com.ibm.java.diagnostics.core.NumberUtilsException;
import com.ibm.java.diagnostics.utils.IContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A view of the Java runtime restricted to a single tenant context.
 * 
 * Class loaders are filtered by the address held in their "tenantContext" field,
 * and threads are obtained by running !tenantcontexthelper with the tenant
 * context address.
 */
public class JavaRuntimeTenantExt1Impl extends JavaRuntimeExt1Impl implements
		JavaRuntimeTenantExt1 {

	/**
	 * A lookahead iterator. It finds the next matching loader in the constructor and again after
	 * each next, so hasNext only has to test for null.
	 */
	class ClassLoaderIterator implements Iterator<JavaClassLoader> {

		private Iterator<?> iterator;
		private long tenantContextAddress;
		private JavaClassLoader next;
		public ClassLoaderIterator(Iterator<?> iter, long tenantContextAddr) {
			iterator = iter;
			tenantContextAddress = tenantContextAddr;
			getNext();
		}
		
		public boolean hasNext() {
			if (next == null) {
				return false;
			} else {
				return true;
			}
		}
	
		public JavaClassLoader next() {
			if(!hasNext()) {
				throw new NoSuchElementException("Iteration has no more elements");
			}
			
			JavaClassLoader result = next;
			getNext();
			
			return result;
		}
	
		public void remove() {
			throw new UnsupportedOperationException("Remove not implemented");
		}
		
		private void getNext() {
			next = null;
			
			while(iterator.hasNext()) {
				Object oClassLoaders = iterator.next();
				// Entries that are not JavaClassLoader instances, and loaders whose object or
				// field cannot be read, are dropped without being recorded.
				if(oClassLoaders instanceof JavaClassLoader) {
					JavaClassLoader javaClassLoader = (JavaClassLoader) oClassLoaders;
					try {
						JavaObject jo = javaClassLoader.getObject();
						JavaObjectExt1 jox = DTFJExt1Adapter.adapt(jo, JavaObjectExt1.class);
						// A null field value means the loader has no tenant context, so the loader
						// is not kept.
						JavaObjectExt1 o = (JavaObjectExt1) jox.getFieldValue("tenantContext");
						if(o != null && o.getID().getAddress() == tenantContextAddress) {
							next = javaClassLoader;
							return;					
						}
					} catch(CorruptDataException c) {
						continue;
					}	
				}
			}
		}
	}
	
	private Logger logger = LoggerFactory.getLoggerFor(LoggerFactory.loggers.DTFJ);
	private long tenantContextAddr = 0L;
	private IDTFJContext ctx;

	public JavaRuntimeTenantExt1Impl(JavaRuntime runtime) {
		super(runtime);
	}
	
	public Iterator<JavaThread> getThreads() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream bufferPS = new PrintStream(buffer);

		/* The helper prints one thread address per line */
		ctx.execute("!tenantcontexthelper " + tenantContextAddr + " threads", bufferPS);

		// Each output line is parsed as one thread address. A line that does not parse is logged
		// and skipped. An address with no matching JNIEnv makes getJavaThread return null, and
		// that null is still added to the list.
		String[] data = buffer.toString().split("\n");
		List<JavaThread> threads = new ArrayList<JavaThread>();
		for(int i=0; i<data.length; i++) {
			try {
				JavaThread jt = this.getJavaThread(NumberUtils.toLong(data[i].trim()));
				threads.add(jt);
			} catch(NumberUtilsException e) {
				logger.log(Level.WARNING, e.toString(), e);
			}
		}
		
		return threads.iterator();
	}
	
	public Iterator<JavaClassLoader> getJavaClassLoaders() {
		// This reads javaRuntime directly, because calling this.getJavaClassLoaders here would
		// reach this same override.
		return new ClassLoaderIterator(javaRuntime.getJavaClassLoaders(), tenantContextAddr);
	}
	
	/**
	 * Sets the tenant address and context that getThreads and getJavaClassLoaders rely on. context
	 * must be an IDTFJContext, or the cast throws.
	 */
	public void init(long tenantContextAddr, IContext context) {
		this.tenantContextAddr = tenantContextAddr;
		ctx = (IDTFJContext) context;
	}
}
