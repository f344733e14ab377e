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
 * This is a base class for a set that represents the top k records that
 * are ordered by a set of input criteria.  This class does not return records with
 * aggregated scores of 0.
 *
 *
 */
public abstract class NSATopKQuery<Value> implements SortedSet<Value> {

    static Logger log = Logger.getLogger(NSATopKQuery.class);

	private List<SortedSet<Value>> baseSets;
	private int numReqVals = 1;
	private double alpha = 1;
    public static final int MAXRET=8;
	/*** Keep track of the number of sorted accesses made. ***/
	private int sortedAccesses = 0;
	/*** Keep track of the number of random accesses made. ***/
	private int randomAccesses = 0;

    private boolean isStrict;
    private volatile List<Value> finalRetVals;

	/**
	 * Creates a TopKQuery set which is made up of the provided sets
	 *
	 * @param baseSets - The "children" sets that the scores for which are aggregated.
	 * @param numReqs - The number of records to be returned.
	 * @param strict - Whether every set has to match a record.
	 * @param alpha - Factor applied to the upper bound score; values outside (0, 1] are replaced by 1.
	 */
	protected NSATopKQuery(List<SortedSet<Value>> baseSets, int numReqs, boolean strict, double alpha) {
        // E.g. 0 or 1.5 become 1; 0.5 is kept and scales the stopping bound down, so the search
        // may end earlier.
        if (alpha <= 0 || alpha > 1) {
            this.alpha = 1;
        }
        else {
            this.alpha = alpha;
        }
		// The list is copied so later changes to the caller's list do not affect this query; null
		// means no sets.
		this.baseSets = new ArrayList<SortedSet<Value>>();
        isStrict = strict;
		if (baseSets != null) {
			this.baseSets.addAll(baseSets);
		}


		this.numReqVals = numReqs;
	}

    protected NSATopKQuery(NSATopKQuery<Value> other) {
        // The list is shared, not copied; subSet, headSet and tailSet replace it on the copy
        // rather than change it.
        this.baseSets = other.baseSets;
		this.numReqVals = other.numReqVals;
		this.alpha = other.alpha;
		this.isStrict = other.isStrict;
    }

	/**
	 * Counts grow only while the result is built, so this is 0 until a reading method has been
	 * called.
	 */
	public int getSortedAccesses() {
		return sortedAccesses;
	}

	public int getRandomAccesses() {
		return randomAccesses;
	}

	/**
	 * The weight is a number that is used to adjust the prescribed search in some way.
	 * This method modifies the <i>threshold</i> score by this weight.
	 *
	 * @param val - The record to score.
	 * @param weight - The adjustment to make to the score.
	 *
	 * @return The new score of the record when considering its weight.
	 */
	protected abstract double modifyScore(Value val, double weight);

	/**
	 * Returns the maximum factor that the modifyScore() method could apply to a score.
	 *
	 * @return The maximum modifies score that is possible by the modifyScore() method.
	 */
	protected abstract double getMaxScoreModification();

    /**
     * Attached the score to the record
     * @param rec   Record
     * @param score Score
     * @return  Returns the record with the score.  Sometimes the record may already have the score associated
     * with it.  In this case, returning the input param should be sufficient.  In other cases, the internal
     * record is replicated a new inner class is created to associate the new score.
     */
    protected abstract Value associateScore(Value rec, Double score);

	/**
	 * Clones this query so it can be duplicated.
	 *
	 * @return Clones a duplicate of this query.
	 */
	public abstract NSATopKQuery<Value> clone() throws CloneNotSupportedException;

	/**
	 * Builds the records. This iterator obtains records in sorted order by assigning them a score and compiling
	 * in order by the score.
	 */
	class NSAIteratorBuilder {
		private PriorityQueue<MSet<Value>> heads = null;
		private ArrayQueue<MSet<Value>> knownOptHeads = null;
		private ArrayQueue<MSet<Value>> knownReqHeads = null;
		/**
		 * Products of the max grades of the sets in heads and of the parked sets; kept current by
		 * multiplying when a set enters and dividing when it leaves.
		 */
		private double headsMaxScore = 1;
		private double knownHeadsMaxScore = 1;
		private double modificationMaxScore = 1;
		private int numReqSets = 0;
		private int numKnownReqSets = 0;
		private List<Value> finalRetVals = null;
		private int numDesiredVals = 1;
		private int numRetValsFound = 0;
		private Double minWeight;
        private boolean isStrict;
        private double alpha = 1;

