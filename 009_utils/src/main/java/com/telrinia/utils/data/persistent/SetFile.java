/*
 * Keeps a directory of subset files, additive ones named a followed by digits and purge ones p
 * followed by digits, each with an index file, plus a shared string dictionary. The constructor
 * scans the directory, restores the next free id for each kind, wipes the directory when the
 * dictionary is missing or there are purge files but no additive ones, and then merges. merge()
 * writes all additive values that are not in any purge subset into one new additive subset and
 * deletes the old files, leaving at most one additive subset and no purge subsets. open() and
 * close() both merge first, so readers see one ordered subset.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.data.MultiSortedSet;
import com.telrinia.utils.data.SetDifference;
import com.telrinia.utils.data.SortedArraySet;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

/**
 * SetFile is a facade for a directory of files.
 * It combines Dictionary, Indexes and files to create a Sorted
 * Set like object on disk.
 *
 * The additions and removals are tracked in two different sets of files.
 * merge() combines them into a single additive subset
 * that provides an in-order merged view of the dataset.
 */
public class SetFile <V> implements Closeable {
    /**
     * Default block size is 1 MiB; the 16 MiB subset limit is divided by record size in SetWriter
     * to choose how many values to buffer.
     */
    private final static int BLOCKSIZE = 1024 * 1024;
    private final static int MAXSUBSETSIZE = 16 * 1024 * 1024;
    /**
     * Names must be the prefix followed only by digits, so the ".i" index files do not match.
     */
    private final static String ADD = "^a[0-9]+$";
    private final static String PURGE = "^p[0-9]+$";
    private final static String DICTIONARY = "data.dict";
    private File dir;
    private File dictionaryFile;
    private int blockSize;
    private int maxSubsetSize = MAXSUBSETSIZE;
    private PersistentDictionary<String> dictionary;
    private ArrayList<SubsetFile<V>> aSubsets;
    /**
     * Kept above every id found on disk so a new subset never reuses an existing name.
     */
    private int nextASubset = 0;
    private ArrayList<SubsetFile<V>> pSubsets;
    private int nextPSubset = 0;
    private final static String ADD_PREFIX = "a";
    private final static String PURGE_PREFIX = "p";

    public SetFile(File f) throws IOException {
        this(f, BLOCKSIZE);
    }

    public int getMaxSubsetSize() {
        return maxSubsetSize;
    }

    public void setMaxSubsetSize(int aMaxSubsetSize) {
        maxSubsetSize = aMaxSubsetSize;
    }

    public SortedSet<V> open() throws IOException {
        merge();
        // After the merge the single additive subset holds all data; with no data an empty
        // in-memory set is returned.
        return aSubsets.size() > 0 ? aSubsets.get(0).open() : new SortedArraySet();
    }

    public SetFile(File f, int blockSize) throws IOException {
        this.dir = f;
        this.blockSize = blockSize;
        aSubsets = new ArrayList<SubsetFile<V>>();
        pSubsets = new ArrayList<SubsetFile<V>>();
        // The path must be a directory or be creatable as one, otherwise IllegalArgumentException
        // is thrown.
        if(f.isDirectory() || f.mkdirs()) {
            handleAdds(f.listFiles(new SubsetFilter(ADD)));
            handlePurges(f.listFiles(new SubsetFilter(PURGE)));
            dictionaryFile = new File(f, DICTIONARY);
            // Without the dictionary the stored values cannot be decoded, and purges with no
            // additive subset have nothing to remove from, so either case deletes everything.
            if (!dictionaryFile.exists() ||
                (aSubsets.size() == 0 && pSubsets.size() > 0)) {
                delete();
            }
            merge();
        } else {
                throw new IllegalArgumentException("File Path not found" + f.getPath());
        }
    }

    public int getBlockSize() {
        return blockSize;
    }

    /**
     * Loaded or created once; the same instance is reused and saved by close().
     */
    public PersistentDictionary<String> getDictionary() throws IOException {
        if (dictionary == null) {
            if (dictionaryFile.exists()) {
                dictionary = PersistentDictionary.open(dictionaryFile);
            } else {
                dictionary = new PersistentDictionary<String>();
            }
        }
        return dictionary;
    }

    public SubsetFile<V> createSubset(boolean add) {
        // Unlike createSubsetFile, also registers the subset so later merges include it.
        SubsetFile<V> s = createSubsetFile(add);
        if (add) {
            aSubsets.add(s);
        } else {
            pSubsets.add(s);
        }
        return s;
    }

