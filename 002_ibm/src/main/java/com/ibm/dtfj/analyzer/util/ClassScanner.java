package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.internal.ClassNameHelper;
import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.java.JavaObject;

import java.lang.reflect.Modifier;
import java.util.Iterator;

/**
 * Simple class to scan a class for internal references.
 */
public class ClassScanner {
    /** Java class we are describing. */
    private JavaClass cls;
    /** Superclass, if any. */
    private ClassScanner superCls;
    /** Static fields with object data. */
    private JavaField[] staticFields;
    /** Static fields with primitive data. */
    private JavaField[] staticPrimFields;
    /** Instance fields with object data. */
    private JavaField[] instanceFields;
    /** Instance fields with primitive data. */
    private JavaField[] instPrimFields;
    /** If an array, whether this is an array of objects. */
    private boolean objectArray;
    /** Whether this class defines a finalize() method. */
    private boolean hasFinalizer;
    /** Whether to display the class being scanned. */
    private boolean show;

    /**
     * Build a class scanner from a Java class.
     * @param cls the JavaClass to scan.
     */
    public ClassScanner(JavaClass cls) {
        // Fields are collected before methods are examined and before the array check, and each
        // step catches its own failures, so one unreadable part leaves the others usable.
        this.cls = cls;
        buildFields();
        examineMethods();
        try {
            // objectArray is set only for array classes. For other classes it stays false and is
            // never consulted, because visitReferencesFast reads it only when the object is an
            // array.
            if (cls.isArray()) {
                // See if the array class is an object or primitive
                String sig = ClassNameHelper.makeCanonicalName(cls.getComponentType().getName());
                // This relies on the canonical component name matching a Java keyword such as
                // "int". Any other name, whether a class or a nested array type, makes the
                // elements count as object references.
                objectArray = !isPrimitiveType(sig);
            }
        }
        catch (CorruptDataException e) {
            // If the component type cannot be read, objectArray stays false and the elements of
            // such arrays are not visited.
            e.printStackTrace();
        }
    }

    /**
     * Get the java class the scanner describes.
     * @return the class.
     */
    public JavaClass getJavaClass() {
        return cls;
    }
    
    /**
     * Test whether a type name denotes a primitive type.
     * @param type the canonical type name.
     * @return true if the type is primitive.
     */
    public boolean isPrimitiveType(String type) {
        // The type is compared with equals on each literal, so a null type gives false rather than
        // throwing.
        if ("boolean".equals(type)) {
            return true;
        }
        if ("byte".equals(type)) {
            return true;
        }
        if ("char".equals(type)) {
            return true;
        }
        if ("short".equals(type)) {
            return true;
        }
        if ("int".equals(type)) {
            return true;
        }
        if ("long".equals(type)) {
            return true;
        }
        if ("float".equals(type)) {
            return true;
        }
        if ("double".equals(type)) {
            return true;
        }
        return false;
    }

    /**
     * Set the superclass for this class.
     * @param s the scanner for the superclass.
     */
    void setSuperclass(ClassScanner s) {
        // This is set after construction. Until it is set, visits, field lookups and subclass
        // tests cover only this class's own declared members.
        superCls = s;
    }

    /**
     * Get whether this class declares a finalize() method.
     * @return true if the class declares a finalize() method.
     */
    public boolean hasFinalizer() {
        return hasFinalizer;
    }
    
    /**
     * Get the name of the java class.
     * @return the class name.
     */
    public String getName() {
        try {
            return ClassNameHelper.makeCanonicalName(cls.getName());
        }
        catch (CorruptDataException e) {
            // A placeholder is returned so that callers building labels do not need to handle the
            // exception.
            return "Unavailable";
        }
    }