		/**
		 * The inner set IDs each contain a sorted set for iteration and a corresponding grade() function from which
		 * a score can be obtained.
		 *
		 * @param baseSets The sets to obtain a score on.
		 * @param numReqVals The number of records to return.
		 */
		private NSAIteratorBuilder(List<SortedSet<Value>> baseSets, int numReqVals, boolean strict, double alpha) {
            this.alpha = alpha;
			numDesiredVals = numReqVals;

            isStrict = strict;

			modificationMaxScore = getMaxScoreModification();

			try {
				// The base list stays read-locked for the whole build and is unlocked in finally
				// even when scoring throws.
				RWLockedUtils.rLock(baseSets);
				int numSets = baseSets.size();
				heads = new PriorityQueue<MSet<Value>>(numSets);
				knownOptHeads = new ArrayQueue<MSet<Value>>(numSets);
				knownReqHeads = new ArrayQueue<MSet<Value>>(numSets);

				finalRetVals = new ArrayList<Value>(numReqVals);

				for(SortedSet<Value> set: baseSets) {
					include(set);
				}

				PriorityQueue<RetVal<Value>> retVals = determineScore();
				RetVal<Value> tmpVal = null;
				while ((tmpVal = retVals.poll()) != null) {
					// retVals polls the lowest score first, so inserting at index 0 leaves
					// finalRetVals highest first, e.g. polled 0.2, 0.5, 0.9 gives [0.9, 0.5, 0.2].
					finalRetVals.add(0, associateScore(tmpVal.record, tmpVal.score));
				}
			} finally {
				RWLockedUtils.rUnlock(baseSets);
			}
		}

		public List<Value> getFinalRetVals() {
			return finalRetVals;
		}

		private void include(SortedSet<Value> set) {
			MSet<Value> mset = new MSet<Value>(set, isStrict);
			if (mset.isMustMatch) numReqSets++;
			// An empty set is still counted when it must match, yet it never enters heads, so
			// numKnownReqSets can never reach numReqSets; the loop in attemptAddNextRetVal then
			// drains heads and the result is empty.
			if (mset.v == null) {
				return;
			}

			// With no non-empty set minWeight stays null; heads is then empty, so
			// attemptAddNextRetVal returns before getScore would unbox it.
			if (minWeight == null) {
				minWeight = mset.minGrade;
			} else {
				if (mset.minGrade < minWeight && mset.minGrade > 1) {
					minWeight = mset.minGrade;
				}
			}

			headsMaxScore *= mset.getMaxScore();
			heads.add(mset);
		}


		/**
		 * This method obtains all of the necessary records with scores. In this case,
		 * this method delegates all the necessary calls to calculate the score and store in a complete
		 * list.
		 */
		private PriorityQueue<RetVal<Value>> determineScore() {
			PriorityQueue<RetVal<Value>> retVals = new PriorityQueue<RetVal<Value>>();
			while (attemptAddNextRetVal(retVals));
			return retVals;
		}

