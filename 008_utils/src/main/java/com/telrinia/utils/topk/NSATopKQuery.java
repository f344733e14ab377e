package com.telrinia.utils.topk;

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
import java.util.Random;
import java.util.SortedSet;

import org.apache.log4j.Logger;

/**
 * This is an abstract class for top-k query processing over N sorted base sets. The score of an element is the
 * product of its grades in the base sets and its score modification.
 * The implementing class of this class should provide
 * (1) implementation for clone() method of SortedSet
 * (2) implementation of getMaxScoreModification() method, an upper bound of modifyScore() over all elements
 */
public abstract class NSATopKQuery <Value> implements SortedSet<Value> {

    static Logger log = Logger.getLogger(NSATopKQuery.class);

    private static Random g_random = new Random(System.currentTimeMillis());

    /**
     * These are the base sets that go into the evaluation
     */
    private List<SortedSet<Value>> baseSets;

    /**
     * specifies the number of values to be returned
     */
    private int numReqVals = 1;

    public static final int MAXRET = 8;

    /**
     * Number of sorted accesses used for perfoming the query.
     */
    private int sortedAccesses =0;

    /**
     * Number of random accesses used for perfoming the query.
     */
    private int randomAccesses =0;

    /**
     * If strict mode is enabled then all elements of the input are required to match
     */
    private boolean isStrict;

    /**
     * This object is used to store a List of values as result which is computed on first access.
     */
    private volatile List<Value> finalRetVals;


    /**
     * Creates a query over the given base sets.
     */
    protected NSATopKQuery(List<SortedSet<Value>> baseSets, int numReqs, boolean strict) {
        // The list is copied, so later changes to the caller's list do not affect the query. A
        // null list gives no base sets.
        this.baseSets = new ArrayList<SortedSet<Value>>();
        isStrict = strict;
        if (null != baseSets) this.baseSets.addAll(baseSets);
        numReqVals = numReqs;
    }

    /**
     * This constructor is kept protected
     * @param other this is the model from which to obtain the values from
     */
    protected NSATopKQuery(NSATopKQuery<Value> other) {
        // The base set list is shared, not copied. subSet, headSet and tailSet replace the
        // duplicate's list rather than changing it. finalRetVals is not copied, so a copy computes
        // its own result on first access.
        this.baseSets = other.baseSets;
        numReqVals = other.numReqVals;
        isStrict = other.isStrict;
    }

    /**
     * @return returns the number of sorted accesses performed to determine the topk values
     */
    public int getSortedAccesses() {
        // This stays 0 until the result is first computed.
        return sortedAccesses;
    }

    /**
     * @return returns the number of random accesses performed to determine the topk values
     */
    public int getRandomAccesses() {
        return randomAccesses;
    }


    /**
     * This is the modification performed on the score. This is useful for modifying the score of retvals determined by
     * other mechanisms. In case the modification decreases the overall score of the ret value one would want to override
     * the getMaxScoreModification() method
     * @param val the val for which the score modifability needs to occur.
     * @return the modification score. It has to be between 0 and 1
     */
    protected abstract double modifyScore(Value val);

    /**
     * This method is used to obtain the maximum score modification value
     * The maximum score modification value is defined as the maximum value of modifyScore(val) for all points
     * in the set. In most cases this can be assumed to be 1 as that ensures that subtypes do not modify the score
     * of retvals. This method has been exposed so that this value can be computed by the subtype side if required.
     * @return the maximum score modification possible. This has to be in range between 0 and 1.
     */
    protected abstract double getMaxScoreModification();

    /**
     * @param retVal the elt for which the score needs to be integrated
     * @param score the score for this elt
     */
    protected abstract Value associateScore(Value retVal, Double score);

    /**
     * Overriding the clone method. The data structure can be maintained lazily. However, the baseSets need to be
     * maintained separately because the final values once computed need to remain threadsafe.
     * @return a logical clone of this object
     * @throws CloneNotSupportedException
     */
    public abstract NSATopKQuery<Value> clone() throws CloneNotSupportedException;


    /**
     * Computes the topk values of a given query.
     */
    class NSAIteratorBuilder  {
        /**
         * the heads correspond to the element that needs to be processed next ... both for the purpose of random access
         * as well as sequential access
         */
        private PriorityQueue<MSet<Value>> heads = new PriorityQueue<MSet<Value>>();

        List<MSet<Value>> knownHeads = new ArrayList<MSet<Value>>(); // optional sets that have been taken off the heads
        List<MSet<Value>> knownReqHeads = new ArrayList<MSet<Value>>(); // these are required known heads

