package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.internal.interfaces.IObjectId;

import java.lang.reflect.Array;

/**
 * Hashtable utility implementation. Very simple.
 * Hash is modulo topleve length
 * Object must be placed in the pre-calculated hash (bucket) or not at all.
 * If a bucket overflows we can attemp to expand it and put more items in it up
 * to the set bucket limit. When the bucket hits the limit we rehash the entire
 * table and then putting the object again.
 * 
 * Entries currently cannot be removed - however nulling them out will make
 * room for the table to use empty slots.
 * 
 * The table is sized with a prime number to try to evenly hash the bucket 
 * location. The 'nearestPrime' functions finds a new size to expand or 
 * rehash the table to.
 * 
 * This hash table will increase in size when buckets overflow or when rehash 
 * is called. If the table needs to shrink it must be done manually by calling
 * rehash and setting the new table size.
 * 
 * WARNING: Because this is designed for use with context limted hash tables
 * it is *not* synchronized.
 *
 */
public class Hashtab {
	/**
	 * Each slot is null or an IObjectId[] bucket. The length always comes from nearestPrime, so
	 * the default size of 100 gives 101 slots.
	 */
	private Object [] topLevel;			// hashtable.
	private int bucketExpand;			// expand bucket by n items
	private int bucketLimit;			// bucket size limit
	private int expand;					// expansion factor when rehashing
	
	public static final int DEFAULT_SIZE = 100;
	public static final int MAX_SIZE = 10000000;		// 10 million
	public static final int DEFAULT_EXPAND = 2;			//double the hash table size on rehash
	public static final int DEFAULT_REHASH = 10;		// default rehash bucket limit
	public static final int BUCKET_EXPAND = 5;			// extend bucket size by n items

	/**
	 * Create new Hashtab with all default values.
	 */
	public Hashtab() {
		this(DEFAULT_SIZE, BUCKET_EXPAND, DEFAULT_REHASH);
	}
	
	/**
	 * Create new Hashtable.
	 * @param size Size of hashtable
	 * @param bucketExpand sizeof bucket on growth
	 * @param bucketLimit maximum size of bucket
	 */
	public Hashtab(int size, int bucketExpand, int bucketLimit) {
		topLevel = new Object[nearestPrime(size)];
		this.bucketExpand = bucketExpand;
		this.bucketLimit = bucketLimit;
		this.expand = DEFAULT_EXPAND;		
	}
	
	public int getBucketExpand() { return bucketExpand; }
	public int getBucketLimit() { return bucketLimit; }
	public void setBucketLimit(int limit) { bucketLimit = limit; }
	public int getExpansionFactor() { return expand; }
	public void setExpansionFactor(int expand) { this.expand = expand; }
	
	public IObjectId getObject(long objid) {
		// The remainder takes the sign of the id, and abs keeps the index in range. With 101
		// slots, ids 250 and -250 both land in slot 48.
		int index = Math.abs((int) (objid % (long) topLevel.length));
		if (index >= topLevel.length) throw new RuntimeException("getObject index out of range  " + index);
		IObjectId [] bucket = (IObjectId[]) topLevel[index];
		if (null != bucket) {
			for (int i = 0; i < Array.getLength(bucket); i++) {
				if (null != bucket[i] && bucket[i].getID() == objid) return bucket[i];
			}
		}
		return null;
	}
	
	/**
	 * Insert an object into the hashtable or replace it if it is already
	 * there. Will overlay empty slots.
	 * @param obj Object to insert
	 */
	public void putObject(IObjectId obj) {
		if (null == obj) return;
		long objid = obj.getID();
		int index = Math.abs((int) (objid % (long) topLevel.length));
		if (index >= topLevel.length || index < 0) throw new RuntimeException("putObject index out of range  " + index);
		if (null == topLevel[index]) {
			//bucket empty - create bucket and add
			IObjectId [] bucket = new IObjectId[bucketExpand];
			bucket[0] = obj;
			topLevel[index] = bucket;
		} else {
			IObjectId [] bucket = (IObjectId[]) topLevel[index];
			for (int i = 0; i < Array.getLength(bucket); i++) {
				// The scan stops at the first empty slot or the first entry with the same id. An
				// id is replaced in place, and nulled slots are reused before the bucket grows.
				if (null == bucket[i] || bucket[i].getID() == objid) {	// empty slot or same id - store here
					bucket[i] = obj;
					return;
				}
			}
			//bucket full - expand or rehash
			if (bucket.length >= bucketLimit && bucket.length < MAX_SIZE) {		// less than max so need rehash instead
				rehash(0);					// rebucket the table.	
				// The retry hashes against the new table. If that bucket is still full, this can
				// rehash again.
				putObject(obj);
			} else {						// safe to expand the table.
				// Growth keeps the existing slots in order and puts the new object in the first
				// added slot. The other added slots stay null.
				IObjectId [] temp = new IObjectId[bucket.length+bucketExpand];
				System.arraycopy(bucket, 0, temp, 0, bucket.length);
				temp[bucket.length] = obj;
				topLevel[index] = temp;
			}
		}
	}
	
