/*
 * Wraps a DTFJ JavaObject read from a dump and passes the plain JavaObject calls straight to it.
 * It also adds helpers that find the object's monitor, copy array contents into boxed or wrapped
 * elements, read a field value by name up the class hierarchy, and rebuild java/lang/String text.
 * The helpers do not throw. They record CorruptData entries or caught exceptions in collections
 * inherited from AbstractExt1Impl, call notifyCorruptDataListeners, and return null or a partly
 * filled result. Object references handed back from arrays and fields are wrapped again, and the
 * constructor unwraps any wrapper it is given, so only one layer ever surrounds the underlying
 * object. getStringObjectData builds on getFieldValue and decodeField to read the value, offset
 * and count fields.
 */
package com.ibm.dtfj.java.extensions;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaMonitor;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaObjectExt1;
import com.ibm.dtfj.java.JavaRuntime;

import java.lang.reflect.Array;
import java.util.Iterator;

public class JavaObjectExt1Impl extends AbstractExt1Impl implements JavaObjectExt1
{
    /**
     * The unwrapped object that every call is passed to; equals and hashCode both come from it.
     */
    private JavaObject javaObject;
        
    public JavaObjectExt1Impl(JavaObject javaObject)
    {
        if (javaObject instanceof JavaObjectExt1) { // unwrap so that wrappers are never nested
            this.javaObject = ((JavaObjectExt1)javaObject).getJavaObject();
        }
        else {
            this.javaObject = javaObject;
        }
        // The inherited error collections must exist before any helper adds to them, so this runs
        // in the constructor.
        setupErrorListenerCollections();
    }
    
    /*
     * @see com.ibm.dtfj.java.JavaObjectExt1#getJavaMonitor(com.ibm.dtfj.java.JavaRuntime)
     * finds the monitor associated with this JavaObject 
     */
    public JavaMonitor getJavaMonitor(JavaRuntime jr)
    {
        // Scans every monitor in the runtime in turn and returns the first whose object equals
        // this one, or null after the scan if none does.
        for (Iterator iter = jr.getMonitors(); iter.hasNext();)
        {
            Object oMonitor = iter.next();
            if (oMonitor instanceof CorruptData)
            {
                // A corrupt entry is recorded and the scan goes on, so one bad monitor does not
                // hide a later match.
                corruptData.add(new CorruptDataExt1Impl((CorruptData) oMonitor, "Couldn't get this Monitor from this dump. CorruptData: " + oMonitor.toString()));
            }
            else
            {
                // it's a JavaMonitor
                JavaMonitor javaMonitor = (JavaMonitor) oMonitor;
                if (javaObject.equals(javaMonitor.getObject()))
                {
                    // Listeners are notified on both return paths, so corrupt entries seen before
                    // a match are still reported.
                    notifyCorruptDataListeners();
                    return (javaMonitor);
                }
            }
        }
        notifyCorruptDataListeners();
        return (null);
    }
    
