/*
 * Wraps one JavaClass from a dump as an analyzer bean that answers type questions, looks up fields
 * and reads static values, collects the object references held in instance fields, static fields
 * and the constant pool, and writes a class report. Field data is built lazily by
 * initializeFields, which first builds the superclass chain through other OneJavaClass beans from
 * the same context and caches both a local view and an inherited view. A failure during that build
 * is cached and rethrown on every later call. Report output nests sections that each printing
 * method closes in the reverse order it opened them. getChecksum gives a CRC32 over the bytecode
 * of every declared method.
 */
package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.CharArrayWrapper;
import com.ibm.dtfj.analyzer.internal.ClassNameHelper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.java.JavaObject;

import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.CRC32;

public class OneJavaClass extends SimpleAnalyzerBean
{
	/**
	 * The wrapped class; setParent assigns it, and every other member reads it.
	 */
	private JavaClass       theJavaClass;
    
    /**
     * Obtains the bean through the base class, passing this class's name and the wrapped
     * JavaClass.
     */
    public static OneJavaClass getInstance(IAnalyzerContext context, JavaClass parent)
    {
    	return (OneJavaClass)getInstance(context, OneJavaClass.class.getName(), parent);
    }

    public void setParent(Object parent)
    {
    	// With assertions enabled, a second setParent on the same bean fails here.
    	assert theJavaClass == null;
        super.setParent(parent);
        theJavaClass = (JavaClass)parent;
    } 

    public int getCachingPriority()
    {
    	return 7;
    }
    
    public static String makeCanonicalName(String name)
    {
    	return ClassNameHelper.makeCanonicalName(name); 
    }
    
    public static boolean isPrimitive(JavaClass cls) 
    {
        try {
            String clsname = cls.getName();
            // Checks both ClassNameHelper name tables. A name read failure is recorded and
            // reported as not primitive.
            return ClassNameHelper.primitiveClassNames.containsKey(clsname)
            	|| ClassNameHelper.primitiveClassNamesForArray.containsKey(clsname);
        }
        catch (DTFJException e) {
            recordInternalExceptionStatic(e);
            return false;
        }
    }

    public boolean isPrimitive() 
    {
        return isPrimitive(theJavaClass);
    }

    public static String getTypeSignature(JavaClass cls) 
    {
        try {
            StringBuffer buf = new StringBuffer();
            // Adds one "[" per array dimension and then the innermost component's name. For
            // example, a two-dimensional array of X becomes "[[" plus X's name before
            // canonicalization. It returns null if any DTFJ read fails.
            while(cls.isArray()) {
                buf.append("[");
                cls = cls.getComponentType();
            } 
            buf.append(cls.getName());                
            return makeCanonicalName(buf.toString());                 
        }
        catch (DTFJException e) 
        {
            recordInternalExceptionStatic(e);
            return null;
        }
    }

    public String getTypeSignature()
    {
        return getTypeSignature(theJavaClass);
    } 

    /**
     * Static and shared by every instance and context. It is refreshed from each class checked whose
     * own object can be read.
     */
    private static JavaClass classClassObject = null; 
    public static boolean isClass(JavaClass cls)
    {
        try {
            // The class of any class's own object is taken as the class that represents classes,
            // looked up again on each call so it comes from the same dump as cls.
            JavaObject clsObject = cls.getObject();
            // The cached value is replaced whenever cls has an object; otherwise the value left by
            // an earlier call is reused.
            if (classClassObject == null || clsObject != null)
                classClassObject = clsObject.getJavaClass();        
            return classClassObject.equals(cls);
        }
        catch (DTFJException e) 
        {
            recordInternalExceptionStatic(e);
            return false;
        }
    }

