package com.ibm.dtfj.analyzer.util;

import java.util.ArrayList;

/**
 * Manager object for the runtime parameters passed to the analyzer.
 * Parameters and their values are accessible.
 * Analyzer names are also stored in a separate list.
 */
public class RuntimeParameters
{
    private String analyzers[];
    private String parms[];
       
    public RuntimeParameters(String[] args,int start) 
    {
        init(args, start);
    }
    
    public RuntimeParameters(String parameters) 
    {
        init(RuntimeParameters.splitParams(parameters),0);
    }
    
    /**
     * Create object from the command line parameters
     * @param args initial array of parameters
     * @param start first parameter to process
     */
    private void init(String[] args,int start)
    {
        // Both arrays start empty on every call, so clear() and a null args array leave no stale
        // entries.
        analyzers = new String[0];
        parms = new String[0];
        if (args == null)
            return;

        // sort the parameters into the analyzers and their parameter lists
        for (int i=start; i<args.length; i++)
        {
            // Null and empty entries are skipped because addParameter reads charAt(0) and would
            // throw on an empty string.
            if (args[i] != null && args[i].length() > 0)
                addParameter(args[i]);
        }
        
    }
    
    /**
     * add the parameter to the correct list
     * @param parm parameter to add
     */
    public void addParameter(String parm)
    {
        if (parm == null)
            return;
       
        // Entries starting with '-' are parameters, and everything else is an analyzer name.
        // Entries starting with "-#" are dropped.
        if (parm.charAt(0) == '-')
        {
            if (parm.length() > 1 && parm.charAt(1) == '#')
                return;
            parms = (String[])SimpleVector.addObjectOrExtend(parms, parm);
        }
        else 
        {
            analyzers = (String[])SimpleVector.addObjectOrExtend(analyzers, parm);
        }
    }
    
    /**
     * Reset this object to an empty set of parameters and analyzers
     */
    public void clear()
    {
        init(null,0);
    }
    
    /**
     * get the number of analyzers specified
     * @return the number of analyzers specified
     */
    public int countAnalyzers()
    {
        return analyzers.length;
    }
    
    /**
     * Return the analyzer at the given index
     * @param indx index listed from 0..countAnalyzers()-1
     * @return analyzer name
     */
    public String getAnalyzer(int indx)
    {
        return analyzers[indx];
    }
    
    /**
     * Return the analyzer array
     * @return analyzers
     */
    public String[] getAnalyzers()
    {
        return analyzers;
    }
    
    /**
     * get the number of runtime parameters
     * @return the number of runtime parameters
     */
    public int countParameters()
    {
        return parms.length;
    }

    /**
     * Get the name of the parameter at the given index
     * @param indx index of parameter
     * @return parameter name
     */
    public String getParameter(int indx)
    {
        // The name runs from after the leading '-' to the first ':', or to the first '=' when
        // there is no ':'. ':' wins even if '=' comes earlier: "-depth=5" gives "depth",
        // "-out=a:b" gives "out=a".
        int split = parms[indx].indexOf(':');
        if (split < 0)
            split = parms[indx].indexOf('=');
        if (split < 0)
            return parms[indx].substring(1);
        return parms[indx].substring(1,split);
    }
    
    /**
     * Return the last index of the parameter with the given name
     * @param name name of parameter
     * @return its index or -1 if not found
     */
    public int getParameterIndex(String name)
    {
        // search in reverse so last wins
        for (int i=countParameters()-1; i>=0; i--)
        {
            // name must be non-null.
            if (name.equals(getParameter(i)))
                return i;
        }
        return -1;
    }
    
    /**
     * Check if the runtime parameter exists
     * @param name name of parameter
     * @return true if parameter found
     */
    public boolean parameterExists(String name)
    {
        return getParameterIndex(name) >= 0;
    }
    
