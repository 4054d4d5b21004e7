package com.ibm.dtfj.analyzer.helpers.objectwrapper;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.helpers.OneJavaClass;
import com.ibm.dtfj.analyzer.helpers.OneJavaObject;
import com.ibm.dtfj.analyzer.helpers.ValueWrapper;
import com.ibm.dtfj.analyzer.j2se.wrappers.ConcurrentHashMapWrapper;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.analyzer.util.IdentityStringHelper;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaField;

import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p> Support functions to simplify writing analyzers</p>
 * <p> These functions aim to provide an easy way to print out information from an object and print it, all in 
 * An object based way.
 */
public class ObjectWrapper extends ValueWrapper {
	public String getVersion() { return "(no version information available)"; }
	
	/**
	 * The MODE_ values are bit flags that can be combined with '|'.
	 */
	public static final int MODE_SHOW_INSTANCE_NONFINAL_FIELDS = 1;
	public static final int MODE_SHOW_STATIC_NONFINAL_FIELDS = 2;
	public static final int MODE_SHOW_INSTANCE_FINAL_FIELDS = 4;
	public static final int MODE_SHOW_STATIC_FINAL_FIELDS = 8;
	public static final int MODE_INCLUDE_SIGNATURE = 16;
	public static final int MODE_INCLUDE_HEADER = 32;
	public static final int MODE_SPECIAL_FULL_REPORT = 64;
	
	public static final int MODE_NONE = 0;
	/**
	 * 1 | 2 = 3: non-final instance and static fields.
	 */
	public static final int MODE_DEFAULT = MODE_SHOW_INSTANCE_NONFINAL_FIELDS | MODE_SHOW_STATIC_NONFINAL_FIELDS;
	/**
	 * 1 | 2 | 4 | 8 | 16 = 31. MODE_INCLUDE_HEADER and MODE_SPECIAL_FULL_REPORT are not included.
	 */
	public static final int MODE_ALL = MODE_SHOW_INSTANCE_NONFINAL_FIELDS | MODE_SHOW_STATIC_NONFINAL_FIELDS | MODE_SHOW_INSTANCE_FINAL_FIELDS | MODE_SHOW_STATIC_FINAL_FIELDS | MODE_INCLUDE_SIGNATURE;
	
	
	/**
	 * Get an instance of this class, given a Java Object (maybe a ValueWrapper)
	 * Returns null if passed a null value
	 * @param context The current context
	 * @param parent The object
	 * @return The wrapper (may come from a cache)
	 */
	public static ObjectWrapper getInstance(IAnalyzerContext context, Object parent) {
		// A null is returned before any lookup in the wrapper cache.
		if(parent == null) { return null; }
		return (ObjectWrapper)getInstance(context, ObjectWrapper.class.getName(), parent);
	}
	
	/**
	 * Specify that these objects may be popular and hence it is sensible to cache them
	 * @return Cache priority
	 */
	public int getCachingPriority() {
		return 1;
	}
	
	/**
	 * MaskedFieldException is caught on its own by the print methods, which show "[<masked
	 * password>]" instead of the value.
	 */
	class MaskedFieldException extends AnalyzerException {
		static final long serialVersionUID = 20071116L;
		public MaskedFieldException(String msg) {
			super(msg);
		}
	}
	
		
	/**
	 * Get the value of a field.  For example "out" for System.out or "imageMap/key" for a Hashtable from ApplicationLoader.
	 * The path is a '/' delimited list of field names.  A name may contain a dot to qualify it with its declaring class.
	 * If the field doesn't exist, an exception will be thrown.
	 * Special case: if path is "", then "this" is returned
	 * @param path the path
	 * @return The ObjectWrapper found at this location, or null if the path runs into a null
	 * @throws DTFJException if the path cannot be traversed
	 */
	public ObjectWrapper getValueAtPath(String path) throws DTFJException {
		return getValueAtPath(path, ObjectWrapper.class.getName());
	}
	
