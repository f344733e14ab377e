package com.telrinia.utils.topk;

import com.telrinia.utils.data.GradedSet;
import com.telrinia.utils.data.IRandom;
import com.telrinia.utils.data.RWLockedUtils;
import com.telrinia.utils.data.SortedSequence;
import com.telrinia.utils.data.SortedSequenceWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.SortedSet;

import org.apache.log4j.Logger;

/**
 * Top-k query over several graded sorted sets, combining sorted and
 * random accesses to find the values with the highest combined score.
*/

public abstract class NSATopKQuery<Value> implements SortedSet<Value>
{

    static Logger log = Logger.getLogger(NSATopKQuery.class);
    private static Random g_random = new Random(System.currentTimeMillis());
    //All the sets we must intersect
    private  List <SortedSet <Value>> baseSets;
    /**
     * Number of values to return. A value of 0 or less removes the cap, and every scored candidate
     * is kept.
     */
    private int numReqVals = 1;
    public static final int MAXRET = 8;
    private int sortedAccesses = 0;
    private int randomAccesses = 0;
    private boolean isStrict;
    /**
     * Scales the upper bound in the stop test used when there are no required sets. A value below
     * 1 lets the search stop while some values could still qualify.
     */
    private double alpha = 1;

    /**
     * The top scoring values of the query, computed on first access.
     */
    private volatile List<Value> finalRetVals;

    /**
     * baseSets is copied into a new list, and null is treated as no sets.
     */
    protected NSATopKQuery(List <SortedSet <Value>> baseSets, int numReqs, boolean strict) {
      this.baseSets = new ArrayList<SortedSet <Value>>() ;
      this.isStrict = strict;
      if (baseSets != null ) this.baseSets.addAll(baseSets);
      this.numReqVals = numReqs;
    }

    /**
     * @param alpha - Factor applied to the upper bound score; values outside (0, 1] are replaced by 1.
     */
    protected NSATopKQuery(List <SortedSet <Value>> baseSets, int numReqs, boolean strict, double alpha) {
      this(baseSets, numReqs, strict);
      // For example, 0.5 is kept, while 0 or 1.5 become 1.
      this.alpha = (alpha <= 0 || alpha > 1) ? 1 : alpha;
    }

    /**
     * Shares the base set list but leaves finalRetVals and the access counters unset, so the copy
     * computes its own result.
     */
    protected NSATopKQuery(NSATopKQuery<Value> other) {
        this.baseSets = other.baseSets;
        this.numReqVals = other.numReqVals;
        this.alpha = other.alpha;
        this.isStrict = other.isStrict;
    }

    /**
     * Counts the sorted accesses made while building finalRetVals.
     */
    public int getSortedAccesses()
    {
        return sortedAccesses;
    }

    public int getRandomAccesses()
    {
        return randomAccesses;
    }

    /**
     * Subclassess must describe their scoring mechanism
     *
     * @param record
     * @return The score for this value
     */
    protected abstract double modifyScore(Value record);

    /**
     * The maximum value of modifyScore(val) over all values; an upper bound used to stop early
     *
     * @return The maximum score modification
     */
    protected abstract double getMaxScoreModification();

    /**
     * Subclasses must describe their scoring mechanism
     *
     * @param record
     * @param score
     * @return The input value with its score associated to it
     */
    protected abstract Value associateScore(Value record, Double score);

    /**
     * Makes a copy of this query.
     *
     * @return A copy of this object
     * @throws java.lang.CloneNotSupportedException
     *
     */
    public abstract NSATopKQuery<Value> clone()
            throws CloneNotSupportedException;


    /**
     * Does the whole computation in its constructor. Because it is an inner class, the access
     * counters, alpha and the scoring methods belong to the enclosing query. Its isStrict and
     * finalRetVals fields shadow the outer ones.
     */
    class NSAIteratorBuilder
    {
      // This section of code is made to handle the case when there are must match queries
      // in addition to some opt match queiries
      // For all MustMatch queries, only last "matched" value of a sorted set is checked for a match
      // this means these sorted sets need to be sorted descendingly according to their value
      // We handle this situation by treating all must match queries as a single "Mightmatch" query
      // These queries will be the 1st queried in order to get the actual score
      private MyPQueueObject<Value> reqHeadsByValue= new MyPQueueObject<Value>(false);
      private MyPQueueObject<Value> reqHeadsBySize= new MyPQueueObject<Value>(true);
      /**
       * Maps a required set's id to the by-value queue node holding it. Its size equals numReqSets
       * only while every required set still has values, and getNextMustMatch stops as soon as one
       * runs out.
       */
      private HashMap<Integer,MyPQueueObject<Value>> mSetIdToQueueByValue = new HashMap<Integer, MyPQueueObject<Value>>();
      /**
       * Product of getMaxScore over the non-empty required sets.
       */
      private double originalReqSetsMaxScore = 1.0;
      //This is the value that is produced by all the must match queries together
      private double currentReqSetsMaxScore = 1.0;
      private PriorityQueue<MSet<Value>> heads = new PriorityQueue<MSet<Value>>();
      //This is the list of all the known opt heads
      List<MSet<Value>> knownHeads = new ArrayList<MSet<Value>>();
      //These are the required known heads
      List<MSet<Value>> knownReqHeads = new ArrayList<MSet<Value>>();
      //This is the maximum value of the score modifier
      private double modificationMaxScore = getMaxScoreModification();
      //Number of known required sets
      private int numKnownReqSets = 0;
      /**
       * headsMaxScore is the product of getMaxScore over the sets in heads, and knownHeadsMaxScore
       * is the same product over knownHeads. Every add multiplies and every removal divides. With
       * max grades 2 and 3 in heads, polling the first leaves 3.
       */
      private double headsMaxScore =1.0;
      private double knownHeadsMaxScore = 1.0;
      /**
       * Min-heap by score. Once it holds numDesiredVals values, its head is the lowest of them,
       * which is the bar a new value must beat.
       */
      private PriorityQueue<RetVal<Value>> retVals = new PriorityQueue<RetVal<Value>>();
      private int numSets = 0;
      private int numReqSets = 0;
      private List<Value> finalRetVals;
      private int numDesiredVals = 1;
      private boolean isStrict ;

