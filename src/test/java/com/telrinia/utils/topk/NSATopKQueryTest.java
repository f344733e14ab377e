/*
 * Checks the NSATopKQuery top-k search over graded sorted sets of words. The expected scores are
 * the product of a word's grades in the sets that hold it, times a per-word modification. Graded
 * pairs a SortedArraySet with a grade table and a must-match flag. Query supplies the
 * modification, its upper bound and the "word=score" format, and results collects what the query
 * iterates. Cases cover plain top-k, strict mode, must-match sets, empty sets, a k of zero or
 * above the match count, modified scores, and an alpha below one that cuts sorted accesses.
 */
package com.telrinia.utils.topk;

import static org.junit.Assert.*;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.junit.Test;

import com.telrinia.utils.data.GradedSetWrapper;
import com.telrinia.utils.data.SortedArraySet;

public class NSATopKQueryTest {

    /** A set of words, each with a grade. */
    static class Graded extends GradedSetWrapper<String> {
        final Map<String, Double> grades = new HashMap<String, Double>();
        boolean mustMatch;

        /**
         * Takes alternating word and grade arguments; grades can be any Number and are stored as
         * doubles.
         */
        Graded(Object... wordsAndGrades) {
            super(new SortedArraySet<String>());
            for (int i = 0; i < wordsAndGrades.length; i += 2) {
                add((String) wordsAndGrades[i]);
                grades.put((String) wordsAndGrades[i], ((Number) wordsAndGrades[i + 1]).doubleValue());
            }
        }

        /**
         * A word with no entry is graded 1.0.
         */
        public double getGrade(String element) {
            Double g = grades.get(element);
            return g == null ? 1.0 : g;
        }

        public double getMaxGrade() {
            // Starts at 1.0, so the reported maximum is never below one even when every grade is.
            double max = 1.0;
            for (double g : grades.values()) max = Math.max(max, g);
            return max;
        }

        public boolean isMustMatch() {
            return mustMatch;
        }

        Graded mustMatch() {
            mustMatch = true;
            return this;
        }
    }

    /** Scores a word by the product of its grades; the result keeps the word with its score. */
    static class Query extends NSATopKQuery<String> {
        final Map<String, Double> modifications = new HashMap<String, Double>();

        Query(List<SortedSet<String>> sets, int k) {
            this(sets, k, false);
        }

        Query(List<SortedSet<String>> sets, int k, boolean strict) {
            super(sets, k, strict);
        }

        Query(List<SortedSet<String>> sets, int k, double alpha) {
            super(sets, k, false, alpha);
        }

        /**
         * A word with no modification keeps its score (factor 1.0).
         */
        protected double modifyScore(String record) {
            Double m = modifications.get(record);
            return m == null ? 1.0 : m;
        }

        /**
         * Starts at 1.0, so the bound covers every unmodified word; 4.0 in the "up" case raises
         * it.
         */
        protected double getMaxScoreModification() {
            double max = 1.0;
            for (double m : modifications.values()) max = Math.max(max, m);
            return max;
        }

        protected String associateScore(String record, Double score) {
            // Writes at most two decimals with no trailing zeros: 24.0 prints "24" and 3.75 prints
            // "3.75".
            return record + "=" + new DecimalFormat("0.##").format(score);
        }

        public NSATopKQuery<String> clone() {
            return new Query(new ArrayList<SortedSet<String>>(), 0);
        }
    }

    /**
     * The unchecked cast lets Graded sets, typed SortedSet<?>, pass as the List<SortedSet<String>>
     * the query takes.
     */
    static List<SortedSet<String>> sets(SortedSet<?>... sets) {
        List<SortedSet<String>> out = new ArrayList<SortedSet<String>>();
        for (SortedSet<?> s : sets) out.add((SortedSet<String>) s);
        return out;
    }

    /**
     * Iterates the query itself, so the list order is the ranked order the assertions compare.
     */
    static List<String> results(NSATopKQuery<String> q) {
        List<String> out = new ArrayList<String>();
        for (String s : q) out.add(s);
        return out;
    }

    @Test
    public void topKOverGradedSets() {
        // cherry is 3·4·2 = 24, berry 5·2 = 10 (absent from b), elder 9 and apple 2·4 = 8. The top
        // three are cherry, berry and elder.
        Graded a = new Graded("apple", 2, "berry", 5, "cherry", 3, "date", 1);
        Graded b = new Graded("apple", 4, "cherry", 4, "elder", 9);
        Graded c = new Graded("berry", 2, "cherry", 2, "fig", 3);
        Query top3 = new Query(sets(a, b, c), 3);
        assertEquals(Arrays.asList("cherry=24", "berry=10", "elder=9"), results(top3));
        assertEquals("cherry=24", top3.first());
        assertEquals("elder=9", top3.last());
        assertEquals(3, top3.size());
        // strict: only the values in every set
        assertEquals(Arrays.asList("cherry=24"), results(new Query(sets(a, b, c), 3, true)));
    }