	/**
	 * Get the value of a field, decoding with the given wrapper.
	 * The path is a '/' delimited list of field names.  A name may contain a dot to qualify it with its declaring class.
	 * If the field doesn't exist, an exception will be thrown.
	 * Special case: if path is "", then "this" is returned
	 * @param path the path
	 * @param wrapperName the analyzer to use
	 * @return The ObjectWrapper found at this location, or null if the path runs into a null
	 * @throws DTFJException if the path cannot be traversed
	 */
	public ObjectWrapper getValueAtPath(String path, String wrapperName) throws DTFJException {
		// A null or empty path returns this object rewrapped with the requested wrapper.
		if((path == null) || (path.length() == 0)) {
			return getObjectWrapper(wrapperName);
		}
		StringTokenizer tokens = new StringTokenizer(path, "/");
		String objfieldname = "(start)";
		ValueWrapper curObj;
		try {
			objfieldname = tokens.nextToken();
			// For a class wrapper the first segment is read as a static field and is never split
			// on a dot.
			if(isJavaClass()) {
				curObj = getOneJavaClassValue().getStaticFieldValue(objfieldname, true);
			} else if(objfieldname.indexOf('.') > 0) {
				int ix = objfieldname.lastIndexOf('.');
				String className = objfieldname.substring(0, ix);
				className = className.replace('.', '/');
				objfieldname = objfieldname.substring(ix + 1);
				curObj = getOneJavaObjectValue().getFieldValue(objfieldname, className);
			} else {
				curObj = getOneJavaObjectValue().getFieldValue(objfieldname, true);
			}
			// Only the first segment is recorded. That is the field of this object, so
			// endPrintGroup will not list it again as an "other" field. Deeper segments belong to
			// other objects.
			if(currentGroupFields != null) {
				currentGroupFields.add(objfieldname);
			}
			while(tokens.hasMoreTokens()) {
				// A null in the middle of the path is logged and yields null rather than an
				// exception. A null at the final segment is returned as null without logging.
				if(curObj == null) {
					logExceptionMessage("",
							new UnexpectedNullException("ObjectWrapper.getValueAtPath({0}): field {1} is null", new Object[] {
								path,
								objfieldname,
							}), null);
					return null;
				}
				if(!curObj.isJavaObject()) {
					throw new AnalyzerException("ObjectWrapper.getValueAtPath({0}): field {1} is of type {2} - expected object", new Object[] {
							path,
							objfieldname,
							curObj.getClass().getName(),
						});
				}
				objfieldname = tokens.nextToken();
				if(objfieldname.indexOf('.') > 0) {
					int ix = objfieldname.lastIndexOf('.');
					String className = objfieldname.substring(0, ix);
					className = className.replace('.', '/');
					objfieldname = objfieldname.substring(ix + 1);
					curObj = curObj.getOneJavaObjectValue().getFieldValue(objfieldname, className);
				} else {
					curObj = curObj.getOneJavaObjectValue().getFieldValue(objfieldname, true);
				}
			}
		} catch (Exception e) {
			// Every failure during traversal is rewrapped with its cause, including the
			// AnalyzerException thrown above and a NoSuchElementException from a path of only
			// slashes such as "//". objfieldname holds the last segment attempted, or "(start)" if
			// no segment was read.
			DTFJException newE = new AnalyzerException("ObjectWrapper.getValueAtPath({0}): error traversing path near field {1}: {2}", new Object[] { path, objfieldname, e });
			newE.initCause(e);
			throw newE;
		}
		if(curObj != null) {
			if(checkMaskedField(path)) {
				// This is thrown outside the try block on purpose, so it reaches callers as a
				// MaskedFieldException and they can print the masked placeholder. Inside the try
				// it would be rewrapped as a plain AnalyzerException. Masking tests the whole
				// path, and only when the value found is non-null.
				throw new MaskedFieldException("Masking field " + path);
			}
			return curObj.getObjectWrapper(wrapperName);
		} else {
			return null;	
		}
	}
	
	/**
	 * Print a value with its label, formatted according to type.
	 * If there is an exception then it is logged into the report.
	 * If the object found at the path is null then "null" is printed.
	 * @param out the reciever of the report
	 * @param label the label
	 * @param path the path (relative to ourselves).  Use a null string to go to "this"
	 * @return the value printed, or null
	 */
	public ObjectWrapper printValueAtPath(IAnalysisReport out, String label, String path) {
		// For an empty path the runtime class is used, so a subclass rewraps itself as the same
		// subclass. Other paths use the generic ObjectWrapper.
		if((path == null) || (path.length() == 0)) {
			return printValueAtPath(out, label, path, this.getClass().getName());
		} else {
			return printValueAtPath(out, label, path, ObjectWrapper.class.getName());
		}
	}

	/**
	 * Print a value.
	 * @param out
	 * @param label
	 * @param path
	 * @param wrapperName
	 */
	public ObjectWrapper printValueAtPath(IAnalysisReport out, String label, String path, String wrapperName) {
		// An IllegalStateException from this check is not caught and reaches the caller.
		checkCurrentGroup(out);
		ObjectWrapper target = null;
		try {
			target = getValueAtPath(path, wrapperName);
			printValueInternal(out, label, target);
		} catch (MaskedFieldException e) {
			out.printField(label, "[<masked password>]");
			target = null;
		} catch(Exception e) {
			logExceptionMessage(label, e, out);
			target = null;
		}
		return target;
	}
	
	/**
	 * Print a report or other at a given location point. The object must have a report, so is likely to be
	 * a Java object, class or other object with a subclassed produceReport().
	 * You would normally use printValueAtPath() instead since it handles more use cases
	 * @param out the context (NB must be the report associated with any recent start/end group calls)
	 * @param label the label
	 * @param path the path (relative to ourselves).  Use a null string to go to "this"
	 * @param wrapperName the analyzer to use to interpret the object at that location.  ObjectWrapper.class.getName() will currently work
	 */
	public ObjectWrapper printReportAtPath(IAnalysisReport out, String label, String path, String wrapperName) {
		checkCurrentGroup(out);
		ObjectWrapper target = null;
		try {
			target = getValueAtPath(path, wrapperName);
			if(target != null) {
				out.printReport(label, target.produceReport());
			} else {
				out.printField(label, "null");
			}
		} catch (MaskedFieldException e) {
			out.printField(label, "[<masked password>]");
			target = null;
		} catch(Exception e) {
			logExceptionMessage(label, e, out);
			target = null;
		}
		return target;
	}


