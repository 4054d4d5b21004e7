package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.internal.interfaces.IDomModel;
import com.ibm.dtfj.analyzer.internal.interfaces.IProgressListener;

import java.util.Stack;

/**
 * Algorithm to find the dominator in a related set of objects.
 * This was made to be non-recursive to allow very large ajudications to take place.
 * The algorithm used is that which was first discovered by 
 * <strong>Lengauer and Tarjan</strong> a modified version of which forms
 * the basis of this code.
 * 
 */
public class Dominator {

	/** Compute the dominators of the objects in the passed model and store them
	 * back into the model. Semi dominators are stored as well depending on semiDomMode:
	 * 1 stores them only where they differ from the dominator, 2 stores them all.
	 */
	public void dominator(int guessLength, IDomModel model, int semiDomMode, IProgressListener prog) {
		this.model = model;
        dfsNR(guessLength, prog);
		semiDom = new int[dfnum + 1];
		bucket = new Object[dfnum + 1];
		ancestor = new int[dfnum + 1];
		best = new int[dfnum + 1];
		samedom = new int[dfnum + 1];
		idom = new int[dfnum + 1];
		
		for (int myDfnum = dfnum; myDfnum > 0; myDfnum--) {
            if (prog != null)  {
                prog.setProgress(dfnum/2 + (dfnum - myDfnum) / 2);
            }
			if (myDfnum % 100000 == 0) {
				System.out.println("Calc dom " + myDfnum);
			}
			Object sub = dfVector[myDfnum];

			int parent = parents[myDfnum];
			// init to parent num
			int semi = parent;
			for (int i = 0; i < model.getTotalRelatedFrom(sub); ++i) {
				Object ref = model.getRelatedFrom(sub, i);
				int otherDfnum = model.getIdent(ref);
				int semip = 0;
				if (otherDfnum <= myDfnum) {
					semip = otherDfnum;
				} else {
					int y = ancestorWithLowestSemiNR(otherDfnum);
					semip = semiDom[y];
				}
				if (semip < semi) {
					semi = semip;
				}
			}

			semiDom[myDfnum] = semi;
			//add to dfnum specified by semi dom idx
			// bypass all of zero, ie the root.
			if (semi > 0)
				addToBucket(semi, myDfnum);

			// link node to parent using semi dom link.
			link(parent, myDfnum);
			
			// get the bucket associated with this nodes parent,
			// if any, it may be that the bucket associated is null.
			int[] buck = (int[]) bucket[parent];
			if (buck != null) {
				for (int i = 0; i < buck.length; ++i) {
					int v = buck[i];
					// default value ends it
					if (v == 0) break;

					int y = ancestorWithLowestSemiNR(v);
					if (semiDom[v] == semiDom[y]) {
						//now we know the number of the dominator
						idom[v] = parent;
					} else {
						samedom[v] = y;
					}
				}
				// bucket has been used
				bucket[parent] = null;
			}
		}
		
		for (int i = 1; i <=dfnum; ++i) {
			if (bucket[i] != null) {
				throw new RuntimeException("Failed to clear bucket " + i);
			}
			if (samedom[i] > 0) {
				idom[i] = idom[samedom[i]];
			}
			// set the values here.
			Object sub = dfVector[i];
			Object dom = dfVector[idom[i]];
			model.setDominator(sub, dom);
			if ((semiDomMode == 2) ||
				   (semiDomMode == 1 &&
					(semiDom[i] != idom[i]))) {
				sub = dfVector[i];
				dom = dfVector[semiDom[i]];
				model.setSemiDominator(sub,dom);
			}
		}
		// clear large storage
		bucket = null;
		ancestor = null;
		best = null;
		samedom = null;
		semiDom = null;
		idom = null;
		parents = null;
		dfVector = null;
	}
	
	/**
	 * Place dfnum node in node bucket.
	 */
	private void addToBucket(int semi, int node) {
		int[] buck = (int[]) bucket[semi];
		if (buck == null) {
			buck = new int[INITIAL_BUCKET];
			bucket[semi] = buck;
		}
		for (int i = 0; i < buck.length; ++i) {
			if (buck[i] == node) return;
			if (buck[i] == 0) {
				buck[i] = node;
				return;
			}			
		}
		int[] temp = new int[buck.length + EXPAND_BUCKET];
		System.arraycopy(buck,0,temp,0,buck.length);
		temp[buck.length] = node;
		bucket[semi] = temp;
	}
	/**
	 * Construct forest.
	 */
	private void link(int parent, int node) {
		ancestor[node] = parent;
		best[node] = node;
	}

