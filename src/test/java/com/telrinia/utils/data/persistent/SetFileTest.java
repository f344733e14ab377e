package com.telrinia.utils.data.persistent;

import static org.junit.Assert.*;

import java.io.File;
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
            int cmp = c == null ? items.get(i - 1).compareTo(items.get(i)) : c.compare(items.get(i - 1), items.get(i));
            assertTrue(items.get(i - 1) + " before " + items.get(i), cmp < 0);
        }
    }

    @Test
    public void writesReopensAppendsAndFindsBlocks() throws Exception {
        File dir = new File(tmp.getRoot(), "set");
        URI uri = dir.toURI();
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
        assertTrue(set.contains(new Item("k" + (650 * 7919 % 1000), 0)));
        assertEquals(2, both.blockFiles.size());
        both.close();
        both.merge();
        assertEquals(1, both.blockFiles.size());
        assertEquals(items, list(both.open()));

        // each block of the data file is found through the block index
        BlockIndex<Item> index = both.blockFiles.get(0).getBlockIndex();
        assertTrue(index.size() > 1);
        int count = 0;
        Item previousLast = null;
        for (BlockRecord<Item> block : index) {
            assertTrue(block.getFirst().compareTo(block.getLast()) <= 0);
            if (previousLast != null) assertTrue(previousLast.compareTo(block.getFirst()) < 0);
            previousLast = block.getLast();
            count += block.getRecordCount();
        }
        assertEquals(800, count);
        both.close();

        try {
            new SetFile<Item>(uri).getWriter().remove(items.get(0), null);
            fail("a set file does not remove ranges");
        } catch (UnsupportedOperationException expected) {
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
        assertEquals(Integer.valueOf(-1), dict.suggestId("two"));
        assertEquals(Integer.valueOf(2), dict.suggestId("two"));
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
}