	/**
	 * Push down into a collection.  So the path points at a Map or Collection (eg ConcurrentHashMap or Vector).
	 * Map keys are printed with their own wrapper; values and collection entries with the entry wrapper.
	 * The collection is printed as the field label, then its value, which will be tagged for later analysis.  Then the details will be printed inside a start/end group
	 * @param out the context (NB must be the report associated with any recent start/end group calls)
	 * @param collectionLabel the label for the collection 
	 * @param entryLabel the label for the entries
	 * @param path the path (relative to ourselves)
	 * @param collectionAnalyzerName the analyzer to use to interpret the object at that location.  ObjectWrapper.class.getName() will currently work
	 */
	public ObjectWrapper printCollectionEntriesAtPath(IAnalysisReport out, String collectionLabel, String entryLabel, String path, String collectionAnalyzerName) {
		return printCollectionEntriesAtPath(out, collectionLabel, entryLabel, path, collectionAnalyzerName, ObjectWrapper.class.getName());
	}
	
	/**
	 * Push down into a collection.  So the path points at a Map or Collection (eg ConcurrentHashMap or Vector).
	 * Map keys are printed with their own wrapper; values and collection entries with the entry wrapper.
	 * The collection is printed as the field label, then its value, which will be tagged for later analysis.  Then the details will be printed inside a start/end group
	 * @param out the context (NB must be the report associated with any recent start/end group calls)
	 * @param collectionLabel the label for the collection 
	 * @param entryLabel the label for the entries
	 * @param path the path (relative to ourselves)
	 * @param collectionAnalyzerName the analyzer to use to interpret the object at that location.  ObjectWrapper.class.getName() will currently work
	 * @param entryWrapperName the analyzer to use to interpet the entries within.  ObjectWrapper.class.getName() will currently work
	 */
	public ObjectWrapper printCollectionEntriesAtPath(IAnalysisReport out, String collectionLabel, String entryLabel, String path, String collectionAnalyzerName, String entryWrapperName) {
		return printCollectionEntriesAtPath(out, collectionLabel, entryLabel, path, collectionAnalyzerName, entryWrapperName, ConcurrentHashMapWrapper.class.getName());
	}