    /* (non-Javadoc)
     * @see com.ibm.dtfj.java.JavaObjectExt1#getArrayElements(java.lang.Object[])
     */
    public <T> T[] getArrayElements(T[] targetArray)
    {
        try 
        {
            // A non-array gives null and leaves targetArray untouched.
            if (!javaObject.isArray())
                return (null); 
        } 
        catch (CorruptDataException e) 
        {
            exceptions.add(e);
            notifyCorruptDataListeners();
            return(null);
        }
        // The caller's array is reused when it is long enough; otherwise a new one of the same
        // component type is made. Slots past the element count are not written, so a length-10
        // target for a 3-element array has slots 0 to 2 filled and 3 to 9 unchanged.
        Object[] result = targetArray;
        try
        {
            int numArrayElements = javaObject.getArraySize();
            
            if (result.length < numArrayElements) {
                // Primitive elements are stored as boxed values, so the component type must accept
                // them: Object[] or Integer[] works for "[I", but a Byte[] raises
                // ArrayStoreException, which the catch below records.
                result = (Object[])Array.newInstance(targetArray.getClass().getComponentType(), numArrayElements); // grow array
            }
                
            // Array class names begin with '[', so the second character is the element type code;
            // "[[I" and "[Ljava/lang/String;" both fall to the default branch.
            String className =  javaObject.getJavaClass().getName();
            /* inspect the name and use the specific type */
            switch (className.charAt(1))
            { // e.g. "[C" is char
            case 'B':
            {
                // Each primitive branch copies into a primitive array of the exact type, then
                // autoboxes each value into result.
                byte[] myArray = new byte[numArrayElements];
                javaObject.arraycopy(0, myArray , 0, numArrayElements);
                
                for (int i = 0; i < myArray.length; i++)
                {
                    result[i] = myArray[i];
                }
                break;
            }
            case 'C':
            {
                char[] myArray = new char[numArrayElements];
                javaObject.arraycopy(0, myArray , 0, numArrayElements);
                
                for (int i = 0; i < myArray.length; i++)
                {
                    result[i] = myArray[i];
                }
                break;
            }
            case 'D':
            {
                double[] myArray = new double[numArrayElements];
                javaObject.arraycopy(0, myArray , 0, numArrayElements);
                
                for (int i = 0; i < myArray.length; i++)
                {
                    result[i] = myArray[i];
                }
                break;
            }
            case 'F':
            {
                float[] myArray = new float[numArrayElements];
                javaObject.arraycopy(0, myArray , 0, numArrayElements);

                for (int i = 0; i < myArray.length; i++)
                {
                    result[i] = myArray[i];
                }
                break;
            }
            case 'I':
            {
                int[] myArray = new int[numArrayElements];
                javaObject.arraycopy(0, myArray , 0, numArrayElements);

                for (int i = 0; i < myArray.length; i++)
                {
                    result[i] = myArray[i];
                }
                break;
            }
            case 'J':
            {
                long[] myArray = new long[numArrayElements];
                javaObject.arraycopy(0, myArray , 0, numArrayElements);

                for (int i = 0; i < myArray.length; i++)
                {
                    result[i] = myArray[i];
                }
                break;
            }
            case 'S':
            {
                short[] myArray = new short[numArrayElements];
                javaObject.arraycopy(0, myArray , 0, numArrayElements);

                for (int i = 0; i < myArray.length; i++)
                {
                    result[i] = myArray[i];
                }
                break;
            }
            case 'Z':
            {
                boolean[] myArray = new boolean[numArrayElements];
                javaObject.arraycopy(0, myArray , 0, numArrayElements);

                for (int i = 0; i < myArray.length; i++)
                {
                    result[i] = myArray[i];
                }
                break;
            }
            default:
            {
                // Object elements are copied as references, and each non-null one is wrapped so
                // callers can use these helpers on it; null slots stay null.
                JavaObject[] myArray = new JavaObject[numArrayElements];
                javaObject.arraycopy(0, myArray , 0, numArrayElements);
                
                for (int i = 0; i < myArray.length; i++)
                {
                    if (myArray[i] != null) {
                        result[i] = new JavaObjectExt1Impl(myArray[i]);
                    } else {
                        result[i] = null;
                    }
                }
            }
            }
        } catch (Exception e) {
            // Any failure, such as a memory access error or ArrayStoreException, is recorded, and
            // the partly filled result is still returned.
            exceptions.add(e);
        }
        notifyCorruptDataListeners();
        return ((T[]) result);
    }
    
    /*
     * @see com.ibm.dtfj.java.JavaObjectExt1#getFieldValue(java.lang.String)
     * walks up the inheritance tree from this object's class and returns the first matching field
     */
    @Override
    public <T> T getFieldValue(String fieldName) {
            
        JavaClass jc;
        try {
            // Field lookup by name starts at the object's own class.
            jc = javaObject.getJavaClass();
        } catch (CorruptDataException e) {
            exceptions.add(e);
            notifyCorruptDataListeners();
            return(null);
        }
        return getFieldValue(jc,fieldName);
    }
    
    public <T> T getFieldValue(JavaClass jc, String fieldName)
    {
        try
        {

            // The do-while searches the given class before its superclasses, so the first declared
            // field with the name wins and a subclass field hides a superclass field of the same
            // name. The walk stops when getSuperclass returns null.
            do
            {
                for (Iterator fields = jc.getDeclaredFields(); fields.hasNext();)
                {
                    Object field1 = fields.next();
                    // Entries that are not JavaField are cast to CorruptData and recorded.
                    if (field1 instanceof JavaField)
                    {
                        JavaField jf = (JavaField) field1;
                        try
                        {
                            if (fieldName.equals(jf.getName()))
                            {
                                // The value is read from this wrapper's object even when the field
                                // is declared in a superclass of its class.
                                T result = decodeField(jf);
                                notifyCorruptDataListeners();
                                return (result);
                            }
                        }
                        catch (CorruptDataException e)
                        {
                            // A field whose name cannot be read is skipped, and the search goes
                            // on.
                            exceptions.add(e);
                        }
                    }
                    else
                    {
                        corruptData.add(new CorruptDataExt1Impl((CorruptData) field1, "Bad Object. CorruptData: " + field1.toString()));
                    }
                }
            } while ((jc = jc.getSuperclass()) != null);
        }
        catch (CorruptDataException e)
        {
            // A failure in getDeclaredFields or getSuperclass ends the whole walk, and null is
            // returned.
            exceptions.add(e);
        }
        notifyCorruptDataListeners();
        return (null);
    }
    