    public boolean isClass()
    {
        return isClass(theJavaClass);
    }

    
    /**
     * With includeSuperclasses set, the inherited map is searched, where a field declared here
     * hides a superclass field of the same name. A missing name raises AnalyzerException rather
     * than returning null.
     */
    public JavaField   getJavaField(String name, boolean includeSuperclasses) throws DTFJException
    {
    	if(allFieldsInfo  == null)
    		initializeFields();
    	
    	JavaField f;
    	if(includeSuperclasses)
    		f = (JavaField)allFieldsInfo.visibleFields.get(name);
    	else    	
            f = (JavaField)localFieldsInfo.visibleFields.get(name);
    	
        if(f == null)
	        throw new AnalyzerException("Field \"{0}\" not found for class {1}",
	                                    new Object[] {
	                                        name,
	                                        theJavaClass.getName() 
	                                    });
        return f;            
    }
    
    public ValueWrapper getStaticFieldValue(String name, boolean includeSuperclasses) throws DTFJException
    {
        JavaField f = getJavaField(name, includeSuperclasses);
        if(!Modifier.isStatic(f.getModifiers()))
	            throw new AnalyzerException("Field {0} is not static", new Object[] { name });
	    else{
	        String str = null;
	      	// The read first tries the field as a String against the class's own object. Any
	      	// exception falls through to the generic get, and a null result from both makes the
	      	// method return null.
	      	try {
	      		str = f.getString(theJavaClass.getObject());
	      	}catch(Exception e){
	      		//Static field may not be a String or not initialized.
	      		str = null;
	      	}
	      	
	    	if(str != null)
	    		return ValueWrapper.getValueWrapperInstance(getContext(), str);
	    	else
	    	{
	    		Object val = f.get(theJavaClass.getObject());
	    		if(val != null)
	    			return ValueWrapper.getValueWrapperInstance(getContext(), val);
	    	}
	    }             
		return null;
    }
    
    /*
     * Returns the array of references-(field instances) for the parameter obj. This class is assumed
     * to be the class of the obj.
     * NB: Fields whose values are not JavaObject are dropped; elements of the returned array may be null.
     */
    JavaObject[]     getReferencesForObject(JavaObject obj, boolean includeSuperclasses) throws DTFJException
    {
        assert obj.getJavaClass().equals(theJavaClass);
        // The field lists are built on first use and shared by all later calls.
        if(allFieldsInfo  == null)
    		initializeFields();
    	
    	Vector fields;
    	if(includeSuperclasses)
    		fields = allFieldsInfo.instanceRefFields;
    	else
    		fields = localFieldsInfo.instanceRefFields;
    		
        Vector resultv = new Vector();     
        // Fields whose value is neither null nor a JavaObject are removed from the cached vector
        // itself, so later calls skip them for every object. i advances only when a field is kept.
        for(int i = 0; i < fields.size();)
        {
            JavaField f = (JavaField) fields.elementAt(i);
            Object ref = f.get(obj);
            if(ref == null || ref instanceof JavaObject)
            {
           		resultv.add(ref);
           		i++;
           	}
            else
            	fields.removeElementAt(i);
        }

        // An array of non-primitive components also contributes its elements.
        if(theJavaClass.isArray())
        {
            JavaClass componentType = theJavaClass.getComponentType();
            if(!isPrimitive(componentType))
            {
	            int size = obj.getArraySize();
	            // Field references come first and array elements follow. For example, two
	            // reference fields and an array of length 3 give five slots: fields in 0–1 and
	            // elements in 2–4.
	            JavaObject[] resulta = new JavaObject[size + resultv.size()];
	            obj.arraycopy(0, resulta, resultv.size(), size);
	            resultv.copyInto(resulta);
	            return resulta;            
            }
            else
            	return (JavaObject[])resultv.toArray(new JavaObject[1]);
        }
        else
            return (JavaObject[])resultv.toArray(new JavaObject[1]);
    }

    
    /*
     * Returns the array of references-(static field values). Fields whose values are not
     * JavaObject are dropped; elements of the returned array may be null.
     */
    public JavaObject[]  getStaticReferences(boolean includeSuperclasses) throws DTFJException
    {
        if(allFieldsInfo  == null)
    		initializeFields();
    	
    	Vector fields;
    	if(includeSuperclasses)
    		fields = allFieldsInfo.staticRefFields;
    	else
    		fields = localFieldsInfo.staticRefFields;
        
        Vector resultv = new Vector();       
		// Applies the same filtering as for instance fields, but get(null) reads each static value
		// without an instance.
		for(int i = 0; i < fields.size();)
        {
            JavaField f = (JavaField) fields.elementAt(i);
            Object ref = f.get(null);
            if(ref == null || ref instanceof JavaObject)
            {
            	resultv.add(ref);
            	i++;
            }
            else
            	fields.removeElementAt(i);            	
        }
        return (JavaObject[]) resultv.toArray(new JavaObject[1]);
    }