	/**
	 * Variant of printCollectionEntriesAtPath that allows the caller to supply a wrapper for use when the specified one does not work
	 * @param out
	 * @param collectionLabel
	 * @param entryLabel
	 * @param path
	 * @param collectionAnalyzerName
	 * @param entryWrapperName
	 * @param alternativeCollectionAnalyzerName
	 */
	public ObjectWrapper printCollectionEntriesAtPath(IAnalysisReport out, String collectionLabel, String entryLabel, String path, String collectionAnalyzerName, String entryWrapperName, String alternativeCollectionAnalyzerName) {
		checkCurrentGroup(out);
		// The depth returned here lets endSection(sectionDepth) close every section opened below,
		// even when an exception leaves them unbalanced.
		int sectionDepth = out.startSection();
		int size = -1;
		ObjectWrapper target = null;
			try {
			// An IllegalArgumentException from the requested wrapper causes one retry with the
			// alternative wrapper. Any failure from that retry goes to the outer catch.
			try {
				target = getValueAtPath(path, collectionAnalyzerName);
			} catch(IllegalArgumentException e) {
				target = getValueAtPath(path, alternativeCollectionAnalyzerName);
			}
			if(target != null) {
				// Print summary (eg "ConcurrentHashMap (10 entries)" plus a hidden sections
				out.startFormatSection("FORMAT_COLUMNS", "1 1");
				printValueInternal(out, collectionLabel, target);
				out.startFormatSection("FORMAT_VERBATIM");
				out.printLiteral("(");
				try {
					if(target instanceof Map) {
						size = ((Map)target).size();
					} else {
						size = ((Collection)target).size();
					}
					out.printField("Number of entries", size);
				} catch(IllegalStateException e) {
					logExceptionMessage("Number of entries", e, out);
					target = null;
				}
				out.printLiteral(" entries)");
				out.endSection();  	
				out.endSection();  	
				// Print the entries as table cells
				if(size > 0) {
					out.startSection("Entries", "TAG_HIDETITLE");
					if(target instanceof Map) {	
						Iterator it = ((Map)target).entrySet().iterator();
						while(it.hasNext()) {
							Map.Entry entry = (Map.Entry)it.next();
							ObjectWrapper key = (ObjectWrapper)entry.getKey();
							ObjectWrapper val = (ObjectWrapper)entry.getValue();
							out.startSection();
							out.startFormatSection("FORMAT_COLUMNS", "2 1");
							boolean maskPassword = false;
							if(key != null) {
								key.printValueAtPath(out, entryLabel, null);
								if(key.isString()) {
									// A string key matching the mask pattern hides only the value.
									// The key itself is still printed.
									maskPassword = checkMaskedField(key.getStringValue());
								}
							} else {
								out.printField(entryLabel, "null");
							}
							out.startFormatSection("FORMAT_VERBATIM");
					
							if(val != null) {
								if(maskPassword) {
									out.printLiteral("[<masked password>]");
								} else {
									val.printValueAtPath(out, "", null, entryWrapperName);
								}
							} else {
								out.printField("", "null");
							}
							// These close, in order, the verbatim format, the column format and
							// the per-entry section.
							out.endSection();
							out.endSection();
							out.endSection();  	
						}
					} else {
						Iterator it = ((Collection)target).iterator();
						while(it.hasNext()) {
							Object entry = it.next();
							if(entry != null) {
								ObjectWrapper val = (ObjectWrapper)entry;
								if(val != null) {
									val.printValueAtPath(out, entryLabel, null, entryWrapperName);
								} else {
									out.printField(entryLabel, "null");
								}
							} else {
								out.printField(entryLabel, "null");
							}
						}	
					}
					out.endSection();  	
				}
			} else {
				out.printField(collectionLabel, "null");
			}
		} catch (Exception e) {
			logExceptionMessage(collectionLabel, e, out);
			target = null;
		}
		// This unwinds to the depth recorded at entry whether or not an exception occurred.
		out.endSection(sectionDepth);
		return target;	
	}
	
	
	/**
	 * Push down to a collection.
	 * The collection is printed as the caller-specified field label, then
	 * a hidden section is created containing the entries and their values, which will be tagged for later analysis.
	 * @param out the context (NB must be the report associated with any recent start/end group calls)
	 * @param collectionLabel the label for the collection
	 * @param entryLabel the label for the entries
	 * @param path the path (relative to ourselves)
	 * @param collectionAnalyzerName the analyzer to use to interpret the collection wrapper itself
	 * @param entryAnalyzerName the analyzer to use to interpret each value
	 */
	public ObjectWrapper printCollectionMapEntryReportsAtPath(IAnalysisReport out, String collectionLabel, String entryLabel, String path, String collectionAnalyzerName, String entryAnalyzerName) {
		return printCollectionMapEntryReportsAtPath(out, collectionLabel, entryLabel, path, collectionAnalyzerName, entryAnalyzerName, ConcurrentHashMapWrapper.class.getName());
	}
	
