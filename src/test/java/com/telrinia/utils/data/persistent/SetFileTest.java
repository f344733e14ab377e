/*
 * Tests set files, which keep records sorted in small blocks with a block index and, unless
 * disabled, an a0.dict dictionary file. A batch is written, reopened and read sorted, then a
 * second batch adds a second block file. Merging turns the two block files into one, and the test
 * walks its block index. Custom comparators are tried with and without the dictionary. A plain
 * dictionary is checked after removal and reopening. An 8-byte record in 40-byte blocks puts block
 * boundaries at known keys, so the head and tail views of sets and bags can be checked at their
 * bounds, including a file with more blocks than the in-memory index holds.
 */
package com.telrinia.utils.data.persistent;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.telrinia.utils.dictionary.IDictionary;

public class SetFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static List<Item> list(Iterable<Item> items) {
        List<Item> out = new ArrayList<Item>();
        for (Item i : items) out.add(i);
        return out;
    }

    /**
     * Closes both the writer and the set file before returning. 7919 and 1000 share no factor, so
     * any range of i below 1000 gives distinct names; for example, 0 to 800 yields 800 distinct
     * items.
     */
    static void write(SetFile<Item> sf, int from, int to) throws Exception {
        Writer<Item> w = sf.getWriter();
        for (int i = from; i < to; i++) {
            w.append(new Item("k" + (i * 7919 % 1000), i % 10));
        }
        w.close();
        sf.close();
    }

    static void assertSorted(List<Item> items, java.util.Comparator<Item> c) {
        for (int i = 1; i < items.size(); i++) {
            // A null comparator means natural order. The strict check also rules out duplicates.
            int cmp = c == null ? items.get(i - 1).compareTo(items.get(i)) : c.compare(items.get(i - 1), items.get(i));
            assertTrue(items.get(i - 1) + " before " + items.get(i), cmp < 0);
        }
    }

    @Test
    public void writesReopensAppendsAndFindsBlocks() throws Exception {
        File dir = new File(tmp.getRoot(), "set");
        URI uri = dir.toURI();
        // A block size of 512 bytes is small enough that 500 items span several blocks, which the
        // index check further down relies on.
        write(new SetFile<Item>(uri, null, 512), 0, 500);

        SetFile<Item> reopened = new SetFile<Item>(uri);
        List<Item> items = list(reopened.open());
        assertEquals(500, items.size());
        assertSorted(items, null);
        assertTrue(new File(dir, "a0.dict").exists());
        reopened.close();

        // a second batch lands in a second block file; the set reads both as one
        write(new SetFile<Item>(uri, null, 512), 500, 800);
        SetFile<Item> both = new SetFile<Item>(uri, null, 512);
        SortedSet<Item> set = both.open();
        items = list(set);
        assertEquals(800, items.size());
        assertSorted(items, null);
        // Item 650 comes from the second batch: 650*7919 = 5147350, which gives k350, and 650 mod
        // 10 gives number 0, so the lookup is k350:0.
        assertTrue(set.contains(new Item("k" + (650 * 7919 % 1000), 0)));
        assertEquals(2, both.blockFiles.size());
        both.close();
        // Merging after close joins the two block files into one and keeps the same 800 items in
        // the same order.
        both.merge();
        assertEquals(1, both.blockFiles.size());
        assertEquals(items, list(both.open()));

        // each block of the data file is found through the block index
        BlockIndex<Item> index = both.blockFiles.get(0).getBlockIndex();
        assertTrue(index.size() > 1);
        int count = 0;
        Item previousLast = null;
        for (BlockRecord<Item> block : index) {
            // Within a block the first record is at most the last, and the previous block's last
            // record lies strictly below the next block's first, so blocks never overlap. The
            // record counts must sum to 800.
            assertTrue(block.getFirst().compareTo(block.getLast()) <= 0);
            if (previousLast != null) assertTrue(previousLast.compareTo(block.getFirst()) < 0);
            previousLast = block.getLast();
            count += block.getRecordCount();
        }
        assertEquals(800, count);
        both.close();

        try {
            // The writer of a set file rejects range removal with UnsupportedOperationException.
            new SetFile<Item>(uri).getWriter().remove(items.get(0), null);
            fail("a set file does not remove ranges");
        } catch (UnsupportedOperationException expected) {
        }

        // a record that fits a block's 65536 bytes but not what its header leaves
        char[] name = new char[65526];
        java.util.Arrays.fill(name, 'n');
        Writer<Item> w = new SetFile<Item>(new File(tmp.getRoot(), "big").toURI(), null, true).getWriter();
        w.append(new Item(new String(name), 1));
        try {
            w.close();
            fail("the record fits no block");
        } catch (IOException expected) {
        }
    }

    @Test
    public void ordersByComparatorWithAndWithoutDictionary() throws Exception {
        for (boolean disableDict : new boolean[] {false, true}) {
            File dir = new File(tmp.getRoot(), "bynumber" + disableDict);
            write(new SetFile<Item>(dir.toURI(), Item.BY_NUMBER, disableDict), 0, 300);
            SetFile<Item> sf = new SetFile<Item>(dir.toURI(), Item.BY_NUMBER, disableDict);
            List<Item> items = list(sf.open());
            assertEquals(300, items.size());
            assertSorted(items, Item.BY_NUMBER);
            // BY_NUMBER puts number-0 items first and number-9 items last, and the distinct names
            // break every tie.
            assertEquals(0, items.get(0).number);
            assertEquals(9, items.get(299).number);
            assertEquals(!disableDict, new File(dir, "a0.dict").exists());
            sf.close();
        }
    }

    @Test
    public void persistentDictionarySavedAndReopened() throws Exception {
        IFile file = FileManager.getInstance().createFile(new File(tmp.getRoot(), "dict").getPath());
        PersistentDictionary<String> dict = PersistentDictionary.open(file);
        assertEquals(Integer.valueOf(0), dict.getId("zero"));
        assertEquals(Integer.valueOf(1), dict.getId("one"));
        assertEquals(Integer.valueOf(0), dict.getId("zero"));
        // The plain dictionary gives a suggested string an id on its second suggestion.
        assertEquals(Integer.valueOf(-1), dict.suggestId("two"));
        assertEquals(Integer.valueOf(2), dict.suggestId("two"));
        // After removal and reopening, id 1 maps to null and lookupId for one returns -1. The
        // freed id is not reused: two keeps id 2.
        dict.remove("one");
        dict.close();

        IDictionary<String> reopened = PersistentDictionary.open(file);
        assertEquals("zero", reopened.getValue(0));
        assertNull(reopened.getValue(1));
        assertEquals("two", reopened.getValue(2));
        assertEquals(Integer.valueOf(2), reopened.lookupId("two"));
        assertEquals(Integer.valueOf(-1), reopened.lookupId("one"));
        assertEquals(3, reopened.maxId());
    }

    /** A record of a key and an id: 8 bytes, so that a block of 40 bytes holds 4 records. */
    public static class Rec implements java.io.Externalizable, Comparable<Rec> {
        /**
         * Each field is written with writeInt, so a record takes 8 bytes.
         */
        int key, id;

        public Rec() {
        }

        Rec(int key, int id) {
            this.key = key;
            this.id = id;
        }

        public int compareTo(Rec o) {
            return key != o.key ? Integer.compare(key, o.key) : Integer.compare(id, o.id);
        }

        public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
            out.writeInt(key);
            out.writeInt(id);
        }

        public void readExternal(java.io.ObjectInput in) throws java.io.IOException {
            key = in.readInt();
            id = in.readInt();
        }
    }

    /**
     * Compares keys only, so bag records with the same key but different ids form one group.
     */
    static final java.util.Comparator<Rec> BY_KEY = new java.util.Comparator<Rec>() {
        public int compare(Rec a, Rec b) {
            return Integer.compare(a.key, b.key);
        }
    };

    static Rec r(int key) {
        return new Rec(key, 0);
    }

    static List<Integer> keys(Iterable<Rec> records) {
        List<Integer> out = new ArrayList<Integer>();
        for (Rec r : records) out.add(r.key);
        return out;
    }

    /**
     * Builds a bag of Rec records in 40-byte blocks, with ids taken from write position. It then
     * opens a new BagFile so that reads go through the stored blocks.
     */
    com.telrinia.utils.data.SortedBag<Rec> bag(String name, int... keys) throws Exception {
        URI uri = new File(tmp.getRoot(), name).toURI();
        BagFile<Rec> bf = new BagFile<Rec>(uri, BY_KEY, 40);
        Writer<Rec> w = bf.getWriter();
        for (int i = 0; i < keys.length; i++) w.append(new Rec(keys[i], i));
        w.close();
        bf.close();
        return new BagFile<Rec>(uri, BY_KEY, 40).open();
    }

    @Test
    public void viewsEndAtTheirBounds() throws Exception {
        URI uri = new File(tmp.getRoot(), "eight").toURI();
        SetFile<Rec> sf = new SetFile<Rec>(uri, null, 40);
        Writer<Rec> w = sf.getWriter();
        // Eight records at four per block fill exactly two blocks: keys 0 to 3 and keys 4 to 7.
        for (int i = 0; i < 8; i++) w.append(r(i));
        w.close();
        sf.close();
        SortedSet<Rec> set = new SetFile<Rec>(uri, null, 40).open();
        // The bounds act as from 5 inclusive up to 6 exclusive, so only key 5 remains.
        assertEquals(java.util.Arrays.asList(5), keys(set.headSet(r(6)).tailSet(r(5))));
        assertEquals(1, set.headSet(r(6)).tailSet(r(5)).size());
        assertFalse(set.headSet(r(5)).contains(r(6)));

        com.telrinia.utils.data.SortedBag<Rec> bag = bag("bag", 0, 1, 2, 3, 4, 5, 6, 7);
        assertEquals(java.util.Arrays.asList(0, 1, 2, 3, 4, 5, 6), keys(bag.headBag(r(7))));
        assertEquals(java.util.Arrays.asList(5), keys(bag.headBag(r(6)).tailBag(r(5))));
        // headBag(5) holds keys 0 to 4. The next key after 4 lies outside the view, so next
        // returns null. prev(7) still returns 4, the last key in the view.
        assertNull(bag.headBag(r(5)).next(r(4)));
        assertEquals(4, bag.headBag(r(5)).prev(r(7)).key);
        assertFalse(bag.headBag(r(5)).contains(r(6)));
        assertEquals(0, bag.headBag(r(5)).getCount(r(6)));
        // a bound past the view's last record leaves an empty view
        assertTrue(set.headSet(r(6)).tailSet(r(7)).isEmpty());
        com.telrinia.utils.data.SortedBag<Rec> none = bag.headBag(r(6)).tailBag(r(7));
        assertTrue(none.isEmpty());
        assertNull(none.next(r(0)));

        // Thirteen records at four per block give 0,0,0,0 | 1,1,1,3 | 3,3,3,3 | 5. The 3 group
        // starts mid-block, so headBag(3) has to stop inside the second block.
        com.telrinia.utils.data.SortedBag<Rec> spanning = bag("spanning", 0, 0, 0, 0, 1, 1, 1, 3, 3, 3, 3, 3, 5);
        assertEquals(java.util.Arrays.asList(0, 0, 0, 0, 1, 1, 1), keys(spanning.headBag(r(3))));
        // Key 2 is absent, so prev returns the largest key below it, 1.
        assertEquals(1, spanning.prev(r(2)).key);

        // more blocks than the in-memory index holds: the index becomes a folder
        SetFile<Rec> large = new SetFile<Rec>(new File(tmp.getRoot(), "large").toURI(), null, 40);
        w = large.getWriter();
        // 65540 records at four per block make 16385 blocks.
        for (int i = 0; i < 65540; i++) w.append(r(i));
        w.close();
        assertEquals(65540, large.open().size());
    }
}
