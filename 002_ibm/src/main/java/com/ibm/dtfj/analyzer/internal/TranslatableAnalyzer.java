package com.ibm.dtfj.analyzer.internal;

import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerBase;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.util.TranslatableMessageLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * This class extends TranslatableMessageLogger and implements IAnalyzerBase 
 * It offers facilities to logger messages and manages the resource bundles
 */

public abstract class TranslatableAnalyzer extends TranslatableMessageLogger implements IAnalyzerBase {
	/**
	 * Holds a log call made before a context existed, so that setContext can replay it later with
	 * the same level, text and report.
	 */
	private abstract class Message {
		final Level level;
		final String msg;
		final IAnalysisReport report;
		
		Message(Level level, String msg, IAnalysisReport report)
		{
			this.level = level;
			this.msg = msg;
			this.report = report;
		}
		
		abstract void logDelayedMessage();
	}
	private class ExceptionMessage extends Message {
		final Throwable exc;
		ExceptionMessage(Level level, String msg, 
						 Throwable exc, IAnalysisReport report) {
			super(level,msg,report);
			this.exc = exc;
		}
		void logDelayedMessage() {
			logMessage(level,msg,exc,report);
		}		
	}
	private class ParameterMessage extends Message {
		final Object[] params;
		ParameterMessage(Level level, String msg, 
				 Object[] params, IAnalysisReport report) {
			super(level,msg,report);
			this.params = params;
		}
		/**
		 * Goes back through logMessage, which reaches the superclass logger only if a context is
		 * present by then.
		 */
		void logDelayedMessage() {
			logMessage(level,msg,params,report);
		}
	}
	private class TranslatedExceptionMessage extends ExceptionMessage {
		TranslatedExceptionMessage(Level level, String msg, Throwable exc, IAnalysisReport report) {
			super(level, msg, exc, report);
		}
		/**
		 * Replays through the context rather than this object, so getContext() must be non-null
		 * when the message is replayed.
		 */
		void logDelayedMessage() {
			getContext().logTranslatedMessage(level,msg,exc,report);
		}
	}
	private class TranslatedParameterMessage extends ParameterMessage {
		TranslatedParameterMessage(Level level, String msg, Object[] params, IAnalysisReport report) {
			super(level, msg, params, report);
		}
		void logDelayedMessage() {
			getContext().logTranslatedMessage(level,msg,params,report);
		}
	}
	
	/**
	 * Pending messages in the order they were logged; setContext empties it.
	 */
	private ArrayList delayedMessages = new ArrayList(2);

	/**
	 * Used to determine the Resource Bundle containing the appropriate
	 * messages.
	 * @return the bundle definition for this analyser, may be null
	 */
	public String getResourceBundleName() {
		return null;
	}

	/**
	 * Name of the bundle to be used to translate the given message
	 * @return the resource bundle names for this analyser
	 */
	protected String[] getResourceBundleNames() {
		// Bundle names come in this order: this analyser's own name (null by default), then the
		// class name, then the context's name when a context exists.
		if (getContext() == null) {
			return new String[] {getResourceBundleName(), this.getClass().getName()};		    
		} else {
			return new String[] {getResourceBundleName(), this.getClass().getName(), getContext().getResourceBundleName()};
		}
	}

	/**
	 * Log an already translated message; delayed until a context is available
	 */
	public void logTranslatedMessage(Level level,String msg,Object [] params,IAnalysisReport report)
	{
		IAnalyzerContext ctx=getContext();
		if (ctx!=null){
			ctx.logTranslatedMessage(level,msg,params,report);
		}else{
			delayedMessages.add(new TranslatedParameterMessage(level,msg,params,report));
		}
	}
	/**
	 * As {@link TranslatableAnalyzer#logTranslatedMessage} but message includes an
	 * associated stack trace 
	 */
	public void logTranslatedMessage(Level level,String msg,Throwable exc,IAnalysisReport report)
	{
		IAnalyzerContext ctx=getContext();
		if (ctx!=null){
			ctx.logTranslatedMessage(level,msg,exc,report);
		}else{
			delayedMessages.add(new TranslatedExceptionMessage(level,msg,exc,report));
		}
	}
	/**
	 * Log a message
	 */
	public void logMessage(Level level,String msg,Object [] params,IAnalysisReport report)
	{
		IAnalyzerContext ctx=getContext();
		if (ctx!=null){
			super.logMessage(level,msg,params,report);
		}else{
			delayedMessages.add(new ParameterMessage(level,msg,params,report));
		}
	}
	/**
	 * As {@link TranslatableAnalyzer#logMessage} but message includes an
	 * associated stack trace 
	 */
	public void logMessage(Level level,String msg,Throwable exc,IAnalysisReport report)
	{
		IAnalyzerContext ctx=getContext();
		if (ctx!=null){
			super.logMessage(level,msg,exc,report);
		}else{
			delayedMessages.add(new ExceptionMessage(level,msg,exc,report));
		}
	}


	/**
	 * Prepare the analyser for use with the given context.
	 * Logs and discards any messages delayed while no context was available.
	 * @param analyzerContext the dtfj facade to the image
	 */
	public void setContext(IAnalyzerContext analyzerContext) {
		// Replays in the order logged, then clears, so each message is emitted once. Replayed
		// calls consult getContext(), so it must already return the new context.
		Iterator iter = delayedMessages.iterator();
		while (iter.hasNext()) {
			Message element = (Message) iter.next();
			element.logDelayedMessage();
		}
		delayedMessages.clear();
	}

	/**
	 * If we can get a context, return the classloader from the context.
	 * @return the classloader of the context, may be null
	 */
	public ClassLoader getClassLoader() {
		IAnalyzerContext ctx = getContext();
		// Only an AnalyzerContext exposes a class loader; any other context type, or no context,
		// yields null.
		if (ctx instanceof AnalyzerContext) {
			return ((AnalyzerContext)ctx).getClassLoader();
		}
		return null;
	}

}
