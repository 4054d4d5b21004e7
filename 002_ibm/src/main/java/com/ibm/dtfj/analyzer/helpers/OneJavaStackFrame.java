/*
 * Reports one JavaStackFrame from a dump as a single identity line of the form "ip=<code
 * address>/sp=<base pointer>: <location>". The location part is either the location's toString()
 * or a verbose breakdown, depending on the verboselocation option. setParent must run before
 * produceReport or checkForDuplicate, since both read the stored frame. Each lookup that can fail
 * is caught per field and logged under that field's name, so one unreadable value does not stop
 * the rest of the line. checkForDuplicate compares the stack pointer, then the code address, then
 * the location text, so a caller can collapse repeated frames.
 */
package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.ext.IReportOptions;
import com.ibm.dtfj.analyzer.util.UnexpectedNullException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaLocation;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.java.JavaStackFrame;

/**
 * This <code>AnalyzerBean</code> presents a <code>JavaStackFrame</code>.
 * <p>
 * The valid options for reporting are:
 * <dl>
 *     <dt><code>com.ibm.dtfj.analyzer.helpers.OneJavaStackFrame.verboselocation</code></dt>
 *     <dd>Include verbose information for stack locations (i.e. not just <code>toString()</code>)</dd>
 * </dl>
 *
 */

public class OneJavaStackFrame extends SimpleAnalyzerBean {
    // Characteristic Static Methods
    public static OneJavaStackFrame getInstance (IAnalyzerContext context, JavaStackFrame parent) {
	return (OneJavaStackFrame) getInstance (context, OneJavaStackFrame.class.getName(), parent);
    }


    // Characteristic Methods - Parent handling

    public void setParent (Object parent) {
        // The parent may only be set once
	assert theJavaStackFrame == null;
        // The cast requires a JavaStackFrame; produceReport, printJavaLocationDetails and
        // checkForDuplicate all read the frame from the field set here.
        super.setParent(parent);
        theJavaStackFrame = (JavaStackFrame) parent;
    }


    // Implementation - Local fields
    private JavaStackFrame theJavaStackFrame;


    // Report Options
    private static IReportOptions localOptions = allocateReportOptions();
    static {
        // Declared once when the class loads, with default value "disabled"; produceReport looks
        // it up under the same full name.
        localOptions.declareOption(OneJavaStackFrame.class.getName() + ".verboselocation", "disabled", "Include verbose information for stack locations (i.e. not just toString()");
    }


    /**
     * Print verbose information for the stack location of the <code>JavaStackFrame</code>.
     *
     * @param out		<code>IAnalysisReport</code> to print information to
     */
    private void printJavaLocationDetails (IAnalysisReport out) {
	// Every DTFJException below is caught inside this verbatim section, so the endSection at the
	// end is still reached and one unreadable field does not hide the others.
	out.startFormatSection ("FORMAT_VERBATIM");
	try {
	    JavaLocation loc = theJavaStackFrame.getLocation ();
	    if (loc != null) {
		try {
		    JavaMethod meth = loc.getMethod ();
		    // The method bean selects the layout: a pseudo frame prints only a marker, and a
		    // native method prints its method and compilation level. Any other method also gets a
		    // line number and file name.
		    OneJavaMethod ojm = OneJavaMethod.getInstance (getContext(), meth);
		    if (ojm == null) {
		        logExceptionMessage ("method", new UnexpectedNullException(), out);
		    } else {
			if (ojm.isPseudoFrame()) {
			    out.printField ("method", "pseudo frame");
			} else if (ojm.isNative()) {
			    out.printIdent(ojm.getParent());
			    out.printLiteral ("  :");
			    out.printField ("type", "(Native Method)");
			    out.printLiteral ("  ");
			    try {
				// Level 0 prints "interpreted"; any other level n prints "compiled=n", so level 2
				// gives "compiled=2".
				int cl = loc.getCompilationLevel ();
				if (cl == 0) {
				    out.printField ("compiled", "interpreted");
				} else {
				    out.printLiteral ("compiled=");
				    out.printField ("compiled", Integer.toString (cl));
				}
			    } catch (DTFJException e) {
				logExceptionMessage ("compiled", e, out);
			    }
			} else {
			    out.printIdent(ojm.getParent());
			    out.printLiteral ("  :");
			    try {
				int lineno = loc.getLineNumber ();
				out.printField ("lineno", Integer.toString(lineno));
			    } catch (DTFJException e) {
				logExceptionMessage ("lineno", e, out);
			    }
			    out.printLiteral ("  ");
			    try {
				String fname = loc.getFilename();
				out.printField("filename", fname);
			    } catch (DTFJException e) {
				logExceptionMessage ("filename", e, out);
			    }
			    out.printLiteral ("  ");
			    try {
				int cl = loc.getCompilationLevel ();
				if (cl == 0) {
				    out.printField ("compiled", "interpreted");
				} else {
				    out.printLiteral ("compiled=");
				    out.printField ("compiled", Integer.toString (cl));
				}
			    } catch (DTFJException e) {
				logExceptionMessage ("compiled", e, out);
			    }
			}
		    }
		} catch (DTFJException e) {
		    logExceptionMessage ("method", e, out);
		}
	    } else {
                logExceptionMessage ("location", new UnexpectedNullException(), out);
	    }
	} catch (DTFJException e) {
	    logExceptionMessage ("location", e, out);
	}
	out.endSection ();
    }