	public JavaObject[]	 getConstantPoolReferences(boolean includeSuperclasses) throws DTFJException
	{
		if(allFieldsInfo  == null)
			initializeFields();
        
        Vector refs;
		if(includeSuperclasses)
			refs = allFieldsInfo.constantPoolRefs;
		else
			refs = localFieldsInfo.constantPoolRefs;
		// Returns the constant-pool objects as collected at initialization, together with the
		// superclass chain's objects when includeSuperclasses is set.
		return (JavaObject[])(refs).toArray(new JavaObject[1]);
	}
    
    //////////////////////////////////////////////////////////////////////////////////////////
	// "fields" support data structures
	
	private class FieldsInfo
	{
	    /**
	     * Maps field names to fields. The two field vectors start with every declared static or
	     * non-static field and are narrowed to reference-valued fields only as they are read.
	     */
	    TreeMap visibleFields       = new TreeMap();
		Vector 	instanceRefFields 	= new Vector();
		Vector 	staticRefFields 	= new Vector();
		Vector 	constantPoolRefs 	= new Vector();
	}
	
	/**
	 * localFieldsInfo covers this class alone; allFieldsInfo also includes everything from the
	 * superclass chain. Both are set and cleared together.
	 */
	private FieldsInfo localFieldsInfo    = null,
	                   allFieldsInfo = null;
    /**
     * Once set, this makes every later initializeFields call fail the same way without retrying.
     */
    private DTFJException fieldsInitializationProblem= null;
    
    private FieldsInfo initializeFields() throws DTFJException
    {
    	if(fieldsInitializationProblem != null)
    		throw(fieldsInitializationProblem);
    	
    	if(allFieldsInfo != null)
    		return allFieldsInfo;

    	try {
    		localFieldsInfo    = new FieldsInfo();
    		allFieldsInfo = new FieldsInfo();
    		
			JavaClass superClass = theJavaClass.getSuperclass();	
			// Superclass data is copied first so that the puts below let a local field replace a
			// same-named inherited entry in visibleFields.
			if(superClass != null)
			{	
			    OneJavaClass ojc = getInstance(getContext(), superClass); 
				FieldsInfo fi = ojc.initializeFields();
				allFieldsInfo.visibleFields.putAll(fi.visibleFields);
				allFieldsInfo.instanceRefFields.addAll(fi.instanceRefFields);
				allFieldsInfo.staticRefFields.addAll(fi.staticRefFields);
				allFieldsInfo.constantPoolRefs.addAll(fi.constantPoolRefs); 
			}

            JavaField f;
			Iterator it = theJavaClass.getDeclaredFields();
			// The loop ends when getNextValidObject yields null. Each field is filed as static or
			// instance by its modifiers.
			while((f = (JavaField)getNextValidObject(it, "JavaClass.getDeclaredFields()", null)) != null)
			{
			    String fname = f.getName();
	            localFieldsInfo.visibleFields.put(fname, f);	
	            allFieldsInfo.visibleFields.put(fname, f);
				int mod = f.getModifiers();
				if(Modifier.isStatic(mod))
				{
					localFieldsInfo.staticRefFields.add(f);
					allFieldsInfo.staticRefFields.add(f);
				}else{
					localFieldsInfo.instanceRefFields.add(f);
					allFieldsInfo.instanceRefFields.add(f);
				}
			}
			
			JavaObject ref;
			Iterator it2 = theJavaClass.getConstantPoolReferences();
			while((ref = (JavaObject)getNextValidObject(it2, "JavaClass.getConstantPoolReferences()", null)) != null)
			{
				localFieldsInfo.constantPoolRefs.add(ref);
				allFieldsInfo.constantPoolRefs.add(ref);
			}
		}
		catch (DTFJException e) 
        {
			logExceptionMessage("", e, null);
			// The exception is kept so later calls rethrow it without retrying.
			fieldsInitializationProblem = e;
            //make sure that the partially built fields structures are not available as a result
			localFieldsInfo = null;
			allFieldsInfo = null;
			throw fieldsInitializationProblem;
		}
		return allFieldsInfo;
    }
    
