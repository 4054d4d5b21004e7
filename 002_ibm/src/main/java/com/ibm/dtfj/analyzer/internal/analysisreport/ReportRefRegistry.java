package com.ibm.dtfj.analyzer.internal.analysisreport;

import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.image.DTFJException;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds a set of reportIDs and relates objects to them.
 */
public class ReportRefRegistry {

    /**
     * Represents a single entry in the registry. Contains an identString (a
     * human readable identifier for the object), and keyString (used to store
     * the record in the hash table, and hrefString (a short tag for the entry).
     * <p>
     * Note: this is only constructed within the class, so constructor does not
     * accept a human readable name for the ref.
     */
    public class ReportRef {

        /**
         * keyString is null when the identity string could not be built; such refs are never
         * stored and never get an href.
         */
        String keyString, identString, hrefString;

        // Constructor. A new ReportRef object only ever gets manufactured from
        // inside the ReportRefRegistry object, hence instance classes, in order
        // to access logging on the ReportRefRegistry object, for building
        // identity strings.
        ReportRef(Object refKey) {
            try {
                identString = IdentityStringHelper.buildIdentString(refKey, logger);
                // The key joins identity, class name and hash code, for example
                // "X#java.lang.String#42", so equal identity strings from different classes stay
                // distinct. refKey must be non-null.
                keyString = identString + "#" + refKey.getClass().getName() + "#" + refKey.hashCode();
            } catch (DTFJException e) {
                identString = "[<error getting identity):" + e.getMessage() + ">]";
                keyString = null;
            }

            hrefString = null;
        }

    }

    // Construct with logger
    private Logger logger;
    ReportRefRegistry(Logger logger) {
        this.logger = logger;
    }

    // Maps key strings to their refs
    private HashMap map = new HashMap();

    // Create a ref for a given object
    // NOTE: this method will not add the ref to the registry, so if the ref is used to generate a link, addReportRef must be called.
    ReportRef makeReportRef(Object refKey) {
        ReportRef newRef = new ReportRef(refKey);
        return newRef;
    }

    // Retrieve identString from a key object
    String getIdentString(ReportRef ref) {
        return ref.identString;
    }

    // Retrieve HREF string from a key object. This is used to build <a href
    // ...> and <a id
    // ...> tags in report links. Will only work after addReportRef has been
    // used.
    String getHrefString(ReportRef ref) {
        if (ref.keyString != null) {
            // Looks up the registered ref by key, so a ref from makeReportRef finds the href of
            // the last object registered with the same key.
            ReportRef realRef = (ReportRef) map.get(ref.keyString);
            if (realRef != null) return realRef.hrefString;
        }
        return null;
    }

    // Copy all refs of the given registry into this one.
    void addRegistry(ReportRefRegistry reg) {
        // Entries from reg replace any entries here with the same key; the ReportRef objects are
        // shared, not copied.
        map.putAll(reg.map);
    }

    // Add a ref for the given object to the hashtable with a new href string.
    // An existing ref with the same key is overwritten, which is logged.
    // Returns new ref.
    ReportRef addReportRef(Object refKey) {
        ReportRef newRef = new ReportRef(refKey);
        if (newRef.keyString != null) {
            ReportRef oldRef = (ReportRef) map.get(newRef.keyString);
            if (oldRef != null && logger!=null) {
                logger.log(Level.FINE, "Overwriting reference for key={0} newRef={1}", new Object[] {oldRef.identString, refKey.toString()});
            }
            // Ids come from a static counter shared by all registries, giving "id0", "id1" and so
            // on until resetRefIDSeed. Re-adding an existing key still takes a fresh id and drops
            // the old ref.
            newRef.hrefString = "id" + Integer.toString(hrefSeed++);
            map.put(newRef.keyString, newRef);
        }
        return newRef;
    }

    private static int hrefSeed = 0;

    // Resets the seed used to generate href strings.
    public static void resetRefIDSeed() {
        hrefSeed = 0;
    }
}
