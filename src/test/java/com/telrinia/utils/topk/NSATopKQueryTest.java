package com.telrinia.utils.topk;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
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

        Graded(Object... wordsAndGrades) {
            super(new SortedArraySet<String>());
            for (int i = 0; i < wordsAndGrades.length; i += 2) {
                add((String) wordsAndGrades[i]);
                grades.put((String) wordsAndGrades[i], ((Number) wordsAndGrades[i + 1]).doubleValue());
            }
        }

        public double getGrade(String element) {
            Double g = grades.get(element);
            return g == null ? 1.0 : g;
        }

        public double getMaxGrade() {
            double max = 1.0;
            for (double g : grades.values()) max = Math.max(max, g);
            return max;
        }

        public boolean isMustMatch() {
            return false;
        }
    }

    /** Scores a word by the product of its grades; the result keeps the word with its score. */
    static class Query extends NSATopKQuery<String> {
        Query(List<SortedSet<String>> sets, int k) {
            this(sets, k, false);
        }

        Query(List<SortedSet<String>> sets, int k, boolean strict) {
            super(sets, k, strict);
        }

        protected double modifyScore(String record) {
            return 1.0;
        }

        protected double getMaxScoreModification() {
            return 1.0;
        }

        protected String associateScore(String record, Double score) {
            return record + "=" + score.intValue();
        }

        public NSATopKQuery<String> clone() {
            return new Query(new ArrayList<SortedSet<String>>(), 0);
        }
    }

    static List<SortedSet<String>> sets(SortedSet<?>... sets) {
        List<SortedSet<String>> out = new ArrayList<SortedSet<String>>();
        for (SortedSet<?> s : sets) out.add((SortedSet<String>) s);
        return out;
    }

    static List<String> results(NSATopKQuery<String> q) {
        List<String> out = new ArrayList<String>();
        for (String s : q) out.add(s);
        return out;
    }

    @Test
    public void topKOverGradedSets() {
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
        assertEquals(Arrays.asList("berry=10", "cherry=6", "fig=3", "apple=2", "date=1"), results(new Query(sets(a, c), 20)));
    }

    @Test
    public void anEmptySetAddsNothing() {
        Graded a = new Graded("apple", 2, "berry", 5);
        Graded c = new Graded("berry", 2, "fig", 3);
        assertEquals(Arrays.asList("berry=10", "fig=3"), results(new Query(sets(a, new Graded(), c), 2)));
        assertTrue(new Query(sets(new Graded()), 2).isEmpty());
    }
}
