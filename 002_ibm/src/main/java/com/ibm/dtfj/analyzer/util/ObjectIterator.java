package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IMessageLogger;
import com.ibm.dtfj.analyzer.util.filter.ObjectFilter;
import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Filtered iterator over the Java objects of a runtime or of a single heap.
 */
public abstract class ObjectIterator
{
	public static final int DEFAULT_LIMIT = 20;

	/**
	 * Factory method to build a new ObjectIterator from a runtime
	 * 
	 * @param run the runtime to use
	 * @return a new object iterator for all object over entire run
	 */

	public static ObjectIterator build(JavaRuntime run)
	{
		return new RuntimeIterator(run, null);
	}

	/**
	 * Factory method to build a new ObjectIterator from a runtime.
	 * This creates a tracking context
	 * 
	 * @param run the runtime to use
	 * @param ctx analyzer conetxt to use for tracking
	 * @return a new object iterator for all object over entire run
	 */

	public static ObjectIterator build(JavaRuntime run, IAnalyzerContext ctx)
	{
		return new RuntimeIterator(run, ctx);
	}

	/**
	 * Factory method to build a new ObjectIterator for a single heap
	 * 
	 * @param heap the heap to use
	 * @return a new object iterator for a particular heap
	 */

	public static ObjectIterator build(JavaHeap heap)
	{
		return new HeapIterator(heap, null);
	}

	/**
	 * Factory method to build a new ObjectIterator for a single heap. 
	 * This creates a tracking context
	 * 
	 * @param heap the heap to use
	 * @param ctx the context to use for error reports
	 * @return a new object iterator for a particular heap
	 */

	public static ObjectIterator build(JavaHeap heap, IAnalyzerContext ctx)
	{
		return new HeapIterator(heap, ctx);
	}

	private boolean acceptInitial;
	private ObjectFilter[] filters;
	private boolean available;
	private JavaObject crnt;
	/**
	 * A value of -1 means unknown. It is filled in only when hasNext runs the raw iteration to its
	 * end.
	 */
	private long count; // Cached total object count, or -1

	private long tempCount;
	private int corruptCount;
	private int nullCount;

	protected IAnalyzerContext context;

	/**
	 * ctx may be null; in that case limit messages are simply not logged.
	 */
	ObjectIterator(IAnalyzerContext ctx)
	{
		context = ctx;
		resetCount();
	}

	/**
	 * Set up accept state for all that are not explicitly accepted or rejected.
	 * If no filters are in place and the state is false, iteration fails.
	 * @param accept
	 */

	public void setDefaultAcceptState(boolean accept)
	{
		acceptInitial = accept;
		resetCount();
	}

	/**
	 * Return default accept state for all that are not explicitly accepted or rejected.
	 *
	 * @return default accept state
	 */

	public boolean getDefaultAcceptState()
	{
		return acceptInitial;
	}

	/**
	 * Return true if this utility has more Java elements
	 * 
	 * @return true if more elements
	 */

	public boolean hasNext()
	{
		// Keeps repeated hasNext calls from skipping an accepted object that next has not yet
		// taken.
		if (available)
		{
			return true;
		}
		while(hasNextRaw())
		{
			crnt = nextRaw();
			if (crnt == null)
			{
				// Nulls and corrupt entries are skipped up to DEFAULT_LIMIT of each. One more ends
				// iteration early, without setting count.
				if (!handleMoreNulls(crnt))
				{
					return false;
				}
				continue;
			}
			if (crnt instanceof CorruptData)
			{
				if (!handleMoreCorruptObjects(crnt))
				{
					return false;
				}
				continue;
			}
			available = true;
			// Filters run in order. A reject ends the check at once. An accept only sets true, so
			// a later filter can still reject. Objects no filter decides on keep acceptInitial.
			// Null slots in the array are skipped.
			if (filters != null)
			{
				boolean accept = acceptInitial;
				for (int i = 0; i < filters.length; i++)
				{
					if (filters[i] == null)
					{
						continue;
					}
					if (filters[i].rejectObject(getHeap(), crnt))
					{
						accept = false;
						i = filters.length; // done
					}
					else if (filters[i].acceptObject(getHeap(), crnt))
					{
						accept = true;
					}
				}
				available = accept;
			}
			else if (! acceptInitial)
			{
				// With no filter array at all and a default of false, nothing could be returned,
				// so this throws. An empty array, as left by removeAllFilters, takes the branch
				// above instead and yields nothing.
				throw new IllegalArgumentException("No possible objects - no filters and accept state false"); //$NON-NLS-1$
			}
			if (available)
			{
				return true;
			}
		}
		// tempCount counts next calls, so only objects actually taken during the pass are counted.
		if (count < 0)
		{
			count = tempCount;
		}
		tempCount = 0;
		return false;
	}