		/**
		 * Takes the next candidate record from the set heads, computes its aggregated score and adds it to the
		 * result builder if it belongs to the current top records.
		 *
		 * @return false once no further record can enter the result, true otherwise.
		 */
		private boolean attemptAddNextRetVal(PriorityQueue<RetVal<Value>> retValBuilder) {

			double threshold = 0;

			// Until numDesiredVals records are held the threshold stays 0, so any positive bound
			// continues the search; a non-positive numDesiredVals keeps it at 0 and every scored
			// record is kept.
			if (numDesiredVals > 0 && numRetValsFound >= numDesiredVals) {
				threshold = retValBuilder.peek().score;
			}

			int knownOptHeadsSize = knownOptHeads.size() + knownReqHeads.size();

			// Upper bound for any record not yet scored: the product of the max grades of all sets
			// still in play. E.g. alpha 0.5, max grades 2 and 3 and modification 1 give 3.0; the
			// search ends once the lowest kept score reaches it within 0.0001.
			double z = alpha * headsMaxScore * knownHeadsMaxScore * modificationMaxScore;

			if (z > threshold && Math.abs(z-threshold) > 0.0001) {
				MSet<Value> currThreshold = heads.poll();
				if (currThreshold == null) return false;

				if (currThreshold.isMustMatch) numKnownReqSets++;

				double a;


				// Each polled set whose bound cannot beat the threshold is parked in knownReqHeads
				// or knownOptHeads, where it is only probed for candidates. Parking also goes on
				// until every required set is parked or current, so the probe loop below can check
				// each required set for cv.
				while (numKnownReqSets < numReqSets ||
					Math.abs((a = currThreshold.getMaxScore() * knownHeadsMaxScore * modificationMaxScore) - threshold) < 0.0001 ||
					a < threshold) {

					double cThresholdMaxScore;
					// A max grade of 0 forces every product to 0, so no record can score above the
					// threshold; stop before dividing by it.
					if ((cThresholdMaxScore = currThreshold.getMaxScore()) == 0) return false;

					headsMaxScore = headsMaxScore / cThresholdMaxScore;

					if (currThreshold.v == null) {
						continue;
					}

					if (currThreshold.isMustMatch) {
						knownReqHeads.add(currThreshold);
					}
					else {
						knownOptHeads.add(currThreshold);
					}

					knownHeadsMaxScore *= cThresholdMaxScore;

					knownOptHeadsSize++;

					currThreshold = heads.poll();
					if (currThreshold == null) return false;
					if (currThreshold.isMustMatch) numKnownReqSets++;
				}

				headsMaxScore = headsMaxScore / currThreshold.getMaxScore();

				double score = 1;
				Value cv = currThreshold.v;


				sortedAccesses++;
				if(!currThreshold.ss.isEmpty()) {
					currThreshold.ss.first();
				}
				// From here numKnownReqSets counts only the parked required sets, which the probe
				// loop polls first.
				if (currThreshold.isMustMatch) numKnownReqSets--;

				if(!currThreshold.ss.isEmpty()) {

					currThreshold.v = currThreshold.ss.peekFirst();
					heads.add(currThreshold);
					headsMaxScore = headsMaxScore * currThreshold.getMaxScore();
				}
				score = score * currThreshold.getScore(cv, minWeight);

				score = score * modifyScore(cv, minWeight);
				// Zero-scored records are never returned, but the search goes on with the next
				// candidate.
				if (score == 0) {
					return true;
				}

				MSet<Value> nxtThreshold = null;

				// Sets in heads whose head is also cv are graded by sorted access in the same
				// step.
				while ((nxtThreshold = heads.peek()) != null && nxtThreshold.v.equals(cv)) {

					sortedAccesses++;
					score = score * nxtThreshold.getScore(nxtThreshold.v, minWeight);
					if(!nxtThreshold.ss.isEmpty()) {
						nxtThreshold.ss.first();
						if(!nxtThreshold.ss.isEmpty()) {
							nxtThreshold.v = nxtThreshold.ss.peekFirst();
							heads.add(nxtThreshold);
							headsMaxScore = headsMaxScore * nxtThreshold.getMaxScore();
						}
					}
					headsMaxScore = headsMaxScore / heads.poll().getMaxScore();
				}

				while (knownOptHeadsSize != 0) {
					double t;
					// Parked sets can at best multiply the score by knownHeadsMaxScore; if that
					// cannot beat the threshold, cv is dropped without further probes.
					if ((t   = (knownHeadsMaxScore * score)) < threshold || Math.abs(t - threshold) < 0.0001) {
						return true;
					}

					MSet<Value> mSet = null;
					// Required sets are probed before optional ones, so a miss ends the candidate
					// before optional probes are spent.
					if (numKnownReqSets > 0) {
						mSet = knownReqHeads.poll();
						numKnownReqSets--;
					}
					else {
						mSet = knownOptHeads.poll();
					}
					knownOptHeadsSize--;

					knownHeadsMaxScore = knownHeadsMaxScore / mSet.getMaxScore();


					// The parked set's head already equals cv, so it is graded by sorted access;
					// otherwise it is searched with tail(cv) and counted as a random access.
					if (cv.equals(mSet.v)) {
						sortedAccesses++;

						score = score * mSet.getScore(mSet.v, minWeight);

						if(!mSet.ss.isEmpty()) {
							mSet.ss.first();
							if(!mSet.ss.isEmpty()) {
								mSet.v = mSet.ss.peekFirst();
								heads.add(mSet);
								headsMaxScore = headsMaxScore * mSet.getMaxScore();
							}
						}
					}
					else {
						randomAccesses++;
						mSet.ss.tail(cv);
						if (!mSet.ss.isEmpty()) {
							Value tmp_v = mSet.ss.peekFirst();
							if (cv.equals(tmp_v)) {
								score = score * mSet.getScore(tmp_v, minWeight);
								if(!mSet.ss.isEmpty()) {
									tmp_v = mSet.ss.first();
									if (!mSet.ss.isEmpty()) {
										mSet.v = mSet.ss.peekFirst();
										heads.add(mSet);
										headsMaxScore = headsMaxScore * mSet.getMaxScore();
									}
								}
							}
							else {
								if(!mSet.ss.isEmpty()) {
									mSet.v = mSet.ss.peekFirst();
									heads.add(mSet);
									headsMaxScore = headsMaxScore * mSet.getMaxScore();
								}

                                // This is an important cutoff optimization.  if I am a must-match, I have to be there for every
                                // matching object.  Since this cv is no longer present in this subset, I can return.
                                if (mSet.isMustMatch) {
                                   	return true;
                                }
							}
						}
						else {
							// This is an important cutoff optimization.  if I am a must-match, I have to be there for every
                            // matching object.  Since this cv no longer be present in this subset, I can return.
							if (mSet.isMustMatch) {
								return true;
							}
						}
					}
				}

				if (cv != null) {
					// Once full, the lowest kept record is replaced only by a strictly higher
					// score; the entry is polled and re-added so the heap order follows the new
					// score.
					if (numDesiredVals > 0 && numRetValsFound >= numDesiredVals) {
						RetVal<Value> t = retValBuilder.peek();
						if (score > t.score && Math.abs(score - threshold) >= 0.0001) {
							RetVal<Value> tmpVal = retValBuilder.poll();
							tmpVal.record = cv;
							tmpVal.score = score;
							retValBuilder.add(tmpVal);
						}
					}
					else {
						RetVal<Value> tmpVal = new RetVal<Value>(cv, score);
						retValBuilder.add(tmpVal);
						numRetValsFound++;
					}
				}
				return true;
			}

			return false;
		}
	}