      private NSAIteratorBuilder(List<SortedSet<Value>> baseSets, int numReqVals, boolean strict)
      {
        this.numDesiredVals = numReqVals;
        this.isStrict = strict;
        try {
          // The lock is released in finally even if scoring throws.
          RWLockedUtils.rLock(baseSets);
          for (SortedSet<Value> included : baseSets) {
            include(included);
          }
          // Run queries and return all 'high' values
          while (determineScore()) ;

          // Draining the min-heap and inserting at index 0 gives descending score order. Scores 2,
          // 5 and 9 are polled in that order, and the list ends as 9, 5, 2.
          int size = retVals.size();
          finalRetVals = new ArrayList<Value>() ;
          for (int i=0 ; i < size ; i++) {
             RetVal<Value> retVal= retVals.poll();
             if (retVal!=null)
               finalRetVals.add(0, associateScore(retVal.record, retVal.score));
          }
        }
        finally {
          RWLockedUtils.rUnlock(baseSets);
        }
      }

      public List<Value> getFinalRetVals () {
        return finalRetVals ;
      }

      public void remove()
      {
          throw new UnsupportedOperationException();
      }

      private void include(SortedSet<Value> set)
      {

          // Ids follow list order from 0. MSet equality, hashing and mSetIdToQueueByValue all use
          // them.
          MSet<Value> mset = new MSet<Value>(set, numSets++, isStrict);
          if (isStrict || mset.isMustMatch) {
              numReqSets++;
              // An empty required set is still counted but never queued, so getNextMustMatch sees
              // fewer mapped sets than numReqSets and the result is empty. An empty optional set
              // is skipped.
              if (mset.v == null) return;
            //Adding to the queue of must matches by value
            reqHeadsByValue.sets.add(mset);
            //Adding to the queue of must matches by size
            reqHeadsBySize.sets.add(mset);
            //Adding the mapping between the mset and the queue that has the mset
            mSetIdToQueueByValue.put(mset.id,reqHeadsByValue);
            originalReqSetsMaxScore *= mset.getMaxScore();
            currentReqSetsMaxScore = originalReqSetsMaxScore;
          }
          else if (mset.v != null) {
            heads.add(mset);
            headsMaxScore *= mset.getMaxScore();
          }
      }

      private boolean determineScore()
      {
          // Stays -1 while fewer than numDesiredVals values are held, so any score is accepted.
          // Otherwise it is the lowest kept score truncated to an int, so 2.7 gives 2.
          int threshold = -1;
          int thresholdSize = retVals.size();
          double score = 1.0;

          if (numDesiredVals > 0 && thresholdSize >= numDesiredVals) {
              threshold = (int) retVals.peek().score;
          }

          if (numReqSets > 0) {
            Value v = null;
            // Dividing by the most the optional sets and the modifier can add gives the least the
            // required product must reach. With a threshold of 6, an optional product of 3 and a
            // modifier maximum of 1, the required sets must give at least 2.
            RetVal<Value> tmpVal = getNextMustMatch(threshold/(headsMaxScore*knownHeadsMaxScore*modificationMaxScore));
            //Can't do more at this point - we don't know the max score
            //for any of the combinations.... we're done
            if (tmpVal == null) return false;
            score *= tmpVal.score;
            v = tmpVal.record;

            score = getNextOptScore(score * modifyScore(v), v, retVals) ;
            RetVal tmpRetVal = new RetVal<Value>(v, score) ;
            // A new value replaces the lowest kept one only if its score is strictly higher. A tie
            // keeps the earlier value.
            if (numDesiredVals > 0 && thresholdSize >= numDesiredVals) {
              //Get the current retval off the top of the queue
                RetVal<Value> t = retVals.peek();
              //if the new one is better than this one
                if (tmpRetVal.score > t.score) {
                    //remove the old one off the top of the queue
                    retVals.poll();
                    //replace it with the new one
                    retVals.add(tmpRetVal);
                }
            }
            else {
                //if less than the desired number of keys
                //add this value to the list
                retVals.add(tmpRetVal);
            }

            return true;
          }
          // Without required sets, every value comes from the optional sets.
          return attemptAddNextRetVal(score,retVals);
      }

