package com.telrinia.utils.topk;

import com.telrinia.utils.data.ArrayQueue;
import com.telrinia.utils.data.GradedSet;
import com.telrinia.utils.data.IRandom;
import com.telrinia.utils.data.RWLockedUtils;
import com.telrinia.utils.data.SortedSequence;
import com.telrinia.utils.data.SortedSequenceWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.SortedSet;

import org.apache.log4j.Logger;

/**
 * This is an implementation of the Fagin, Lotem, Naor Threshold algorithm for finding all
 * topk matches of a n-ary query (or fuzzy set intersection).  The actual implementation
 * used here is a slightly modified version of that algorithm (referred to as the NSA algorithm
 * in Fagin's paper).  By that i mean that it only utillizes sorted accesses.  Random accesses
 * are optimized (replaced with sub-sorted accesses).
 *
 * Some properties:
 *
 *  1) returned value set ordered by scores in descending order.
 *
 *  2) Implements standard SortedSet interface.  However, all 'r' operations are threshold
 *     algorithms.  Thus challenging to get an exact bound on the number of return values.
 *     thus the number of elements comparisons is not deferred until an iterator is exercised.
 *     Also, since top k results may not be of a simple stable ordering, there locks in place to 
 *     make sure that nothing is modified during the sorted access phase - result ordering.
 *     {
 *      (1) whismally...  the precomputed iterator is not re-generated if the underlying
 *      maps are modified.  User should be warned that such an operation is possible, and
 *      if it occurs, not to expect sustained result set.  
 *     }
 *  
 */
public abstract class NSATopKQuery<Value> implements SortedSet<Value> {
    static Logger log = Logger.getLogger(NSATopKQuery.class);

    private List<SortedSet<Value>> baseSets = new ArrayList<SortedSet<Value>>();
    private int numReqVals = 1;
    public static final int MAXRET = 8;

    private int sortedAccesses = 0;
    private int randomAccesses = 0;

    private boolean isStrict;

    /**
     * This is a thread-safety wart.
     * Make sure that once built, the elements in this queue dont change.
     * (1) This is essentially a weak iterator guarantee...
     */
    private volatile List<Value> finalRetVals;

    protected NSATopKQuery(List<SortedSet<Value>> baseSets, int numReqs, boolean strict) {
	isStrict = strict;
	if (baseSets != null)
	    this.baseSets.addAll(baseSets);
	numReqVals = numReqs;
    }

    protected NSATopKQuery(NSATopKQuery<Value> other) {
	// Shares the other query's base set list rather than copying it. The cached result list is
	// left null, so it is rebuilt on first read.
	this.baseSets = other.baseSets;
	this.numReqVals = other.numReqVals;
	this.isStrict = other.isStrict;
    }

    public int getSortedAccesses() {
	return sortedAccesses;
    }

    public int getRandomAccesses() {
	return randomAccesses;
    }

    //*********************
    //  Implementable methods

    /**
     * Will apply a non-locally-boundable fuzzy set modification to the levels.  For example
     * congestion priciing in auctions based optimizations, or constraint-based salary for athlete
     * payroll optimization...
     *
     * @param v a value in the queue
     */    
    protected abstract double modifyScore(Value v);

    /**
     * This tells the underlying algorithm how much a modification to a returned set can change
     * an Score in one of the base sets
     */    
    protected abstract double getMaxScoreModification();    

    /**
     * If a value makes it to the final stage, associate that with its actual score.
     * 
     * @param v a value that will be in the final queue, and the potentially
     * modified score...
     */
    protected abstract Value associateScore(Value v, Double score);

    /**
     * delegate in super classes, make sure to copy info from this...
     */
    public abstract NSATopKQuery<Value> clone() throws CloneNotSupportedException;

    //****************
    //  Runtime class

    class NSAIteratorBuilder {
	private PriorityQueue<MSet<Value>> heads = null;
	private ArrayQueue<MSet<Value>> knownOptHeads = null;
	private ArrayQueue<MSet<Value>> knownReqHeads = null;