	/**
	 * Variant of printCollectionMapEntryReportsAtPath that allows the caller to supply a wrapper for use when the specified one does not work
	 * @param out
	 * @param collectionLabel
	 * @param entryLabel
	 * @param path
	 * @param collectionAnalyzerName
	 * @param entryAnalyzerName
	 * @param alternativeCollectionAnalyzerName
	 */
	public ObjectWrapper printCollectionMapEntryReportsAtPath(IAnalysisReport out, String collectionLabel, String entryLabel, String path, String collectionAnalyzerName, String entryAnalyzerName, String alternativeCollectionAnalyzerName) {
		checkCurrentGroup(out);
		int sectionDepth = out.startSection();
		int size = -1;
		ObjectWrapper target = null;
		try {
			try {
				target = getValueAtPath(path, collectionAnalyzerName);
			} catch(IllegalArgumentException e) {
				target = getValueAtPath(path, alternativeCollectionAnalyzerName);
			}
			if(target != null) {
				out.startFormatSection("FORMAT_COLUMNS", "1 1");
				printValueInternal(out, collectionLabel, target);
				out.startFormatSection("FORMAT_VERBATIM");
				out.printLiteral("(");
				try {
					if(target instanceof Map) {
						size = ((Map)target).size();
					} else {
						size = ((Collection)target).size();
					}
					out.printField("Number of entries", size);
				} catch(IllegalStateException e) {
					logExceptionMessage("Number of entries", e, out);
					target = null;
				}
				out.printLiteral(" entries)");
				out.endSection();  	
				out.endSection();  	
				if(size > 0) {
					// Only Maps are accepted here. A non-Map with entries throws and is logged by
					// the outer catch. An empty non-Map passes, since this check is reached only
					// when size > 0.
					if(!(target instanceof Map)) {
						throw new AnalyzerException("ObjectWrapper.printCollectionMapEntryReportsAtPath() expects to operate on a Map");
					}
					out.startSection("Entries", "TAG_HIDETITLE");
					Iterator it = ((Map)target).entrySet().iterator();
					while(it.hasNext()) {
						Map.Entry entry = (Map.Entry)it.next();
						ObjectWrapper key = (ObjectWrapper)entry.getKey();
						ObjectWrapper val = (ObjectWrapper)entry.getValue();
						// Entries with a masked key are printed inline, with no embedded report,
						// so that the value is not exposed.
						if((key != null) && key.isString() && checkMaskedField(key.getStringValue())) {
							out.startSection();
							out.startFormatSection("FORMAT_COLUMNS", "2 1");
							key.printValueAtPath(out, entryLabel, null);
							out.startFormatSection("FORMAT_VERBATIM");
							if(val != null) {
								out.printLiteral("[<masked password>]");
							} else {
								out.printField("", "null");
							}
							out.endSection();
							out.endSection();
							out.endSection();
						} else {
							// The Map.Entry itself is passed to the entry analyzer, not the
							// wrapped value.
							printEmbeddedReport(out, entryLabel, entryAnalyzerName, entry, null);
						}
					}
					out.endSection();  	
				}
			} else {
				out.printField(collectionLabel, "null");
			}
	    } catch (Exception e) {
	    	logExceptionMessage(collectionLabel, e, out);
			target = null;
		}
		out.endSection(sectionDepth);
		return target;	
	}
	
	
	/**
	 * Push down to a collection.
	 * The collection is printed as the caller-specified field label, then
	 * a hidden section is created containing the entries and their values, which will be tagged for later analysis.
	 * @param out the context (NB must be the report associated with any recent start/end group calls)
	 * @param collectionLabel the label for the collection
	 * @param entryLabel the label for the entries
	 * @param path the path (relative to ourselves)
	 * @param collectionAnalyzerName the analyzer to use to interpret the collection wrapper itself
	 * @param entryAnalyzerName the analyzer to use to interpret each value
	 */
	public ObjectWrapper printCollectionValueReportsAtPath(IAnalysisReport out, String collectionLabel, String entryLabel, String path, String collectionAnalyzerName, String entryAnalyzerName) {
		// Unlike the other collection printers, this one has no fallback wrapper. It catches only
		// DTFJException, IllegalArgumentException, IllegalStateException and ClassCastException.
		checkCurrentGroup(out);
		int sectionDepth = out.startSection();
		int size = -1;
		ObjectWrapper target = null;
		try {
			target = getValueAtPath(path, collectionAnalyzerName);
			if(target != null) {
				out.startFormatSection("FORMAT_COLUMNS", "1 1");
				printValueInternal(out, collectionLabel, target);
				out.startFormatSection("FORMAT_VERBATIM");
				out.printLiteral("(");
				try {
					if(target instanceof Map) {
						size = ((Map)target).size();
					} else {
						size = ((Collection)target).size();
					}
					out.printField("Number of entries", size);
				} catch(IllegalStateException e) {
					logExceptionMessage("Number of entries", e, out);
					target = null;
				}
				out.printLiteral(" entries)");
				out.endSection();  	
				out.endSection();  	
				if(size > 0) {
					out.startSection("Entries", "TAG_HIDETITLE");
					if(target instanceof Map) {	
						Iterator it = ((Map)target).entrySet().iterator();
						while(it.hasNext()) {
							Map.Entry entry = (Map.Entry)it.next();
							ObjectWrapper key = (ObjectWrapper)entry.getKey();
							ObjectWrapper val = (ObjectWrapper)entry.getValue();
							ObjectWrapper expandedVal = null;
							if(val != null) {
								// The value is rewrapped with the entry analyzer before it is
								// printed and reported.
								expandedVal = val.getObjectWrapper(entryAnalyzerName);
							}
							if((key != null) && key.isString() && checkMaskedField(key.getStringValue())) {
								out.startSection();
								out.startFormatSection("FORMAT_COLUMNS", "2 1");
								key.printValueAtPath(out, entryLabel, null);
								if(val != null) {
									out.printLiteral("[<masked password>]");
								} else {
									out.printField("", "null");
								}
								out.endSection();
								out.endSection();
							} else {
								out.startSection();
								out.startFormatSection("FORMAT_COLUMNS", "2 1");
								if(key != null) {
									key.printValueAtPath(out, entryLabel, null);
								} else {
									out.printField(entryLabel, "null");
								}
								if(expandedVal != null) {
									expandedVal.printValueAtPath(out, "", null);
								} else {
									out.printField( "", "null");
								}
								out.endSection();
								if(expandedVal != null) {
									// The embedded report goes inside the entry's section, after
									// the column section is closed, with its title hidden.
									printEmbeddedReport(out, "Entry report", expandedVal, "TAG_HIDETITLE");
								}
								out.endSection();
							}
						}
					} else {
						Iterator it = ((Collection)target).iterator();
						while(it.hasNext()) {
							Object entry = it.next();
							if(entry != null) {
								ObjectWrapper val = (ObjectWrapper)entry;
								// Collection entries are reported from their underlying Java
								// object rather than from the wrapper.
								printEmbeddedReport(out, entryLabel, entryAnalyzerName, val.getJavaObjectValue(), null);
							} else {
								out.printField(entryLabel, "null");
							}
						}	
					}
					out.endSection();  	
				}
			} else {
				out.printField(collectionLabel, "null");
			}
		} catch (DTFJException e) {
			logExceptionMessage(collectionLabel, e, out);
			target = null;
		} catch (IllegalArgumentException e) {
			logExceptionMessage(collectionLabel, e, out);
			target = null;
		} catch (IllegalStateException e) {
			logExceptionMessage(collectionLabel, e, out);
			target = null;
		} catch (ClassCastException e) {
			logExceptionMessage(collectionLabel, e, out);
			target = null;
		}
		out.endSection(sectionDepth);
		return target;	
	}
	
		
	/**
	 * Print collection size. Only works for  Map or Collection.
	 * @param out the context
	 * @param collectionLabel the label for the collection
	 * @param path the path (relative to ourselves)
	 * @param collectionAnalyzerName the analyzer to use to interpret the collection.  ObjectWrapper.class.getName() will currently work
	 */
	public ObjectWrapper printCollectionSizeAtPath(IAnalysisReport out, String collectionLabel, String path, String collectionAnalyzerName) {
		// This opens and closes only one format section and takes no section depth.
		checkCurrentGroup(out);
		int size = -1;
		ObjectWrapper target = null;
			try {
			target = getValueAtPath(path, collectionAnalyzerName);
			if(target != null) {
				// Print summary (eg "ConcurrentHashMap: (10 entries)")
				out.startFormatSection("FORMAT_VERBATIM");
				out.printLiteral(collectionLabel);
				out.printLiteral(": (");
				try {
					if(target instanceof Map) {
						size = ((Map)target).size();
					} else {
						size = ((Collection)target).size();
					}
					out.printField("size", size);
				} catch(IllegalStateException e) {
					logExceptionMessage("Number of entries in collection", e, out);
					target = null;
				} catch(ClassCastException e) {
					logExceptionMessage("Number of entries in collection", e, out);
					target = null;
				}
				out.printLiteral(" entries)");
				out.endSection();  	
			} else {
				out.printField(collectionLabel, "null");
			}
		} catch (Exception e) {
			logExceptionMessage(collectionLabel, e, out);
			target = null;
		}
		return target;
	}
	
