package com.telrinia.utils.data.persistent;

import com.telrinia.utils.FDUtils;
import com.telrinia.utils.data.persistent.fs.LocalFile;
import com.telrinia.utils.dictionary.IDictionary;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Provides a read-wite-append interface for a block of data in the {@link CollectionFile} on file.
 *
 * @param <V>
 */
abstract class CollectionBlockFile<V> implements ICollectionFile {
    /**
     * Once a non-PSS block index holds this many records (16 * 1024 = 16384), addBlock moves it to
     * a PSSBlockIndex.
     */
    private final static int Max_Block_Index_Size = 16 * 1024;
    private final static String DICTIONARY = ".dict";
    private final static String EXT = ".i";
    private final static String DEL = ".d";

    private CollectionFile<V> collfile;
    private IFile dataFile;
    private IFile dRangeFile;
    private IFile blockIndexFile;
    private int collectionBlockID;
    private BlockIndex<V> blockIndex;
    private DRange<V> drange;
    //In this context this is thread-safe because the Writer API doesn't allow multiple writer instances.
    transient Writer<V> writer;
    private boolean persistentIndex = false;
    private IFile dictionaryFile;
    private volatile IDictionary<String> dictionary;

    abstract void removeRange(V first, Comparator<? super V> comp) throws IOException;

    protected CollectionBlockFile(CollectionFile<V> collfile, int collectionBlockID, IFile sf) {
        super();
        this.collfile = collfile;
        this.collectionBlockID = collectionBlockID;
        this.dataFile = sf;
        this.blockIndexFile = FileManager.getInstance().createFile(sf.getAbsolutePath() + EXT);
        this.dRangeFile = FileManager.getInstance().createFile(sf.getAbsolutePath() + DEL);
        // A directory at the index path marks the PSS index format; a plain file is opened with
        // BlockIndex.
        if (this.blockIndexFile.isDirectory()) {
            persistentIndex = true;
        }
        // A data file without its block index points to external corruption.
        if (dataFile.exists() && !blockIndexFile.exists()) {
            throw new IllegalArgumentException("File not found" + blockIndexFile.getPath());
        }
        if (this.collfile.useDictionary()) {
            this.dictionaryFile = FileManager.getInstance().createFile(sf.getPath()+ DICTIONARY);
        }
    }

    /**
     * @return The comparator
     */
    public Comparator<? super V> comparator() {
        return collfile.comparator();
    }

    /**
     * @return The writer
     */
    @Override
    public Writer<V> getWriter() {
        // The writer is created once and reused until close(Writer) clears it.
        if (writer == null) {
            if (dataFile instanceof LocalFile) {
                writer = new BlockWriter<V>(this);
            } else {
                writer = new DFSBlockWriter<V>(this);
            }
        }
        return writer;
    }

    /**
     * @return The reader.
     * @throws IOException
     */
    public Reader<V> getReader() throws IOException {
        Reader<V> reader = null;
        // Pick the reader by the underlying file system: LocalFile is the native file system, anything else is read as a distributed file.
        if (dataFile instanceof LocalFile) {
            reader = new BlockReader<V>(this);
        } else {
            reader = new DFSBlockReader<V>(this);
        }

        // Every reader is wrapped in a ConcurrentReader, whichever file system it reads.
        return new ConcurrentReader<V>(reader);
    }

    public IDictionary<String> getDictionary() throws IOException{
        // Opened lazily and stays null when the collection does not use a dictionary. A directory
        // at the path means the PSS format.
        if (dictionary==null && this.collfile.useDictionary()) {
            dictionary = this.dictionaryFile.isDirectory() ?  PSSDictionary.open(dictionaryFile) :  ExtPersistentDictionary.open(dictionaryFile);
        }
        return dictionary;
    }

    /**
     * Above 100000 ids, a PersistentDictionary is rewritten as a PSSDictionary at the same path.
     * Smaller dictionaries and other types are left as they are.
     */
    private void checkDictionarySize() throws IOException {
        //Since PersistentDictionary instances fully reads themselves in, need
        //to avoid killing GC.
        if(dictionary == null || !(dictionary instanceof PersistentDictionary)
                || dictionary.maxId() <= 100000) {
            return;
        }
        int sz = dictionary.maxId();
        List<String> list = new ArrayList<String>(sz);
        for( int i = 0; i < sz; i++) {
            list.add(dictionary.getValue(i));
        }
        // The old dictionary must be closed before its file is deleted and recreated at the same
        // path.
        FDUtils.close((Closeable)dictionary);
        dictionaryFile.delete();
        dictionary = PSSDictionary.create(dictionaryFile, list);
        // The block index still refers to the closed dictionary until it is switched to the new
        // one.
        blockIndex.setDictionary(dictionary);
    }