    public Iterator getAllVisibleFields() throws DTFJException{
    	
    	if(allFieldsInfo == null)
    		initializeFields();

    	// Values come in TreeMap order, that is, sorted by field name.
    	return allFieldsInfo.visibleFields.values().iterator();
    }
    
    public Iterator getLocalFields() throws DTFJException{
    	
    	// initializeFields fills localFieldsInfo along with allFieldsInfo.
    	if(localFieldsInfo == null)
    		initializeFields();

    	return localFieldsInfo.visibleFields.values().iterator();        
    }
    
    public IAnalysisReport  produceReport()
    {
        // The identity line reads "class(Name@@Address)". It is followed by the superclass, then
        // the instance and static field sections, then the address and fields of the class object.
        IAnalysisReport out = allocateReport(theJavaClass);
        out.startIdentitySection();
        out.printLiteral("class(");
        try {
            out.printField("Name", theJavaClass.getName());
        }
        catch (DTFJException ex) {
            logExceptionMessage("Name", ex, out);
        }
        out.printLiteral("@@");
        ImagePointer clsid = theJavaClass.getID();
        // A class without an ID prints address 0.
        out.printFieldHex("Address", clsid == null ? 0 : clsid.getAddress());
        out.printLiteral(")");
        out.endSection();
        
        try {
            out.printIdent("Superclass", theJavaClass.getSuperclass());
        }
        catch(DTFJException ex) {
            logExceptionMessage("Superclass", ex, out);
        }
        
        out.startSection("Instance fields");
        printFieldsInternal(out, true, false, null);
        out.endSection();
        out.startSection("Static fields");
        printFieldsInternal(out, false, true, null);
        out.endSection();

        try {
            JavaObject clsobj = theJavaClass.getObject();
            JavaClass  clsobjcls = clsobj == null ? null : clsobj.getJavaClass();
            ImagePointer clsobjid = clsobj == null ? null : clsobj.getID();
            out.printFieldHex("Class object", clsobjid == null ? 0 : clsobjid.getAddress());
            if (clsobj != null && clsobjcls != null) {
                    out.startSection("Fields from Class object");
                    // The class object's fields are printed as instance fields by the bean for the
                    // class object's own class.
                    OneJavaClass wrapped = OneJavaClass.getInstance(getContext(), clsobjcls);
                    wrapped.printFieldsInternal(out, true, false, clsobj);
                    out.endSection();
            }
        }
        catch (DTFJException ex) {
            logExceptionMessage("Class object", ex, out);
        }
        return out;
    }

