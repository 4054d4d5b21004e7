package com.ibm.dtfj.data.model;

import com.ibm.dtfj.data.ClassMap;
import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassExt1;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaObjectExt1;
import com.ibm.dtfj.java.JavaRuntimeExt1;
import com.ibm.dtfj.java.extensions.DTFJExt1Adapter;
import com.ibm.dtfj.plugins.IDTFJContext;
import com.ibm.java.diagnostics.core.PluginUtilsURL;
import com.ibm.java.diagnostics.core.cache.CacheManager;
import com.ibm.java.diagnostics.core.cache.ICacheInstance;
import com.ibm.java.diagnostics.core.cache.entry.SerialisedObjectCacheEntry;
import com.ibm.java.diagnostics.core.messages.MessageTypeData;
import com.ibm.java.diagnostics.data.RadixSortLSD;
import com.ibm.java.diagnostics.data.SequentialIndexTree;
import com.ibm.java.diagnostics.data.Sort;
import com.ibm.java.diagnostics.data.Tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Gives every object, class and classloader in a dump a dense int ID. Objects take
 * 0..numberOfObjects-1, classes follow, then classloaders, each range in tree order. Example: 100
 * objects, 20 classes and 3 loaders give class IDs 100-119 and loader IDs 120-122.
 */
public class J9DataModel implements Serializable {

  public static final String PROPERTY_J9MODEL ="com.ibm.dtfj.j9.plugin.j9model";
  
  private static final long serialVersionUID = -8329505173313474865L;

  private static final String ETAG = "8329505173313474865";
  
	private static transient Logger logger = Logger.getAnonymousLogger();

  private static final int RANGE_SIZE = 1000;

  /**
   * Transient fields are not serialised with the cached model, so a deserialised copy has no
   * context, runtime or cache ID.
   */
  private transient IDTFJContext ctx;
  private transient JavaRuntimeExt1 rt;
  private Tree classTree = null;
  private Tree objectTree = null;
  private Tree classloaderTree = null;
  /**
   * Starts without a tree. prepClassTree attaches the class tree before the heap is walked.
   */
  private ClassMap classMap = new ClassMap( null );
  /**
   * Order and leaf size passed to every SequentialIndexTree built here.
   */
  private int order = 3;
  private int leafSize = 4;
  private boolean initialised = false;
  private int numberOfObjects = 0;
  private int numberOfClasses = 0;
  private int numberOfClassLoaders = 0;
  private int maxClassID = 0;
  private long marker = 0l;
  private boolean sortedHeap = true;
  private transient String cacheID = null;
  private boolean cacheAllowed = true;

  
	public J9DataModel( IDTFJContext context ) {
		this.ctx = context;
		this.rt = DTFJExt1Adapter.adapt( ctx.getRuntime(), JavaRuntimeExt1.class );
		initialise();
	}

	/**
   * 
   * Get the cache reference ID
   * 
   * @return CacheID string
   */
	public String getCacheID() {
	  if ( cacheID == null ) {
	    cacheID = J9DataModel.getCacheID( ctx );
	    // A null ID turns caching off for this instance.
	    cacheAllowed = cacheID != null;
	  }
    return this.cacheID;
  }

	/**
	 * Get the cache reference ID
	 * 
	 * @param context
	 * @return String cache ID
	 */
  public static String getCacheID( IDTFJContext context ) {

    try {
      StringBuilder id = new StringBuilder();

      // The ID is the image source hash, a slash and the process ID. Any failure gives null.
      id.append( PluginUtilsURL.getHash( context.getImage().getSource() ) );
      id.append( "/" );
      id.append( context.getProcess().getID() );

      return id.toString();
    } catch ( Exception e ) {
      // No cache ID means caching is not allowed
      return null;
    }
  }

	/**
	 * The ETag is a version string that changes whenever there is 
	 * a change in the structure of this object.
	 * 
	 * @return String ETag
	 */
	public static String getETag() {
	  return ETAG;
	}
	