        /**
         * the maximum possible score from all unreturned heads
         */
        private double headsMaxScore = 1;

        /**
         * this is the maximum possible score from all unreturned known heads
         */
        private double knownHeadsMaxScore = 1;

        /**
         * This is the maximum value of the score modifier
         */
        private double modificationMaxScore = 1;

        /**
         * This is the next id handed to an MSet. It counts every base set, empty ones included.
         */
        private int numSets = 0;

        /**
         * Number of sets that are required (strict mode)
         */
        private int numReqSets =0;

        /**
         * Number of known req sets
         */
        private int numKnownReqSets = 0;

        /**
         * This list contains final return values in decreasing order of scores.
         * This could have been a PriorityQueue but it is returned as a list. Returning PriorityQueue as a list takes
         * much longer than a normal list. So the list creation has been taken care of within the constructor
         * itself, however it should be moved out.
         */

        private List<Value> finalRetVals;

        /**
         * This is set to 0 if all possible values in the sets need to be returned.
         * Otherwise this value is set to the number of desired values
         */
        private int numDesiredVals = 1;

        /**
         * graded set with the strict mode
         */
        private boolean isStrict;



        /**
         * The read lock on the base sets is held for the whole evaluation and is released even if
         * scoring throws.
         */
        private NSAIteratorBuilder(List<SortedSet<Value>> baseSets, int numReqVals, boolean strict) {
            numDesiredVals = numReqVals;
            isStrict = strict;
            // This is read once. modifyScore results are expected not to exceed it, or the
            // stopping tests could end the search too early.
            modificationMaxScore = getMaxScoreModification();
            try {
                RWLockedUtils.rLock(baseSets);
                for (SortedSet<Value> included : baseSets) include(included);
                PriorityQueue<RetVal<Value>> retVals = determineScore();
                int size = retVals.size();
                finalRetVals = new ArrayList<Value>();
                // Polling the min-heap yields ascending scores, and inserting each at index 0
                // leaves finalRetVals in decreasing order. Example: scores 0.2, 0.5 and 0.9 give
                // [0.9, 0.5, 0.2].
                for (int i = 0; i < size; i++) {
                    RetVal<Value> retVal = retVals.poll();
                    if (retVal != null) finalRetVals.add(0,associateScore(retVal.record, retVal.score));
                }
            } finally {
                RWLockedUtils.rUnlock(baseSets);               
            }
        }