	private double headsMaxScore = 1.0d;
	private double knownHeadsMaxScore = 1.0d;    // need to know after popping from heads...
	private double modificationMaxScore = 1.0d;

	private int numReqSets = 0;
	private int numKnownReqSets = 0;

		private List<Value> finalRetVals = null;

	private boolean isStrict;
	private int numDesiredVals = 1;

	/**
	 * the number of return values that actually will be returned by
	 * this iterator
	 */
	private int numRetValsFound = 0;

	private NSAIteratorBuilder(List<SortedSet<Value>> baseSets, int numReqVals, boolean strict) {
	    this.numDesiredVals = numReqVals;
	    this.isStrict = strict;
	    // Every threshold check is multiplied by this bound, so it must be at least the largest
	    // factor modifyScore returns, or values could be pruned too early.
	    modificationMaxScore = getMaxScoreModification();

	    try {
		// The read lock on the base set list covers the whole search and is released in finally
		// even if a grade lookup throws.
		RWLockedUtils.rLock(baseSets);

		int numSets = baseSets.size();

		heads = new PriorityQueue<MSet<Value>>(numSets);
		knownOptHeads = new ArrayQueue<MSet<Value>>(numSets);
		knownReqHeads = new ArrayQueue<MSet<Value>>(numSets);

		finalRetVals = new ArrayList<Value>(numReqVals);

		for(SortedSet<Value> included: baseSets)
		    include(included);

		PriorityQueue<RetVal<Value>> retVals = determineScore();
		RetVal<Value> tmpVal = null;
		// Polling yields ascending scores, and inserting each one at index 0 leaves the list in
		// descending score order, best first.
		while ((tmpVal = retVals.poll()) != null) {
		    finalRetVals.add(0, NSATopKQuery.this.associateScore(tmpVal.record, tmpVal.score));
		}
	    } finally {
		RWLockedUtils.rUnlock(baseSets);
	    }
	}

	public List<Value> getFinalRetVals() {
	    return finalRetVals;
	}

	/**
	 * Empty sets still count toward numReqSets, but they never join heads, so they add nothing to
	 * headsMaxScore.
	 */
	private void include(SortedSet<Value> s) {
	    MSet<Value> mset = new MSet<Value>(s, isStrict);

	    if (mset.isMustMatch)
		numReqSets++;

	    if (mset.v == null)
		return;  // empty set?  move on....
	    
	    // get the score for the head
	    headsMaxScore *= mset.getMaxScore();
	    
	    // add to the queue
	    heads.add(mset);
	}
	
	/**
	 * This actually runs the threshold algorithm.  We end up with a sorted top set,
	 * so we can just walk backwards...
	 */
	private PriorityQueue<RetVal<Value>> determineScore() {
	    //  step 1)  initialize with the priority queue 
	    PriorityQueue<RetVal<Value>> retVals = new PriorityQueue<RetVal<Value>>();

	    while(attemptAddNextRetVal(retVals))
		/* nothing being done */;

	    return retVals;
	}