	/**
	 * A non-null currentGroupReport means a print group is open. Each wrapper can hold only one
	 * group at a time.
	 */
	private IAnalysisReport currentGroupReport = null;
	private IAnalysisReport currentGroupSavedReport = null;
	private Set currentGroupFields = null;
	private String currentGroupLabel = null;
	private int currentGroupMode = MODE_NONE;
	private String currentGroupFormatTag;
	
	/**
	 * Start a group printing all/some of the fields from a Java object or class. Printing occurs between this and endPrintGroup
	 * @param out the report to print into
	 * @param label the label for both the group and the object
	 * @param refKey the reference key for the report
	 * @param mode set of MODE_FLAGS
	 * @param formatTag  the format tag option for the group
	 * @return the report into which the results of this func will go
	 */
	public IAnalysisReport startPrintGroup(IAnalysisReport out, String label, Object refKey, int mode, String formatTag) {
		// Print groups cannot nest on one wrapper.
		if(currentGroupReport != null) {
			throw new IllegalStateException("Recursive calls to ObjectWrapper.startPrintGroup()");
		}
		try {
			// This is an identity comparison. Passing the wrapper itself as the key makes the
			// report keyed by the underlying Java object or class.
			if(refKey == this) {
				if(isJavaObject()) {
					refKey = getJavaObjectValue();
				} else if(isJavaClass()) {
					refKey = getJavaClassValue();
				}
			}
		} catch (DTFJException e) {
			IllegalStateException e2 = new IllegalStateException("Error getting the true refKey");
			e2.initCause(e);
			throw e2;
		}
		
		currentGroupReport = allocateSecondaryReport("printGroup", refKey);
		currentGroupSavedReport = out;
		currentGroupLabel = label;
		currentGroupMode = mode;
		currentGroupFormatTag = formatTag;
		// With mode 0, currentGroupFields stays null. Field names are then not recorded, and
		// endPrintGroup lists no other fields.
		if(mode != 0) {
			currentGroupFields = new HashSet();
		}
		return this.currentGroupReport;
	}