	/**
	 * Initialise method to set-up the structures within
	 */
	public void initialise() {
	  
	  // Runs once. Later calls leave the built trees and counts untouched.
	  if(initialised) {
	    return;
	  }
		
		// Classes must come first: the heap walk calls classMap.visit, whose histogram is sized
		// from the class tree.
		prepClassTree();
		prepObjectTree();
		
    	// This is the first classloader ID, one past the last class ID.
    	maxClassID = numberOfObjects + numberOfClasses;
    	initialised = true;
    
    	// Store in cache
    	String cacheBase = getCacheID();
    	// getCacheID above is what sets cacheAllowed, so this check must stay after that call.
    	if ( CacheManager.isCacheEnabled( "com.ibm.java.diagnostics.idde.core.cache.rest.call" ) && cacheAllowed ) {

    		ICacheInstance cache = CacheManager.getCache( "com.ibm.java.diagnostics.idde.core.cache.rest.call" );
    		SerialisedObjectCacheEntry entry = new SerialisedObjectCacheEntry( getETag() );
    		entry.setObjects( new Object[] {this} );

    		cache.store( cacheBase, entry );
    		
    		// Store cache entry and controller in the properties so the JavaRuntimeController can fetch it
    		ctx.getProperties().setProperty( "com.ibm.java.diagnostics.idde.core.cache.ctx.j9model", cacheBase );
    		ctx.getProperties().put( "com.ibm.java.diagnostics.idde.core.cache.ctx.j9model.instance", cache );
    	}
	}

  private void prepObjectTree() {
    Sort sort = new RadixSortLSD( RANGE_SIZE );
    marker = System.currentTimeMillis();
    walkHeap( sort );
    printElapsedTime( "Time taken to walk heap of " + numberOfObjects + " objects" );

    objectTree = new SequentialIndexTree( order, leafSize );
    // The heap walk saw ascending addresses, so the radix sort is skipped and the buffered data is
    // loaded as is.
    if ( sortedHeap ) {
      logger.finest( "Heap objects already sorted" );
      objectTree.bulkLoad( sort.getUnsortedData() );
    } else {
      sort.execute();
      printElapsedTime( "Time taken to sort " + numberOfObjects + " objects" );

      objectTree.bulkLoad( sort.getSortedData() );
    }
    printElapsedTime( "Time taken to load tree " + numberOfObjects + " objects" );

  }

	/**
	 * Get the object represented by this ID
	 * @param id ID representing the Java Object
	 * @return Object Object representation of the DTFJ Java Object
	 * @throws DataException
	 */
	public Object getObject( int id ) throws DataException {
		
		int originalID = id; // Keep a copy of the ID
		
		try {
			// Decode by subtracting each range in turn: objects, then classes, then classloaders.
			// Example with 100 objects and 20 classes: ID 105 is class index 5.
			if ( id < numberOfObjects ) {
			    ImagePointer ptr = getPointer( objectTree, id );
				return DTFJExt1Adapter.adapt( rt.getObjectAtAddress( ptr ), JavaObjectExt1.class );
			} 

			id -= numberOfObjects;
			if ( id < numberOfClasses ) {
			    ImagePointer ptr = getPointer( classTree, id );
				return rt.getJavaClassAtAddress( ptr );
			}
			
			id -= numberOfClasses;
			if ( id < numberOfClassLoaders ) {
			  ImagePointer ptr = getPointer( classloaderTree, id );
			  // The loader IDs are the addresses of the loaders' own objects.
			  for ( Iterator<?> it = rt.getJavaClassLoaders(); it.hasNext(); ) {
			    Object loader = it.next();
			    JavaObject jo = loader instanceof JavaClassLoader ? ( (JavaClassLoader) loader ).getObject() : null;
			    if ( jo != null && jo.getID().getAddress() == ptr.getAddress() ) {
			      return loader;
			    }
			  }
			}
		} catch( IllegalArgumentException e ) {
			// An IllegalArgumentException is logged as an inconsistent tree and gives null. Any
			// other failure is wrapped in DataException.
			logger.log( Level.SEVERE, MessageTypeData.ERROR_INCONSISTENT_TREE.getMessage( new Object[] { originalID } ), e );
			return null;
		} catch (Exception e) {
			throw new DataException( e );
		}

		// Reached only when the ID lies past the last classloader.
		logger.log( Level.WARNING, MessageTypeData.ERROR_INVALID_ID.getMessage( new Object[] { originalID } ) );

		// Return nothing as the ID is greater than the known number of objects
		return null;
	}