	/**
	 * Cursor over one base set: v is its current head; grades and the must-match flag come from a
	 * GradedSet, and any other set grades every record 1.
	 */
	private static class MSet<Value> implements Comparable {
		protected Value v;
		private GradedSet<Value> gs;
		private SortedSequence<Value> ss;
		private Comparator<? super Value> ssComp;
		private boolean isMustMatch;
		private double maxGrade;
		private double minGrade;

		public MSet(SortedSet<Value> ss, boolean isStrict) {
			if (!ss.isEmpty()) {
				v = ss.first();
			}
			ssComp = ss.comparator();

			if (ss instanceof GradedSet) {
				gs = (GradedSet<Value>) ss;
				// A strict query makes every set must-match, whatever the GradedSet reports.
				isMustMatch = gs.isMustMatch() || isStrict;
				maxGrade = gs.getMaxGrade();
				minGrade = gs.getMinGrade();
                this.ss = gs.getSortedSequence();
			}
            else if (ss instanceof IRandom) {
                isMustMatch = isStrict;
				maxGrade = 1;
				minGrade = 1;
                this.ss = ((IRandom)ss).getSortedSequence();
            }
			else {
				isMustMatch = isStrict;
				maxGrade = 1;
				minGrade = 1;
                this.ss = new SortedSequenceWrapper<Value>(ss);
			}
		}

		public double getMaxScore() {
			return maxGrade;
		}

		public double getScore(Value v, double minWeight) {
			if (gs != null) {
				return gs.getGrade(v, minWeight);
			}
			else {
				return 1;
			}
		}

		/**
		 * Orders sets by their current head value, using the set's comparator or natural order
		 * when it has none, so heads yields the smallest pending value first. Sets in heads always
		 * have a non-null v.
		 */
		public int compareTo(Object that) {
			return ssComp == null ?
				((Comparable)v).compareTo(((MSet<Value>)that).v) :
				ssComp.compare(v, ((MSet<Value>)that).v);
		}
	}

	/**
	 * This inner class tracks the result set of those records with
	 * known scores.
	 */
	private static class RetVal<Value> implements Comparable  {
		private Value record;
		private double score;

		private RetVal(Value record, double score) {
			this.record = record;
			this.score = score;
		}

		/**
		 * Orders by ascending score so the queue head is the weakest kept record. On equal scores
		 * the record with the larger natural order comes first, so records must then be
		 * Comparable.
		 */
		public int compareTo(Object o) {
			RetVal<Value> tmpVal = (RetVal<Value>) o;
			//We dont normalize scores here so we can sort by score, and if equal scores use obj to tie break.
			//We do backward ordering: lower scores come first but equal scores use object
			double thatScore = tmpVal.score;
			if (thatScore == score) {
				return ((Comparable)tmpVal.record).compareTo(record);
			}
			return score < thatScore ? -1 : 1;
		}
	}

	/**
	 * Each base set is narrowed under its own read lock before the copy takes the narrowed list.
	 */
	public SortedSet<Value> subSet(Value aValue, Value aValue1) {
		NSATopKQuery<Value> d = duplicate();
		ArrayList<SortedSet<Value>> includes = new ArrayList<SortedSet<Value>>();
		for (SortedSet<Value> include: baseSets) {
			RWLockedUtils.rLock(include);
			try {
				includes.add(include.subSet(aValue, aValue1));
			}
			finally {
				RWLockedUtils.rUnlock(include);
			}
		}
		d.baseSets = includes;
		return d;
	}

