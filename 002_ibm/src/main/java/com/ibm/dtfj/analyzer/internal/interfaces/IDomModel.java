package com.ibm.dtfj.analyzer.internal.interfaces;

/**
 * this internal interface provides an abstract representation of the 
 * structure of an object graph, used to calculate various statistics.
 */
public interface IDomModel {
    
    /**
     * set an integer value to remember the number of an object
     * as assigned by a numbering pass
     */
    public void setIdent(Object obj, int index);
    
    /**
     * return the integer value associated with an object; 
     * this value was previously set by setIdent.
     */
    public int getIdent(Object obj);
    
    /**
     * return an array with all the root objects of the DomModel
     */
    public Object[] getRoots();
    
    /**
     * return the number of objects referenced from a given object
     */
    public int getTotalRelatedTo(Object obj);

    /**
     * return the referenced object with given index, the index value 
     * should be between 0 and getTotalRelatedTo(obj)-1 inclusive
     */
    public Object getRelatedTo(Object obj, int index);

    /**
     * return the number of objects referencing a given object
     */
    public int getTotalRelatedFrom(Object obj);

    /**
     * return a referencing object with given index, the index value 
     * should be between 0 and getTotalRelatedFrom(obj)-1 inclusive
     */
    public Object getRelatedFrom(Object obj, int index);
    
    /**
     * set the parent object of the given object in the dominator tree
     */
    public void setDominator(Object obj, Object parent);

    /**
     * set the parent object of the given object in the semidominator tree
     */
    public void setSemiDominator(Object obj, Object parent);

    /**
     * return the primary root object of the DomModel, 
     * that is a designated singular "root" object of the data structure.
     */
    public Object getPrimaryRoot();

}