    /**
     * Search for the parameter and return its value
     * @param name parameter to search for
     * @return value, null if the parameter has no value, or defaultValue if parameter not found
     */
    public String getValue(String name,String defaultValue)
    {
        int indx = getParameterIndex(name);
        // A parameter given without a value returns null here, not defaultValue.
        if (indx >= 0)
            return getValue(indx);
        return defaultValue;
    }
    
    /**
     * Get the value of the parameter at the given index
     * @param indx index of parameter
     * @return parameter value or null if no value specified
     */
    public String getValue(int indx)
    {
        // This uses the same split as getParameter, so "-depth=5" gives "5", "-out=a:b" gives "b",
        // and "-verbose" gives null.
        int split = parms[indx].indexOf(':');
        if (split < 0)
            split = parms[indx].indexOf('=');
        if (split < 0)
            return null;
        return parms[indx].substring(split+1);
    }
    
    public int getIntValue(int indx)
    {
        // A parameter without a value passes null, which makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(getValue(indx));
    }
    
    /**
     * Search for the parameter and return its value as an integer
     * @param name parameter to search for
     * @return value, or defaultValue if parameter not found or not a valid integer
     */
    public int getIntValue(String name,int defaultValue)
    {
        int indx = getParameterIndex(name);
        if (indx >= 0)
        {
            try
            {
                // Missing values and non-numbers both fall back to defaultValue through this
                // catch.
                return getIntValue(indx);
            }
            catch (Exception e)
            {
                // nothing - just return defaultValue
            }
        }
        return defaultValue;
    }
    
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        for (int i=0; i<countParameters(); i++)
        {
            buf.append(" ");
            String v = getValue(i);
            // getParameter omits the leading '-', and a ':' separator is written back as '='.
            buf.append(getParameter(i));
            if (v != null)
            {
                buf.append("=");
                buf.append(v);
            }
        }
        for (int i=0; i<countAnalyzers(); i++)
        {
            buf.append(" ");
            buf.append(getAnalyzer(i));
        }
        return buf.toString();
    }
    
    /**
     * parse the string for command line parameters inluding ' and "
     */    
    public static String[] splitParams(String params)
    {
        if (params == null)
        {
            return new String[0];
        }
        String orig = params.trim();
        ArrayList items = new ArrayList();
        StringBuffer current = new StringBuffer();
        char startChar=' ';
        for (int i=0; i<orig.length(); i++)
        {
            char curr = orig.charAt(i);
            // A backslash before another backslash, or before the current closing character (a
            // space outside quotes), is dropped and the next character kept literally. Any other
            // backslash is kept, as is one at the very end. Example: a\ b "c d" 'e"f' splits into
            // [a b], [c d] and [e"f].
            if (curr == '\\')
            {
                if (i == orig.length()-1)
                {
                    current.append(curr);
                }
                else
                {
                    char next = orig.charAt(++i);
                    if ((next != '\\') && (next != startChar))
                    {
                        current.append(curr);
                    }
                    current.append(next);
                }
            }
            else if (curr == startChar)
            {
                // Only the space character separates items; tabs stay part of an item. A quoted
                // empty string still yields an empty item because the preceding character is the
                // quote. init drops it when the String constructor is used.
                if (startChar == ' ')
                {
                    // ignore empty parameters caused by multiple spaces
                    if (current.length() > 0 || (i > 0 && orig.charAt(i-1) != ' '))
                        items.add(current.toString());
                    current.setLength(0);
                }
                else
                {
                    startChar = ' ';
                }
            }
            else if ((startChar == ' ') && ((curr == '\'') || (curr == '"')))
            {
                // A quote opens a group only outside quotes, so inside '...' a " is an ordinary
                // character and vice versa.
                startChar = curr;
            }
            else
            {
                current.append(curr);
            }
        }
        // The last item has no trailing space to close it, and an unclosed quote leaves the rest
        // of the string in it. Input that trims to empty gives an empty array.
        if (orig.length() > 0)
            items.add(current.toString());
        return (String[])items.toArray(new String[0]);
    }
}