	/**
	 * Attempts to get the next element.  Might fail for some reason so we need
	 * to just return.
	 *
	 */
	private boolean attemptAddNextRetVal(PriorityQueue<RetVal<Value>> r) {
	    // compute the threshold value
	    double threshold = -1.0d;
	    // While fewer than numDesiredVals results are held, or always when numDesiredVals is zero
	    // or negative, the threshold stays -1, so no candidate is pruned by score.
	    if (numDesiredVals <= 0 || numRetValsFound < numDesiredVals) {
	    } else {
		threshold = r.peek().score;
	    }

	    int knownOptHeadsSize = knownOptHeads.size() + knownReqHeads.size();

	    // Stop once the product of every set's best remaining grade and the modification bound
	    // cannot beat the lowest score held, since no unseen value can then enter the top k. For
	    // example, max grades 0.9 and 0.8 with a bound of 1.0 give 0.72, so a held lowest score of
	    // 0.75 ends the search.
	    if (headsMaxScore * knownHeadsMaxScore * modificationMaxScore <= threshold)     // be careful
		return false;
	    else {
		MSet<Value> currThreshold = heads.poll();
		if (currThreshold == null) return false;
		
		// adjust our books so that we know how many required sets there are...
		// don't really care where they come in...
		if (currThreshold.isMustMatch)
		    numKnownReqSets++;
		
		// Park heads in the known queues while some required set has not been popped yet, or while
		// the popped head's grade cannot lift a candidate above the threshold. Each parked set's
		// max grade moves from headsMaxScore into knownHeadsMaxScore.
		while((numKnownReqSets < numReqSets) || (currThreshold.getMaxScore() * knownHeadsMaxScore * modificationMaxScore <= threshold)) {
		    double cThresholdMaxScore = 0.0d;
		    // A zero max grade means nothing further can score above zero, and dividing
		    // headsMaxScore by it would divide by zero.
		    if ((cThresholdMaxScore = currThreshold.getMaxScore()) == 0.0d) {
			return false;
		    } else {
			headsMaxScore /= cThresholdMaxScore;  // its gone from the heads bookkeeping
			if (currThreshold.v == null)
			    continue;  //pop off until get tail...
			    
			if (currThreshold.isMustMatch)
			    knownReqHeads.add(currThreshold);
			else
			    knownOptHeads.add(currThreshold);
			    
			knownHeadsMaxScore *= cThresholdMaxScore;		  
			
			knownOptHeadsSize++;
			currThreshold = heads.poll();
			if (currThreshold == null) return false;
			    
			// adjust our book-keeping accord...
			if (currThreshold.isMustMatch)
			    numKnownReqSets++;
			
		    }
		}
		    
		// subtract out the score for the set we are examining
		headsMaxScore /= currThreshold.getMaxScore();
		
		//  threshold gt currMax... adjust up scores from head pops
		
		double score = 1.0d;
		Value cv = currThreshold.v;                               // the top report card...
		sortedAccesses++;
		
		if (currThreshold.isMustMatch)           // about to be removed.
		    numKnownReqSets--;
		
		// move head along...
		if (!currThreshold.ss.isEmpty()) {
		    currThreshold.ss.first();
		    if (!currThreshold.ss.isEmpty()) {
			currThreshold.v = currThreshold.ss.peekFirst();
			heads.add(currThreshold);
			headsMaxScore *= currThreshold.getMaxScore();
		    }
		}
		    
		score *= currThreshold.getScore(cv);                // might need to bound these a little more ...
		score *= modifyScore(cv);
		
		// if empty, whats the point...
		if (score == 0.0d) 
		    // just return report card as is...
		    return true;
		
		// get the remaining matching members of the report card.
		MSet<Value> nxtThreshold = null;
		// Heads are ordered by value, so every other set whose head is also cv surfaces next and
		// its grade is folded in.
		while((nxtThreshold = heads.peek()) != null && nxtThreshold.v.equals(cv)) {
		    sortedAccesses++;
		    score *= nxtThreshold.getScore(nxtThreshold.v);
		    if (!nxtThreshold.ss.isEmpty()) {
			nxtThreshold.ss.first();
			if (!nxtThreshold.ss.isEmpty()) {
			    nxtThreshold.v = nxtThreshold.ss.peekFirst();
			    heads.add(nxtThreshold);
			    headsMaxScore *= nxtThreshold.getMaxScore();
			}
		    }
		    headsMaxScore /= heads.poll().getMaxScore();
		}
		
		// Remember, heads are already popped off before anything is done here  
		// so only heads left on the heap are past the cv.  remaining tail items in the lbases are bounded by
		// knownHeadsMaxScore
		
		// next check to see if the knownOpt and knownReq Sets contain the cv...
		while(knownOptHeadsSize > 0) {
		    // If full grades from all remaining known sets still cannot lift cv past the
		    // threshold, cv is dropped now.
		    if (knownHeadsMaxScore * score <= threshold) 
			return true;
		    
		    MSet<Value> mSet = null;
		    // Required sets are probed first, so one that lacks cv rejects it before any optional
		    // probes are spent.
		    if (numKnownReqSets > 0) {
			mSet = knownReqHeads.poll();
			numKnownReqSets--;
		    } else {
			mSet = knownOptHeads.poll();
		    }
		    
		    knownOptHeadsSize--;
		    knownHeadsMaxScore /= mSet.getMaxScore();
		    
		    if (cv.equals(mSet.v)) {
			sortedAccesses++;
			score *= mSet.getScore(mSet.v);
			if (!mSet.ss.isEmpty()) {
			    mSet.ss.first();
			    if (!mSet.ss.isEmpty()) {
				mSet.v = mSet.ss.peekFirst();
				heads.add(mSet);
				headsMaxScore *= mSet.getMaxScore();
			    }
			}
		    } else {
			// cv is not at this set's head, so this counts as a random access and the sequence
			// skips forward to cv.
			randomAccesses++;
			// skip ahead in the sequence to cv
			mSet.ss.tail(cv);
			if (!mSet.ss.isEmpty()) {
			    Value tmp_v = mSet.ss.peekFirst();
			    if (cv.equals(tmp_v)) {
				score *= mSet.getScore(tmp_v);    
				if (!mSet.ss.isEmpty()) {
				    tmp_v = mSet.ss.first();
				    if (!mSet.ss.isEmpty()) {
					mSet.v = mSet.ss.peekFirst();
					heads.add(mSet);
					headsMaxScore *= mSet.getMaxScore();
				    }
				}
			    } else {
				if (!mSet.ss.isEmpty()) {
				    mSet.v = mSet.ss.peekFirst();
				    heads.add(mSet);
				    headsMaxScore *= mSet.getMaxScore();
				}
				// cv not in set
				if (mSet.isMustMatch)
				    return true;   // break out from processing cv
			    }
			} else {
			    if (mSet.isMustMatch) 
				return true;   // break out with current cv...
			}
		    }
		}
		
		if (cv != null) {
		    // With k results held, a new score replaces the lowest one only if it is strictly
		    // higher, so ties keep the earlier value. The polled RetVal object is reused.
		    if (numDesiredVals > 0 && numRetValsFound >= numDesiredVals) {
			RetVal<Value> t = r.peek();
			if (score > t.score) {    // if less than, just toss it
			    RetVal<Value> tmpVal = r.poll();
			    tmpVal.record = cv;
			    tmpVal.score = score;
			    r.add(tmpVal);                     // as the map is by score, swap highest of new with lowest of new...
			}
		    } else {
			RetVal<Value> tmpVal = new RetVal<Value>(cv, score);
			r.add(tmpVal);
			numRetValsFound++;
		    }
		}
		return true;
	    }
	}
    }
    