  private ImagePointer getPointer( Tree tree, int id ) throws Exception {
    // The tree maps an index to an address, and the context's address space turns that address
    // into a pointer.
    long address = tree.getValue( id );
    return ctx.getAddressSpace().getPointer( address );
  }
	
	/**
   * Prepares the class and classloader trees by walking the class loaders and
   * collecting the addresses and names of their defined classes.
   */
  private void prepClassTree() {
    Sort classsort = new RadixSortLSD( RANGE_SIZE );
    Sort loadersort = new RadixSortLSD( RANGE_SIZE );
    marker = System.currentTimeMillis();
    getClassAddresses( loadersort, classsort );
    // Taken from the map's entry count, not from the number of addresses given to the sort.
    numberOfClasses = classMap.getNumberOfEntries();
    
    printElapsedTime( "Time taken to scan " + numberOfClassLoaders + " classloaders" );

    classloaderTree = new SequentialIndexTree( order, leafSize );
    // With no loaders the sort is skipped and an empty tree is loaded.
    if ( numberOfClassLoaders > 0 ) {
      loadersort.execute();

      printElapsedTime( "Time taken to sort " + numberOfClassLoaders + " classloaders" );
      classloaderTree.bulkLoad( loadersort.getSortedData() );
    } else {
      classloaderTree.bulkLoad( new long[0] );
    }

    printElapsedTime( "Time taken to create tree for " + numberOfClassLoaders + " classloaders" );

    classsort.execute();
    printElapsedTime( "Time taken to sort " + numberOfClasses + " classes" );

    classTree = new SequentialIndexTree( order, leafSize );
    classTree.bulkLoad( classsort.getSortedData() );
    printElapsedTime( "Time taken to create tree for " + numberOfClasses + " classes" );
    
    // Set up the cache lookup
    classMap.setTree( classTree );
    classMap.seal();
  }

  private void printElapsedTime( final String message ) {
    // Whole seconds since the previous call, truncated: 2500 ms logs 2. Resetting the marker makes
    // each message time only its own step.
    int result = (int) ( ( System.currentTimeMillis() - marker ) / 1000l );
    marker = System.currentTimeMillis();
    logger.finest( String.format( "%s : %d seconds", message, result ) );
  }