	/**
	 * Get next Java element or fail
	 * 
	 * @return next available element
	 */

	public JavaObject next()
	{
		// next works without a prior hasNext call.
		if (! available && !hasNext())
		{
			throw new NoSuchElementException("Total elements exceeded"); //$NON-NLS-1$
		}
		JavaObject ret = crnt;
		crnt = null;
		available = false;
		tempCount++;
		return ret;
	}

	/**
	 * Get the total count of elements through this utility inclusive
	 * of all filters. This may take some time to compute.
	 * 
	 * @return total count of object
	 */

	public long length()
	{
		if (count < 0)
		{
			reset();
			while (hasNext())
			{
				next();
			}
		}
		// Always resets, so calling length during an iteration restarts it from the first object.
		reset();
		return count;
	}

	/**
	 * Add a filter to this object utility.
	 * 
	 * @param filter
	 */

	public void addFilter(ObjectFilter filter)
	{
		if (filter == null)
		{
			throw new IllegalArgumentException("Null filter"); //$NON-NLS-1$
		}
		if (this.filters == null)
		{
			filters = new ObjectFilter[1];
		}
		filters = (ObjectFilter[])SimpleVector.addObjectOrExtend(filters, filter);
		resetCount();
	}

	/**
	 * Remove a filter from this object utility
	 * 
	 * @param filter
	 */

	public void removeFilter(ObjectFilter filter)
	{
		if (filter == null)
		{
			throw new IllegalArgumentException("Null filter"); //$NON-NLS-1$
		}
		if (this.filters == null)
		{
			return;
		}
		// A zero result is treated as the filter not being present.
		int num = SimpleVector.deleteObjectAndCompress(filters, filter);
		if (num == 0)
		{
			throw new IllegalArgumentException("Filter does not exist"); //$NON-NLS-1$	
		}
		resetCount();
	}

	/**
	 * Remove all filters
	 */

	public void removeAllFilters()
	{
		if (filters == null)
		{
			return;
		}
		filters = new ObjectFilter[0];
		resetCount();
	}

	public int getCorruptObjectCount()
	{
		return corruptCount;
	}

	/**
	 * Method to iterate the items, passing them to the observer for processing. Provides a 
	 * functional interface to this iterator
	 * 
	 * @param observer
	 */
	public void iterateOverObjects(ObjectObserver observer)
	{
		if (observer == null)
		{
			throw new IllegalArgumentException("Null observer");
		}
		// Always starts from the first object, whatever the current position.
		reset();
		while (hasNext())
		{
			JavaObject obj = next();
			observer.processObject(getHeap(), obj);
		}
	}

	/**
	 * Reinitialise the iterator
	 */

	public final void reset()
	{
		// Leaves count alone: the cached count depends only on filters and accept state, which
		// reset does not change.
		crnt = null;
		available = false;
		tempCount = 0;
		resetSubclass();
		corruptCount = 0;
		nullCount = 0;
	}

	/**
	 * Clear count to indicate it needs regeneration
	 */

	private void resetCount()
	{
		// Called whenever filters or the default accept state change, because the cached count
		// depends on both.
		count = -1;
		tempCount = 0;
		corruptCount = 0;

		nullCount = 0;
	}

	protected boolean handleMoreCorruptObjects(Object obj)
	{
		corruptCount++;
		if (corruptCount > DEFAULT_LIMIT)
		{
			emitLogMessage(
				"Corrupt Object limit {0} count {1}",
				DEFAULT_LIMIT,
				corruptCount); //$NON-NLS-1$
			return false;
		}
		return true;
	}

	protected boolean handleMoreNulls(Object obj)
	{
		nullCount++;
		if (nullCount > DEFAULT_LIMIT)
		{
			emitLogMessage("Null Object limit {0} count {1}", DEFAULT_LIMIT, nullCount); //$NON-NLS-1$
			return false;
		}
		return true;
	}

