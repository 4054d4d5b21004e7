/*
 * Wraps a java.util.TreeMap object from the dump and rebuilds its contents as a Java map.
 * setParent binds the wrapper once and rejects any object that is not a TreeMap. The first call to
 * getData or entrySet walks the tree, starting from the "root" field and following each node's
 * "left" and "right" fields. It copies every node's key and value wrapper into a LinkedHashMap in
 * in-order order, then checks the count against the "size" field. entrySet turns a DTFJException
 * into an IllegalStateException, because Map.entrySet cannot throw checked exceptions.
 */
package com.ibm.dtfj.analyzer.j2se.wrappers;

import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.base.MapWrapperBase;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.InitializationHelper;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * TreeMap wrapper class
 */
public class TreeMapWrapper extends MapWrapperBase {
	/**
	 * Obtain an instance of this wrapper class.  
	 * @param context The current context.
	 * @param parent The class instance to wrap.
	 * @return A TreeMapWrapper that is initialized to wrap the given class instance.
	 */
	public static TreeMapWrapper getInstance(IAnalyzerContext context, JavaObject parent) {
		return (TreeMapWrapper)getInstance(context, TreeMapWrapper.class.getName(), parent);
	}
	
	/**
	 * Constructor.  Do not call directly; getInstance() should be used instead.
	 * @see #getInstance
	 */
	public TreeMapWrapper() {
		super();
	}

	/**
	 * The assert allows only one binding per wrapper; theJavaObject is set before the type check,
	 * so a rejected parent still leaves the field set.
	 */
	public void setParent(Object parent) {
		assert theJavaObject==null;
		super.setParent(parent);
		theJavaObject = (JavaObject)parent;
		if (!this.isInstanceOf("java/util/TreeMap")) {
			throw new IllegalArgumentException("Attempting to initialize a TreeMapWrapper with an object of the wrong type: "+IdentityStringHelper.buildIdentString(parent));
		}
	}

	private InitializationHelper initializationHelper = new InitializationHelper(this) {
		public void initialize() throws DTFJException {
			Stack stack = new Stack();
			// Each Entry clears a field once it has been used. The entry on top of the stack
			// therefore moves from its left subtree, to its own key, to its right subtree, and
			// then is popped.
			class Entry
				{
				ObjectWrapper left;	
				ObjectWrapper key;	
				ObjectWrapper value;
				ObjectWrapper right;					
				
				Entry(ObjectWrapper o) throws DTFJException 
					{
					left = o.getValueAtPath("left");
					key = o.getValueAtPath("key");
					value = o.getValueAtPath("value");
					right = o.getValueAtPath("right");
					}
				}
			
			ObjectWrapper ojo = ObjectWrapper.getInstance(getContext(), theJavaObject);
			int size = ojo.getValueAtPath("size").getIntegerValue();
			data = new Data(size);
			ObjectWrapper root = ojo.getValueAtPath("root");
			if (root != null) 
				{
				stack.push(new Entry(root));
				}
			// In-order walk of the tree using an explicit stack
			int entryCount = 0;
			while (!stack.isEmpty()) 
				{
				// Trace for a root R with only a left child A: push A and clear R.left; A has no
				// left, so put A; A has no right, so pop; put R; then pop R. The map order is A,
				// R.
				Entry entry = (Entry)stack.peek();
				if (entry.left != null)
					{
					stack.push(new Entry(entry.left));
					entry.left = null;
					}
				else if (entry.key != null)
					{
					// Key and value are stored as ObjectWrapper instances, not as unwrapped Java
					// values.
					data.theMap.put(entry.key,entry.value);
					entryCount++;
					entry.key = null;
					entry.value = null;
					entry.left = null;
					}
				else if (entry.right != null)
					{
					stack.push(new Entry(entry.right));
					entry.right = null;
					}
				else
					stack.pop();
				}
			// A walk that reaches fewer or more nodes than the TreeMap's own size field fails here
			// instead of returning a partial map.
			if (entryCount != size)
				throw new AnalyzerException("TreeMapWrapper.initialize() was expecting {0} entries, found {1}",new Object[] {new Integer(size),new Integer(entryCount)});
		}
	};

	/**
	 * Representation of the java.util.TreeMap
	 */
	public class Data {
		Map theMap;	 /*Real underlying implentation*/

		/**
		 * LinkedHashMap keeps insertion order, which is the in-order walk order, so iteration
		 * follows the tree's key order.
		 */
		Data(int size) { 
			theMap = new LinkedHashMap();
		}

		protected Data() { 
			theMap = null;
		}

		public int size() {
			return theMap.size();
		}

		public ObjectWrapper get(ObjectWrapper key) {
			return (ObjectWrapper)theMap.get(key);
		}

		public Set keySet() {
			return theMap.keySet();
		}

		public Set entrySet() {
			return theMap.entrySet();
		}
	}
	
	private Data data;

	/**
	 * The first call runs the tree walk; later calls return the same Data.
	 */
	public Data getData() throws DTFJException {
		initializationHelper.checkInitialization();
		return data;
	}
	
	/**
	 * @see java.util.Map#entrySet()
	 */
	public Set entrySet() {
		Set set;
		try {
			set = getData().entrySet();
		} catch (DTFJException e) {
			IllegalStateException e2 = new IllegalStateException("Error during TreeMapWrapper initialization");
			e2.initCause(e);
			throw e2;
		}
     return set;
	}

	private JavaObject theJavaObject;
}
