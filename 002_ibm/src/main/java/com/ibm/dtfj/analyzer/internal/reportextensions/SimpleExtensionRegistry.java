/*
 * Stores extension points by id, each with a schema class and a table of providers keyed by
 * provider id. A provider's data must be an instance of its point's schema. Registering a provider
 * on an unknown point first creates that point, using the data's own class as its schema.
 */
package com.ibm.dtfj.analyzer.internal.reportextensions;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * 
 * this class represents a simple repository of report extensions, keyed by 
 * extension point identifiers (short strings).
 * 
 */
public class SimpleExtensionRegistry {

    public class ExtensionPointDef {
        String epid;
        Class schema;
        Hashtable providers;
    }

    public class ExtensionProviderDef {
        ExtensionPointDef epdef;
        String id;
        public Object data;
    }

    private Hashtable registry = new Hashtable();
    
    public void registerExtensionPoint(String epid, Class schema) {
        ExtensionPointDef epdef = (ExtensionPointDef) registry.get(epid);
        if (epdef == null) {
            epdef = new ExtensionPointDef();
            epdef.epid = epid;
            epdef.schema = schema;
            epdef.providers = new Hashtable();
            registry.put(epid, epdef);
        } else {
            // Registering an existing point again does nothing when the schema matches. A
            // different schema throws IllegalArgumentException.
            if (schema != epdef.schema) {
                throw new IllegalArgumentException("SimpleExtensionRegistry.registerExtensionPoint(" + epid
                        + "): Invalid schema: expected " + epdef.schema.getName()
                        + ", got " + schema.getName());
            }
        }
    }
    
    public void registerExtensionProvider(String epid, String id, Object data) {
        ExtensionPointDef epdef = (ExtensionPointDef) registry.get(epid);
        if (epdef == null) {
            // With no point yet, the data's class becomes the schema, so the isInstance check
            // below passes for this first provider.
            registerExtensionPoint(epid, data.getClass());
            epdef = (ExtensionPointDef) registry.get(epid);
        }
        if (!epdef.schema.isInstance(data)) {
            throw new IllegalArgumentException("SimpleExtensionRegistry.registerExtensionProvider( + " + 
                    epid + "," +
                    id + "): Invalid schema: expected " + epdef.schema.getName() + 
                    ", got " + data.getClass().getName());
        }
        ExtensionProviderDef def = new ExtensionProviderDef();
        def.epdef = epdef;
        def.id = id;
        def.data = data;
        // put replaces any earlier provider with the same id on this point.
        epdef.providers.put(id, def);
    }
    
    public Iterator getExtensions(String epid) {
        ExtensionPointDef epdef = (ExtensionPointDef) registry.get(epid);
        if (epdef == null) {
            return null;
        }
        // The iteration order is whatever the Hashtable gives.
        return epdef.providers.values().iterator();
    }
}
