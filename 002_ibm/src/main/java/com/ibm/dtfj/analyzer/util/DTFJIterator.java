package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IMessageLogger;
import com.ibm.dtfj.image.CorruptData;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An Iterator for DTFJ Objects. It is basically the same as the underlying DTFJ implementation
 * except that it skips the odd corrupt or null object that might be in the object graph. This
 * makes things a bit easier when writing analysis reports.
 * 
 *
 */
public class DTFJIterator implements Iterator {

	public DTFJIterator(Iterator it, IAnalyzerContext ctx) {
		rawIterator = it;
		context = ctx;
	}
	public DTFJIterator(Iterator it) {
		this(it, null);
	}

	public boolean hasNext() {
		if (crnt != empty) return true;
		//have to iterate over objects so any nulls/corrupts stay hidden
		while (rawIterator.hasNext()) {
			Object obj = rawIterator.next();
			if (obj instanceof CorruptData) {
				if (!handleMoreCorruptObjects(obj)) return false;
			} else if (obj == null) {
				if (!handleMoreNulls(obj)) return false;
			} else {
				crnt = obj;
				return true;	
			}
		}
		//fall through here we have failed to find a next entry
		return false;
	}

	public Object next() {
		Object ret;
		if (crnt == empty && !hasNext()) {
			throw new NoSuchElementException("Total elements exceeded");
		}
		ret = crnt; crnt = empty;
		return ret;
	}

	public void remove() {
		rawIterator.remove();
	}
	public int getCorruptObjectCount() {
		return corruptCount;
	}
	public int getNullCount() {
		return nullCount;
	}

   protected boolean handleMoreCorruptObjects(Object obj) {
      corruptCount++;
      if (corruptCount > DEFAULT_LIMIT) {
         emitLogMessage("Corrupt Object limit {0} count {1}", 
        		 DEFAULT_LIMIT, corruptCount);
         return false;
      }
      return true;
   }

   protected boolean handleMoreNulls(Object obj) {
      nullCount++;
      if (nullCount > DEFAULT_LIMIT) {
         emitLogMessage("Null Object limit {0} count {1}", 
        		 DEFAULT_LIMIT, nullCount);
         return false;
      }
      return true;
   }

   private void emitLogMessage(String msg, int limit, int value) {
      if (context != null && (limit + 1 == value || value == 100*limit
            || value == 10000*limit)) {
         context.logMessage(IMessageLogger.LEVEL_DBDA_DUMP_MAJOR, msg, new Object[] {
               new Integer(limit), new Integer(value)},
                    (com.ibm.dtfj.analyzer.ext.IAnalysisReport)null);
         }
   }
   private static final Object empty = new Object();
   protected Iterator rawIterator;
   protected IAnalyzerContext context;
   private int corruptCount;
   private int nullCount;
   private Object crnt = empty;
   public static final int DEFAULT_LIMIT = 20;

}