	private void emitLogMessage(String msg, int limit, int value)
	{
		// Logs only when value equals limit + 1, 100 * limit or 10000 * limit. With limit 20 that is
		// 21, 2000 and 200000.
		if (context != null
			&& (limit + 1 == value
				|| value == 100 * limit
				|| value == 10000 * limit))
		{
			context.logMessage(
				IMessageLogger.LEVEL_DBDA_DUMP_MAJOR,
				msg,
				new Object[] { new Integer(limit), new Integer(value)},
				null);
		}
	}

	// Following methods are implemented by subclasses

	protected abstract JavaHeap getHeap();

	/**
	 * The raw methods return unfiltered entries, which may be null or CorruptData. hasNext applies
	 * the filters and limits.
	 */
	protected abstract boolean hasNextRaw();

	protected abstract JavaObject nextRaw();

	abstract void resetSubclass();

	/**
	 * Class to deal with undelying basic iterator over runtime
	 * 
	 *  
	 */
	static class RuntimeIterator extends ObjectIterator
	{
		private JavaRuntime runtime;
		private DTFJIterator heaps;
		private JavaHeap heap;
		private ObjectIterator.HeapIterator objects;

		RuntimeIterator(JavaRuntime r, IAnalyzerContext ctx)
		{
			super(ctx);
			runtime = r;
			// Called only after runtime is set, because resetSubclass needs it.
			reset();
		}

		protected boolean hasNextRaw()
		{
			if (objects == null)
			{
				return false;
			}
			if (objects.hasNextRaw())
			{
				return true;
			}
			// Move on to the next heap
			while (heaps.hasNext())
			{
				heap = (JavaHeap)heaps.next();
				// Uses the heap iterator's raw methods, so filters and null or corrupt limits
				// apply once, in this outer iterator. heap is updated so getHeap reports the heap
				// of the current object.
				objects = new ObjectIterator.HeapIterator(heap, context);
				if (objects.hasNextRaw())
				{
					return true;
				}
			}
			return false;
		}

		/**
		 * Get next Java element or fail
		 * 
		 * @return next available element
		 */

		protected JavaObject nextRaw()
		{
			if (objects == null)
			{
				throw new NoSuchElementException("Total elements exceeded - null iterator"); //$NON-NLS-1$
			}
			return objects.nextRaw();
		}

		protected JavaHeap getHeap()
		{
			return heap;
		}

		/**
		 * Reinitialise the iterator
		 */

		protected final void resetSubclass()
		{
			if (runtime == null)
			{
				return;
			}
			// With a runtime that has no heaps, objects stays null and hasNextRaw returns false.
			heaps = new DTFJIterator(runtime.getHeaps());
			if (heaps.hasNext())
			{
				this.heap = (JavaHeap)heaps.next();
			}
			if (heap != null)
			{
				objects = new ObjectIterator.HeapIterator(heap, context);
			}
		}
	}

	/**
	 * Class to deal with undelying basic iterator over heap
	 * 
	 *  
	 */
	static class HeapIterator extends ObjectIterator
	{

		private Iterator objects;
		private JavaHeap heap;

		HeapIterator(JavaHeap h, IAnalyzerContext ctx)
		{
			super(ctx);
			this.heap = h;
			reset();
		}

		/**
		 * Return true if more elements
		 * 
		 * @return true if more elements
		 */

		protected boolean hasNextRaw()
		{
			if (objects == null)
			{
				return false;
			}
			return objects.hasNext();
		}

		/**
		 * Get next Java element or fail
		 * 
		 * @return next available element
		 */

		protected JavaObject nextRaw()
		{
			if (objects == null)
			{
				throw new NoSuchElementException("Total elements exceeded - null iterator"); //$NON-NLS-1$
			}
			return (JavaObject)objects.next();
		}

		protected JavaHeap getHeap()
		{
			return heap;
		}

		/**
		 * Reinitialise the iterator
		 */

		protected final void resetSubclass()
		{
			if (heap != null)
			{
				// Each reset takes a fresh iterator from the heap. A null heap leaves objects
				// null, so iteration is empty.
				objects = this.heap.getObjects();
			}
		}
	}

}
