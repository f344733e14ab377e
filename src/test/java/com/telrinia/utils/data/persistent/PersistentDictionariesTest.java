/*
 * Tests the dictionaries that map strings to integer ids and keep them in files, then a block
 * index, then the low-level block streams. Each dictionary test assigns ids, closes the
 * dictionary, reopens it from the same file and checks that ids, values and maxId survive.
 * Suggested strings receive an id only after being suggested more than once. The last test checks
 * the 65535-byte string limit of the stream writers, truncation in the string deflater, and reads
 * at the end of a buffer.
 */
package com.telrinia.utils.data.persistent;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UTFDataFormatException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.telrinia.utils.data.persistent.fs.LocalFile;


public class PersistentDictionariesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Resolves a name under the temporary folder to an IFile through the shared FileManager.
     */
    IFile file(String name) {
        return FileManager.getInstance().createFile(new File(tmp.getRoot(), name).getPath());
    }

    @Test
    public void pssDictionaryKeepsIdsAcrossReopen() throws Exception {
        IFile dir = file("pss");
        PSSDictionary dict = PSSDictionary.open(dir);
        // Ids start at 0 in order of first getId, and asking again for a known string returns its
        // existing id.
        assertEquals(Integer.valueOf(0), dict.getId("apple"));
        assertEquals(Integer.valueOf(1), dict.getId("banana"));
        assertEquals(Integer.valueOf(0), dict.getId("apple"));
        // a suggested term gets an id only once it has been seen often enough
        assertEquals(Integer.valueOf(-1), dict.suggestId("cherry"));
        assertEquals(Integer.valueOf(-1), dict.suggestId("cherry"));
        assertEquals(Integer.valueOf(-1), dict.suggestId("cherry"));
        assertEquals(Integer.valueOf(2), dict.suggestId("cherry"));
        // lookupId only reads, so date is not added here; after reopening, getId gives it the next
        // free id, 3.
        assertEquals(Integer.valueOf(-1), dict.lookupId("date"));
        assertEquals("banana", dict.getValue(1));
        dict.close();

        PSSDictionary reopened = PSSDictionary.open(dir);
        assertEquals(Integer.valueOf(1), reopened.lookupId("banana"));
        assertEquals(Integer.valueOf(2), reopened.getId("cherry"));
        assertEquals("apple", reopened.getValue(0));
        assertEquals("cherry", reopened.getValue(2));
        assertEquals(Integer.valueOf(3), reopened.getId("date"));
        assertEquals(3, reopened.maxId());
        // PSSDictionary rejects removal with UnsupportedOperationException.
        try {
            reopened.remove("apple");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        reopened.close();
    }

    @Test
    public void extPersistentDictionaryReadsItsKeysBackLazily() throws Exception {
        IFile f = file("ext");
        PersistentDictionary<String> dict = ExtPersistentDictionary.open(f);
        assertTrue(dict instanceof ExtPersistentDictionary);
        // Writes 5000 keys whose ids equal their insertion index.
        for (int i = 0; i < 5000; i++) {
            assertEquals(Integer.valueOf(i), dict.getId("key" + i));
        }
        dict.close();

        PersistentDictionary<String> reopened = ExtPersistentDictionary.open(f);
        assertEquals("key5", reopened.getValue(5));
        assertEquals("key3000", reopened.getValue(3000));
        // lookups by value see the entries past those read so far
        assertEquals(Integer.valueOf(5000), reopened.getId("new key"));
        assertEquals(Integer.valueOf(4999), reopened.lookupId("key4999"));
        // A stored key returns its stored id and is not added a second time.
        assertEquals(Integer.valueOf(4000), reopened.getId("key4000"));
        reopened.close();

        PersistentDictionary<String> again = ExtPersistentDictionary.open(f);
        // A third open sees both the original keys and the key added in the second session.
        assertEquals(Integer.valueOf(4999), again.lookupId("key4999"));
        assertEquals("new key", again.getValue(5000));
        assertEquals(Integer.valueOf(-1), again.suggestId("suggested"));
        // The second suggestion gets 5001, because new key already took 5000.
        assertEquals(Integer.valueOf(5001), again.suggestId("suggested"));
    }

    @Test
    public void persistentDictionarySuggestsIdsAfterReopening() throws Exception {
        IFile f = file("plain");
        PersistentDictionary<String> dict = PersistentDictionary.open(f);
        assertEquals(Integer.valueOf(0), dict.getId("apple"));
        dict.close();

        PersistentDictionary<String> reopened = PersistentDictionary.open(f);
        // Apple holds id 0, so banana's second suggestion receives 1.
        assertEquals(Integer.valueOf(-1), reopened.suggestId("banana"));
        assertEquals(Integer.valueOf(1), reopened.suggestId("banana"));
        assertEquals(Integer.valueOf(0), reopened.lookupId("apple"));
    }

    @Test
    public void removedStringsAndTheMaxIdAfterReopening() throws Exception {
        PersistentDictionary<String> dict = PersistentDictionary.open(file("removed"));
        dict.getId("x");
        dict.getId("y");
        dict.getId("z");
        // After removal, lookupId no longer finds y, but getId still returns an id whose value is
        // y.
        dict.remove("y");
        assertEquals(Integer.valueOf(-1), dict.lookupId("y"));
        assertEquals("y", dict.getValue(dict.getId("y")));

        IFile f = file("ext");
        PersistentDictionary<String> ext = ExtPersistentDictionary.open(f);
        for (int i = 0; i < 1100; i++) ext.getId("key" + i);
        ext.close();
        // 1100 keys were added, with ids 0 to 1099, and the reopened dictionary reports a maxId of
        // 1100.
        assertEquals(1100, ExtPersistentDictionary.open(f).maxId());
    }

    @Test
    public void pssBlockIndexWrittenAndReopened() throws Exception {
        IFile dir = file("index");
        BlockIndex<Item> index = PSSBlockIndex.open(dir, null, 64);
        for (int b = 0; b < 5; b++) {
            // Block b spans k<b>:0 to k<b>:9. The reopened index must iterate the blocks as 0 to 4
            // with those bounds.
            index.add(new BlockRecord<Item>(b, 64, 10, new Item("k" + b, 0), new Item("k" + b, 9)));
        }
        assertEquals(4, index.lastBlockNumAdded());
        index.close();

        BlockIndex<Item> reopened = PSSBlockIndex.open(dir, null, 64);
        List<Integer> blocks = new ArrayList<Integer>();
        for (BlockRecord<Item> r : reopened) {
            blocks.add(r.getBlockNum());
            assertEquals("k" + r.getBlockNum(), r.getFirst().name);
            assertEquals(9, r.getLast().number);
        }
        assertEquals(java.util.Arrays.asList(0, 1, 2, 3, 4), blocks);
        reopened.close();

        // a record added through a view of an index is written when the index closes
        IFile plain = file("plain-index");
        index = BlockIndex.open(plain, null, 64);
        index.add(new BlockRecord<Item>(0, 64, 10, new Item("k0", 0), new Item("k0", 9)));
        index.close();
        index = BlockIndex.open(plain, null, 64);
        // tailSet returns a view, and adding through it reaches the underlying index. After close
        // and reopen the index holds two records.
        index.tailSet(new BlockRecord<Item>(new Item("k0", 0))).add(new BlockRecord<Item>(1, 64, 10, new Item("k1", 0), new Item("k1", 9)));
        index.close();
        assertEquals(2, BlockIndex.open(plain, null, 64).size());
    }

    @Test
    public void blockStreamsAndStringsAtTheirLimits() throws Exception {
        // 70000 ASCII characters encode to 70000 bytes, over the 65535-byte limit of a UTF length
        // prefix.
        char[] chars = new char[70000];
        java.util.Arrays.fill(chars, 'x');
        String longString = new String(chars);
        try {
            // The 80000-byte buffer has room for the string, so the failure can only come from the
            // string's length.
            new BlockObjectOutput(ByteBuffer.allocate(80000), null).writeUTF(longString);
            fail("a block string holds at most 65535 bytes");
        } catch (UTFDataFormatException expected) {
        }
        try {
            new DictionaryObjectOutputStream(new ByteArrayOutputStream(), null).writeUTF(longString);
            fail("a stream string holds at most 65535 bytes");
        } catch (UTFDataFormatException expected) {
        }

        StringDeflater deflater = new StringDeflater();
        short first = deflater.write(longString); // kept to its first 65535 characters
        short second = deflater.write("after");
        // The inflater reads the deflater's bytes up to size(), and each short handle returned by
        // write picks its string back out.
        StringInflater inflater = new StringInflater(deflater.toByteBuffer().array(), deflater.size());
        assertEquals(longString.substring(0, 65535), inflater.read(first));
        assertEquals("after", inflater.read(second));

        BlockObjectInput in = new BlockObjectInput(ByteBuffer.wrap(new byte[] {1, 2, (byte) 0xff}), null);
        // A ten-byte request returns only the three bytes present, including 0xff. The single-byte
        // read that follows reports the end with -1.
        assertEquals(3, in.read(new byte[10]));
        assertEquals(-1, in.read());

        // A bare name with no directory still yields a non-null parent path.
        assertNotNull(new LocalFile("plain-name").getParentPath());
    }
}