    /**
     * This is now just a class that will hold the information about a search heap.
     * the comparison is just done bcuz of the initial hueristic ordering and sorted
     * set iterator return...
     */
    private static class MSet<Value> implements Comparable {
	protected Value v;
	private GradedSet<Value> gs;
	private SortedSequence<Value> ss;
	private Comparator<? super Value> ssComp;
	private boolean isMustMatch;
	private double maxGrade;
	
	public MSet(SortedSet<Value> ss, boolean isStrict) {
	    // v stays null for an empty set.
	    if (!ss.isEmpty())
		this.v = ss.first();

	    ssComp = ss.comparator();

	    if (ss instanceof GradedSet) {   // can use this directly
		gs = (GradedSet)ss;
		// Strict mode makes every set required, and a GradedSet can also mark itself required.
		isMustMatch = gs.isMustMatch() || isStrict;
		maxGrade = gs.getMaxGrade();
		this.ss = gs.getSortedSequence();
	    } else if (ss instanceof IRandom) {
		isMustMatch = isStrict;
		maxGrade = 1.0d;
		this.ss = ((IRandom)ss).getSortedSequence();
	    } else {
		isMustMatch = isStrict;
		maxGrade = 1.0d;
		this.ss = new SortedSequenceWrapper<Value>(ss);
	    }
	}
	
	public double getMaxScore() { return maxGrade; }
	
	public double getScore(Value v) {
	    if (gs != null)
		return gs.getGrade(v);
	    else
		return 1.0d;
	}
	
