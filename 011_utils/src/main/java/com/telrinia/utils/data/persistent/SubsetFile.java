/*
 * Pairs a data file with a companion block-index file, whose path is the data file's absolute path
 * plus ".i", and gives access to both. It hands out a fresh writer on each call, a block index
 * loaded once and cached, and a sorted-set view created once and cached. Block size and dictionary
 * come from the owning set file. Calling close closes the cached view if open created one.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.dictionary.IDictionary;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.SortedSet;

/**
 * Contains all information about a blocked subset written to a channel
 */
public class SubsetFile<V> implements Closeable {
    private static final String EXT = ".i";

    private File dataFile;
    private File blockFile;
    private BlockIndex<V> blockSet;

    private SetFile<V> setfile;
    private int subsetId;
    private PersistentSubset<V> subset;

    protected SubsetFile(File sf, SetFile<V> setfile, int subsetId) {
        this.subsetId = subsetId;
        this.setfile = setfile;
        dataFile = sf;
        blockFile = new File(sf.getAbsolutePath() + EXT);
        // A data file without its index file is rejected, but a missing data file is accepted, so
        // a subset that has not been written yet can still be constructed.
        if ((dataFile.exists()) && (!blockFile.exists())) {
            throw new IllegalArgumentException("File not found" + blockFile.getPath());
        }

    }

    /**
     * Returns a writer for this subset.
     * Once the operations are complete, a close should be called
     */
    public Writer<V> getWriter() {
        return new BlockWriter<>(this);
    }


    protected File getDataFile() {
        return dataFile;
    }

    public int getBlockSize() {
        return setfile.getBlockSize();
    }

    public IDictionary<String> getDictionary() throws IOException {
        return setfile.getDictionary();
    }


    /**
     * Returns the block index, loading it from the block file if one exists
     */
    public BlockIndex<V> getBlockSet() throws IOException {
        // The index is read at most once; later calls return the cached object without rereading
        // the block file.
        if (blockSet == null) {
            if (blockFile.exists()) {
                blockSet = BlockIndex.open(blockFile);
            } else {
                // With no block file on disk, the subset starts with an empty index sized by the
                // set file's block size.
                blockSet = new BlockIndex<V>(this.getBlockSize());
            }
        }
        return blockSet;
    }

    protected File getBlockFile() {
        return blockFile;
    }


    public void delete() {
        dataFile.delete();
        blockFile.delete();
    }

    public int getSubsetId() {
        return subsetId;
    }


    public SortedSet<V> open() throws IOException {
        if (subset == null) {
            subset = new PersistentSubset<>(this);
        }
        return subset;
    }


    public void close() throws IOException {
        if (subset != null) {
            subset.close();
        }
    }


}