	/**
	 * Finish group.
	 */
	public void endPrintGroup() {
		// With mode 0, only the collected group report is printed into the saved report.
		if(currentGroupMode != 0) {
			// Add a section on the bottom for "other" fields
			if((currentGroupMode & MODE_INCLUDE_HEADER) != 0) {
				StringBuffer buf = new StringBuffer("--- Other fields not printed above ( ");
				if((currentGroupMode & MODE_SHOW_INSTANCE_NONFINAL_FIELDS) != 0) { buf.append("instance-nonfinal "); }
				if((currentGroupMode & MODE_SHOW_INSTANCE_FINAL_FIELDS) != 0)    { buf.append("instance-final ");    }
				if((currentGroupMode & MODE_SHOW_STATIC_NONFINAL_FIELDS) != 0)   { buf.append("static-nonfinal ");   }
				if((currentGroupMode & MODE_SHOW_STATIC_FINAL_FIELDS) != 0)      { buf.append("static-final ");      }
				buf.append(")");
				currentGroupReport.startSection(buf.toString());
			} else {
				currentGroupReport.printLiteral("---");
			}
			int countFields = 0;
			try {
				boolean staticOnly;
				OneJavaClass cls;
				// For a class wrapper only static fields are considered.
				if(isJavaClass()) {
					cls = getOneJavaClassValue();
					staticOnly = true;
				} else {
					cls = getOneJavaObjectValue().getOneJavaClass();
					staticOnly = false;
				}
				Iterator it = cls.getAllVisibleFields();
				while(it.hasNext()) {			
					JavaField f = (JavaField)it.next();
					boolean printed = maybePrintOneField(cls, f, staticOnly);
					if(printed) { countFields++; }
				}
			} catch (DTFJException e) {
				// The failure is counted so that "(none)" is not printed after an error message.
				countFields++;
				logExceptionMessage("Omitted fields", e, currentGroupReport);
			}
			if((currentGroupMode & MODE_INCLUDE_HEADER) != 0) {
				if(countFields == 0) {
					currentGroupReport.printLiteral("(none)");
				}
				currentGroupReport.endSection();
			}
			if((currentGroupMode & MODE_SPECIAL_FULL_REPORT) != 0) {
				currentGroupReport.printReport("--- Full object report", this.produceReport());
			}
		}
		// This must follow startPrintGroup, because the saved report is null otherwise. The state
		// is reset so that a new group can start.
		currentGroupSavedReport.printReport(currentGroupLabel, currentGroupReport, currentGroupFormatTag);
		currentGroupReport = null;
		currentGroupSavedReport = null;
		currentGroupFields = null;
		currentGroupLabel = null;
		currentGroupMode = MODE_NONE;
	}

	/**
	 * Returns true if the field was printed or an error was logged for it. Fields are skipped by
	 * simple name, so a superclass field sharing a name with one already printed is also skipped.
	 */
	private boolean maybePrintOneField(OneJavaClass cls, JavaField f, boolean staticOnly) {
		try {
			String fname = f.getName();
			if(!currentGroupFields.contains(fname)) {
				if(Modifier.isStatic(f.getModifiers())) {
					if(Modifier.isFinal(f.getModifiers())) {
						if((currentGroupMode & MODE_SHOW_STATIC_FINAL_FIELDS) == 0) return false;
					} else {
						if((currentGroupMode & MODE_SHOW_STATIC_NONFINAL_FIELDS) == 0) return false;
					}
				} else if(staticOnly) {
					return false;
				} else if(Modifier.isFinal(f.getModifiers())) {
					if((currentGroupMode & MODE_SHOW_INSTANCE_FINAL_FIELDS) == 0) return false;
				} else {
					if((currentGroupMode & MODE_SHOW_INSTANCE_NONFINAL_FIELDS) == 0) return false;
				}
				if((currentGroupMode & MODE_INCLUDE_SIGNATURE) != 0) {
					currentGroupReport.startFormatSection("FORMAT_COLUMNS", "2 1");
					// The field name doubles as the path. This prints into the group report, which
					// passes checkCurrentGroup, and records the name in currentGroupFields.
					printValueAtPath(currentGroupReport, fname, fname);
					cls.printOneFieldInfo(currentGroupReport, f);
					currentGroupReport.endSection();
				} else {
					printValueAtPath(currentGroupReport, fname, fname);					
				}
				return true;
			}
		} catch (DTFJException e) {
			logExceptionMessage("Field", e, currentGroupReport);
			return true; // had an effect
		}
		return false;
	}
	
	private void checkCurrentGroup(IAnalysisReport out) throws IllegalStateException { 
		if(currentGroupReport != null) {
			// While a group is open, all printing must go to the group report returned by
			// startPrintGroup.
			if(!currentGroupReport.equals((Object)out)) {
				throw new IllegalStateException("Printing to invalid report within a print group");
			}
		}
	}