    /**
     * Search for a finalize() method.
     */
    private void examineMethods() {
        try {
            Iterator it = cls.getDeclaredMethods();
            while (it.hasNext()) {
                Object qmeth = it.next();
                // Entries that are not JavaMethod instances are skipped rather than cast.
                if (!(qmeth instanceof JavaMethod)) {
                    continue;
                }
                JavaMethod meth = (JavaMethod) qmeth;
                // The match is on the name only, for any signature, and only among this class's
                // declared methods. An inherited finalize() does not set the flag here.
                if ("finalize".equals(meth.getName())) {
                    hasFinalizer = true;
                }
            }
        }
        catch (CorruptDataException e) {
            // Ignore failure to scan class
        }
    }

    /**
     * Build the lists of fields related to this class.
     */
    private void buildFields() {
        // Any exception ends the scan. Fields already sorted into the arrays are kept, and the
        // rest are lost.
        try {
            if (show) {
                System.out.println("expandClass " + ClassNameHelper.makeCanonicalName(cls.getName()));
            }
            Iterator flds = cls.getDeclaredFields();
            // Every category starts empty, so a class with no declared fields gives zero-length
            // arrays.
            staticFields = new JavaField[0];
            staticPrimFields = new JavaField[0];
            instanceFields = new JavaField[0];
            instPrimFields = new JavaField[0];
            while (flds.hasNext()) {
                // Loop through each field
                Object qfld = flds.next();
                if (!(qfld instanceof JavaField)) {
                    continue;
                }
                JavaField fld = (JavaField) qfld;
                String sig = fld.getSignature();
                if (show) {
                    System.out.println("  Field " + fld.getName() + " sig " + sig);
                }
                boolean objFld = false;
                // A field with a null signature goes into none of the four lists.
                if (sig != null) {
                    // This uses the JVM descriptor convention: 'L' is an object type, '[' is an
                    // array, and any other leading character is a primitive type.
                    if (sig.charAt(0) == 'L') {
                        if (show) {
                            System.out.println("  Object " + fld.getName() + " sig " + sig);
                        }
                        objFld = true;
                    }
                    else if (sig.charAt(0) == '[') {
                        if (show) {
                            System.out.println("  Array " + fld.getName() + " sig " + sig);
                        }
                        // A field holding an array is still a reference, so it is grouped with the
                        // object fields.
                        objFld = true;
                    }
                    else {
                        // Add primitive field
                        int mods = fld.getModifiers();
                        if (Modifier.isStatic(mods)) {
                            // The returned array must be stored back. The old reference is not
                            // relied on to hold the new entry.
                            staticPrimFields = (JavaField[]) SimpleVector.addObjectOrExtend(staticPrimFields, fld);
                        }
                        else {
                            instPrimFields = (JavaField[]) SimpleVector.addObjectOrExtend(instPrimFields, fld);
                        }
                    }
                }
                // Static and instance object fields are kept apart. Only instance fields are read
                // per object; static fields are read once per class through visitStaticReferences.
                if (objFld) {
                    int mods = fld.getModifiers();
                    if (Modifier.isStatic(mods)) {
                        if (show) {
                            System.out.println("Static field " + fld.getName());
                        }
                        staticFields = (JavaField[]) SimpleVector.addObjectOrExtend(staticFields, fld);
                    }
                    else {
                        // If this is not static
                        if (show) {
                            System.out.println("Non-static field " + fld.getName());
                        }
                        instanceFields = (JavaField[]) SimpleVector.addObjectOrExtend(instanceFields, fld);
                    }
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Visit the referenced objects from a Java object.
     * @param obj the Java object being scanned.
     * @param obs the observer to be called back for each reference.
     * @param context the context object passed back to the observer.
     */
    public void visitReferences(JavaObject obj, ObjectObserver obs, Object context) {
        try {
            // The classes are compared by identity. The mismatch exception is caught just below,
            // so a wrong class silently visits nothing.
            if (obj.getJavaClass() != cls) {
                String n1 = ClassNameHelper.makeCanonicalName(cls.getName());
                String n2 = ClassNameHelper.makeCanonicalName(obj.getJavaClass().getName());
                throw new RuntimeException("Mismatched class " + n1 + " != " + n2);
            }
            visitReferencesFast(obj, obs, context);
        }
        catch (Exception e) {
            // Ignore scanner failures
        }
    }

    /**
     * Visit the referenced objects from a Java object without checking the class.
     * @param obj the Java object being scanned.
     * @param obs the observer to be called back for each reference.
     * @param context the context object passed back to the observer.
     */
    public void visitReferencesFast(JavaObject obj, ObjectObserver obs, Object context) {
        // Any failure ends the visit. References already passed to the observer stay reported, and
        // later fields and the superclass chain are skipped.
        try {
            if (show) {
                System.out.println("visitReferences " + this);
            }
            // Primitive arrays report nothing, and for arrays the instance field lists are not
            // consulted.
            if (obj.isArray()) {
                if (objectArray) {
                    JavaObject[] dest = new JavaObject[obj.getArraySize()];
                    // All elements are copied in a single call rather than read one at a time.
                    obj.arraycopy(0, dest, 0, obj.getArraySize());
                    if (show) {
                        System.out.println("  array " + obj.getArraySize());
                    }
                    for (int i = 0; i < obj.getArraySize(); i++) {
                        JavaObject data = dest[i];
                        // instanceof is false for null, so empty slots are skipped.
                        if (data instanceof JavaObject) {
                            if (show) {
                                System.out.println("    object " + data);
                            }
                            obs.processObject(context, data);
                        }
                    }
                }
            }
            else {
                // Only this class's declared fields are read here. Inherited references come from
                // the recursive call on the superclass scanner below.
                for (int i = 0; i < instanceFields.length; i++) {
                    // evaluate field
                    JavaField fld = instanceFields[i];
                    if (show) {
                        System.out.println("  field " + fld.getName());
                    }
                    // The cast is valid because instanceFields holds only 'L' and '[' fields, and
                    // a null value means the field has no referent.
                    JavaObject data = (JavaObject) fld.get(obj);
                    if (data != null) {
                        if (show) {
                            System.out.println("    object " + data);
                        }
                        obs.processObject(context, data);
                    }
                }
                if (superCls != null) {
                    if (show) {
                        System.out.println("    superclass " + superCls);
                    }
                    superCls.visitReferencesFast(obj, obs, context);
                }
            }
        }
        catch (Exception e) {
            // Ignore scan failures
        }
    }

    /**
     * Visit the referenced objects from the class static fields.
     * @param obs the observer to be called back for each reference.
     * @param context the context object passed back to the observer.
     */
    public void visitStaticReferences(ObjectObserver obs, Object context) {
        // The null target is used because these fields are static. A read failure on one field
        // stops the remaining fields.
        try {
            for (int i = 0; i < staticFields.length; i++) {
                // evaluate field
                JavaField fld = staticFields[i];
                if (show) {
                    System.out.println("  field " + fld.getName());
                }
                JavaObject obj = (JavaObject) fld.get(null);
                if (obj != null) {
                    if (show) {
                        System.out.println("Non-null data " + obj);
                    }
                    obs.processObject(context, obj);
                }
            }
        }
        catch (CorruptDataException e) {
        }
        catch (MemoryAccessException e) {
        }
    }

    /**
     * Get the static fields with object values.
     * @return the list of static fields.
     */
    public JavaField[] getStaticFields() {
        // The internal array is returned, so callers share it with this scanner.
        return staticFields;
    }

    /**
     * Get the instance fields with primitive values.
     * @param includeSuperclass if true include the full set of primitive fields looking up the class hierarchy; otherwise just the local fields.
     * @return the list of primitive instance fields.
     */
    public JavaField[] getPrimitiveInstanceFields(boolean includeSuperclass) {
        // Superclass fields come first, then local ones. For example, a superclass with [a, b] and
        // this class with [c] gives [a, b, c].
        if (includeSuperclass&&superCls!=null) {
            JavaField[] superc = superCls.getPrimitiveInstanceFields(includeSuperclass);
            return (JavaField[]) SimpleVector.concatenate(superc, instPrimFields);
        }
        return instPrimFields;
    }

    /**
     * Get the instance fields with object values.
     * @param includeSuperclass if true include the full set of object-valued fields looking up the class hierarchy; otherwise just the local fields.
     * @return the list of object-valued instance fields.
     */
    public JavaField[] getObjectInstanceFields(boolean includeSuperclass) {
        if (includeSuperclass&&superCls!=null) {
            JavaField[] superc = superCls.getObjectInstanceFields(includeSuperclass);
            return (JavaField[]) SimpleVector.concatenate(superc, instanceFields);
        }
        return instanceFields;
    }

    /**
     * Get a named field.
     * @param name the name of the field.
     * @param includeSuperclass whether to search up the superclass hierarchy.
     * @return the field with the matching name or null if none.
     */
    public JavaField getField(String name, boolean includeSuperclass) {
        // Primitive fields are searched first, then object fields, then the superclass. The
        // nearest class wins when a name is shadowed, static fields are never matched, and a field
        // whose name cannot be read is skipped.
        for (int i = 0; i < instPrimFields.length; i++) {
            try {
                if (name.equals(instPrimFields[i].getName())) {
                    return instPrimFields[i];
                }
            }
            catch (CorruptDataException e) {
            }
        }
        for (int i = 0; i < instanceFields.length; i++) {
            try {
                if (name.equals(instanceFields[i].getName())) {
                    return instanceFields[i];
                }
            }
            catch (CorruptDataException e) {
            }
        }
        if (includeSuperclass&&superCls != null) {
            return superCls.getField(name, includeSuperclass);
        }
        return null;
    }

    /**
     * Get the value of a named integer field in an object.
     * @param obj the object to read.
     * @param name the name of the field.
     * @param includeSuperclass whether to search superclass hierarchy for fields.
     * @return the integer value read from the field.
     * @throws CorruptDataException if the field name is invalid or the object is corrupt.
     * @throws MemoryAccessException if the object is unavailable.
     */
    public int getIntegerField(JavaObject obj, String name, boolean includeSuperclass) throws CorruptDataException, MemoryAccessException {
        JavaField f = getField(name, includeSuperclass);
        if (f == null) {
            throw missingField(name);
        }
        return f.getInt(obj);
    }

    /**
     * Build the exception reported when a named field is not found.
     * @param name the name of the field.
     * @return the exception to throw.
     */
    private static CorruptDataException missingField(final String name) {
        return new CorruptDataException(new CorruptData() {
            public ImagePointer getAddress() {
                return null;
            }
            public String toString() {
                return "Field " + name + " not found";
            }
        });
    }

    /**
     * Get the value of a named long field in an object.
     * @param obj the object to read.
     * @param name the name of the field.
     * @param includeSuperclass whether to search superclass hierarchy for fields.
     * @return the long value read from the field.
     * @throws CorruptDataException if the field name is invalid or the object is corrupt.
     * @throws MemoryAccessException if the object is unavailable.
     */
    public long getLongField(JavaObject obj, String name, boolean includeSuperclass) throws CorruptDataException, MemoryAccessException {
        JavaField f = getField(name, includeSuperclass);
        if (f == null) {
            throw missingField(name);
        }
        return f.getLong(obj);
    }

    /**
     * Test whether this class is derived from a given superclass.
     * @param c the superclass.
     * @return true if the class derives from the given superclass hierarchy.
     */
    public boolean isSubclassOf(JavaClass c) {
        // The comparison is by identity, and a class counts as a subclass of itself.
        if (cls==c) {
            return true;
        }
        if (superCls!=null) {
            return superCls.isSubclassOf(c);
        }
        return false;
    }

    @Override
    public String toString() {
        try {
            // Any exception, not only corrupt data, is turned into a readable string so toString
            // never throws.
            return "Scanner "+ClassNameHelper.makeCanonicalName(cls.getName());
        }
        catch (Exception e) {
            return "Scanner Exception "+e;
        }
    }
}