	public SortedSet<Value> headSet(Value aValue) {
		NSATopKQuery<Value> d = duplicate();
		ArrayList<SortedSet<Value>> includes = new ArrayList<SortedSet<Value>>();
		for (SortedSet<Value> include: baseSets) {
			RWLockedUtils.rLock(include);
			try {
				includes.add(include.headSet(aValue));
			}
			finally {
				RWLockedUtils.rUnlock(include);
			}
		}
		d.baseSets = includes;
		return d;
	}

	public SortedSet<Value> tailSet(Value aValue) {
		NSATopKQuery<Value> d = duplicate();
		ArrayList<SortedSet<Value>> includes = new ArrayList<SortedSet<Value>>();
		for (SortedSet<Value> include: baseSets) {
			RWLockedUtils.rLock(include);
			try {
				includes.add(include.tailSet(aValue));
			}
			finally {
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
			//donothing
		}
		return d;
	}

	public Value first() {
        // The result is built once, on first use, and cached; every reading method shares this
        // cache.
        if (finalRetVals == null) {
            finalRetVals = new NSAIteratorBuilder(baseSets, numReqVals, isStrict, alpha).getFinalRetVals();
        }
		if (finalRetVals != null && !finalRetVals.isEmpty()) {
			return finalRetVals.get(0);
		}
		else throw new NoSuchElementException();
	}

	public Value last() {
        if (finalRetVals == null) {
            finalRetVals = new NSAIteratorBuilder(baseSets, numReqVals, isStrict, alpha).getFinalRetVals();
        }
		if (finalRetVals != null && !finalRetVals.isEmpty()) {
			return finalRetVals.get(finalRetVals.size() - 1);
		}
		else throw new NoSuchElementException();
	}

	/**
	 * The first base set's comparator stands for the whole query; null means natural order, also
	 * when there are no sets.
	 */
	public Comparator<? super Value> comparator() {
		return baseSets.isEmpty() ? null : baseSets.get(0).comparator();
	}

	public int size() {
        if (finalRetVals == null) {
            finalRetVals = new NSAIteratorBuilder(baseSets, numReqVals, isStrict, alpha).getFinalRetVals();
        }
		if (finalRetVals != null) {
			return finalRetVals.size();
		}
		return 0;
	}

	public boolean isEmpty() {
        if (finalRetVals == null) {
            finalRetVals = new NSAIteratorBuilder(baseSets, numReqVals, isStrict, alpha).getFinalRetVals();
        }
		if(finalRetVals != null && !finalRetVals.isEmpty()) {
			return false;
		}
		return true;
	}

	public boolean contains(Object o) {
        if (finalRetVals == null) {
            finalRetVals = new NSAIteratorBuilder(baseSets, numReqVals, isStrict, alpha).getFinalRetVals();
        }
		if (finalRetVals != null) return finalRetVals.contains(o);
		return false;
	}

	public Iterator<Value> iterator() {
        if (finalRetVals == null) {
            finalRetVals = new NSAIteratorBuilder(baseSets, numReqVals, isStrict, alpha).getFinalRetVals();
        }
		if (finalRetVals != null) {
			return finalRetVals.iterator();
		}
		return null;
	}

	public Object[] toArray() {
        log.warn("toArray operator called on NSATopKQuery");
        if (finalRetVals == null) {
            finalRetVals = new NSAIteratorBuilder(baseSets, numReqVals, isStrict, alpha).getFinalRetVals();
        }
		if (finalRetVals != null) {
			return finalRetVals.toArray();
		}
		return null;
	}

	public <T> T[] toArray(T[] aTs) {
        log.warn("toArray operator called on NSATopKQuery");
        if (finalRetVals == null) {
            finalRetVals = new NSAIteratorBuilder(baseSets, numReqVals, isStrict, alpha).getFinalRetVals();
        }
		if (finalRetVals != null) {
			return finalRetVals.toArray(aTs);
		}
		return null;
	}

	/**
	 * Not supported operation.
	 */
	public boolean add(Value aValue) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported operation.
	 */
	public boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported operation.
	 */
	public boolean containsAll(Collection<?> aObjects) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported operation.
	 */
	public boolean addAll(Collection<? extends Value> aValues) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported operation.
	 */
	public boolean retainAll(Collection<?> aObjects) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported operation.
	 */
	public boolean removeAll(Collection<?> aObjects) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported operation.
	 */
	public void clear() {
		throw new UnsupportedOperationException();
	}

}