	/**
	 * Grow the depth first vectors so that index can be stored.
	 */
	private void ensureVectorCapacity(int index) {
		if (index < dfVector.length) return;
		int newLength = Math.max(index + 1, dfVector.length * 2);
		Object[] newVector = new Object[newLength];
		System.arraycopy(dfVector, 0, newVector, 0, dfVector.length);
		dfVector = newVector;
		int[] newParents = new int[newLength];
		System.arraycopy(parents, 0, newParents, 0, parents.length);
		parents = newParents;
	}
	
	private class AncestorCalc {
		int v;
		AncestorCalc(int v) {
			this.v = v;
		}
		
		AncestorCalc checkRecurse() {
			int a = ancestor[v];
			if (ancestor[a] != 0) {
				return new AncestorCalc(a);				
			} else {
				return null;
			}			
		}
		
		int calc(int prevCalc) {
			int a = ancestor[v];
			if (ancestor[a] == 0) {
				if (prevCalc >= 0) throw new RuntimeException("Internal error");
				// otherwise it will already be set
			} else {
				int b = prevCalc;
				ancestor[v] = ancestor[a];
				if (semiDom[b] < semiDom[best[v]])  best[v] = b;
			}
			return best[v];
		}
	}
	/**
	 * Simulate recursive version using a stack
	 */
	private int ancestorWithLowestSemiNR(int v) {
		Stack st = new Stack();
		AncestorCalc crnt = new AncestorCalc(v);
		do {
			st.push(crnt);
			crnt = crnt.checkRecurse();						
		} while (crnt != null);
		int ret = -1;
		while (st.size() > 0) {
			crnt = (AncestorCalc)st.pop();
			ret = crnt.calc(ret);
		}
		return ret;
	}
	
	/**
	 * non recursive depth first search.
	 */
	private void dfsNR(int guessLength, IProgressListener prog) {
		dfnum = 0;
		if (guessLength <= 0) {
			guessLength = VECTOR_LENGTH;
		} else {
			guessLength++;
		}
		dfVector = new Object[guessLength];
		parents = new int[guessLength];
		dfVector[0] = model.getPrimaryRoot();

		Object[] roots = model.getRoots();
		
		Stack st = new Stack();
		class DfsContext {
			DfsContext(Object o, int parent) {
				obj = o;
				// preallocate this.
				int myDfnum = ++dfnum;
                if (prog != null) {
                    prog.setProgress(dfnum/2);
                }
				if (myDfnum % 100000 == 0) {
					System.out.println("Add df num  " + myDfnum);
				}
				model.setIdent(obj,myDfnum);
				ensureVectorCapacity(myDfnum);
				dfVector[myDfnum] = obj;
				parents[myDfnum] = parent;
			}
			DfsContext getNextChild() {
				if (this.index >= model.getTotalRelatedTo(obj)) return null;
				Object child;
				do {
					child = model.getRelatedTo(obj,index++);
					if (model.getIdent(child) == 0) {
						DfsContext ret = new DfsContext(child,model.getIdent(obj));
						return ret;
					}
				} while (index < model.getTotalRelatedTo(obj));
				return null;
			}
			public String toString() {
				return obj.toString();
			}
			private Object obj;
			private int index;
		}
		
		// now do recursion non recursively
		DfsContext crnt = null;
		for (int i = 0; i < roots.length; ++i) {
		    if (model.getIdent(roots[i]) > 0) continue;
			crnt = new DfsContext(roots[i],0);
			st.push(crnt);
			while (st.size() > 0) {
				crnt = (DfsContext)st.peek();
				DfsContext next = crnt.getNextChild();
				if (next != null) {
					st.push(next);
				} else {
					st.pop();
				}
			}
		}
	}
	
	//model - meta dominator information, held separate from objects being modeled
	private IDomModel model;
	
	//used for domination algorithm infrastructure
	private int dfnum;

	private Object[] dfVector;
	private int[] parents;
	private int[] semiDom;
	private Object[] bucket;
	private int[] ancestor;
	private int[] best;
	private int[] samedom;
	private int[] idom;
	
	
	private static final int VECTOR_LENGTH = 1000;
	private static final int INITIAL_BUCKET = 1;
	private static final int EXPAND_BUCKET = 1;
}