	/**
	 * Dump hash table to stdout.
	 */
	public void show() {
		for (int i = 0; i < topLevel.length; i++) {
			System.out.print("Row " + i);
			IObjectId [] bucket = (IObjectId[]) topLevel[i];
			if (null != bucket) {
				for (int j = 0; j < bucket.length; j++) {
					if (null != bucket[j]) {
						if (bucket[j] instanceof ContainerObject) {
							((ContainerObject) bucket[j]).check();
						}
						System.out.println(bucket[j]+" ");
					}
				}
			}
			System.out.println();
		}
	}
	
	/**
	 * Counts only non-null entries. It walks every slot, so the cost follows the table length, not
	 * the entry count.
	 */
	public int size() {
		int count = 0;
		for (int i = 0; i < topLevel.length; i++) {
			IObjectId [] bucket = (IObjectId[]) topLevel[i];
			if (null != bucket) {
				for (int j = 0; j < bucket.length; j++) {
					if (null != bucket[j]) count++;
				}
			}
		}
		return count;
	}
	
	/**
	 * A little utility function to enumerate through all of the 
	 * hashed objects. Users must implement a ContainerObjectObserver
	 * to use the function.
	 * @param obs Visitor implementation
	 */
	public void visitContents(ContainerObjectObserver obs) {
		// Any exception, including one from the observer, is printed and ends the walk early.
		// Nothing reaches the caller.
		try {
			for (int i = 0; i < topLevel.length; i++) {
				IObjectId [] bucket = (IObjectId[]) topLevel[i];
				if (null != bucket) {
					for (int j = 0; j < bucket.length; j++) {
						if (null != bucket[j]) {	
							if (bucket[j] instanceof ContainerObject) {
								((ContainerObject) bucket[j]).check();
							}
							obs.processObject(this, bucket[j]);
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println("Exception "+e);
			e.printStackTrace();
		}
	}
	
	/**
	 * This function return the number of slots in the largest hash bucket.
	 * @return Number of entries in largest bucket
	 */
	public int bucketSize() {
		// Measures allocated slots, empty ones included, not stored entries.
		int maxBucket = 0;
		for (int i = 0; i < topLevel.length; i++) {
			IObjectId [] bucket = (IObjectId[]) topLevel[i];
			if (null != bucket) {
				if (bucket.length > maxBucket) maxBucket = bucket.length;
			}			
		}
		return maxBucket;
	}
	
	/**
	 * Expand the hash table by the set factor or to a given size. All the 
	 * objects in the table are rebucketed into the new table size.
	 * @param size New Table size or 0 if use defined potential growth
	 */
	public void rehash(int size) {
		// Size 0 means grow by the expansion factor: 101 * 2 = 202, which rounds up to the prime
		// 211.
		if (size == 0) size = topLevel.length * expand;
		size = nearestPrime(size);
		Object [] oldTopLevel = topLevel;		//keep old table
		// The new table is installed before reinserting, so putObject hashes against the new
		// length. A reinsert that overflows a bucket may start a nested rehash.
		topLevel = new Object[size];			//make new table
		for (int i = 0; i < oldTopLevel.length; i++) {
			IObjectId [] bucket = (IObjectId[]) oldTopLevel[i];
			if (null != bucket) {
				for (int j = 0; j < bucket.length; j++) {
					if (null != bucket[j]) putObject(bucket[j]);
				}
			}
		}		
	}
	
	@Override
	public String toString() {
		return "Hashtab top " + topLevel.length + " max " + bucketSize();
	}
	/**
	 * Return nearest larger prime number for use with hashtable.
	 * @param i input number
	 * @return nearest prime number to input
	 */
	static public int nearestPrime(int i) {
		// Even inputs become odd and the search then steps by 2, so the result is always odd. An
		// odd prime input is returned unchanged, and 0 or 1 gives 1.
		if (i%2 == 0) i++;
		while (true) {					/* keep trying to find a factor */
			boolean factorfound = false;
			// Trial division runs from 2 up to i/2, exclusive. Example: 202 becomes 203 (7*29),
			// then 205, 207, 209 (11*19), and stops at 211.
			for (int j = 2; j < (i/2) && factorfound == false; j++) {
				if (i % j == 0) {
					factorfound = true;
					i += 2;
				}
			}
			if (!factorfound) break;	/* break out of loop when we find prime */
		}			
		return i;
	}
}
