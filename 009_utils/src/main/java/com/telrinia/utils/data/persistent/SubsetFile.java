/*
 * Describes one subset on disk: its data file, an index file named after it with ".i" added, and
 * the owning SetFile, which supplies block size and dictionary. The block index and the
 * PersistentSubset are loaded on first use and cached, so repeated open() calls return the same
 * set.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.dictionary.IDictionary;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.SortedSet;

/**
 * A basket with subset metadata and all the details of its file
 */

public class SubsetFile <V> implements Closeable {
    private static final String EXT = ".i";
    private File dataFile;
    private File blockFile;
    private int subsetId;
    private SetFile<V> setfile;
    private BlockIndex<V> blockSet;
    private PersistentSubset<V> subset;

    public SubsetFile(File sf, SetFile<V> setfile, int subsetId) {
        this.subsetId = subsetId;
        this.setfile = setfile;
        this.dataFile = sf;
        this.blockFile = new File(sf.getAbsolutePath() + EXT);
        // A data file without its index cannot be read, so construction fails; neither file
        // existing is allowed for a new subset.
        if (dataFile.exists() && !blockFile.exists()) {
            throw new IllegalArgumentException("File not found" + blockFile.getPath());
        }
    }

    public Writer<V> getWriter() throws IOException {
        return new BlockWriter<V>(this);
    }

    public File getDataFile() {
        return dataFile;
    }

    public int getBlockSize() {
        return setfile.getBlockSize();
    }

    public IDictionary<String> getDictionary() throws IOException {
        return setfile.getDictionary();
    }

    public BlockIndex<V> getBlockSet() throws IOException {
        // Loaded from the index file if present, otherwise a new empty index for the block size;
        // cached after the first call.
        if (blockSet == null) {
            if (blockFile.exists()) {
                blockSet = BlockIndex.<V>open(blockFile);
            } else {
                blockSet = new BlockIndex(getBlockSize());
            }
        }
        return blockSet;
    }

    public File getBlockFile() {
        return blockFile;
    }

    public void delete() {
        // Removes both files; the cached index and subset are kept.
        dataFile.delete();
        blockFile.delete();
    }

    public int getSubsetId() {
        return subsetId;
    }

    public SortedSet<V> open() throws IOException {
        // Created on first call; its constructor reads the first block.
        if (subset == null) {
            subset = new PersistentSubset<V>(this);
        }
        return subset;
    }

    public void close() throws IOException {
        // Closes only a subset that was opened.
        if (subset != null) {
            subset.close();          
        }
    }
}