  private void walkHeap( Sort sort ) {
    int count = 0;
    long[] range = new long[RANGE_SIZE];
    Object obj;
    long lastAddress = 0;
    long address = 0;

    long corruptObjectCount = 0;

    sortedHeap = true;

    Iterator<?> heaps = rt.getHeaps();
    while ( heaps.hasNext() ) {

      obj = heaps.next();
      
      if(obj instanceof CorruptData) {
        logger.warning( MessageTypeData.MODEL_CORRUPT_HEAP.getMessage() );
        continue;
      }
      
      JavaHeap heap = (JavaHeap) obj;
      
      Iterator<?> objects = heap.getObjects();
      while ( objects.hasNext() ) {
        obj = objects.next();
        if ( obj instanceof JavaObject ) {
                    
          JavaObject jo = (JavaObject) obj;
          try {
            address = jo.getID().getAddress();
            // Counted once the address is read, so that every counted object has a place in the tree.
            numberOfObjects++;
            // Check that the addresses come back in monotonically increasing order
            if ( address < lastAddress ) {
              // The order check is unsigned: a negative long (top bit set) ranks above every
              // positive one. A drop within the same sign marks the heap unsorted, and a positive
              // address after a negative one is caught below. Example: 0x7FF0... followed by
              // 0x8000... stays sorted.
              if ( ( address > 0 ) && ( lastAddress > 0 ) ) {
                sortedHeap = false;
              } else {
                if ( ( address < 0 ) && ( lastAddress < 0 ) )
                  sortedHeap = false;
              }
            }

            if ( ( address > lastAddress ) && ( address > 0 ) && ( lastAddress < 0 ) ) {
              sortedHeap = false;
            }
            
            lastAddress = address;

            // Addresses are buffered and handed to the sort RANGE_SIZE at a time.
            range[count++] = address;
            if ( count == RANGE_SIZE ) {
              sort.buildLSDMap( range, count );
              count = 0;
              range = new long[RANGE_SIZE];
            }

            // Any exception escaping visit counts the object as corrupt, though its address is
            // already buffered.
            classMap.visit( jo );
          } catch ( Exception e ) {
            corruptObjectCount++;
          }
        }
      }
    }
    // Flushes the last partial chunk, which may hold zero entries.
    sort.buildLSDMap( range, count );
    if ( corruptObjectCount != 0 ) {
      logger.warning( MessageTypeData.MODEL_CORRUPT_ITEMS.getMessage( new Object[] { corruptObjectCount } ) );
    }
  }

  private void getClassAddresses( Sort loadersort, Sort classsort ) {
    int count = 0;
    int corruptCount = 0;

    long[] range = new long[RANGE_SIZE];
    long[] loaderRange = new long[RANGE_SIZE];

    JavaClassLoader jcl;

    Iterator<?> itClassLoader = rt.getJavaClassLoaders();
    Object obj;

    while ( itClassLoader.hasNext() ) {
      obj = itClassLoader.next();

      if(obj instanceof JavaClassLoader) {
        jcl = (JavaClassLoader) obj;
        try {
          JavaObject jo = jcl.getObject();
          // A loader with no heap object gets no ID, but its defined classes are still walked.
          if ( jo != null ) {
            // loaderRange is reused as a ring. It is flushed each time the count reaches a
            // multiple of RANGE_SIZE, and the remainder is flushed at the end. Example: 2500
            // loaders give two full flushes and a final one of 500.
            loaderRange[numberOfClassLoaders % RANGE_SIZE] = jo.getID().getAddress();
            numberOfClassLoaders++;
            if ( numberOfClassLoaders % RANGE_SIZE == 0 ) {
              loadersort.buildLSDMap( loaderRange, RANGE_SIZE );
            }
          }
        } catch ( Exception e ) {
          logger.log( Level.WARNING, MessageTypeData.ERROR_STORING_CLASSLOADERS.getMessage(), e );
        }

        // Reached even when reading the loader's object failed above.
        Iterator<?> itClass = jcl.getDefinedClasses();
        while ( itClass.hasNext() ) {

          obj = itClass.next();
          if ( obj instanceof JavaClass ) {
            JavaClass classPointer = (JavaClass) obj;
            long address = classPointer.getID().getAddress();

            classMap.add( classPointer );

            range[count++] = address;
            if ( count == RANGE_SIZE ) {
              classsort.buildLSDMap( range, count );
              count = 0;
              range = new long[RANGE_SIZE];
            }
          } else {
            // Entries that are not a JavaClass get no ID and are only counted.
            corruptCount++;
          }
        }

      }
    }

    if ( corruptCount != 0 ) {
      logger.warning( MessageTypeData.MODEL_CORRUPT_ITEMS.getMessage( new Object[] { corruptCount } ) );
    }

    classsort.buildLSDMap( range, count );
    loadersort.buildLSDMap( loaderRange, numberOfClassLoaders % RANGE_SIZE );
  }