	/**
	 * An identity string takes priority over every type check. Char arrays are shown as text with
	 * a limit of 120 passed to showStringValue.
	 */
	private void printValueInternal(IAnalysisReport out, String label, ObjectWrapper val)  {
		try {
			if(val != null) {
				String id = val.getIdentityString();
				if(id != null) {
					out.printIdent(label, val);
				} else if(val.isString()) {
					StringBuffer str = new StringBuffer();
					str.append("\"");
					str.append(val.getStringValue());
					str.append("\"");
					out.printField(label, str.toString());
				} else if(val.isBoolean()) {
					out.printField(label, Boolean.toString(val.getBooleanValue()));
				} else if(val.isInteger()) {
					out.printField(label, Integer.toString(val.getIntegerValue()));
				} else if(val.isShort()) {
					out.printField(label, Short.toString(val.getShortValue()));
				} else if(val.isLong()) {
					out.printField(label, Long.toString(val.getLongValue()));
				} else if(val.isByte()) {
					out.printField(label, Byte.toString(val.getByteValue()));
				} else if(val.isCharacter()) {
					out.printField(label, Character.toString(val.getCharacterValue()));
				} else if(val.isDouble()) {
					out.printField(label, Double.toString(val.getDoubleValue()));
				} else if(val.isFloat()) {
					out.printField(label, Float.toString(val.getFloatValue()));
				} else if(val.isBoolean()) {
					out.printField(label, Boolean.toString(val.getBooleanValue()));
				} else if(val.isJavaObject()) {
					String sig = val.getOneJavaObjectValue().getTypeSignature();
					if(sig.equals("[C")) {
						CharArrayWrapper w = CharArrayWrapper.getInstance(getContext(), val.getJavaObjectValue());
						String str = w.showStringValue(120);
						out.printField(label, str);
					} else {
						out.printIdent(label, val.getJavaObjectValue());
					}
				} else if(val.isJavaClass()) {
					out.printIdent(label, val.getJavaClassValue());
				} else {
					// For a value of no recognised kind, the parent's toString() is printed.
					out.printField(label, val.getParent().toString());
				}
			} else {
				out.printField(label, "null");
			}	
		} catch (DTFJException e) {
			logExceptionMessage(label, e, out);
		}
	}
	
	/**
	 * Produce a report on ourselves.
	 * @return The report
	 */
	public IAnalysisReport produceReport() {
		// The object report shows only fields, including superclass fields, with array element
		// dumping set to 10.
		if(isJavaObject()) {
			IReportOptions options = allocateReportOptions();
			options.setOption((""+OneJavaObject.class.getName()) + ".desc=disabled");
			options.setOption((""+OneJavaObject.class.getName()) + ".basic=disabled");
			options.setOption((""+OneJavaObject.class.getName()) + ".sections=disabled");
			options.setOption((""+OneJavaObject.class.getName()) + ".fields=enabled");
			options.setOption((""+OneJavaObject.class.getName()) + ".fields.superclasses=enabled");
			options.setOption((""+OneJavaObject.class.getName()) + ".fields.dumpArrayElements=" + 10);
			try {
				IAnalysisReport out = allocateReport(getParent());
				printEmbeddedReportWithOptions(out, "", getOneJavaObjectValue(), options, null);
				return out;
			} catch(DTFJException e) {
				// On failure the report is allocated with a null key and holds only the logged
				// error.
				IAnalysisReport out = allocateReport(null);
				logExceptionMessage("Report", e, out);
				return out;
			}
		} else if(isJavaClass()) {
			try {
				return getOneJavaClassValue().produceReport();
			} catch(DTFJException e) {
				IAnalysisReport out = allocateReport(null);
				logExceptionMessage("Report", e, out);
				return out;
			}
		} else {
			// Values that are neither Java objects nor classes show the raw value and the Java
			// class name of that raw value.
			IAnalysisReport out = allocateReport(null);
			out.startFormatSection("FORMAT_COLUMNS", "2 1");
			out.printField("Value", getRawValue().toString());
			out.startFormatSection("FORMAT_VERBATIM");
			out.printLiteral("(");
			out.printField("signature", getRawValue().getClass().getName());
			out.printLiteral(")");
			out.endSection();
			out.endSection();
			return out;
		}
	}

	/**
	 * Pretty print. Generally this will be used to identify the object in a report, so we will only
	 * include the signature of the object, not its fields.
	 * @see java.lang.Object#toString()
	 */
	public String toString() { 
		StringBuffer buf = new StringBuffer();
		String myClass = this.getClass().getName();
		// The simple class name is used, e.g. "ObjectWrapper(null)" when there is no raw value.
		buf.append(myClass.substring(myClass.lastIndexOf('.') + 1));
		buf.append("(");
		if(getRawValue() == null) {
			buf.append("null");
		} else if(isJavaObject() || isJavaClass()) {
			buf.append(IdentityStringHelper.buildIdentString(getRawValue()));
		} else {
			buf.append(getRawValue().toString());
		}
		buf.append(")");
		return buf.toString();
	}
	
	/**
	 * matches() needs the whole name to match, hence ".*" on both sides. By default any name
	 * containing "password" in any case matches. The Matcher is reused, so checkMaskedField must
	 * not run concurrently on one instance.
	 */
	private Matcher maskedFieldMatcher = Pattern.compile(".*password.*", Pattern.CASE_INSENSITIVE).matcher("");
	public boolean checkMaskedField(String fieldName) {
		// For example, "dbPassword" returns true and "user" returns false.
		return maskedFieldMatcher.reset(fieldName).matches();
	}
	
	public void setMaskedFieldPattern(String pattern) {
		// A custom pattern must match the entire field name, and it is always case-insensitive. An
		// invalid pattern throws PatternSyntaxException and leaves the current matcher unchanged.
		Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		 maskedFieldMatcher = p.matcher("");
		 
	}

}
