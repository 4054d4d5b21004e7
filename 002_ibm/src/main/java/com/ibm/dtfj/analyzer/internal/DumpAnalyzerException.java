package com.ibm.dtfj.analyzer.internal;

import com.ibm.dtfj.image.DTFJException;

import java.text.MessageFormat;

public abstract class DumpAnalyzerException extends DTFJException {
	private final Object[] params;
	/**
	 * an extended constructor with no parameters -> no substitution will occur
	 */
	public DumpAnalyzerException(String msg){
		super(msg);
		params = null;
	}
	/**
	 * an extended constructor with parameters that are substituted, via MessageFormat,
	 * into the placeholders ({0}, {1}, ...) of the localized message once one is set
	 * @param params - replacements for placeholders
	 */
	public DumpAnalyzerException(String msg, Object[] params){
		super(msg);
		this.params = params;
	}
	/**
	 * get parameters of this message
	 * 
	 * @return parameters
	 */
	public Object[] getParams() {
		return params;
	}

    private String localizedMessage;

	public void setLocalizedMessage(String local) {
        this.localizedMessage = local;
    }

    public String getLocalizedMessage() {
        if (null != localizedMessage) {
            // The localized text is parsed as a MessageFormat pattern even when params is null, so
            // quotes and braces in it follow MessageFormat syntax.
            return MessageFormat.format(localizedMessage, params);
        }
        // With no localized text set, the plain message is returned without any substitution.
        return super.getLocalizedMessage();
    }
}