    public IAnalysisReport produceReport () {
	IAnalysisReport out = allocateReport (theJavaStackFrame);
	out.startIdentitySection ();
	JavaLocation loc = null;
	DTFJException savedException = null;
	try {
	    loc = theJavaStackFrame.getLocation ();
        } catch (DTFJException e) {
	    // Save the exception so it can be reported for each field that needs the location
	    savedException = e;
            loc = null;
        }
	out.printLiteral ("ip=");
	if (loc != null) {
	    try {
		// Besides DTFJException, any other exception here, such as a NullPointerException, is also
		// logged under Code rather than ending the report.
		out.printFieldHex ("Code", loc.getAddress().getAddress());
	    } catch (DTFJException ex) {
		logExceptionMessage ("Code", ex, out);
	    } catch (Exception e) {
		logExceptionMessage ("Code", e, out);
	    }
	} else if (savedException != null) {
	    logExceptionMessage ("Code", savedException, out);
	} else {
	    // A null location that came without an exception has no cause to show, so it is logged as
	    // an unexpected null.
	    logExceptionMessage ("Code", new UnexpectedNullException(), out);
	}
	out.printLiteral ("/");
	out.printLiteral ("sp=");
	try {
	    // The base pointer is read separately from the location, so sp still prints when the
	    // location failed.
	    ImagePointer base = theJavaStackFrame.getBasePointer ();
	    out.printFieldHex ("Stack", base.getAddress());
	} catch (DTFJException ex) {
	    logExceptionMessage ("Stack", ex, out);
	} catch (Exception e) {
	    logExceptionMessage ("Stack", e, out);
	}
	out.printLiteral (": ");
	if (loc != null) {
	    // The verbose path re-reads the location inside printJavaLocationDetails; otherwise only
	    // loc.toString() is printed.
	    if (localOptions.checkGlobalOption(OneJavaStackFrame.class.getName() + ".verboselocation", true)) {
		printJavaLocationDetails (out);
	    } else {
		out.printField ("location", loc.toString());
	    }
	} else if (savedException != null) {
	    logExceptionMessage ("location", savedException, out);
	} else {
	    logExceptionMessage ("location", new UnexpectedNullException(), out);
	}
	out.endSection ();
	return out;
    }


    /**
     * Returns true when this frame and other appear to be the same frame. A test whose values
     * cannot be read is skipped, so only a readable mismatch gives false. Example: equal stack
     * pointers with code addresses 0x2000 and 0x2040 give false at the second test.
     */
    public boolean checkForDuplicate (OneJavaStackFrame other) {
	// Same stack pointer?
	try {
	    long mySP = theJavaStackFrame.getBasePointer().getAddress();
	    long otherSP = other.theJavaStackFrame.getBasePointer().getAddress();
	    if (mySP != otherSP) {
		return false;
	    }
	} catch (DTFJException e) {
	    // Do nothing
	}
	// if execution pointers are present then compare them
	try {
	    long myIP = theJavaStackFrame.getLocation().getAddress().getAddress();
	    long otherIP = other.theJavaStackFrame.getLocation().getAddress().getAddress();
	    if (myIP != otherIP) {
		return false;
	    }
	} catch (DTFJException e) {
	    // Do nothing
	}
	// if 2 textual descriptions are present then compare them
	try {
	    String myLoc = theJavaStackFrame.getLocation().toString();
	    String otherLoc = other.theJavaStackFrame.getLocation().toString();
	    if (myLoc != null) {
		return myLoc.equals(otherLoc);
	    } else {
		// Two null location strings count as equal.
		return otherLoc == null;
	    }
	} catch (DTFJException e) {
	    // An unreadable location makes the frames duplicates, so OneJavaThread collapses such
	    // frames when their stack pointers match or cannot be read.
	    return true;
	}
    }

}