    /**
     * Decode the data from a field for a given JavaField.
     * Assumes that the caller has already got the javaField to be correct and handle inheritance.
     * 
     * @param jf the JavaField that we wish to decode the data for.
     * 
     * @return the decoded data.
     */
    @Override
    public <T> T decodeField(JavaField jf)
    {
        T result = null;
        String sigString;
        try
        {
            sigString = jf.getSignature();
        } catch (CorruptDataException e)
        {
            exceptions.add(e);
            notifyCorruptDataListeners();
            return(null);
        }
        try
        {
            // The first character of a JVM field signature picks the type: one letter for
            // primitives, '[' for arrays, and 'L' for class references.
            switch (sigString.charAt(0))
            { //can't get type from readType, but can get the first part of the signature character
            case 'B':
                result = (T)new Byte((jf.getByte(javaObject)));
                break;
            case 'C':
                result = (T)new Character((jf.getChar(javaObject)));
                break;
            case 'D':
                result = (T)new Double((jf.getDouble(javaObject)));
                break;
            case 'F':
                result = (T)new Float((jf.getFloat(javaObject)));
                break;
            case 'I':
                result = (T) new Integer((jf.getInt(javaObject)));
                break;
            case 'J':
                result = (T)new Long(jf.getLong(javaObject));
                break;
            case 'S':
                result = (T)new Short((jf.getShort(javaObject)));
                break;
            case 'Z':
                result = (T)new Boolean((jf.getBoolean(javaObject)));
                break;
            case '[':
                {
                    // An array field comes back as a wrapped object, not as a Java array; call
                    // getArrayElements on it to get the elements.
                    JavaObject va = (JavaObject)jf.get(javaObject);
                    JavaObjectExt1 valueAJavaObject = null;
                    if (va != null) valueAJavaObject = new JavaObjectExt1Impl(va);
                    result = (T) valueAJavaObject;		 
                    break;
                }
            default:
            {
                /* must be an Object */
                char[] signature = sigString.toCharArray();
                // For "Ljava/lang/String;" (length 18) this takes 16 characters from offset 1,
                // giving "java/lang/String".
                String classname = new String(signature, 1, signature.length-2); // strip the leading 'L' and trailing ';'
                // The reference is read and wrapped for every class; for String fields that
                // wrapper is then replaced by the text from getString.
                JavaObject v = (JavaObject)jf.get(javaObject);
                JavaObjectExt1 valueJavaObject = null;
                if (v != null) valueJavaObject = new JavaObjectExt1Impl(v);
                if ("java/lang/String".equals(classname))
                {
                    result = (T) jf.getString(javaObject);
                }
                else result = (T) valueJavaObject;
                break;									
            }
            }
        }
        catch (Exception e) 
        {
            // Failures here, including a ClassCastException from a wrong value type, are recorded,
            // and result keeps whatever was set before the failure, usually null.
            exceptions.add(e);
        }
        notifyCorruptDataListeners();
        return result;
    }
    
    /*
     * @see com.ibm.dtfj.java.JavaObjectExt1#getStringObjectData()
     */
    public String getStringObjectData()
    {
        String result = null;
       // Assumes current specifications for String class of fields + decoding them individually...
        try
        {
            JavaClass jc = javaObject.getJavaClass();
            String className =  jc.getName();
            // An object of any other class gives null with nothing recorded.
            if ("java/lang/String".equals(className))
            {
                result = getStringObjectDataImpl(jc);
            }
        }
        catch (Exception e) 
        {
            exceptions.add(e);
        }
        notifyCorruptDataListeners();
        return result;
    }
    
