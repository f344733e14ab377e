/*
 * Tests two file-backed bags that share one comparator on names only. The first test writes
 * records out of order to a bag file, reopens it, and checks that records come back sorted and
 * grouped by name, with per-group counts. The second test writes counted records to an aggregating
 * bag file and checks that records with equal names come back as one record with the counts
 * summed. Each test writes through the file's writer and closes it before opening the file to
 * read.
 */
package com.telrinia.utils.data.persistent;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.telrinia.utils.data.SortedBag;

public class BagFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Compares names only, so apple:1 and apple:3 count as the same key; grouping and aggregation
     * both depend on this.
     */
    static final Comparator<Item> BY_NAME = new Comparator<Item>() {
        public int compare(Item a, Item b) {
            return a.name.compareTo(b.name);
        }
    };

    @Test
    public void bagFileKeepsRepeatedKeysAsGroups() throws Exception {
        URI uri = new File(tmp.getRoot(), "bag").toURI();
        BagFile<Item> bf = new BagFile<Item>(uri, BY_NAME);
        Writer<Item> w = bf.getWriter();
        // Six records with three distinct names: apple three times, pear twice and fig once. The
        // expected groups are therefore apple=3, fig=1 and pear=2, in name order.
        String[] names = {"pear", "apple", "fig", "apple", "pear", "apple"};
        for (int i = 0; i < names.length; i++) w.append(new Item(names[i], i));
        w.close();
        bf.close();

        SortedBag<Item> bag = new BagFile<Item>(uri, BY_NAME).open();
        assertEquals(6, bag.size());
        List<String> groups = new ArrayList<String>();
        // Each group walks the records that share one key, and the inner loop checks every
        // record's name against that key.
        Iterator<SortedBag.Group<Item>> it = bag.groupBy(null);
        while (it.hasNext()) {
            SortedBag.Group<Item> g = it.next();
            int n = 0;
            while (g.hasNext()) {
                assertEquals(g.key().name, g.next().name);
                n++;
            }
            // Puts the number of records walked next to getCount for the same key, so the assert
            // checks that the two agree.
            groups.add(g.key().name + "=" + n + "/" + bag.getCount(g.key()));
        }
        assertEquals(java.util.Arrays.asList("apple=3/3", "fig=1/1", "pear=2/2"), groups);
        assertEquals("apple", bag.first().name);
        assertEquals("pear", bag.last().name);
        // A key that is absent from the bag counts as zero.
        assertEquals(0, bag.getCount(new Item("plum", 0)));
    }

    @Test
    public void aggrBagFileAggregatesEqualKeys() throws Exception {
        URI uri = new File(tmp.getRoot(), "aggr").toURI();
        AggrBagFile<Item> af = new AggrBagFile<Item>(uri, BY_NAME);
        Writer<AggrRecord<Item>> w = af.getWriter();
        w.append(new AggrRecord<Item>(new Item("pear", 1)));
        // Counts add up: apple is 5 plus 1 from the one-argument record, giving 6, and pear is 1
        // plus 2, giving 3.
        w.append(new AggrRecord<Item>(new Item("apple", 2), 5));
        w.append(new AggrRecord<Item>(new Item("pear", 3), 2));
        w.append(new AggrRecord<Item>(new Item("apple", 4)));
        w.close();

        List<String> out = new ArrayList<String>();
        for (AggrRecord<Item> r : af.open()) out.add(r.getRecord().name + "=" + r.getCount());
        assertEquals(java.util.Arrays.asList("apple=6", "pear=3"), out);
        af.close();
    }
}