  /**
   * 
   * Get the bytes used by the Java heap
   * 
   * @return long The sum of object sizes
   */
  public long getUsedHeap() {
  	return classMap.getUsedHeap();
  }

  /**
   * Get the total number of entries in the model
   * 
   * @return int number of classes + number of objects + number of classloaders
   */
  public int getTotalNumberOfObjects() {
    return numberOfObjects + numberOfClasses + numberOfClassLoaders;
  }

  public int getNumberOfObjects() {
    return numberOfObjects;
  }

  public int getNumberOfClasses() {
    return numberOfClasses;
  }

  public int getNumberOfClassLoaders() {
    return numberOfClassLoaders;
  }

  /**
   * Given an Java address, return the Java ID for the model
   * 
   * @param address
   * @return int ID of the Java class, object or classloader
   */
  public int getID( long address ) {
    // Searched in ID order: objects, then classes, then classloaders. Returns -1 when the address
    // is in none of them.
    int index = objectTree.find( address );
    if ( index == -1 ) {
      index = classTree.find( address );
      if ( index != -1 ) {
        return index + numberOfObjects;
      }
    }
    
    if(index == -1) {
      index = classloaderTree.find( address );
      if(index != -1) {
        return index + numberOfObjects + numberOfClasses;
      }
    }

    return index;
  }

  /**
   * Given a DTFJ pointer, return the Java ID for the model
   * @param ptr DTFJ pointer
   * @return int ID of the DTFJ pointer
   */
  public int getID( ImagePointer ptr ) {
    return getID( ptr.getAddress() );
  }

  /**
   * Given a Java ID, return the address
   * @param id
   * @return long address of the Java object or class
   * @throws Exception
   */
  public long getAddress( int id ) throws Exception {
    // Any ID at or above numberOfObjects is read as a class index.
    if ( id < numberOfObjects ) {
        ImagePointer ptr = getPointer( objectTree, id );
        return ptr.getAddress();
    } else {
        ImagePointer ptr = getPointer( classTree, id - numberOfObjects );
        return ptr.getAddress();
    }
  }
  
  /**
   * 
   * Get the JavaClass by ID
   * 
   * @param id
   * @return JavaClass the JavaClass for this ID
   * @throws DataException
   */
  public JavaClass getClass( int id ) throws DataException {
    try {
      JavaClassExt1 jc = null;
      // For an object ID this returns the object's class, not the object.
      if ( id < numberOfObjects ) {
        ImagePointer ptr = getPointer( objectTree, id );
          JavaObjectExt1 jo = DTFJExt1Adapter.adapt( rt.getObjectAtAddress( ptr ), JavaObjectExt1.class );
          jc = DTFJExt1Adapter.adapt( jo.getJavaClass(), JavaClassExt1.class );
      } else {
        ImagePointer ptr = getPointer( classTree, id - numberOfObjects );
        jc = rt.getJavaClassAtAddress( ptr );
      }
      return jc;
    } catch (Exception e) {
      throw new DataException( e );
    }
  }
  
  public Tree getClassTree() {
    return this.classTree;
  }
  
  public Tree getObjectTree() {
    return this.objectTree;
  }
  
  /**
   * 
   * Given the class address return the class name
   * 
   * @param address
   * @return String the class name
   */
  public String getClassName( long address ) {
    return classMap.get( address );
  }
  
  /**
   * Given the java ID, return a list of all the object IDs.
   * 
   * @param id
   * @return int[] array of object IDs
   */
  public int[] getObjectIDs( int id ) {
    // Only class IDs are accepted, and maxClassID is the first classloader ID. The class index,
    // not the model ID, is passed on.
    if(id >= numberOfObjects && id < maxClassID ) {
      return classMap.getObjectIds( objectTree, ( id ) - numberOfObjects );
    } else {
      logger.log( Level.WARNING, MessageTypeData.ERROR_INVALID_OBJECT_ID.getMessage( new Object[] {id} ) );
      return new int[0];
    }
  }