	/**
	 * Heads are ordered by the base set's comparator, or by natural order when it has none, so the
	 * heap top is the smallest current head value.
	 */
	public int compareTo(Object that) {
	    return (ssComp == null)
		? ((Comparable)this.v).compareTo(((MSet)that).v)
		: ssComp.compare(this.v, (Value)((MSet)that).v);
	}
    }
    
    private static class RetVal<Value> implements Comparable {
	
	private Value record;
	private double score;
	
	private RetVal(Value record, double score) {
	    this.record = record;
	    this.score = score;
	}
	
	/**
	 * Lower scores sort first, so the PriorityQueue is a min-heap whose head is the lowest
	 * retained score, which serves as the threshold. Equal scores fall back to the records'
	 * natural order, reversed.
	 */
	public int compareTo(Object that) {
	    RetVal<Value> tmpVal = (RetVal<Value>)that;
	    double thatScore = tmpVal.score;
	    return (thatScore == this.score)
		? ((tmpVal.record instanceof Comparable) ? ((Comparable)tmpVal.record).compareTo(this.record) : 0)
		: ((this.score < thatScore) ? -1 : 1);
	}
    }



    //*********************************************
    //  begin methods implementing the SortedSet interface
    //  The interface-locking methods are basically normal
    //  operaions - merambrg and size a real pain.  
    //  Also, <code>remove</code> does not work.
    //
    //  For these, thread-safety should work.  One real worry is working 
    //  on the nested lock pattern, which is invoked for each sub-locking-abled
    //  class.  This is actually a chain like traversal, so these should never
    //  exit in a dead lock block.  Certainly a consideration...






    public SortedSet<Value> subSet(final Value fromElement, final Value toElement) {
	NSATopKQuery<Value> d = duplicate();

	ArrayList<SortedSet<Value>> includes = new ArrayList<SortedSet<Value>>();
	// Each base set is narrowed under its own read lock, and the narrowed views go to a copy made
	// by clone().
	for(SortedSet<Value> include: baseSets) {
	    RWLockedUtils.rLock(include);
	    try {
		includes.add(include.subSet(fromElement, toElement));
	    } finally {
		RWLockedUtils.rUnlock(include);
	    }
	}

	d.baseSets = includes;
	return d;
    }

    public SortedSet<Value> headSet(final Value toElement) {
	NSATopKQuery<Value> d = duplicate();

	ArrayList<SortedSet<Value>> includes = new ArrayList<SortedSet<Value>>();
	for(SortedSet<Value> include: baseSets) {
	    RWLockedUtils.rLock(include);
	    try {
		includes.add(include.headSet(toElement));
	    } finally {
		RWLockedUtils.rUnlock(include);
	    }
	}

	d.baseSets = includes;
	return d;
    }

    public SortedSet<Value> tailSet(final Value fromElement) {
	NSATopKQuery<Value> d = duplicate();

	ArrayList<SortedSet<Value>> includes = new ArrayList<SortedSet<Value>>();
	for(SortedSet<Value> include: baseSets) {
	    RWLockedUtils.rLock(include);
	    try {
		includes.add(include.tailSet(fromElement));
	    } finally {
		RWLockedUtils.rUnlock(include);
	    }
	}

	d.baseSets = includes;
	return d;
    }

    /**
     * Returns null when clone() throws CloneNotSupportedException.
     */
    private NSATopKQuery<Value> duplicate() {
	NSATopKQuery<Value> d = null;
	try {
	    d = clone();
	} catch(CloneNotSupportedException e) {
	    // inconcevable!  should just fail...
	}
	return d;
    }

    public Value first() {
	//  make sure the structure exist!
	if (finalRetVals == null) {
	    // Built on first read and cached, so later changes to the base sets are not reflected.
	    finalRetVals = (new NSAIteratorBuilder(baseSets, numReqVals, isStrict)).getFinalRetVals();
	}

	// The cached list is in descending score order, so this is the best-scoring value and last()
	// gives the lowest one kept.
	if (finalRetVals != null && !finalRetVals.isEmpty())
	    return finalRetVals.get(0);
	else
	    throw new NoSuchElementException();
    }