    @Test
    public void kLargerThanTheMatchesReturnsThemAll() {
        Graded a = new Graded("apple", 2, "berry", 5, "cherry", 3, "date", 1);
        Graded c = new Graded("berry", 2, "cherry", 2, "fig", 3);
        // berry is 5·2 = 10 and cherry 3·2 = 6; fig, apple and date keep their single grades. All
        // five appear whether k is 20 or 0.
        assertEquals(Arrays.asList("berry=10", "cherry=6", "fig=3", "apple=2", "date=1"), results(new Query(sets(a, c), 20)));
        // no count given (zero): every value
        assertEquals(Arrays.asList("berry=10", "cherry=6", "fig=3", "apple=2", "date=1"), results(new Query(sets(a, c), 0)));
    }

    @Test
    public void anEmptySetAddsNothing() {
        Graded a = new Graded("apple", 2, "berry", 5);
        Graded c = new Graded("berry", 2, "fig", 3);
        // The empty middle set neither removes nor scales words: berry stays 5·2 = 10 and fig 3.
        assertEquals(Arrays.asList("berry=10", "fig=3"), results(new Query(sets(a, new Graded(), c), 2)));
        assertTrue(new Query(sets(new Graded()), 2).isEmpty());
    }

    /**
     * The timeout makes a search that never ends on an empty required set fail instead of hanging.
     */
    @Test(timeout = 10000)
    public void anEmptyRequiredSetGivesNoResults() {
        Graded a = new Graded("ant", 3, "bee", 2, "cat", 5);
        Graded b = new Graded("bee", 4, "cat", 3);
        assertTrue(results(new Query(sets(a, new Graded(), b), 3, true)).isEmpty());
        assertTrue(results(new Query(sets(new Graded()), 3, true)).isEmpty());
        assertTrue(results(new Query(sets(a, b, new Graded().mustMatch()), 3)).isEmpty());
    }

    static Graded s1() {
        return new Graded("ant", 3, "bee", 2, "cat", 5, "dog", 1, "eel", 2);
    }

    static Graded s2() {
        return new Graded("bee", 4, "cat", 3, "fox", 7, "gnu", 2.5);
    }

    @Test(timeout = 10000)
    public void mustMatchSetWithOptionalSets() {
        // Only words in m can appear. cat is 3·5·3 = 45, bee 2·2·4 = 16, fox 2·7 = 14 (absent from
        // s1) and dog 4·1 = 4. k is 5, but only four words qualify.
        Graded m = new Graded("bee", 2, "cat", 3, "dog", 4, "fox", 2).mustMatch();
        assertEquals(Arrays.asList("cat=45", "bee=16", "fox=14", "dog=4"), results(new Query(sets(m, s1(), s2()), 5)));
        assertEquals(Arrays.asList("cat=45", "bee=16"), results(new Query(sets(m, s1(), s2()), 2)));
    }

    @Test(timeout = 10000)
    public void strictModeEndsAndModifiesScores() {
        Graded a = new Graded("ant", 1, "bee", 1, "cat", 1);
        Graded b = new Graded("bee", 1, "cat", 1, "dog", 1);
        // bee and cat both score 1, and the tied order isn't fixed, so the list is sorted before
        // comparing.
        List<String> ties = results(new Query(sets(a, b), 5, true));
        Collections.sort(ties);
        assertEquals(Arrays.asList("bee=1", "cat=1"), ties);

        Query modified = new Query(sets(s1(), s2()), 5, true);
        modified.modifications.put("cat", 0.25);
        // Only bee and cat are in both sets: bee is 2·4 = 8 and cat 5·3·0.25 = 3.75.
        assertEquals(Arrays.asList("bee=8", "cat=3.75"), results(modified));
    }

    @Test
    public void modifiedScoresOnOptionalSets() {
        Query down = new Query(sets(new Graded("ant", 5, "cat", 2, "gnu", 6, "hen", 9)), 1);
        down.modifications.put("cat", 0.25);
        // cat drops to 2·0.25 = 0.5 and hen's 9 ranks first.
        assertEquals(Arrays.asList("hen=9"), results(down));
        Query up = new Query(sets(new Graded("ant", 3, "bee", 2, "cat", 1, "dog", 2)), 1);
        up.modifications.put("cat", 4.0);
        // cat rises from 1 to 1·4 = 4, above ant's 3.
        assertEquals(Arrays.asList("cat=4"), results(up));
    }

    @Test
    public void alphaBelowOneStopsEarlier() {
        Query exact = new Query(sets(s1(), s2()), 1, 1.0);
        // Both queries answer the same top-1 request and differ only in alpha.
        Query approximate = new Query(sets(s1(), s2()), 1, 0.2);
        assertEquals(Arrays.asList("cat=15"), results(exact));
        results(approximate);
        // Only the exact result is checked; the approximate query must have done fewer sorted
        // accesses.
        assertTrue(approximate.getSortedAccesses() < exact.getSortedAccesses());
    }
}