    /**
     * obj supplies instance values. When it is null, static fields are read through the class's
     * own object, and instance fields are printed without values.
     */
    private void printFieldsInternal(IAnalysisReport out, boolean includeNonStaticFields, boolean includeStaticFields, JavaObject obj)
    {
        JavaObject dummyObj = null;
        // If the class object cannot be read, the method returns without printing any field.
        if (obj == null && includeStaticFields) {
            try {
                dummyObj = theJavaClass.getObject();
            }
            catch (DTFJException ex) {
                logExceptionMessage("Dummy object for static fields", ex, out);
                return;
            }
        }
        
        Iterator fields = theJavaClass.getDeclaredFields();
        JavaField f;
        while ((f = (JavaField)getNextValidObject(fields, "Field", out)) != null) {
            int mod = 0;
            try {
                mod  = f.getModifiers();
            }
            catch (DTFJException ex) {
                // When modifiers cannot be read, the name and error go in their own three nested
                // sections, all three are closed, and the field is skipped.
                out.startSection("Field", "TAG_HIDETITLE");
                out.startFormatSection("FORMAT_COLUMNS", "1 1");
                out.startFormatSection("FORMAT_VERBATIM");
                try {
                    out.printField("Name", f.getName());
                }
                catch (DTFJException ex2) {
                    logExceptionMessage("Name", ex2, out);
                }
                logExceptionMessage("Modifiers", ex, out);
                out.endSection();
                out.endSection();
                out.endSection();
                continue;
            }
            // A static field uses obj when given; otherwise it uses the class's own object.
            if (Modifier.isStatic(mod)) {
                if (includeStaticFields)
                    if (obj != null)
                        printOneField(out, f, obj);
                    else 
                        printOneField(out, f, dummyObj);
            }
            else if (includeNonStaticFields)
                printOneField(out, f, obj);
        }
    }

    void printFields(IAnalysisReport out, JavaObject obj)
    {
        printFieldsInternal(out, true, true, obj);
    }

    public void printStaticFields(IAnalysisReport out)
    {
        printFieldsInternal(out, false, true, null);
    }