    public Value last() {
	//  make sure the structure exist!
	if (finalRetVals == null) {
	    finalRetVals = (new NSAIteratorBuilder(baseSets, numReqVals, isStrict)).getFinalRetVals();
	}

	if (finalRetVals != null && !finalRetVals.isEmpty())
	    return finalRetVals.get(finalRetVals.size() - 1);
	else
	    throw new NoSuchElementException();
    }

    public Comparator<? super Value> comparator() {
	// Reports the first base set's comparator, or null when there are no base sets.
	return baseSets.isEmpty() ? null : baseSets.get(0).comparator();
    }

    public int size() {
	//  make sure the structure exist!
	if (finalRetVals == null) {
	    finalRetVals = (new NSAIteratorBuilder(baseSets, numReqVals, isStrict)).getFinalRetVals();
	}

	if (finalRetVals != null)
	    return finalRetVals.size();
	else
	    return 0;
    }

    public boolean isEmpty() {
	//  make sure the structure exist!
	if (finalRetVals == null) {
	    finalRetVals = (new NSAIteratorBuilder(baseSets, numReqVals, isStrict)).getFinalRetVals();
	}

	if (finalRetVals != null && !finalRetVals.isEmpty())
	    return false;
	else
	    return true;
    }

    public boolean contains(Object o) {
	//  make sure the structure exist!
	if (finalRetVals == null) {
	    finalRetVals = (new NSAIteratorBuilder(baseSets, numReqVals, isStrict)).getFinalRetVals();
	}

	if (finalRetVals != null) {
	    return finalRetVals.contains(o);
	} else
	    return false;
    }

    /**
     * Not sure what the right thing is here as the View lock on the base set is not acquired
     * for the inner class....
     */
    public Iterator<Value> iterator() {
	//  make sure the structure exist!
	if (finalRetVals == null) {
	    finalRetVals = (new NSAIteratorBuilder(baseSets, numReqVals, isStrict)).getFinalRetVals();
	}

	if (finalRetVals != null) {
	    return finalRetVals.iterator();
	} else
	    return null;
    }

    /**
     * Will need to add locking to the value here, but i'm not really sure that people
     * really care bout this
     */
    public Object[] toArray() {
	log.warn("toArray operator called on NSATopKQuery");

	//  make sure the structure exist!
	if (finalRetVals == null) {
	    finalRetVals = (new NSAIteratorBuilder(baseSets, numReqVals, isStrict)).getFinalRetVals();
	}

	if (finalRetVals != null) {
	    return finalRetVals.toArray();
	} else
	    return null;
    } 

    /**
     * Will need to add locking to the value here, but i'm not really sure that people
     * really care bout this
     */
    public <T> T[] toArray(T[] a) {
	log.warn("toArray operator called on NSATopKQuery");

	//  make sure the structure exist!
	if (finalRetVals == null) {
	    finalRetVals = (new NSAIteratorBuilder(baseSets, numReqVals, isStrict)).getFinalRetVals();
	}

	if (finalRetVals != null) {
	    return finalRetVals.toArray(a);
	} else
	    return null;
    }

    /**
     * Will not work properly.  We are a readonly fetch style Set.
     */
    public boolean add(Value a) {
	throw new UnsupportedOperationException();
    }
    
    /**
     * Not supported.
     */
    public boolean remove(Object o) {
	throw new UnsupportedOperationException();
    }
    
    
    /**
     * May never work...
     */
    public boolean containsAll(Collection<?> c) {
	throw new UnsupportedOperationException();
    }

    /**
     * Not going to work.  Ever.
     */
    public boolean addAll(Collection<? extends Value> c) {
	throw new UnsupportedOperationException();
    }

    /**
     * May never work...
     */
    public boolean retainAll(Collection<?> c) {
	throw new UnsupportedOperationException();
    }

    /**
     * May never work...
     */
    public boolean removeAll(Collection<?> c) {
	throw new UnsupportedOperationException();
    }

    /**
     * Will not work...
     */
    public void clear() {
	    throw new UnsupportedOperationException();
    }
}
