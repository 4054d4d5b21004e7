/*
 * Presents an analyzer as a read-only java.util.List. Subclasses supply only iterator, size and
 * get, and every other List method is forwarded to an inner AbstractList that builds its behaviour
 * from those three calls. No elements are stored here; each query reads the subclass's methods
 * again.
 */
package com.ibm.dtfj.analyzer.base;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class CollectionAnalyzerBase extends SimpleAnalyzerBean implements List {
  /**
   * Inherits AbstractList's generic algorithms. Its iterator comes from the subclass, while
   * listIterator, indexOf and subList walk the elements through get by index.
   */
  private class DelegatedCollection extends AbstractList
  {
    public Iterator iterator() {
      return CollectionAnalyzerBase.this.iterator();
    }
    public int size() {
      return CollectionAnalyzerBase.this.size();
    }
    public Object get(int index) {
      return CollectionAnalyzerBase.this.get(index);
    }
    // No need for other methods, since our items are read-only

  }
  /**
   * One per analyzer instance, and it holds no state of its own beyond the reference back to the
   * enclosing object.
   */
  private DelegatedCollection delegatedCollection = new DelegatedCollection();

  /**
   * AbstractList's add(int, Object) throws UnsupportedOperationException, so this add, the indexed
   * add and addAll of a non-empty collection fail the same way.
   */
  public boolean add(Object element) {
    return delegatedCollection.add(element);
  }
  public boolean addAll(Collection c) {
    return delegatedCollection.addAll(c);
  }
  public void clear() {
    delegatedCollection.clear();
  }
  public boolean contains(Object o) {
    return delegatedCollection.contains(o);
  }
  public boolean containsAll(Collection c) {
    return delegatedCollection.containsAll(c);
  }
  /**
   * AbstractList.equals is true only for another List with equal elements in the same order, so an
   * analyzer can equal an ordinary list.
   */
  public boolean equals(Object o) {
    return delegatedCollection.equals(o);
  }
  public int hashCode() {
    return delegatedCollection.hashCode();
  }
  public boolean isEmpty() {
    return delegatedCollection.isEmpty();
  }
  /**
   * The iterator, size and get methods must agree: with a size of 3, get(0) to get(2) must return
   * the elements the iterator yields, in that order.
   */
  public abstract Iterator iterator();
  public boolean remove(Object o) {
    return delegatedCollection.remove(o);
  }
  public boolean removeAll(Collection c) {
    return delegatedCollection.removeAll(c);
  }
  public boolean retainAll(Collection c) {
    return delegatedCollection.retainAll(c);
  }
  public abstract int size();
  public Object[] toArray() {
    return delegatedCollection.toArray();
  }
  public Object[] toArray(Object[] a) {
    return delegatedCollection.toArray(a);
  }
  public String toString() {
    return delegatedCollection.toString();
  }
  public abstract Object get(int index);
  public void add(int index, Object element) {
    delegatedCollection.add(index, element);
  }
  public boolean addAll(int index, Collection c) {
    return delegatedCollection.addAll(index, c);
  }
  public int indexOf(Object o) {
    return delegatedCollection.indexOf(o);
  }
  public int lastIndexOf(Object o) {
    return delegatedCollection.lastIndexOf(o);
  }
  public ListIterator listIterator() {
    return delegatedCollection.listIterator();
  }
  public ListIterator listIterator(int index) {
    return delegatedCollection.listIterator(index);
  }
  public Object remove(int index) {
    return delegatedCollection.remove(index);
  }
  /**
   * AbstractList rejects set and remove(int) with UnsupportedOperationException.
   */
  public Object set(int index, Object element) {
    return delegatedCollection.set(index, element);
  }
  public List subList(int fromIndex, int toIndex) {
    return delegatedCollection.subList(fromIndex, toIndex);
  }
}