      //  retValBuilder is the 'output' of this algorithm - it contains the return vals
      //  sorted by their intersection value.  The ones with the lowest value are at the top of the queue
      public boolean attemptAddNextRetVal(double score, PriorityQueue<RetVal<Value>> retValBuilder)
      {
          // score must be at least 1 here. determineScore passes 1.0, and casting a smaller value
          // to int gives 0, which would make the integer division below throw.
          int threshold = -1;
          int thresholdSize = retValBuilder.size();

          if (numDesiredVals > 0 && thresholdSize >= numDesiredVals) {
              threshold = (int) retVals.peek().score;
          }
          int knownOptHeadsSize = knownHeads.size();

          //Avoid checking the score - we know its one

          int x = threshold / (int) score;
          //Short cut -- We've seen all values that have any chance of qualifying
          if (alpha*headsMaxScore*knownHeadsMaxScore*modificationMaxScore <= x) {
              // Even the best remaining combination, scaled by alpha, cannot beat the kept values.
              // With alpha 0.5 and bounds of 4, 1 and 2, the limit is 4, so a threshold of 4 or
              // more ends the search.
              return false;
          }

          // Sets moved to knownHeads in this call are all inserted at this index, each ahead of
          // those moved earlier. Starting from A and moving B then C gives A, C, B.
          int tmp_knownOptHeadsSize = knownOptHeadsSize;

          //Get the best set
          MSet<Value> currThreshold = heads.poll();
          // With no heads left, no value can be produced and the search ends.
          if (currThreshold == null) return false;

          //Remove sets from the beginning of the list while they're too small
          //to affect the output
          while (currThreshold.getMaxScore()*knownHeadsMaxScore*modificationMaxScore <= threshold) {
              // @TODO: check to see if the scoring system can ever drop below 1, if not then change the following to only add hashes
              //BUG: #! Sorry about this hack.. there is probably a better way #!
              //BUG: #! but currently we get a div by zero because there are places where a set can legitimately produce a 0 score #!
              double cThresholdMaxScore = 0.0;

              // A zero max grade would make the division below give infinity, so the search ends
              // here instead. determineScore passes the false on and no more values are added.
              if (currThreshold  == null || (cThresholdMaxScore = currThreshold.getMaxScore()) == 0.0) {
                return false;
              }
              headsMaxScore /= cThresholdMaxScore;

              if (currThreshold.v == null) continue;

              // @TODO: instantiating an Iterator/EntryIterator on each known head is very time costly, need to figure out something to do instead.
              knownHeads.add(tmp_knownOptHeadsSize, currThreshold);
              knownHeadsMaxScore *= cThresholdMaxScore;
              knownOptHeadsSize ++;

              currThreshold = heads.poll();
          }

          //TODO - Fix it so that it always onsiders the highest score seen to date and stops there?
          //TODO -- Can I make it so that it only visits each set once for guard conditions?
          //TODO -- Need to understand this to understand the efficiency of the algorithm itself
          //TODO -- Do I want each queue to only know about its own queues???  What about must match???
          //This max score is the max score of the remaining sets
          headsMaxScore /= currThreshold.getMaxScore();

          //Get the current value we are operating with
          Value cv = currThreshold.v;
          sortedAccesses++;
          //if this is not the last element in the sequence
          if (!currThreshold.ss.isEmpty()) {
            //advance the pointer of the sorted sequence ahead one
            //so that the peek returns the next element
            currThreshold.ss.first();
            //if the peek is not the last element in the sequence
            //than return the next value.
            //Otherwise we picked off the last element
            //already in the calls to first()
            if (!currThreshold.ss.isEmpty())
            {
                //set v to be the next element in the sorted sequence.
                currThreshold.v = currThreshold.ss.peekFirst();
                //re-add to set of open queues just to make sure this
                //instance is in the priority queue.  Order is not
                //all messed up.
                heads.add(currThreshold);
                //we know the peek is not null so continue
                //set the max score to be the max score of this queue.
                headsMaxScore *= currThreshold.getMaxScore();
            }
          }

          //Remove any other sets that have this value__  Is score 0 -- we'll want to use up the CurrThreshold queue
          score *= currThreshold.getScore(cv);
          double modification = modifyScore(cv);
          score *= modification;
          // A zero score drops cv but returns true, so determineScore keeps going.
          if (score == 0.0) {
              return true;
          }
          MSet<Value> nxtThreshold = heads.peek();
          // Other optional heads that sit on cv add their grades by sorted access.
          while (nxtThreshold != null && nxtThreshold.v.equals(cv)) {
              sortedAccesses ++;

              score *= nxtThreshold.getScore(nxtThreshold.v);
              if (!nxtThreshold.ss.isEmpty()) {
                nxtThreshold.ss.first();
                //if the peek is not the last element in the sequence
                //than return the next value.
                //Otherwise we picked off the last element
                //already in the calls to first()
                if (!nxtThreshold.ss.isEmpty())
                {
                    //set v to be the next element in the sorted sequence.
                    nxtThreshold.v = nxtThreshold.ss.peekFirst();
                    //re-add to set of open queues just to make sure this
                    //instance is in the priority queue.  Order is not
                    //all messed up.
                    heads.add(nxtThreshold);
                    //we know the peek is not null so continue
                    //set the max score to be the max score of this queue.
                    headsMaxScore *= nxtThreshold.getMaxScore();
                }
              }
              //Don't need to sort if we keep it sorted on insertion
              headsMaxScore /= heads.poll().getMaxScore();
              nxtThreshold = heads.peek();
          }

          //Short cut -- We're continuing it means we have missed some -- score must exceed
          //TODO Combine threshold check amd the next check?
          //Short cut -- We've seen all values that have any chance of qualifying
          if ((threshold / score) * modification >= knownHeadsMaxScore*currThreshold.getMaxScore()*modificationMaxScore) {
              // Stops the search when cv, even with every known grade, cannot exceed the
              // threshold.
              return false;
          }
          //Check if we have enough to satisfy our request

          while (knownOptHeadsSize > 0) {
            //Short cut -- We're continuing it means we have missed some -- score must exceed
            //TODO Combine threshold check amd the next check?
            //Short cut -- We've seen all values that have any chance of qualifying
            if(knownHeadsMaxScore*score < threshold)
                return true;
            //Removing it from the queue
            // TODO: Could make notion of removal more efficient by only focusing on
            // the entry at 0, and not shuffling, but not touching the rest until
            // absolutely required??
            MSet<Value> mSet = knownHeads.remove(0);
            // Known heads are consumed from index 0 and go back into heads only while they still
            // have values. When cv can no longer reach the threshold it is dropped, and true keeps
            // the search alive.
            knownOptHeadsSize--;
            knownHeadsMaxScore /= mSet.getMaxScore();
            //Query the other guy to see if it has the current value
            // TODO: need to remove the use of 'equals' on cv, as it could be a searchable object.
            if (cv.equals(mSet.v)) {
              sortedAccesses ++;
              score *= mSet.getScore(mSet.v);
              if (!mSet.ss.isEmpty()) {
                mSet.ss.first();
                //if the peek is not the last element in the sequence
                //than return the next value.
                //Otherwise we picked off the last element
                //already in the calls to first()
                if (!mSet.ss.isEmpty())
                {
                    //set v to be the next element in the sorted sequence.
                    mSet.v = mSet.ss.peekFirst();
                    //re-add to set of open queues just to make sure this
                    //instance is in the priority queue.  Order is not
                    //all messed up.
                    heads.add(mSet);
                    //we know the peek is not null so continue
                    //set the max score to be the max score of this queue.
                    headsMaxScore *= mSet.getMaxScore();
                }
              }
            }
            else
            {
              // A known set that does not hold cv leaves score unchanged, which is the same as a
              // grade of 1. Looking it up with tail(cv) counts as a random access.
              randomAccesses++;
              //TODO Use entryIterator instead not because we could be on cv
              mSet.ss.tail(cv);
              if(!mSet.ss.isEmpty())
              {
                //looking at the first element
                Value tmp_v = mSet.ss.peekFirst();
                if (cv.equals(tmp_v)) {
                  score *= mSet.getScore(tmp_v);
                  if (!mSet.ss.isEmpty()) {
                    tmp_v=mSet.ss.first();
                    if (!mSet.ss.isEmpty())
                    {
                        //set v to be the next element in the sorted sequence.
                        mSet.v = mSet.ss.peekFirst();
                        //re-add to set of open queues just to make sure this
                        //instance is in the priority queue.  Order is not
                        //all messed up.
                        heads.add(mSet);
                        //we know the peek is not null so continue
                        //set the max score to be the max score of this queue.
                        headsMaxScore *= mSet.getMaxScore();
                    }
                  }
                }
                else
                {
                    if (!mSet.ss.isEmpty())
                    {
                        //set v to be the next element in the sorted sequence.
                        mSet.v = mSet.ss.peekFirst();
                        //re-add to set of open queues just to make sure this
                        //instance is in the priority queue.  Order is not
                        //all messed up.
                        heads.add(mSet);
                        //we know the peek is not null so continue
                        //set the max score to be the max score of this queue.
                        headsMaxScore *= mSet.getMaxScore();
                    }
                }
              }
            }
          }

          //Add this result to the output priority queue.
          RetVal tmpVal = new RetVal<Value>(cv,score) ;
          // Same replacement rule as in determineScore.
          if (numDesiredVals > 0 && thresholdSize >= numDesiredVals) {
            //Get the current retval off the top of the queue
                RetVal<Value> t = retValBuilder.peek();
              //if the new one is better than this one
                if (tmpVal.score > t.score) {
                    //remove the old one off the top of the queue
                    retValBuilder.poll();
                    //replace it with the new one
                    retValBuilder.add(tmpVal);
                }
            }
            else {
                //if less than the desired number of keys
                //add this value to the list
                retValBuilder.add(tmpVal);
            }
          return true;
        }