        public List<Value> getFinalRetVals() {
            return finalRetVals;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        private void include(SortedSet<Value> set) {
            // The id is the set's position in baseSets, and MSet equality uses it. A required set
            // counts toward numReqSets even when empty. An empty set never enters heads, and its
            // bound stays out of headsMaxScore.
            MSet<Value> mset = new MSet<Value>(set, numSets++, isStrict);
            if (mset.isMustMatch) numReqSets++;
            if (mset.ss.isEmpty()) return;
            headsMaxScore *= mset.getMaxScore();
            heads.add(mset);
        }

        /**
         * Rounds run until one reports that no further value can qualify.
         */
        private PriorityQueue<RetVal<Value>> determineScore() {
            // do not call duplicate here because the baseSets wont have changed and no other modifications need to occur
            PriorityQueue<RetVal<Value>> retVals = new PriorityQueue<RetVal<Value>>();
            while (attemptAddNextRetVal(retVals)) ;
            return retVals;
        }

        /**
         * Method for determing one more return value and adding that to the list of return values given
         *
         * @param retValBuilder the list of values currently built
         * @return true if a value was set as a retval for the current round. False if a new value was not set
         */
        public boolean attemptAddNextRetVal(PriorityQueue<RetVal<Value>> retValBuilder) {
            // -1 means there is no threshold yet. Until numDesiredVals results are held, any
            // non-negative score qualifies. When numDesiredVals is 0 or less the threshold stays
            // -1, so every element is scored.
            double threshold = -1;
            double score = 1;
            int thresholdSize = retValBuilder.size();
            if ((numDesiredVals > 0) && ((thresholdSize) >= numDesiredVals)) {
                // RetVal orders by ascending score, so peek() returns the lowest score kept, which
                // is the one a new value must beat.
                threshold = retValBuilder.peek().score;
            }
            int knownOptHeadsSize = knownHeads.size() + knownReqHeads.size();
            // The product of the three bounds is the best score any element not yet resolved could
            // still reach. If it cannot exceed the lowest kept score, no later round can change
            // the result. Example: a heads bound of 0.4, a known bound of 1 and a modification of
            // 1 against a threshold of 0.5 stop the search.
            if (headsMaxScore*knownHeadsMaxScore*modificationMaxScore <= threshold) return false;
            int tmp_knownOptHeadsSize = knownHeads.size();   // an index into knownHeads alone
            MSet<Value> currThreshold = heads.poll();
            if (currThreshold == null) return false;
            if (currThreshold.isMustMatch) numKnownReqSets++;
            // Heads are moved to the known lists instead of being scanned in two cases: while some
            // required set is not yet among the known ones, and when a head's bound cannot lift a
            // score above the threshold. A moved head's bound leaves headsMaxScore and enters
            // knownHeadsMaxScore.
            while (numKnownReqSets < numReqSets || currThreshold.getMaxScore()*knownHeadsMaxScore*modificationMaxScore <= threshold) {
                double cThresholdMaxScore;
                // A head whose maximum grade is 0 can give no positive score. Checking for it here
                // also keeps the division below away from zero.
                if ((cThresholdMaxScore = currThreshold.getMaxScore()) == 0) return false;
                headsMaxScore /= cThresholdMaxScore;
                if (currThreshold.v == null) continue;          // the mset has been completely exhausted

                // take the currThreshold and add it to the known heads
                if (currThreshold.isMustMatch) {
                    knownReqHeads.add(currThreshold);
                } else {
                    // Every optional head moved in this call is inserted at the same index, so the
                    // last one moved comes before the others moved in this call.
                    knownHeads.add(tmp_knownOptHeadsSize, currThreshold);
                }
                knownHeadsMaxScore *= cThresholdMaxScore;
                knownOptHeadsSize ++;
                currThreshold = heads.poll();
                if (currThreshold == null) return false;

                if (currThreshold.isMustMatch) numKnownReqSets++;
            }
            // currThreshold has left heads, so its bound leaves the product until it is re-added
            // below.
            headsMaxScore /= currThreshold.getMaxScore();
            Value cv = currThreshold.v;

            // just obtained one sorted access
            sortedAccesses++;
            // The set being scanned now was counted as a known required set above, so that count
            // is undone.
            if (currThreshold.isMustMatch) numKnownReqSets--;

            // have to do the first here because the first criteria ignores the first element
            if (!currThreshold.ss.isEmpty()) {
                // first() moves the sequence past cv, and peekFirst() then gives the new head
                // without moving it. Only a sequence that still has elements goes back into heads,
                // and its bound is multiplied back in.
                currThreshold.ss.first();
                if (!currThreshold.ss.isEmpty()) {
                    currThreshold.v = currThreshold.ss.peekFirst();
                    heads.add(currThreshold);
                    headsMaxScore *= currThreshold.getMaxScore();
                }
            }
            score = score * currThreshold.getScore(cv);
            score *= modifyScore(cv);
            // An element scoring 0 is dropped. Returning true keeps determineScore calling, since
            // other elements may still qualify.
            if (score == 0) return true;

            // heads is ordered by each set's current value, so any other set whose head also
            // equals cv sits at the top. Its grade is read by sorted access and multiplied in.
            for (MSet<Value> nxtThreshold = heads.peek();
                 (nxtThreshold != null) && (nxtThreshold.v.equals(cv));
                 nxtThreshold = heads.peek()) {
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
            // Go on only if cv could still beat the threshold with the best grades of the known
            // heads. Example: a threshold of 0.3 and a score of 0.5 need a bound product above
            // 0.6. While the threshold is -1 this holds for any positive score.
            if ((threshold/score) < knownHeadsMaxScore*currThreshold.getMaxScore()) {
                while (knownOptHeadsSize > 0) {
                    // The check is repeated after every grade. Once cv cannot reach the threshold
                    // it is dropped and the round returns true.
                    if (knownHeadsMaxScore*score >= threshold) {
                        MSet<Value> mSet = null;
                        // Required known heads are resolved before optional ones, so a required
                        // set that lacks cv ends the round early.
                        if (numKnownReqSets > 0) {
                            mSet = knownReqHeads.remove(0);
                            numKnownReqSets--;
                        } else {
                            mSet = knownHeads.remove(0);
                        }
                        knownOptHeadsSize--;
                        knownHeadsMaxScore /= mSet.getMaxScore();
                        // This known head already sits on cv, so a sorted access gives its grade.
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
                            randomAccesses++;
                            // Random access: tail(cv) positions the sequence at cv or at the first
                            // element after it.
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
                                    // A required set that lacks cv excludes cv. If the set is not
                                    // exhausted, it is already back in heads at its new position.
                                    if (mSet.isMustMatch) return true;
                                }
                            } else {
                                // The required set ran out without reaching cv, so cv is excluded
                                // and the set is not returned to heads.
                                if (mSet.isMustMatch) return true;
                            }
                        }
                    } else {
                        return true;
                    }
                }
                RetVal tmpVal = new RetVal(cv, score);
                // thresholdSize was taken at the start of this call, and at most one value is
                // added per call, so it still tells whether the heap is full. A full heap swaps
                // out its lowest score only for a strictly higher one, so ties keep the earlier
                // value.
                if (numDesiredVals > 0 && thresholdSize >= numDesiredVals) {
                    RetVal<Value> t = retValBuilder.peek();
                    if (tmpVal.score > t.score) {
                        retValBuilder.poll();
                        retValBuilder.add(tmpVal);
                    }
                } else {
                    retValBuilder.add(tmpVal);
                }
                return true;
            } else {
                // cv cannot beat the threshold even with the best remaining grades. Returning
                // false ends the loop in determineScore.
                return false;
            }
        }
    }

    /**
     * An MSet is a base set with a cursor, where v is its current head. heads orders MSets by v,
     * using the set's comparator or, when there is none, natural ordering. Equality and hashing
     * depend on id only.
     */
    private static class MSet<Value> implements Comparable {
        /**
         * The current value that the sorted sequence is pointing to. If the ss points to null, then there is no
         * value and the sorted sequence doesnt contain any more elements
         */
        protected Value v;

        private GradedSet<Value> gs;
        private SortedSequence<Value> ss;
        private int id;
        private Comparator<? super Value> ssComp;
        private boolean isMustMatch;
        private double maxGrade;

        public MSet(SortedSet<Value> ss, int id, boolean isStrict) {
            // v is taken from the SortedSet itself before a sequence is chosen. An empty set
            // leaves v null.
            if (!ss.isEmpty()) v = ss.first();
            ssComp = ss.comparator();
            if (ss instanceof GradedSet) {
                gs = (GradedSet<Value>) ss;
                // A set is required when it says so itself or when the query is strict.
                isMustMatch = (gs.isMustMatch() || isStrict) ? true : false;
                maxGrade = gs.getMaxGrade();
                this.ss = gs.getSortedSequence();
            } else if (ss instanceof IRandom) {
                isMustMatch = isStrict ? true : false;
                // Ungraded sets grade every element 1.0, so they limit which values match without
                // changing scores.
                maxGrade = 1.0;
                this.ss = ((IRandom) ss).getSortedSequence();
            } else {
                isMustMatch = isStrict ? true : false;
                maxGrade = 1.0;
                this.ss = new SortedSequenceWrapper<Value>(ss);
            }
            this.id = id;
        }

        public double getMaxScore() {
            return maxGrade;
        }

        public double getScore(Value v) {
            if (gs != null) return gs.getGrade(v);
            else return 1.0;
        }

        public int compareTo(Object that) {
            return ssCompare(v, ((MSet<Value>) that).v);
        }

        private int ssCompare(Value aV, Value aV1) {
            return (ssComp == null) ? ((Comparable) aV).compareTo(aV1) : ssComp.compare(aV, aV1);
        }

        public boolean equals(Object o) {
            if (this.id == ((MSet) o).id) return true;
            else return false;
        }

        public int hashCode() {
            return id;
        }
    }

    /**
     * RetVals are ordered by ascending score, so a PriorityQueue of them keeps the lowest score at
     * its head.
     */
    private static class RetVal<Value> implements Comparable {
        private Value record;
        private double score;

        public RetVal(Value record, double score) {
            this.record = record;
            this.score = score;
        }

        public int compareTo(Object that) {
            double thatScore = ((RetVal) that).score;
            return (thatScore == score) ? 0 : ((score < thatScore) ? -1 : 1);
        }
    }




    // Overriden methods from the sorted set

    /**
     * Returns a duplicate of this query whose base sets are restricted to the given range.
     */
    public SortedSet<Value> subSet(Value aValue, Value aValue1) {
        // Each base set is read-locked only while its view is taken.
        NSATopKQuery<Value> d = duplicate();
        ArrayList<SortedSet<Value>> includes = new ArrayList<SortedSet<Value>>();
        for (SortedSet<Value> include : baseSets) {
            RWLockedUtils.rLock(include);
            try {
                includes.add(include.subSet(aValue, aValue1));
            } finally {
                RWLockedUtils.rUnlock(include);                
            }
        }
        d.baseSets = includes;
        return d;
    }

    /**
     * Returns a duplicate of this query whose base sets are restricted to the head sets.
     */
    public SortedSet<Value> headSet(Value aValue) {
        NSATopKQuery<Value> d = duplicate();
        ArrayList<SortedSet<Value>> includes = new ArrayList<SortedSet<Value>>();
        for (SortedSet<Value> include : baseSets) {
            RWLockedUtils.rLock(include);
            try {
                includes.add(include.headSet(aValue));
            } finally {
                RWLockedUtils.rUnlock(include);                
            }
        }
        d.baseSets = includes;
        return d;
    }


    public SortedSet<Value> tailSet(Value aValue) {
        NSATopKQuery<Value> d = duplicate();
        ArrayList<SortedSet<Value>> includes = new ArrayList<SortedSet<Value>>();
        for (SortedSet<Value> include : baseSets) {
            RWLockedUtils.rLock(include);
            try {
                includes.add(include.tailSet(aValue));
            } finally {
                RWLockedUtils.rUnlock(include);                
            }
        }
        d.baseSets = includes;
        return d;
    }

    private NSATopKQuery<Value> duplicate() {
        NSATopKQuery<Value> d = null;
        try {
            d = clone();
        } catch (CloneNotSupportedException e) {
        }
        return d;
    }


    public Value first() {
        // The result is computed on first access and then reused. It is ordered by decreasing
        // score, so first() returns the highest-scoring value and last() the lowest.
        if (finalRetVals == null) finalRetVals = new NSAIteratorBuilder(baseSets, numReqVals, isStrict).getFinalRetVals();
        if (finalRetVals != null) {
            if (!finalRetVals.isEmpty()) return finalRetVals.get(0);
        }
        throw new NoSuchElementException();
    }

    public Value last() {
        if (finalRetVals == null) finalRetVals = new NSAIteratorBuilder(baseSets, numReqVals, isStrict).getFinalRetVals();
        if (finalRetVals != null) {
            if (!finalRetVals.isEmpty()) return finalRetVals.get(finalRetVals.size() - 1);
        }
        throw new NoSuchElementException();
    }

    public Comparator<? super Value> comparator() {
        // This is the first base set's comparator, while the result itself is ordered by score.
        return baseSets.isEmpty() ? null : baseSets.get(0).comparator();
    }

    public int size() {
        if (finalRetVals == null) finalRetVals = new NSAIteratorBuilder(baseSets, numReqVals, isStrict).getFinalRetVals();
        if (finalRetVals != null) return finalRetVals.size();
        else return 0;
    }

    public boolean isEmpty() {
        if (finalRetVals == null) finalRetVals = new NSAIteratorBuilder(baseSets, numReqVals, isStrict).getFinalRetVals();
        if (finalRetVals != null) {
            return finalRetVals.isEmpty();
        }
        return true;
    }

    public boolean contains(Object o) {
        if (finalRetVals == null) finalRetVals = new NSAIteratorBuilder(baseSets, numReqVals, isStrict).getFinalRetVals();
        if (finalRetVals != null) return finalRetVals.contains(o);
        return false;
    }

    public Iterator<Value> iterator() {
        if (finalRetVals == null) finalRetVals = new NSAIteratorBuilder(baseSets, numReqVals, isStrict).getFinalRetVals();
        if (finalRetVals != null) return finalRetVals.iterator();
        return null;
    }

    public Object[] toArray() {
        log.warn("toArray operator called on setIntersector");
        if (finalRetVals == null) finalRetVals = new NSAIteratorBuilder(baseSets, numReqVals, isStrict).getFinalRetVals();
        if (finalRetVals != null) {
            return finalRetVals.toArray();
        }
        return null;
    }

    public <T> T[] toArray(T[] aTs) {
        log.warn("toArray operator called on setIntersector");
        if (finalRetVals == null) finalRetVals = new NSAIteratorBuilder(baseSets, numReqVals, isStrict).getFinalRetVals();
        if (finalRetVals != null) {
            return finalRetVals.toArray(aTs);
        }
        return null;
    }

    // unsupported methods

    public boolean add(Value aValue) {
        throw new UnsupportedOperationException();
    }

    public boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    public boolean containsAll(Collection<?> aObjects) {
        throw new UnsupportedOperationException();
    }

    public boolean addAll(Collection<? extends Value> aValues) {
        throw new UnsupportedOperationException();
    }

    public boolean retainAll(Collection<?> aObjects) {
        throw new UnsupportedOperationException();
    }

    public boolean removeAll(Collection<?> aObjects) {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }
}
