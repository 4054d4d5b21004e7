/*
 * Maps long object ids to IObjectId entries through a top-level array of buckets, each bucket a
 * small array filled in order. An entry's bucket is the absolute value of its id modulo the table
 * length. Lookups scan that bucket linearly, and inserts take the first empty slot, grow the
 * bucket, or, once a full bucket has reached bucketLimit, rehash the whole table to a larger odd
 * length and retry. putObject does not check for an existing id, so callers look up first, as
 * Scanner.findOrCreateObject does.
 */
package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.internal.interfaces.IObjectId;

import java.lang.reflect.Array;

public class SimpleHashtable {
	

	/**
     * Default number of top level buckets
     */
	public static final int DEFAULT_SIZE = 10000;
	/**
     * Bucket length from which no more rehashing is done
     */
	public static final int MAX_SIZE = 10000000; 
	/**
     * Rehash with double the previous table size
     */
	public static final int DEFAULT_EXPAND = 2;
	/**
     * Allow 10 elements/bucket before rehashing
     */
	public static final int DEFAULT_REHASH = 10;
	/**
     * Default number of slots a bucket grows by when it is full
     */
	public static final int BUCKET_EXPAND = 5;
	
    /**
     * Each slot is null or an IObjectId array whose unused slots are null.
     */
    private Object[] topLevel;
   
    private int bucketExpand;
    private int bucketLimit;
    /**
     * Multiplier for the new table length when rehash is called with 0.
     */
    private int expand;

	public SimpleHashtable() { this(DEFAULT_SIZE, BUCKET_EXPAND, DEFAULT_REHASH); }
	public SimpleHashtable(int size, int bucketExpand, int bucketLimit) {
		
		topLevel = new Object[size];
		
		this.bucketExpand = bucketExpand;
		this.bucketLimit = bucketLimit;
		
		expand = DEFAULT_EXPAND;
	}

	public int getBucketExpand() { return bucketExpand; }
	public int getBucketLimit() { return bucketLimit; }
	public void setBucketLimit(int limit) { bucketLimit = limit; }

	public int getExpansionFactor() { return expand; }
	public void setExpansionFactor(int expand) { this.expand = expand; }

    public  IObjectId getObject(long objid) {
    	
        // The remainder's magnitude is below the table length, so the cast cannot overflow; id -25
        // with length 10 gives index 5.
        int index = (int) Math.abs(objid % topLevel.length);
        
        if( index >= topLevel.length || index <0 ) 
        	throw new RuntimeException("getObject -ve index  " + index + " " + objid);
        IObjectId[] bucket = (IObjectId[]) topLevel[index];

        if (bucket != null ) {
            for (int i = 0; i < Array.getLength(bucket); i++) {
                // Nulls only occur at the end of a bucket, since slots are filled in order and
                // never cleared.
                if (bucket[i] != null && bucket[i].getID() == objid) return bucket[i];
            }
        }	
		return null;
	}

	public void putObject(IObjectId obj) {

		if (obj == null) return;
        
		long objid = obj.getID();
		
		int index = (int) Math.abs(objid % topLevel.length);

        
        if( index >= topLevel.length || index <0 ) 
        	throw new RuntimeException("putObject -ve index  " + index );

        if (topLevel[index] == null ) {
				
			// A new bucket gets bucketExpand slots, 5 by default.
			IObjectId[] bucket = new IObjectId[bucketExpand];
			
			bucket[0] = obj;
			
			topLevel[index] = bucket;
			
		} else {
			
			IObjectId[] bucket = (IObjectId[]) topLevel[index];
	        for (int i = 0; i < Array.getLength(bucket); i++) {
	        	if (bucket[i] == null) {   // Fill first empty slot
	        		bucket[i] = obj;
	        		
	        		return;
	        	}
	        }

			// With the defaults, a bucket grows from 5 to 10 slots; the next insert into a full
			// 10-slot bucket rehashes instead of growing to 15, and buckets already at MAX_SIZE
			// slots are only extended.
			if (bucket.length >= bucketLimit && bucket.length <MAX_SIZE) {
				// Too big - rehash and recompute
				rehash(0);
				
				// Retried because the index depends on the table length, which rehash just
				// changed.
				putObject(obj); 			// Recompute with new top array size
				
				return;
			}


			// Bucket full - extend it

			IObjectId[] temp = new IObjectId[bucket.length + bucketExpand];
	                
			System.arraycopy(bucket, 0, temp, 0, bucket.length);

			temp[bucket.length] = obj;

			topLevel[index] = temp;
		}
	}

		
	public void show() {
		for (int i = 0; i < topLevel.length; i++) {
			System.out.print("Row " + i);
			IObjectId[] bucket = (IObjectId[]) topLevel[i];
	

			if (bucket != null) {
				for (int j = 0; j < bucket.length; j++) {
					if (bucket[j] != null) {
						if( bucket[j] instanceof SimpleObject) {
							SimpleObject obj = (SimpleObject) bucket[j];
							obj.check();
						}
										
						System.out.println(bucket[j] + " ");
					}
				}
			}
			System.out.println();
		}
	}
	
	public void showContents(Observer observer) {
		for (int i = 0; i < topLevel.length; i++) {

			IObjectId[] bucket = (IObjectId[]) topLevel[i];

			if (bucket != null) {
				for (int j = 0; j < bucket.length; j++) {
					if (bucket[j] != null) {
						observer.callback(bucket[j]);
					}
				}
			}
			
		}
	}

    /**
     * Reports the largest bucket capacity, not the largest count of entries.
     */
    public int bucketSize() {
        int maxBucket = 0;

        for (int i = 0; i < topLevel.length; i++) {
            IObjectId[] bucket = (IObjectId[]) topLevel[i];

            if (bucket != null && bucket.length > maxBucket) {
                maxBucket = bucket.length;

            }
        }

        return maxBucket;
    }

	public void rehash(int size) {
	
		// 0 means grow by the expansion factor, so 10000 buckets become nearestPrime(20000).
		if( size == 0 ) size = topLevel.length * expand;
		
		size = nearestPrime( size );

		Object[] top = topLevel;
		
		// Every entry is reinserted through putObject, so its index is recomputed for the new
		// length and its new bucket grows from bucketExpand slots as needed.
		topLevel = new Object[size];
				
		for (int i = 0; i< top.length; i++) {
			
			IObjectId[] bucket = (IObjectId[]) top[i];
			
			if( bucket != null ) {
				
				for( int j=0; j<bucket.length; j++ ) {
					if( bucket[j] != null) putObject( bucket[j] );
				}
			}
			
		}
		
	}
	public String toString() { 
		return "FastHashtable top " + topLevel.length + " max " + bucketSize(); 
	}
	
	/**
	 * Tries odd candidates two apart, from i or i + 1 when i is even, and returns the first with
	 * no divisor from 2 up to below half its value; 9 fails on 3, so 11 is returned.
	 */
	public static int nearestPrime(int i) {
		
		if( i %2 == 0 ) i++; // Start by trying for odd number
		
		boolean failed;
		
		do {
			failed = false;

			for(int j=2; j<i/2 && failed == false; j++) {

				// A divisor moves the candidate on by 2 and ends this pass, so the next pass
				// restarts the trial division from 2.
				if( i % j == 0 ) {
					failed = true;
					i = i + 2;
				}
			}
		} while ( failed == true );
		
		return i;
	}
}