    private void printOneField(IAnalysisReport out, JavaField f, JavaObject obj)
    {
        // Counts the sections still open so that every error path can close exactly those and keep
        // the report balanced.
        int numOpenSections = 0;
        out.startSection("Field", "TAG_HIDETITLE");
        ++numOpenSections;

        String fname = null;
        try {
            fname = f.getName();
        }
        catch (DTFJException ex) {
            logExceptionMessage("Name", ex, out);
            while(numOpenSections-- > 0)
                out.endSection();
            return;
        }
        
        try {
            String sig = f.getSignature();
        
            // A signature starting with "[" marks an array field, which is shown as an identity
            // plus its length.
            if (sig.startsWith("[")) {
                Object val = null;
                // Uses three columns: name, value and length.
                out.startFormatSection("FORMAT_COLUMNS", "1 1 1");
                ++numOpenSections;
                out.startFormatSection("FORMAT_VERBATIM");
                ++numOpenSections;
                out.printField("Name", fname); 
                out.printLiteral("=");
                if (obj != null) {
                    val = f.get(obj);
                    // For a null array, only the verbatim section is closed and an empty literal
                    // is printed.
                    if (val == null) {
                        out.printField("Value", "null");
                        out.endSection();
                        --numOpenSections;
                        out.printLiteral("");
                    }
                    else {
                        if (!(val instanceof JavaObject))
                            throw new AnalyzerException("Field signature {0} expected JavaObject but got {1}", new Object[] { sig, val});
                        out.printIdent("Value", val);
                        out.endSection();
                        --numOpenSections;
                        out.startFormatSection("FORMAT_VERBATIM");
                        ++numOpenSections;
                        out.printLiteral("(length=");
                        out.printField("arraysize", ((JavaObject)val).getArraySize());
                        // char arrays also show their contents through CharArrayWrapper, with 120
                        // passed to showStringValue.
                        if (f.getSignature().equals("[C")) {
                            CharArrayWrapper w = CharArrayWrapper.getInstance(getContext(), (JavaObject)val);
                            out.printLiteral(",");
                            out.printField("arraycontents", w.showStringValue(120));
                        }
                        out.printLiteral(")");
                        out.endSection();
                        --numOpenSections;
                    }
                }
                else {
                    // Without an object, no value is read and only the name and "=" appear.
                    out.endSection();
                    --numOpenSections;
                    out.printLiteral("");
                }
            }
            else {
                out.startFormatSection("FORMAT_COLUMNS", "1 1");
                ++numOpenSections;
                out.startFormatSection("FORMAT_VERBATIM");
                ++numOpenSections;
                out.printField("Name", fname); 
                out.printLiteral("=");
                if (obj != null) {
                    try {
                        Object val = f.get(obj);
                        if(val != null)
                        {
                        	try{
	                            String strvalue = f.getString(obj);
	                            if(strvalue != null)
	                            	out.printField("Value", "\"" + strvalue + "\"");
                        	}catch (IllegalArgumentException e) {
                        	//JavaField.getString throws IllegalArgumentException for fields that are not
                        	//Strings; in that case show the value obtained from JavaField.get instead.
		                        if (val instanceof JavaObject)
		                            out.printIdent("Value", val);
		                        else
		                            out.printField("Value", val.toString());
                        	}
                        }else
                            out.printField("Value", "null");
                    }
                    catch (DTFJException ioe) {
                    	// A field named "base" may fail to read with a negative seek offset; show a dummy
                    	// value for it rather than truncate the report at this point.
                    	if (fname.equals("base") && ioe.getMessage().indexOf("IOException java.io.IOException: Negative seek offset") != -1)
                    		out.printField("Value", "[<internal dummy field>]");
                    	else
                    		throw ioe;
                    }
                }
                // Closes the verbatim section for the non-array path.
                out.endSection();
                --numOpenSections;
            }
            // The remaining two sections are the column section and the outer "Field" section
            // opened at the start.
            printOneFieldInfo(out, f);            
            out.endSection();
            --numOpenSections;
            out.endSection();
            --numOpenSections;
        }
        catch (DTFJException e) {
            // Closes whatever is still open, whether the failure happened before or after any
            // inner section closed.
            logExceptionMessage("fieldvalue", e, out);
            while(numOpenSections-- > 0)
                out.endSection();
        }
    }
    
    public void printOneFieldInfo(IAnalysisReport out, JavaField f)
    {
        // Prints " (modifiers : signature)", for example " (private static : I)". A read failure
        // is logged inside the same section.
        out.startFormatSection("FORMAT_VERBATIM");
        try {
        	out.printLiteral(" (");
            int mod = f.getModifiers();
            out.printField("Modifiers", Modifier.toString(mod));
            out.printLiteral(" : ");
            out.printField("Signature", f.getSignature());
            out.printLiteral(")");
        }
        catch (DTFJException e) {
            logExceptionMessage("fieldinfo", e, out);
        }
        out.endSection();
    }  
    
    /**
     * Feeds every bytecode byte of every declared method into one CRC32, so the order of methods
     * and sections affects the value. A class with no bytecode gives 0.
     */
    public long getChecksum() throws DTFJException
    {
    	CRC32 crc = new CRC32();
    	JavaMethod m;
    	Iterator it = theJavaClass.getDeclaredMethods();
    	while((m = (JavaMethod)getNextValidObject(it, "JavaClass.getDeclaredMethods", null)) != null)
    	{
    		ImageSection s;
    		Iterator it2 = m.getBytecodeSections();
    		while(( s = (ImageSection)getNextValidObject(it2, "JavaMethod.getBytecodeSections", null)) != null)
    		{
    			ImagePointer base = s.getBaseAddress();
    			long size = s.getSize();
    			for(int i = 0; i<size; i++)
    			{
    				byte b = base.getByteAt(i);
    				crc.update(b);
    			}
    		}
    	}
    	return crc.getValue();
    }
}