  /**
   * 
   * Gets the JavaClasses in ascending address order.
   * 
   * NB Does no caching of the list.
   * 
   * @return Collection<JavaClass> All the JavaClasses in the data model
   */
  public Collection<JavaClass> getClasses() {
    List<JavaClass> results = new ArrayList<JavaClass>( numberOfClasses );
    long address = 0;

    for ( int i = 0; i < classTree.getItemCount(); i++ ) {
      address = classTree.getValue( i );
      ImagePointer ptr = ctx.getAddressSpace().getPointer( address );
      JavaClass jc = rt.getJavaClassAtAddress( ptr );
      results.add( jc );
    }
    return results;
  }
  
    /**
     * Get a count of the number of objects of this class in the heap
     * or zero if the class has not been found.
     * @param classAddress
     * @return number of objects
     */
  public int getObjectCount(final long classAddress) {
    // Class address to class-tree index, then to the per-class count held by classMap.
    int index = classTree.find( classAddress );
    if(index == -1) {
      logger.warning( MessageTypeData.ERROR_CLASS_NOTFOUND.getMessage( new Object[] {Long.toHexString( classAddress )} ) );
      return 0;
    } else {
      return classMap.getObjectCount(index);
    }
  }
  
  /**
   * Get the number of bytes used by objects of this class in the heap
   * or zero if the class has not been found.
   * @param classAddress
   * @return size in bytes
   */
  public long getUsedHeap(final long classAddress) {
    // Returns 0 also when the heap has not been walked and no histogram exists.
    int index = classTree.find( classAddress );
    if(index == -1) {
      logger.warning( MessageTypeData.ERROR_CLASS_NOTFOUND.getMessage( new Object[] {Long.toHexString( classAddress )} ) );
      return 0l;
    } else {
      return classMap.getUsedHeap(index);
    }
  }
  /**
   * Find the Java classes by the name given.
   * 
   * @param name
   * @param subPackages not used
   * @return Collection<JavaClass> All the JavaClasses with this name in this data model, or null if there are none
   * @throws DataException
   */
  public Collection<JavaClass> getClassesByName( String name, boolean subPackages ) throws DataException {
    // Dotted names are matched in slash form: "java.lang.String" becomes "java/lang/String".
    String dtfjname = name.replace( '.', '/' );
    
    Collection<JavaClass> results = new ArrayList<JavaClass>();
    for(int id : (List<Integer>) (List) classMap.find ( dtfjname ) ) {
      // find yields class indexes, and adding numberOfObjects turns each into a model ID.
      results.add( getClass( id + numberOfObjects ) );
    }
    
    // No match gives null rather than an empty collection.
    if(results.size() == 0) {
      return null;
    } else {
      return results;
    }
  }

  /**
   * Lookup by pattern is not supported by this model; always returns an empty collection.
   * 
   * @param pattern
   * @param subPackages not used
   * @return Collection<JavaClass> empty collection
   * @throws DataException
   */
  public Collection<JavaClass> getClassesByName( Pattern pattern, boolean subPackages ) throws DataException {
    Collection<JavaClass> results = new ArrayList<JavaClass>();
    return results;
  }

  /**
   * Given an ID, return true if the ID is within the range of classes.
   * 
   * NB The class IDs are sequential.
   * 
   * @param id
   * @return boolean True if this ID is a class
   */
  public boolean isClass( int id ) {
    if ( ( numberOfObjects <= id ) && ( id < ( numberOfObjects + numberOfClasses ) ) ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Given an ID, return true if the ID is within the range of classloaders.
   * 
   * NB The class IDs are sequential.
   * 
   * @param id
   * @return boolean True if this ID is a classloader
   */
  public boolean isClassLoader( int id ) {
    if ( id >= ( numberOfObjects + numberOfClasses ) ) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isClassHistogramAvailable() {
    return classMap.isHistogramAvailable();
  }
}
