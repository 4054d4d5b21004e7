/*
 * Holds one heap class's field layout and uses it to walk the references held by objects of that
 * class in a dump. The constructor sorts the class's declared fields into reference and primitive
 * groups, each split into static and instance, and notes whether the class declares finalize.
 * setSuperclass then links each scanner to its parent's scanner, so instance-field walks, field
 * lookups and subclass checks continue up that chain. getReferences and countReferences record
 * edges in a SimpleHashtable of SimpleObject entries keyed by ids from the ObjectIDFactory, while
 * the mark methods only flag target ids in a MarkSet. Data errors are printed and swallowed, so a
 * walk can stop partway.
 */
package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.internal.ClassNameHelper;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.java.JavaObject;

import java.lang.reflect.Modifier;
import java.util.Iterator;

public class Scanner {
	
	/**
	 * Turns heap objects into the long ids that key every table entry and mark this scanner
	 * writes.
	 */
	private ObjectIDFactory idConv;

	/**
	 * Debug switch: when true, each step prints to standard output; it starts false and nothing
	 * here changes it.
	 */
	private boolean show = false;

	private JavaClass cls;
	/**
	 * Scanner for the direct superclass; null for a root class or until setSuperclass is called,
	 * and every chained walk or lookup stops there.
	 */
	private Scanner superCls;

	/**
	 * True when instances are arrays whose elements are references; array walks read elements only
	 * when this is set.
	 */
	private boolean objectArray;
	private boolean hasFinalizer;


	/**
	 * Reference-typed fields (signature starting with L or [) are kept apart from primitive ones,
	 * each split into static and instance.
	 */
	private JavaField[] staticFields;
	private JavaField[] instanceFields;
	private JavaField[] primitiveFields;
	private JavaField[] staticPrimFields;

	public Scanner(JavaClass cls, ObjectIDFactory idFactory) {
		this.cls = cls;
		this.idConv = idFactory;
		
		// Fields and methods are read once here, and every later walk reuses the cached arrays.
		buildFields();
	
		examineMethods();
	}
	
	public void setSuperclass(Scanner superScanner  ) {
		
		if( superScanner == null ) return;  // No point setting if root class
		
		superCls =  superScanner;
		
		try {
			if (show ) System.out.println("set superclass " + ClassNameHelper.makeCanonicalName(cls.getName()) + " " + ClassNameHelper.makeCanonicalName(superScanner.cls.getName()));
		} catch (CorruptDataException e) {
			
			e.printStackTrace();
		}
		
		
	}
	
	public boolean hasFinalizer() { return hasFinalizer; }
	/**
	 * Falls back to Unavailable when the class name in the dump is corrupt.
	 */
	public String getName() { 
		String name = "Unavailable";
		try {
			name = ClassNameHelper.makeCanonicalName(cls.getName());
		} catch (CorruptDataException e) {
		
		}
		return name;
		}