    public IFile getDataFile() {
        return dataFile;
    }

    /**
     * @return The required block size.
     */
    public int getBlockSize() {
        // Once the index is open, its block size takes precedence over the collection's configured
        // size.
        return (blockIndex != null) ? blockIndex.getBlockSize() : collfile.getBlockSize();
    }

    /**
     * @return The block index
     * @throws IOException
     */
    public final BlockIndex<V> getBlockIndex() throws IOException {
        if (blockIndex == null) {
            if (persistentIndex) {
                blockIndex = PSSBlockIndex.open(blockIndexFile, comparator(), getBlockSize(), getDictionary());
            } else {
                blockIndex = BlockIndex.open(blockIndexFile, comparator(), getBlockSize(), getDictionary());
            }
        }
        return blockIndex;
    }

    /**
     * Add block to the BlockFile
     * @param first First Block Entry.
     * @param last Last Block Entry
     * @param recordCount NUmber of entries in the block.
     * @throws IOException
     */
    public void addBlock(V first, V last, int recordCount) throws IOException {
        // Loads the index so that lastBlockNumAdded is read from it.
        getBlockIndex();
        // Block numbers run consecutively from the last one added.
        int blockNum = blockIndex.lastBlockNumAdded() + 1;
        // Create a block record and adding it to the block index.
        BlockRecord<V> record = new BlockRecord<V>(blockNum, getBlockSize(), recordCount, first, last);
        // Migration: the flat index file is deleted and every record is copied into a
        // PSSBlockIndex at the same path. Setting persistentIndex makes a later reopen use the PSS
        // format. The new record is added after the copy.
        if (!(blockIndex instanceof PSSBlockIndex)) {
            if (blockIndex.size() >= Max_Block_Index_Size) {
                blockIndexFile.delete();
                BlockIndex<V> index = PSSBlockIndex.open(blockIndexFile, comparator(), getBlockSize(), getDictionary());
                for (BlockRecord<V> rec : blockIndex) {
                    index.add(rec);
                }
                blockIndex = index;
                persistentIndex = true;
            }
        }
        blockIndex.add(record);
        // Checked after every block, so the dictionary is converted as soon as it passes the
        // limit.
        checkDictionarySize();
    }

    /* (non-Javadoc)
      * @see com.telrinia.utils.data.persistent.ICollectionFile#delete()
      */
    @Override
    public void delete() throws IOException {
        try {
            dataFile.delete();
            // The index may be a directory (PSS format), so it is removed with deleteDir.
            FileManager.getInstance().deleteDir(blockIndexFile);
            dRangeFile.delete();
            // The dictionary is a directory in PSS format and a single file otherwise.
            if (dictionaryFile != null) if( dictionaryFile.isDirectory()) {
                FileManager.getInstance().deleteDir(dictionaryFile);
            } else {
                dictionaryFile.delete();
            }
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * @return The collection block id
     */
    public int getCollectionBlockID() {
        return collectionBlockID;
    }

    /* (non-Javadoc)
      * @see com.telrinia.utils.data.persistent.ICollectionFile#close()
      */
    @Override
    public void close() throws IOException {
    	// Each step nulls its field, so later getters reopen from disk.
    	indexClose();
        dictionaryClose();
        dRangeClose();
    }

    private void indexClose() throws IOException {
        if (blockIndex != null) {
            blockIndex.close();
            blockIndex = null;
        }
    }

    private void dictionaryClose() throws IOException {
        // A dictionary that is not Closeable is kept open and cached.
        if (dictionary instanceof Closeable) {
            FDUtils.close((Closeable)dictionary);
            dictionary = null;
        }
    }

    void dRangeClose() throws IOException {
        if (drange != null) {
            drange.close();
            drange = null;
        }
    }

    /**
     * Close that allows the Collection File to call close on proper dependencies
     * @param writer  The writer
     * @throws IOException
     */
    public void close(Writer<V> writer) throws IOException {
        // This does nothing when no writer is registered. Passing a writer other than the
        // registered one throws.
        if (this.writer != null) {
            if (this.writer != writer) {
                throw new IllegalStateException("Writer doesn't belong to the CollectionBlockFile");
            }
            indexClose();
            dictionaryClose();
            dRangeClose();
            this.writer = null;
        }
    }

    /**
     * @return The RemoveRange File
     * @throws IOException
     */
    final DRange<V> getDRange() throws IOException {
        // Opened lazily on the ".d" file beside the data file.
        if (drange == null) {
            drange = DRange.open(dRangeFile, comparator());
        }
        return drange;
    }

}