    private String getStringObjectDataImpl(JavaClass jc) throws CorruptDataException, MemoryAccessException
    {
        StringBuffer sb = new StringBuffer();
        // Reads the value, offset and count fields from the String's class. If one is missing,
        // getFieldValue returns null, and the unboxing below throws a NullPointerException, which
        // getStringObjectData catches and records.
        JavaObject jo = (JavaObject) getFieldValue(jc, "value");
        Integer offsetI = (Integer) getFieldValue(jc, "offset");
        Integer countI = (Integer) getFieldValue(jc, "count");

        char[] myArray = new char[countI.intValue()];
        // Copies count characters starting at offset in the backing char array. With offset 2 and
        // count 3, elements 2, 3 and 4 are copied.
        jo.arraycopy(offsetI, myArray , 0, countI);
        for (int i = 0; i < myArray.length; i++)
        {
            // Characters allowed in XML are appended as they are.
            if (isValidXMLCharacter(myArray[i]))
            {
                sb.append(myArray[i]);
            }
            else // characters not allowed in XML are written as hex character references
            {
                // The hex digits come from Integer.toHexString, so they are lowercase. For
                // example, char 0x1 is written as "&#x1;".
                sb.append("&#x");
                sb.append(Integer.toHexString(myArray[i]));
                sb.append(";");
            }
        }
        return sb.toString(); 
    }
    
    // XML valid character range see: http://www.w3.org/TR/2006/REC-xml-20060816/#charsets
    private boolean isValidXMLCharacter(char c)
    {
        // These two ranges cover most of the 16-bit range. Surrogates 0xd800 to 0xdfff and 0xfffe
        // or 0xffff fall through to false, so each half of a surrogate pair is escaped on its own,
        // for example "&#xd83d;".
        if (c >= 0x20 && c <= 0xd7ff) return(true);
        if (c >= 0xe000 && c <= 0xfffd) return(true);
        // Below 0x20, only tab, line feed and carriage return pass; the other listed values are
        // already accepted by the first range.
        switch (c) {
        case 0x9: 
        case 0xa:
        case 0xd:
        case 0x2D:
        case 0x2E:
        case 0x3A:
        case 0x5F:
            return(true);
        default:
            return(false);
        }
    }
    
    /*(non-Javadoc)
     * @see com.ibm.dtfj.java.JavaObjectExt1#getJavaObject()
     */
    @Override
    public JavaObject getJavaObject()
    {
        return(this.javaObject);
    }

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaObject#arraycopy(int, java.lang.Object, int, int)
	 */
	public void arraycopy(int arg0, Object arg1, int arg2, int arg3)
			throws CorruptDataException, MemoryAccessException {
		// Unlike the helpers above, this passes the call on directly and lets exceptions propagate
		// instead of recording them.
		javaObject.arraycopy(arg0, arg1, arg2, arg3);

	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object arg0) {
		// Two wrappers are equal when their underlying objects are. Against anything else, the
		// underlying object is compared directly, so wrapper.equals(raw) can be true; whether
		// raw.equals(wrapper) is true depends on the raw object's own equals.
		if (arg0 instanceof JavaObjectExt1Impl) 
		{
			return (javaObject.equals(((JavaObjectExt1)arg0).getJavaObject()));
		}
		return (javaObject.equals(arg0));
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaObject#getArraySize()
	 */
	public int getArraySize() throws CorruptDataException {
		// Like the other JavaObject methods below, this passes the call on and lets
		// CorruptDataException propagate.
		return javaObject.getArraySize();
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaObject#getHashcode()
	 */
	public long getHashcode() throws DataUnavailable, CorruptDataException {
		return javaObject.getHashcode();
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaObject#getHeap()
	 */
	public JavaHeap getHeap() throws CorruptDataException, DataUnavailable {
		return javaObject.getHeap();
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaObject#getID()
	 */
	@Override
	public ImagePointer getID() {
		return javaObject.getID();
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaObject#getJavaClass()
	 */
	@Override
	public JavaClass getJavaClass() throws CorruptDataException {
		return javaObject.getJavaClass();
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaObject#getPersistentHashcode()
	 */
	public long getPersistentHashcode() throws DataUnavailable, CorruptDataException {
		return javaObject.getPersistentHashcode();
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaObject#getReferences()
	 */
	public Iterator getReferences() {
		// Objects from this iterator come straight from the underlying object and are not wrapped.
		return javaObject.getReferences();
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaObject#getSections()
	 */
	public Iterator getSections() {
		return javaObject.getSections();
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaObject#getSize()
	 */
	public long getSize() throws CorruptDataException {
		return javaObject.getSize();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// The hash code comes from the underlying object, so two wrappers of the same object hash
		// alike, in step with equals.
		return javaObject.hashCode();
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.java.JavaObject#isArray()
	 */
	public boolean isArray() throws CorruptDataException {
		return javaObject.isArray();
	}
}