    public SubsetFile<V> createSubsetFile(boolean add) {
        // E.g. with a0 and a3 on disk the counter is 4, so the next additive subset is named a4
        // and the counter becomes 5.
        int p = add ? nextASubset++ : nextPSubset++;
        StringBuilder sb = new StringBuilder();
        sb.append(add ? "a" : "p").append(p);
        return new SubsetFile<V>(new File(dir, sb.toString()), this, p);
    }

    public File getDictionaryFile() {
        return dictionaryFile;
    }

    public ArrayList<SubsetFile<V>> getSubsets(boolean additive) {
        // Returns the live list, not a copy.
        return additive ? aSubsets : pSubsets;    
    }

    public void delete() {
        // Removes the dictionary and every subset's files and empties both lists; the id counters
        // keep their values.
        dictionaryFile.delete();
        deleteSubsets();
    }

    public void close() throws IOException {
        // Merges, saves the dictionary, then closes every subset that was opened.
        merge();
        getDictionary().save(getDictionaryFile());
        for (SubsetFile sf : aSubsets) { sf.close(); }
        for (SubsetFile sf : pSubsets) { sf.close();}
    }

    public Writer<V> getWriter() throws IOException {
        return new SetWriter<V>(this);
    }

    private void handleAdds(File[] adds) {
        for(File f : adds) {
            // The id is the digits after the one-letter prefix; digits beyond int range make
            // parseInt throw NumberFormatException.
            int subsetId = Integer.parseInt(f.getName().substring(1));
            if (subsetId >= nextASubset) {
                nextASubset = subsetId + 1;
            }
            aSubsets.add(new SubsetFile<V>(f, this, subsetId));
        }
    }

    private void handlePurges(File[] rems) {
        for(File f : rems) {
            int subsetId = Integer.parseInt(f.getName().substring(1));
            if (subsetId >= nextPSubset) {
                nextPSubset = subsetId + 1;
            }
            pSubsets.add(new SubsetFile<V>(f, this, subsetId));
        }
    }

    public void merge() throws IOException {
        // Nothing to merge when there are no purges and at most one additive subset.
        if (pSubsets.size() > 0 || aSubsets.size() > 1) {
            SortedSet<V> adds = null;
            SortedSet<V> purges = null;
            // Several additive subsets are combined through MultiSortedSet, one is read directly,
            // and none gives an empty set, so a merge with only purges writes an empty subset.
            if (aSubsets.size() > 1) {
                List<SortedSet<V>> list = new ArrayList<SortedSet<V>>();
                for(SubsetFile<V> sf : aSubsets) {
                    PersistentSubset<V> ps = new PersistentSubset<V>(sf);
                    list.add(ps);
                }
                adds = new MultiSortedSet<V>(list);
            } else if (aSubsets.size() == 1) {
                adds = new PersistentSubset<V>(aSubsets.get(0));
            } else {
                adds = new SortedArraySet<V>();
            }
            if (pSubsets.size() > 1) {
                List<SortedSet<V>> list = new ArrayList<SortedSet<V>>();
                for(SubsetFile<V> sf : pSubsets) {
                    PersistentSubset<V> ps = new PersistentSubset<V>(sf);
                    list.add(ps);
                }
                purges = new MultiSortedSet<V>(list);
            } else if (pSubsets.size() == 1) {
                purges = new PersistentSubset<V>(pSubsets.get(0));
            }
            // Without purges the additive values are written as they are.
            SortedSet<V> diff = adds;
            if(purges != null) {
                diff = new SetDifference<V>(adds, purges);
            }
            // The output gets a fresh additive id and is not registered, so it is never among the
            // inputs; it is written and closed before any input is deleted.
            SubsetFile<V> mergedSubsetFile = createSubsetFile(true);
            BlockWriter<V> bw = new BlockWriter<V>(mergedSubsetFile);
            for(V v : diff) {
                bw.append(v);
            }
            bw.close();
            deleteSubsets();
            // The merged file becomes the only additive subset.
            aSubsets.add(mergedSubsetFile);
        }
    }

    private void deleteSubsets() {
        for(SubsetFile<V> sf : pSubsets) { sf.delete(); }
        for(SubsetFile<V> sf : aSubsets) { sf.delete(); }
        pSubsets.clear();
        aSubsets.clear();
    }
}