      /**
       * Method for determing one more return value and adding that to the list of return values given
       *
       * @param retValBuilder the list of values currently built
       * @return true if a value was set as a retval for the current round. False if a new value was not set
       */
      public boolean attemptAddNextRetVal(PriorityQueue<RetVal<Value>> retValBuilder) {
          // Variant that treats required sets as ordinary heads. It moves heads into the known
          // lists until every required set is known, and the threshold stays a double. A required
          // set that lacks cv ends the call with true and no value added.
          double threshold = -1;
          double score = 1;
          int thresholdSize = retValBuilder.size();
          if ((numDesiredVals > 0) && ((thresholdSize) >= numDesiredVals)) {
              threshold = retValBuilder.peek().score;
          }
          int knownOptHeadsSize = knownHeads.size() + knownReqHeads.size();
          if (headsMaxScore*knownHeadsMaxScore*modificationMaxScore <= threshold) return false;
          // This indexes knownHeads only, while knownOptHeadsSize counts both known lists.
          int tmp_knownOptHeadsSize = knownHeads.size();   // an index into knownHeads alone
          MSet<Value> currThreshold = heads.poll();
          if (currThreshold == null) return false;
          if (currThreshold.isMustMatch) numKnownReqSets++;
          while (numKnownReqSets < numReqSets || currThreshold.getMaxScore()*knownHeadsMaxScore*modificationMaxScore <= threshold) {
              double cThresholdMaxScore;
              if ((cThresholdMaxScore = currThreshold.getMaxScore()) == 0) return false;
              headsMaxScore /= cThresholdMaxScore;
              if (currThreshold.v == null) continue;          // the mset has been completely exhausted

              // take the currThreshold and add it to the known heads
              if (currThreshold.isMustMatch) {
                  knownReqHeads.add(currThreshold);
              } else {
                  knownHeads.add(tmp_knownOptHeadsSize, currThreshold);
              }
              knownHeadsMaxScore *= cThresholdMaxScore;
              knownOptHeadsSize ++;
              currThreshold = heads.poll();
              // Running out of heads before all required sets are known ends the search.
              if (currThreshold == null) return false;

              if (currThreshold.isMustMatch) numKnownReqSets++;
          }
          headsMaxScore /= currThreshold.getMaxScore();
          Value cv = currThreshold.v;

          // just obtained one sorted access
          sortedAccesses++;
          // currThreshold was counted when it was polled. It is taken back out because its grade
          // is used directly below.
          if (currThreshold.isMustMatch) numKnownReqSets--;

          // have to do the first here because the first criteria ignores the first element
          if (!currThreshold.ss.isEmpty()) {
              currThreshold.ss.first();
              if (!currThreshold.ss.isEmpty()) {
                  currThreshold.v = currThreshold.ss.peekFirst();
                  heads.add(currThreshold);
                  headsMaxScore *= currThreshold.getMaxScore();
              }
          }
          score = score * currThreshold.getScore(cv);
          score *= modifyScore(cv);
          if (score == 0) return true;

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
          if ((threshold/score) < knownHeadsMaxScore*currThreshold.getMaxScore()) {
              while (knownOptHeadsSize > 0) {
                  if (knownHeadsMaxScore*score >= threshold) {
                      MSet<Value> mSet = null;
                      // Required known sets are checked before optional ones.
                      if (numKnownReqSets > 0) {
                          mSet = knownReqHeads.remove(0);
                          numKnownReqSets--;
                      } else {
                          mSet = knownHeads.remove(0);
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
                          randomAccesses++;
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
                                  if (mSet.isMustMatch) return true;
                              }
                          } else {
                              if (mSet.isMustMatch) return true;
                          }
                      }
                  } else {
                      return true;
                  }
              }
              RetVal tmpVal = new RetVal(cv, score);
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
              return false;
          }
      }

      //  retValBuilder is the 'output' of this algorithm - it contains the return vals
      //  sorted by their intersection value.  The ones with the lowest value are at the top of the queue
      public double getNextOptScore(double score, Value reference, PriorityQueue<RetVal<Value>> retValBuilder)
      {
          // Adds the optional grades for a value the required sets already accepted. score comes
          // in already multiplied by the required grades and modifyScore. The threshold is
          // truncated to an int as in determineScore.
          int threshold = -1;
          int thresholdSize = retValBuilder.size();

          if (numDesiredVals > 0 && thresholdSize >= numDesiredVals) {
              threshold = (int) retVals.peek().score;
          }
          int knownOptHeadsSize = knownHeads.size();

          //Short cut -- We've seen all values that have any chance of qualifying
          if ((headsMaxScore * knownHeadsMaxScore * score) <= threshold) {
              // The score is returned unchanged, and determineScore still compares it with the
              // kept values.
              return score ;
          }

          int tmp_knownOptHeadsSize = knownOptHeadsSize;

          double possibleKnownHeads = 1.0;

          // Heads whose value is at or below reference in natural order move to knownHeads. Value
          // must therefore be Comparable here, even when the sets use a comparator.
          MSet<Value> currThreshold = heads.peek();

          //Move heads into the known heads until one is found whose value
          //is above the reference
          while (currThreshold != null && ((Comparable) reference).compareTo((Comparable) currThreshold.v) >= 0) {
            currThreshold = heads.poll();

            //TODO: Make sure to deal with Current Threshold before looping so that we don't have to exit
            //TODO: Can make this a lot smarter and account for null values better, once confirmed that 
            //TODO: my use of a null value does indeed work properly.
            //TODO: @todo Should we just check to see if the reference is in the known heads?  Should make it faster...

            //BUG: #! Sorry about this hack.. there is probably a better way #!
            //BUG: #! but currently we get a div by zero because there are places where a set can legitimately produce a 0 score #!
            double cThresholdMaxScore=0.0;
            if (currThreshold  == null || (cThresholdMaxScore = currThreshold.getMaxScore()) == 0.0) {
              return score ;
            }

            headsMaxScore /= cThresholdMaxScore;

            if (currThreshold.v == null) continue;

            // @TODO: instantiating an Iterator/EntryIterator on each known head is very time costly, need to figure out something to do instead.
            knownHeads.add(tmp_knownOptHeadsSize, currThreshold);
            knownHeadsMaxScore *= cThresholdMaxScore;
            knownOptHeadsSize ++;

            currThreshold = heads.peek();
          }

          //Now, currThreshold (if any) has the first value above the reference.

          //Short cut -- We're continuing it means we have missed some -- score must exceed
          //TODO Combine threshold check amd the next check?
          //Short cut -- We've seen all values that have any chance of qualifying
          if (threshold >= score * knownHeadsMaxScore) {
              // 0.0 means reference cannot reach the threshold. determineScore still offers it, so
              // while fewer than numDesiredVals values are held it takes a slot with score 0.
              return 0.0 ;
          }

          //Check if we have enough to satisfy our request

          while (knownOptHeadsSize > 0) {
            //Short cut -- We're continuing it means we have missed some -- score must exceed
            //TODO Combine threshold check amd the next check?
            //Short cut -- We've seen all values that have any chance of qualifying
            if(knownHeadsMaxScore*score < threshold)
                return 0.0;
            //Removing it from the queue
            // TODO: Could make notion of removal more efficient by only focusing on
            // the entry at 0, and not shuffling, but not touching the rest until
            // absolutely required??
            MSet<Value> mSet = knownHeads.remove(0);
            knownOptHeadsSize--;
            knownHeadsMaxScore /= mSet.getMaxScore();
            //Query the other guy to see if it has the current value
            if (reference.equals(mSet.v)) {
              sortedAccesses ++;
              score *= mSet.getScore(mSet.v);
              if (!mSet.ss.isEmpty()) {
                mSet.ss.first();
                //if the peek is not the last element in the sequence
                //than return the next value.
                //Otherwise we picked off the last element
                //already in the calls to first()
                if (!mSet.ss.isEmpty())
                {
                    //set v to be the next element in the sorted sequence.
                    mSet.v = mSet.ss.peekFirst();
                    //re-add to set of open queues just to make sure this
                    //instance is in the priority queue.  Order is not
                    //all messed up.
                    heads.add(mSet);
                    //we know the peek is not null so continue
                    //set the max score to be the max score of this queue.
                    headsMaxScore *= mSet.getMaxScore();
                }
              }
            }
            else
            {
              // Looking a value up with tail(reference) counts as a random access. A set without
              // it leaves score unchanged.
              randomAccesses++;
              //TODO Use entryIterator instead not because we could be on cv
              mSet.ss.tail(reference);
              if(!mSet.ss.isEmpty())
              {
                //looking at the first element
                Value tmp_v = mSet.ss.peekFirst();
                if (reference.equals(tmp_v)) {
                  score *= mSet.getScore(tmp_v);
                  if (!mSet.ss.isEmpty()) {
                    // TODO: Do I need this here?  It messes up the type safety of reference
                    tmp_v=mSet.ss.first();
                    if (!mSet.ss.isEmpty())
                    {
                        //set v to be the next element in the sorted sequence.
                        mSet.v = mSet.ss.peekFirst();
                        //re-add to set of open queues just to make sure this
                        //instance is in the priority queue.  Order is not
                        //all messed up.
                        heads.add(mSet);
                        //we know the peek is not null so continue
                        //set the max score to be the max score of this queue.
                        headsMaxScore *= mSet.getMaxScore();
                    }
                  }
                }
                else
                {
                    if (!mSet.ss.isEmpty())
                    {
                        //set v to be the next element in the sorted sequence.
                        mSet.v = mSet.ss.peekFirst();
                        //re-add to set of open queues just to make sure this
                        //instance is in the priority queue.  Order is not
                        //all messed up.
                        heads.add(mSet);
                        //we know the peek is not null so continue
                        //set the max score to be the max score of this queue.
                        headsMaxScore *= mSet.getMaxScore();
                    }
                }
              }
            }
          }
          return score ;
      }

      /**
     * @return the highest value we obtained by querying all of our must match
     * guys concurrently.
     */
    private RetVal<Value> getNextMustMatch(double threshold)
    {
          //TODO -- We see if we are still working with the same queue
          //When we switch away from the queue we kept this data
          RetVal<Value> retVal = null;
          //we removed all the sets as they had the same value, now we
          //recombine the sets with the next lowest value in their stores
          //until a must match set is exhausted (it is then in no queue)
          while (mSetIdToQueueByValue.size() == numReqSets && retVal==null)
          {
			  if (reqHeadsByValue != null) {

              // The set at the head of the current by-value queue supplies the candidate cv. If
              // the required sets' remaining maximum product is already below threshold, no
              // candidate can qualify and null is returned.
              MSet<Value> mSet = reqHeadsByValue.sets.peek();
              //no value left, or none can reach the threshold
              if (mSet == null || currentReqSetsMaxScore < threshold) return null;
              if (mSet != null) {
                Value cv = mSet.v;
                double score = 1.0;
                // Each round pushes a fresh node at the front of both lists, and sets that survive
                // the round are re-added to those nodes. Older nodes are unlinked once empty,
                // which keeps the sets checked this round apart from those still to check.
                MyPQueueObject<Value> newHeadByVal = new MyPQueueObject<Value>(false);

                //The set of queues have to be in a doubly linked list
                //first we do stuff to the previous
                reqHeadsByValue.prev = newHeadByVal;
                //not new.next points to the old
                newHeadByVal.next = reqHeadsByValue;

                //Change the reqHeadsByValue to be so
                reqHeadsByValue = newHeadByVal;

                //check to see if we have exceeded the max score
                //This will help us with early exit strategies
                double retSetsRemainingMaxScore = currentReqSetsMaxScore;
                MyPQueueObject<Value> newHead = new MyPQueueObject<Value>(true);
                //old head is the one with the least amount of elements
                //new head is the one with the most
                newHead.next = reqHeadsBySize;
                //we've set up the next pointer
                reqHeadsBySize.prev = newHead;
                // The walk starts at the old front of the by-size list. Its prev is always the new
                // node, so the unlinking below never meets a null prev.
                MyPQueueObject<Value> currPos = reqHeadsBySize;

                reqHeadsBySize = newHead;
                int numMisMatch = 0;
                //TODO Early exit strategy here too - using numreqsets
                while (score * retSetsRemainingMaxScore >= threshold && numMisMatch == 0 && currPos != null)
                {
                  // Within a node, the smallest set is polled first.
                  MSet<Value> cMSet = null;
                  //if we have not found out that there is no
                  //mismatch yet, then continue to process this level
                  //of the tree
                  while (numMisMatch == 0 && (cMSet = currPos.sets.poll()) != null) {
                    //now that we took it off of the poll() we don't want to make any more
                    //modifications to the 'value' PriorityQueue... and change the mapping
                    //to be the new queue

                    //Figure out which queue we need to adjust
                    MyPQueueObject<Value> cNode = mSetIdToQueueByValue.remove(cMSet.id);
                    //Removing the set from that queue
                    cNode.sets.remove(cMSet);

                    //Clean up that queue if that was the last set in it.
                    if(cNode.sets.isEmpty())
                    {
                        //the others queue this guy's
                        //couldn't be the new one, so there
                        //should be something to the future of
                        //this queue.
                        cNode.prev.next = cNode.next;
                        if(cNode.next != null)
                            cNode.next.prev = cNode.prev;
                    }

                    // The set's bound leaves both running products while it is checked and is
                    // multiplied back in only if the set is re-queued.
                    currentReqSetsMaxScore /= cMSet.getMaxScore();
                    retSetsRemainingMaxScore /= cMSet.getMaxScore();

                    //if cv.equals(cMSet) we are going to need the score from it
                    //in the future
                    if (cv.equals(cMSet.v)) {
                      score *= cMSet.getScore(cMSet.v);

                      cMSet.ss.first();

                      //Doing this so that we ignore the case
                      //where this was the last element and the pointer was moved past it
                      //previously
                      if((cMSet.v = cMSet.ss.peekFirst())!=null)
                      {
                          //As we are still valid we should re-add ourselves
                          //into the queues that are meant to hold us.
                          //TODO: This is probably a huge bottle neck!!!

                          //re-add the set to the must match structure
                          reqHeadsBySize.sets.add(cMSet);
                          reqHeadsByValue.sets.add(cMSet);

                          currentReqSetsMaxScore *= cMSet.getMaxScore();
                          mSetIdToQueueByValue.put(cMSet.id, reqHeadsByValue);
                      }

                    } else {

                      cMSet.ss.tail(cv);
                      //when this guy (or when 1 of them) is empty
                      cMSet.v = cMSet.ss.peekFirst();
                      // An exhausted set is neither re-queued nor mapped again, so the outer loop
                      // ends and null is returned.
                      if (cMSet.v == null) {
                        //That was the last one
                        numMisMatch++;
                        score *= 0.0;
                      } else if (cv.equals(cMSet.v)) { // found a match

                        score *= cMSet.getScore(cMSet.v);
                        cMSet.ss.first();
                        if((cMSet.v = cMSet.ss.peekFirst())!=null)
                        {
                            //As we are still valid we should re-add ourselves
                            //into the queues that are meant to hold us.
                            //TODO: This is probably a huge bottle neck!!!

                            //re-add the set to the must match structure
                            reqHeadsBySize.sets.add(cMSet);
                            reqHeadsByValue.sets.add(cMSet);

                            currentReqSetsMaxScore *= cMSet.getMaxScore();
                            mSetIdToQueueByValue.put(cMSet.id, reqHeadsByValue);
                        }


                      } else { // we missed a match.
                        // A mismatch zeroes score and ends this round. Sets already moved keep
                        // their new positions, and the next round starts from the head of the new
                        // by-value queue.
                        numMisMatch++;
                        score *= 0.0;

                        //do some magic to add the guy to the newHead queue
                        //that has more in it than the original
                        reqHeadsBySize.sets.add(cMSet);


                        //Don't have to worry about repetition as this only runs one per guy
                        reqHeadsByValue.sets.add(cMSet);
                        currentReqSetsMaxScore *= cMSet.getMaxScore();
                        mSetIdToQueueByValue.put(cMSet.id, reqHeadsByValue);
                      }
                    }
                  }
                  if(currPos.sets.isEmpty())
                  {
                    currPos.prev.next = currPos.next;
                    if(currPos.next != null)
                        currPos.next.prev = currPos.prev;
                  }

                  //This should be the sibling of currPos
                  currPos = currPos.next;
                }
                //only a full match at or above the threshold is returned
                if (numMisMatch == 0 && score >= threshold) {
                  retVal = new RetVal<Value>(cv,score);
                }
              }
        }
      }
      return retVal;
    }
  }

  /**
   * Node in one of the doubly linked lists of queues used by getNextMustMatch.
   */
  private static class MyPQueueObject<Value> {
    MyPQueueObject<Value> prev;
    MyPQueueObject<Value> next;
    PriorityQueue<MSet<Value>> sets;

    public MyPQueueObject(boolean bySize) {
      if (bySize) sets = new PriorityQueue<MSet<Value>>(11, new SizeSetComparator());
      else sets = new PriorityQueue<MSet<Value>>();
    }

    public MyPQueueObject(PriorityQueue<MSet<Value>> sets, MyPQueueObject<Value> prev, MyPQueueObject<Value> next) {
      this.prev = prev;
      this.next = next;
      this.sets = sets;
    }

    private class SizeSetComparator implements Comparator {

      public int compare(Object o1, Object o2)
      {
        // Set sizes are never negative, so the difference cannot overflow.
        return ((MSet) o1).ss.size()-((MSet) o2).ss.size();
      }

    }
  }
  /**
   * A container class that combines the element and its associated
   * SortedSet
   * @param <Value>
   */
  private static class MSet<Value> implements Comparable
  {
    /**
     * The value the set currently stands at. It is null for a set that was empty when built.
     */
    protected Value v;
    private GradedSet<Value> gs;
    private SortedSequence<Value> ss;
    private int id;
    private Comparator<Value> comp;
    private Comparator<? super Value> ssComp;
    private boolean isMustMatch;
    private double maxGrade;

    public MSet (SortedSet<Value> ss, int id)
    {
      this(ss, id, false);
    }

    /**
     * Plain and IRandom sets get a grade of 1 and a maximum of 1. A GradedSet keeps its own
     * must-match flag; otherwise only strict mode makes a set required.
     */
    public MSet (SortedSet<Value> ss, int id, boolean isStrict)
    {
      if (!ss.isEmpty()) v = ss.first();
      ssComp = ss.comparator();
      if (ss instanceof GradedSet) {
        gs = (GradedSet<Value>) ss;
        isMustMatch = gs.isMustMatch() || isStrict;
        maxGrade = gs.getMaxGrade();
        //TODO: This should always be a case of ss pointing to gs
        this.ss = gs.getSortedSequence();
      } else if (ss instanceof IRandom) {  //if modded properly, all elements should implement IRandom
        isMustMatch = isStrict;
        maxGrade = 1.0;
        this.ss = ((IRandom) ss).getSortedSequence();
      } else {
        isMustMatch = isStrict;
        maxGrade = 1.0;
        this.ss = new SortedSequenceWrapper<Value>(ss);
        //Should we turn this into a hashset which we wll toss away... would provide efficiency
        //gains at the sacrifice of some memory usage??  Could we extend so that we could provide
        //an actual set as opposed to a sorted sequence???
      }
      comp = new MSetComparator(isMustMatch);
      this.id = id;
    }

    public double getMaxScore()
    {
      return maxGrade;
    }

    public double getScore(Value v)
    {
      if (gs!=null) return gs.getGrade(v);
      return 1.0;
    }

    public int compareTo(Object that)
    {
      return comp.compare(v, ((MSet<Value>) that).v);
    }

    //Compare Value using either given comparator or natural Value order
    private int ssCompare(Value aV, Value aV1)
    {
      // Without a comparator, values must be Comparable.
      return ssComp == null ? ((Comparable) aV).compareTo(aV1) : ssComp.compare(aV, aV1);
    }

    /**
     * Required sets order values in reverse. Their queues therefore give the largest value first,
     * while the optional heads give the smallest.
     */
    private class MSetComparator
        implements Comparator
    {
      //Used to flip comparator when it affects the constraint on pointer
      private boolean isMustMatch;

      MSetComparator(boolean isMustMatch)
      {
        this.isMustMatch = isMustMatch;
      }

      public int compare(Object o1, Object o2)
      {
        if (isMustMatch)
          return ssCompare((Value) o1, (Value) o2) * -1;
        else
          return ssCompare((Value) o1, (Value) o2);
      }
    }

    public boolean equals(Object o)
    {
      // Equality is by id only, and PriorityQueue.remove in getNextMustMatch relies on it. The
      // argument must be an MSet.
      if (id == ((MSet) o).id) return true;
      return false;
    }

    public int hashCode()
    {
      return id;
    }
  }

  /**
   * Ordered by ascending score, so a PriorityQueue of RetVals keeps the lowest kept score at its
   * head.
   */
  private static class RetVal<Value> implements Comparable {
    private Value record;
    private double score;

    public RetVal(Value record, double score)
    {
      this.record = record;
      this.score = score;
    }

    public int compareTo(Object that)
    {
      double thatScore = ((RetVal<Value>) that).score;
      return thatScore == score ? 0 : score < thatScore ? -1 : 1;
    }
  }

  /**
   * Restricts each base set under its own read lock and returns a copy that computes a new top-k
   * over the restricted sets.
   */
  public SortedSet<Value> subSet(Value aValue, Value aValue1)
  {
    NSATopKQuery<Value> d = duplicate();
    ArrayList<SortedSet<Value>> includes = new ArrayList<SortedSet<Value>>();
    for (SortedSet<Value> include : baseSets) {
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

  public SortedSet<Value> headSet(Value aValue)
  {
    NSATopKQuery<Value> d = duplicate();
    ArrayList<SortedSet<Value>> includes = new ArrayList<SortedSet<Value>>();
    for (SortedSet<Value> include : baseSets) {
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

  public SortedSet<Value> tailSet(Value aValue)
  {
    NSATopKQuery<Value> d = duplicate();
    ArrayList<SortedSet<Value>> includes = new ArrayList<SortedSet<Value>>();
    for (SortedSet<Value> include : baseSets) {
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
      }
      return d;
  }

  public Value first()
  {
    // The first call of any of these accessors runs the computation, and the list is reused
    // afterwards. Concurrent first calls can each run it, and the last assignment wins.
    if (finalRetVals == null)
      finalRetVals = new NSAIteratorBuilder(baseSets,
                                            numReqVals,
                                            isStrict).getFinalRetVals();
    if (finalRetVals != null && !finalRetVals.isEmpty()) {
      // Index 0 holds the highest score. first and last follow score order, not comparator order.
      return finalRetVals.get(0) ;
    }
    throw new NoSuchElementException();
  }

  public Value last()
  {
    if (finalRetVals == null)
      finalRetVals = new NSAIteratorBuilder(baseSets,
                                            numReqVals,
                                            isStrict).getFinalRetVals();
    if (finalRetVals != null && !finalRetVals.isEmpty()) {
      return finalRetVals.get(finalRetVals.size()-1) ;
    }
    throw new NoSuchElementException();
  }

  public Comparator<? super Value> comparator()
  {
    // Null when there are no base sets.
    return baseSets.isEmpty() ? null : baseSets.get(0).comparator();
  }

  public int size()
  {
    if (finalRetVals == null)
      finalRetVals = new NSAIteratorBuilder(baseSets,
                                            numReqVals,
                                            isStrict).getFinalRetVals();
    if (finalRetVals != null) {
      // At most numReqVals when that value is positive.
      return finalRetVals.size() ;
    }
    return 0 ;
  }

  public boolean isEmpty()
  {
    if (finalRetVals == null)
      finalRetVals = new NSAIteratorBuilder(baseSets,
                                            numReqVals,
                                            isStrict).getFinalRetVals();
    if (finalRetVals != null && !finalRetVals.isEmpty()) {
      return false ;
    }
    return true ;
  }

  public boolean contains(Object o)
  {
    if (finalRetVals == null)
      finalRetVals = new NSAIteratorBuilder(baseSets,
                                            numReqVals,
                                            isStrict).getFinalRetVals();
    if (finalRetVals != null) {
      return finalRetVals.contains(o);
    }
    return false ;
  }

  public Iterator<Value> iterator()
  {
    if (finalRetVals == null)
      finalRetVals = new NSAIteratorBuilder(baseSets,
                                            numReqVals,
                                            isStrict).getFinalRetVals();
    if (finalRetVals != null) {
      return finalRetVals.iterator();
    }
    return null;
  }

  public Object[] toArray()
  {
    log.warn("toArray operator called on setIntersector"); 
    if (finalRetVals == null) 
      finalRetVals = new NSAIteratorBuilder(baseSets,numReqVals,isStrict).getFinalRetVals();
    if (finalRetVals != null) {
      return finalRetVals.toArray() ;
    }
    return null ;
  }
 
  public <T> T[] toArray(T[] aTs)
  {
    log.warn("toArray operator called on setIntersector"); 
    if (finalRetVals == null)
      finalRetVals = new NSAIteratorBuilder(baseSets,
                                            numReqVals,
                                            isStrict).getFinalRetVals();
    if (finalRetVals != null) {
      return finalRetVals.toArray(aTs) ;
    }
    return null ;
  }
  

  public boolean add(Value aValue)
  {
    throw new UnsupportedOperationException();
  }

  public boolean remove(Object o)
  {
    throw new UnsupportedOperationException();
  }

  public boolean containsAll(Collection<?> aObjects)
  {
    throw new UnsupportedOperationException();
  }

  public boolean addAll(Collection<? extends Value> aValues)
  {
    throw new UnsupportedOperationException();
  }

  public boolean retainAll(Collection<?> aObjects)
  {
    throw new UnsupportedOperationException();
  }

  public boolean removeAll(Collection<?> aObjects)
  {
    throw new UnsupportedOperationException();
  }

  public void clear()
  {
    throw new UnsupportedOperationException();
  }

}
