/*
 * Base for the extension wrappers, which collect the problems met during one operation and hand
 * them to registered error listeners in one batch. A subclass calls setupErrorListenerCollections
 * before first use and adds corrupt data, exceptions or unavailable data as it works. It then
 * calls notifyCorruptDataListeners, which reports the batch and starts fresh lists.
 */
package com.ibm.dtfj.java.extensions;

import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.java.CorruptDataExt1;
import com.ibm.dtfj.java.ErrorListenerExt1;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An abstract class defining the handling of error listeners and notifications
 *
 */
public abstract class AbstractExt1Impl {
	/**
	 * Null until setupErrorListenerCollections runs; adding to them before then throws
	 * NullPointerException.
	 */
	protected List<CorruptDataExt1> corruptData;
	protected List<Throwable> exceptions;
	protected List<DataUnavailable> dataUnavailable;
	
	protected List<ErrorListenerExt1> errorListeners = new ArrayList<ErrorListenerExt1>();

	protected void setupErrorListenerCollections() {
		corruptData = new ArrayList<CorruptDataExt1>();
		exceptions = new ArrayList<Throwable>();
		dataUnavailable = new ArrayList<DataUnavailable>();
	}
	
	public void addErrorListener(ErrorListenerExt1 l) {
		// Null is ignored; the same listener added twice is notified twice.
		if (l != null) errorListeners.add(l);
	}
	
	public void removeErrorListener(ErrorListenerExt1 l) {
		if (l != null) errorListeners.remove(l);
	}

	protected void notifyCorruptDataListeners() {
		for (Iterator iterator = errorListeners.iterator(); iterator.hasNext();) {
			ErrorListenerExt1 l = (ErrorListenerExt1) iterator.next();
			// Only non-empty kinds are delivered, so a call that met no problems sends nothing to
			// any listener.
			if (!corruptData.isEmpty()) {
				l.handleCorruptData(corruptData);
			}
			if (!exceptions.isEmpty()) {
				l.handleException(exceptions);
			}
			if (!dataUnavailable.isEmpty()) {
				l.handleDataUnavailable(dataUnavailable);
			}
		}
		// Runs even when no listener is registered, so unreported problems are dropped. New lists
		// replace the old ones, so a listener holding a delivered list still sees it unchanged.
		setupErrorListenerCollections();
	}
	

}
