/*
 * Checks AbstractIndex through a minimal subclass that keys each word by its first letter. Values
 * come back as sorted sets by single key, by list of keys or by key range, along with counts,
 * sorted keys, deletion and clearing.
 */
package com.telrinia.utils.index;

import static org.junit.Assert.*;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.junit.Test;

public class AbstractIndexTest {

    /** Indexes words by their first letter. */
    static class FirstLetterIndex extends AbstractIndex<String, String, Character, String> {
        public String getType() {
            return "first letter";
        }

        /**
         * One entry per word, keyed by its first character; an empty word would make charAt throw.
         */
        public List<Map.Entry<Character, String>> getEntries(String aWord) {
            List<Map.Entry<Character, String>> entries = new ArrayList<Map.Entry<Character, String>>();
            entries.add(new AbstractMap.SimpleEntry<Character, String>(aWord.charAt(0), aWord));
            return entries;
        }
    }

    static List<String> list(SortedSet<String> set) {
        return new ArrayList<String>(set);
    }

    @Test
    public void indexesAndLooksUpValues() {
        FirstLetterIndex index = new FirstLetterIndex();
        index.add(new ArrayList<String>(Arrays.asList("banana", "apple", "cherry", "avocado", "blueberry")));
        // put adds one value under a key directly, without going through getEntries.
        index.put('d', "date");

        assertEquals(Arrays.asList("apple", "avocado"), list(index.get('a')));
        // A key with no values gives null, not an empty set.
        assertNull(index.get('z'));
        assertEquals(Arrays.asList("apple", "avocado", "banana", "blueberry"),
                list(index.get(Arrays.asList('b', 'a'))));
        // The range includes b and excludes d, so date is not returned and the count is 3.
        assertEquals(Arrays.asList("banana", "blueberry", "cherry"), list(index.get('b', 'd')));
        assertEquals(3, index.getCount('b', 'd'));
        assertEquals(2, index.getCount('a'));
        assertEquals(Arrays.asList('a', 'b', 'c', 'd'), new ArrayList<Character>(index.getKeys()));
        index.put('c', "banana");
        // banana is already under b, so adding it under c does not grow the union: banana,
        // blueberry, cherry.
        assertEquals(3, index.get(Arrays.asList('b', 'c')).size());

        index.delete(new ArrayList<String>(Arrays.asList("apple")));
        // delete runs the words through getEntries, so apple leaves key a only.
        assertEquals(Arrays.asList("avocado"), list(index.get('a')));
        index.clear();
        assertTrue(index.getKeys().isEmpty());
    }
}
