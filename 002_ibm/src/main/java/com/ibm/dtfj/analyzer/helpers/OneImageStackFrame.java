package com.ibm.dtfj.analyzer.helpers;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.ImageStackFrame;

/**
 * Analyzer bean around one ImageStackFrame, reporting its code address, base pointer and procedure
 * name on one identity line.
 */
public class OneImageStackFrame
    extends SimpleAnalyzerBean
{
    private ImageStackFrame theImageStackFrame;

    
    static public OneImageStackFrame getInstance(IAnalyzerContext context, ImageStackFrame parent) {
        return (OneImageStackFrame)SimpleAnalyzerBean.getInstance(context, OneImageStackFrame.class.getName(), parent);
    }

    
    
    public void setParent(Object parent) {
        // A bean is bound to its frame once; the assert holds that the frame field is still unset
        // when the parent arrives.
        assert (theImageStackFrame == null);
        super.setParent(parent);
        theImageStackFrame = (ImageStackFrame)parent;
    }
    
    
    public IAnalysisReport produceReport() {
        // Each value is fetched in its own try, so one unavailable value is logged in place and
        // the rest of the line still prints.
        IAnalysisReport out = allocateReport(theImageStackFrame);
        out.startIdentitySection();
        out.printLiteral("ip=");
        try {
            out.printFieldHex("Code", theImageStackFrame.getProcedureAddress().getAddress());
        } catch (DTFJException ex) {
            logExceptionMessage("Code", ex, out);
        }
        out.printLiteral("/");
        out.printLiteral("sp=");
        try {
            // The value labelled sp is the frame's base pointer, the same value checkForDuplicate
            // compares as the SP.
            out.printFieldHex("Stack", theImageStackFrame.getBasePointer().getAddress());
        } catch (DTFJException ex) {
            logExceptionMessage("Stack", ex, out);
        }
        out.printLiteral(":  ");
        try {
            out.printField("Name", theImageStackFrame.getProcedureName());
        } catch (DTFJException ex) {
            logExceptionMessage("Name", ex, out);
        } catch (NullPointerException ex) {
            logExceptionMessage("Name", ex, out);
        }
        out.endSection();
        return out;
    }
    
    
    /**
     * Compare this ImageStackFrame with another to determine whether they represent the same stack frame.
     * SP and IP are compared where both are available; a differing value means the frames are not duplicates.
     * Otherwise the procedure names decide.
     * @param other OneImageStackFrame to compare with "this".
     * @return True if other.theImageStackFrame appears to identify the same stack depth point as "this".
     */
    public boolean checkForDuplicate(OneImageStackFrame other) {
        try {
            long mySP = theImageStackFrame.getBasePointer().getAddress();
            long otherSP = other.theImageStackFrame.getBasePointer().getAddress();
            if (mySP != otherSP) {
                return false; // Different SP - not a duplicate
            }
        } catch (DTFJException e) {
            // SP unavailable - assume the frames may still match and continue with the IP.
        }
        
        try {
            long myIP = theImageStackFrame.getProcedureAddress().getAddress();
            long otherIP = other.theImageStackFrame.getProcedureAddress().getAddress();
            if (myIP != otherIP) {
                return false; // Different IP - not a duplicate
            }
        } catch (DTFJException e) {
            // IP unavailable - continue with the name comparison.
        }

        // Any SP and IP that could be compared match, so it's down to the name.
        String otherName;
        try {
            String myName = theImageStackFrame.getProcedureName();
            otherName = other.theImageStackFrame.getProcedureName();
            
            if (myName != null) {
                return myName.equals(otherName);
            }
        } catch (DTFJException e) {
            return true; // Name unavailable; the earlier comparisons matched.
        }
        // Reached only when this frame's name is null: two null names count as a duplicate, null
        // against a non-null name does not.
        return (otherName == null? true: false);
    }
}