	/**
	 * Only declared methods are checked, so an inherited finalize leaves the flag false, while any
	 * declared method named finalize, whatever its parameters, sets it.
	 */
	private void examineMethods() {
		
		try {
			Iterator it = cls.getDeclaredMethods();
			
			while( it.hasNext() ) {
				Object methodObject = it.next();
				
				if(!(methodObject instanceof JavaMethod)){
					continue;
				}
				JavaMethod meth = (JavaMethod)methodObject;
				
				if( "finalize".equals(meth.getName())) hasFinalizer = true;
			}
			
						
		} catch (CorruptDataException e) {
			
			e.printStackTrace();
		} 
	}
    private void buildFields() {
		try {
			if (show ) System.out.println("expandClass " + ClassNameHelper.makeCanonicalName(cls.getName()));
			
			Iterator flds = cls.getDeclaredFields();
			// All four arrays start empty and grow by one field per match, so a class with no
			// fields yields empty arrays rather than null.
			staticFields = new JavaField[0];
			instanceFields = new JavaField[0];
			primitiveFields = new JavaField[0];
			staticPrimFields = new JavaField[0];
			
			// An array class holds references when its elements are objects or nested arrays.
			if( cls.isArray() ) {
				String clsName = cls.getName();
				if( clsName.length() > 1 && (clsName.charAt(1) == 'L' || clsName.charAt(1) == '[') ) objectArray = true;
			}
			
			while( flds.hasNext() ) {
				Object fieldObject = flds.next();
				
				if(!(fieldObject instanceof JavaField)){
					continue;
				}
				JavaField fld = (JavaField)fieldObject;
						
				String sig = fld.getSignature();
				boolean save = false;
				
				if( sig.charAt(0) == 'L') {
					if (show )System.out.println("  Object " + fld.getName() + " sig " + sig);
					save = true;
				} else if( sig.charAt(0) == '[' ) {
					
					// Skip over extra array dimensions
					int j;
					
					// For [[Ljava/lang/Object; the loop stops at j = 2, where the L marks object
					// elements.
					for(j=1; sig.length()> j && sig.charAt(j) == '['; j++) ;
					
					if( sig.length()> j && sig.charAt(j)=='L' ) { 
						if (show )System.out.println(" Obj Arr " + fld.getName() + " sig " + sig);
						objectArray = true;
					}

					save =  true;
				}
				
				else {
					// Save primitive field info
					int mods = fld.getModifiers();
					if( Modifier.isStatic(mods))
						staticPrimFields = (JavaField[]) SimpleVector.addObjectOrExtend(staticPrimFields, fld);
					else
						primitiveFields = (JavaField[]) SimpleVector.addObjectOrExtend(primitiveFields, fld); 	

				}
			
				if( save ) {
					int mods = fld.getModifiers();
				
					if( Modifier.isStatic(mods) ) {
						if (show )System.out.println("Static field " + fld.getName());
						staticFields = (JavaField[]) SimpleVector.addObjectOrExtend(staticFields, fld);
					} else {
						if (show )System.out.println("Non-static field " + fld.getName());
						instanceFields = (JavaField[]) SimpleVector.addObjectOrExtend(instanceFields, fld);
					}
				}
				
			}			
				
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
	}
	
	
	public void getReferences(SimpleHashtable table, JavaObject obj ) {

		try {
			JavaClass objCls = obj.getJavaClass();
			// Handles are compared first and names second; a mismatch is only printed, and the
			// walk still runs with this scanner's fields.
			if( cls != objCls && !cls.getName().equals(objCls.getName()) ) 
				System.out.println("Class mismatch " + cls.getName() + " " + objCls.getName());

			if (show ) System.out.println("getReferences " + ClassNameHelper.makeCanonicalName(cls.getName()));
		} catch (CorruptDataException e1) {
			
			e1.printStackTrace();
		}
		
		// Passing true records outgoing ids on the source as well as incoming counts on the
		// targets.
		traceReferences(table,  obj, true);
			
	}
	public void countReferences(SimpleHashtable table, JavaObject obj ) {
		
		try {
			JavaClass objCls = obj.getJavaClass();
			if( cls != objCls && !cls.getName().equals(objCls.getName()))
				System.out.println("Class mismatch " + cls.getName() + " " + objCls.getName());

			if (show ) System.out.println("getReferences " + ClassNameHelper.makeCanonicalName(cls.getName()));
		} catch (CorruptDataException e1) {
			
			e1.printStackTrace();
		}
	
		// Passing false leaves the source's outgoing list untouched, so only the targets' incoming
		// counts change.
		traceReferences(table,  obj, false);
		
	}
	
	private void traceReferences(SimpleHashtable table, JavaObject obj, boolean addRef) {
		// The source entry is created even when it holds no references, so every scanned object
		// ends up in the table.
		SimpleObject thisOne = findOrCreateObject(table, obj);

		try {
			if (show )System.out.println("traceReferences " + this);
			
			if(obj.isArray()){
			
				if( objectArray ) {	
					// Elements are copied into a local array; null slots fail the instanceof test
					// and are skipped.
					JavaObject[] dest = new JavaObject[obj.getArraySize()];
					
					obj.arraycopy( 0, dest, 0, obj.getArraySize());

					if (show )System.out.println("  array " + obj.getArraySize());
					
					for( int i=0; i<obj.getArraySize(); i++) {
						Object data =  dest[i];
					
						if( data instanceof JavaObject ) {
							if (show )System.out.println("    object " + data);
						
							if( addRef)
								thisOne.addRef(idConv.getObjectID((JavaObject)data));
							
							
							// A target is created on first sight, so its count is already started
							// when that object is scanned later.
							SimpleObject other = findOrCreateObject(table,(JavaObject)data);
							
							if( other != null ) other.addRefBy();
							
						}
					}
				}
								
			} else  {
			
				// Only this class's declared reference fields are read here; inherited ones are
				// read by the superclass scanner below on the same object.
				for( int i=0; i<instanceFields.length; i++ ) {
					JavaField fld = instanceFields[i];
					if (show )System.out.println("  field " + fld.getName());
				
					// A failure here lands in the catch below and ends the whole walk, superclass
					// fields included.
					JavaObject data = (JavaObject)fld.get(obj);
					
					if( data != null ) {
						if (show )System.out.println("    object " + data);
					
						if( addRef)
							thisOne.addRef(idConv.getObjectID(data));
							
						SimpleObject other =  findOrCreateObject(table,data);
						
						if( other != null ) other.addRefBy();
					}
				}	
				if( superCls != null ) {
					
					if (show )System.out.println("    superclass " + superCls);
					// For C extends B extends A, the walk reads C's fields, then B's, then A's,
					// all on the same object, passing addRef along.
					superCls.traceReferences(table, obj, addRef);

				}
			}
		} catch (Exception e) {
		
			e.printStackTrace();
		} 
			
	}
	/**
	 * Follows the same path as traceReferences, but only marks direct targets; it neither touches
	 * a table nor follows the targets further.
	 */
	public void markReferences( JavaObject obj, MarkSet set ) {
		
		try {
			if (show )System.out.println("markReferences " + this );
			
			if(obj.isArray()){
								
				if( objectArray ) {	
					JavaObject[] dest = new JavaObject[obj.getArraySize()];
					
					obj.arraycopy( 0, dest, 0, obj.getArraySize());
				
					if (show )System.out.println("  array " + obj.getArraySize());
					
					for( int i=0; i<obj.getArraySize(); i++) {
						Object data = dest[i];
					
						if( data instanceof JavaObject ) {
							if (show )System.out.println("    object " + data);
							
							set.setMark(idConv.getObjectID((JavaObject)data));
						}
					}
				}
								
			} else  {
				for( int i=0; i<instanceFields.length; i++ ) {
					JavaField fld = instanceFields[i];
					if (show )System.out.println("  field " + fld.getName());
				
					JavaObject data = (JavaObject)fld.get(obj);
					
					if( data != null ) {
						if (show )System.out.println("    object " + data);
					
						set.setMark( idConv.getObjectID(data) );
									
					}
				}
				
				if( superCls != null ) {
					if (show )System.out.println("    superclass " + superCls);
					superCls.markReferences(obj, set);	
				}
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
		
		} 
		
	}
	
	/**
	 * The cls parameter, not this scanner's field, is handed to the root set; static values are
	 * read with a null instance, and a null set leaves only incoming counts changed.
	 */
	public void getStaticReferences(SimpleHashtable table, JavaClass cls, RootSet set) {
		try {
			for( int i=0; i< staticFields.length; i++ ) {
				JavaField fld = staticFields[i];
				if (show )System.out.println("  field " + fld.getName());
			
				JavaObject data = (JavaObject)fld.get(null);
				
				if( data != null  ) {
					if (show )System.out.println("Non-null data " + data);
	
					SimpleObject other =  findOrCreateObject( table,data);
					
					if( other != null ) other.addRefBy();
					
					if( set != null) set.addRoot(cls, fld, other);
										
				}
			}
		} catch (CorruptDataException e) {
			
			e.printStackTrace();
		
		} catch (MemoryAccessException e) {
			
			e.printStackTrace();
		}
		
	}
	public void markStaticReferences(JavaClass cls, MarkSet set) {
		try {
			for( int i=0; i< staticFields.length; i++ ) {
				JavaField fld = staticFields[i];
				if (show )System.out.println("  field " + fld.getName());
			
				JavaObject data = (JavaObject)fld.get(null);
				
				if( data != null  ) {
					if (show )System.out.println("Non-null data " + data);
	
					// Only the ids of non-null static reference values are marked; nothing is
					// counted or recorded as a root.
					set.setMark(idConv.getObjectID(data));
					
				}
			}
		} catch (CorruptDataException e) {
			
			e.printStackTrace();
		
		} catch (MemoryAccessException e) {
			
			e.printStackTrace();
		}
		
	}
	

	/**
	 * Builds and stores an entry only when none exists for the id, so repeated calls for the same
	 * object share one entry, and putObject never sees a duplicate from here.
	 */
	public SimpleObject findOrCreateObject( SimpleHashtable table, JavaObject obj) {
		long id = idConv.getObjectID(obj);
		SimpleObject ret = (SimpleObject) table.getObject(id);
		
		if( ret == null ) {
			ret = SimpleObject.build(obj,id, idConv);
			table.putObject(ret);
		}
		return ret;
	}
	
	/**
	 * With includeSuperclass the result runs from the root class down: for B extends A, A's fields
	 * come before B's; without it the cached array is returned.
	 */
	public JavaField[] getPrimitiveInstanceFields(boolean includeSuperclass) {
        if (includeSuperclass && superCls != null) {
            JavaField[] superFields = superCls.getPrimitiveInstanceFields(includeSuperclass);
            return (JavaField[]) SimpleVector.concatenate(superFields, primitiveFields);
        }
        return primitiveFields;
    }
	
	/**
	 * Builds its result in the same root-first order as the primitive variant.
	 */
	public JavaField[] getObjectInstanceFields(boolean includeSuperclass) {
        if (includeSuperclass && superCls != null) {
            JavaField[] superFields = superCls.getObjectInstanceFields(includeSuperclass);
            return (JavaField[]) SimpleVector.concatenate(superFields, instanceFields);
		}
		return instanceFields;

	}
	
	/**
	 * This class's primitive fields, then its reference fields, are searched before the
	 * superclass's, so a redeclared field hides the inherited one; names that cannot be read are
	 * skipped, and null means no match.
	 */
	public JavaField getField(String name, boolean includeSuperclass) {
		// primitive fields
		for( int i=0; i<primitiveFields.length; i++) {
			try {
				if( name.equals(primitiveFields[i].getName()) ) return primitiveFields[i];
			} catch( CorruptDataException e1){}
		}
		// object fields
		for( int i=0; i<instanceFields.length; i++) {
			
			try {
				if( name.equals(instanceFields[i].getName()) ) return instanceFields[i];
			} catch( CorruptDataException e1){}
		}
		
		// superclasses
		if( includeSuperclass && superCls != null) return superCls.getField(name, includeSuperclass);
		
		
		return null;
	}
	
	/**
	 * The name must resolve to a field, since getField returns null otherwise and its result is
	 * used directly.
	 */
	public int getIntegerField(JavaObject obj, String name, boolean includeSuperclass) throws CorruptDataException, MemoryAccessException {
		
		JavaField f = getField(name, includeSuperclass);
		
		return f.getInt(obj);
	}
	
	public long getLongField(JavaObject obj, String name, boolean includeSuperclass) throws CorruptDataException, MemoryAccessException {
		
		JavaField f = getField(name, includeSuperclass);
		
		return f.getLong(obj);
	}

    /**
     * Compares by handle identity along the scanner chain, so a class counts as a subclass of
     * itself, and a different handle for the same class does not match.
     */
    public boolean isSubclassOf(JavaClass c) {
    	
    	if( cls == c) return true;
    	
        if (superCls != null) return superCls.isSubclassOf(c);
        
        return false;
	}
	
	public String toString() {
		try {
			return "Scanner " + ClassNameHelper.makeCanonicalName( cls.getName() );
		} catch (Exception e) {
		
			return "Scanner Exception " + e;
		} 
		
	}
	
}
