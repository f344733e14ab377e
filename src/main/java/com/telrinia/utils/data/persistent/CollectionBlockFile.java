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
 * The class contains the logic for accessing block-structured files
 */

abstract class CollectionBlockFile<V> implements ICollectionFile{
    /**
     * The maximum number of blocks to hold in memory. This is used to determine
     * when to switchover from a fully in memory to a persistent block Index
     */
    private final static int Max_Block_Index_Size = 16 * 1024;

    /**
     * The dictionary file is the data file path with ".dict" appended.
     */
    private final static String DICTIONARY = ".dict";

    /** extension of the block index file */
    private final static String EXT = ".i";

    /** extension of the distinct range file */
    private final static String DEL = ".d";

    /** collection file to which this CollectionBlockFile belongs */
    private CollectionFile<V> collfile;

    /** data file: block file */
    private IFile dataFile;
    
    /** range file: file name plus .d */
    private IFile dRangeFile;
    
    /** block index file: file name plus .i */
    private IFile blockIndexFile;

    /** 0-based collection block id, same as index in CollectionFile.*/
    private int collectionBlockID;

    /** block index: file name plus .i, same block size as collfile */
    private BlockIndex<V> blockIndex;
    
    /** Distinct Range: list of distinct objects in the block.*/    
    private DRange<V> drange;

    /**
     * Writer for this block if any.
     */
    transient Writer<V> writer;

    /**
     * Flag that indicates a persistent index mode.
     */
    private boolean persistentIndex = false;

    private IFile dictionaryFile;

    /**
     * Dictionary for string compression.
     */
    private volatile IDictionary<String> dictionary;

    abstract void removeRange(V t, Comparator<? super V> comparator) throws IOException ;

    /**
     * create from block file
     * @param collfile
     * @param collectionBlockID
     * @param sf - block file
     */
    protected CollectionBlockFile(CollectionFile<V> collfile, int collectionBlockID, IFile sf) {
        this.collfile = collfile;
        this.collectionBlockID = collectionBlockID;
        this.dataFile = sf;
        // Companion files are named after the data file's absolute path with ".i" and ".d"
        // appended.
        this.blockIndexFile = FileManager.getInstance().createFile(sf.getAbsolutePath() + EXT);
        this.dRangeFile = FileManager.getInstance().createFile(sf.getAbsolutePath() + DEL);

        // if the block index exists, and it is a directory, then switch into a persistent
        // block index. Read Access.
        if(this.blockIndexFile.isDirectory()) {
            this.persistentIndex = true;
        }

        // A data file cannot be read without its block index, so construction fails when only the
        // data file exists.
        if(dataFile.exists() && !this.blockIndexFile.exists()) {
            throw new IllegalArgumentException("File not found" + this.blockIndexFile.getPath());
        }

        // dictionaryFile stays null when dictionaries are disabled. getDictionary then returns
        // null and strings are written inline.
        if (this.collfile.useDictionary()) {
            this.dictionaryFile = FileManager.getInstance().createFile(sf.getPath()+ DICTIONARY);
        }
    }


    public Comparator<? super V> comparator() {
        return this.collfile.comparator();
    }

    /**
     * Returns the writer for this block file, creating it on first use.
     */
    public Writer<V> getWriter() {
        // Only one writer exists per block file, reused until close(Writer) clears it. LocalFile
        // gets BlockWriter; any other file gets DFSBlockWriter.
        if (this.writer == null) {
            if(this.dataFile instanceof LocalFile) {
                this.writer = new BlockWriter<V>(this);
            } else {
                this.writer = new DFSBlockWriter<V>(this);
            }
        }
        return this.writer;
    }

    /**
     * Public method for getting reader.
     *
     * @return reader.
     * @throws IOException
     */
    public  Reader<V> getReader() throws IOException {
        // Each call builds a new reader wrapped in ConcurrentReader. Unlike the writer, readers
        // are not kept.
        Reader<V> reader = null;
        if(this.dataFile instanceof LocalFile) {
            reader = new BlockReader<V>(this);
        } else {
            reader = new DFSBlockReader<V>(this);
        }

        return new ConcurrentReader<V>(reader);
    }

    public IDictionary<String> getDictionary() throws IOException {
        // The dictionary is opened on first use. A directory on disk means a PSSDictionary; a
        // plain file means a PersistentDictionary.
        if (this.dictionary == null && collfile.useDictionary()) {
            this.dictionary = this.dictionaryFile.isDirectory() ? PSSDictionary.open(this.dictionaryFile) : PersistentDictionary.open(this.dictionaryFile);
        }
        return this.dictionary;
    }

    private void checkDictionarySize() throws IOException {
        // Once a PersistentDictionary has more than 100000 ids, its values are copied out in id
        // order 0..maxId-1. They are rebuilt as a PSSDictionary at the same path, and the block
        // index is pointed at the new dictionary.
        if (this.dictionary != null && ((this.dictionary instanceof PersistentDictionary) && (this.dictionary.maxId() > 100000))) {
            int sz = this.dictionary.maxId();
            List<String> list = new ArrayList<String>(sz);
            for(int i = 0; i < sz; i++) {
                list.add(this.dictionary.getValue(i));
            }

            FDUtils.close((Closeable)this.dictionary);

            this.dictionaryFile.delete();
            this.dictionary = PSSDictionary.create(this.dictionaryFile, list);
            this.blockIndex.setDictionary(this.dictionary);
        }

    }

    public IFile getDataFile() {
        return dataFile;
    }

    public int getBlockSize() {
        // Once an index is open, its block size takes precedence over the collection's setting.
        return this.blockIndex != null ? this.blockIndex.getBlockSize() : this.collfile.getBlockSize();
    }


    //for normal opp: the block index is in memory.
    //for block index build: create PSSBlockIndex
    public final BlockIndex<V> getBlockIndex() throws IOException {
        if (blockIndex == null) {
            if(this.persistentIndex) {
                //Check if there is a persistent index on disk. If so then open that for reading
                blockIndex = PSSBlockIndex.open(blockIndexFile, comparator(), getBlockSize(), getDictionary());
            } else {
                //By default create a memory based index. For writing we keep the index in memory.
                //IF required this index will be convertered into a persistent index.
                blockIndex = BlockIndex.open(blockIndexFile, comparator(), getBlockSize(), getDictionary());
            }
        }
        return blockIndex;
    }

    /**
     * Adds a block to the block index.
     * @param first
     * @param last
     * @param recordCount
     * @throws IOException
     */
    public void addBlock(V first, V last, int recordCount) throws IOException {
        getBlockIndex();

        // Block numbers continue from the last one added, so they stay consecutive.
        int blockNum = blockIndex.lastBlockNumAdded() + 1;
        BlockRecord<V> record = new BlockRecord<V>(blockNum, getBlockSize(), recordCount, first, last);
        if(!(this.blockIndex instanceof PSSBlockIndex)) {
            // At 16 * 1024 = 16384 in-memory entries, the index is copied into a PSSBlockIndex at
            // the same path, and later blocks go there.
            if(this.blockIndex.size() >= Max_Block_Index_Size) {
                // The old index file is removed first so the persistent index can be created at
                // that path.
                this.blockIndexFile.delete();

                //Switch over to a persistent block index.
                BlockIndex<V> index = PSSBlockIndex.open(blockIndexFile, comparator(), getBlockSize(), getDictionary());
                for(BlockRecord<V> rec : this.blockIndex ) {
                    index.add(rec);
                }
                this.blockIndex = index;
                this.persistentIndex = true;
            }
        }

        this.blockIndex.add(record);

        // This is checked after every added block, so the dictionary switch happens at the block
        // that crosses the limit.
        checkDictionarySize();
    }

    public void delete() throws IOException {
        try {
            dataFile.delete();
            FileManager.getInstance().deleteDir(blockIndexFile);
            dRangeFile.delete();
            if(dictionaryFile != null) {
                if(dictionaryFile.isDirectory())
                  FileManager.getInstance().deleteDir(dictionaryFile);
                else
                  dictionaryFile.delete();
            }
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * return 0-based index of this CollectionBlockFile within a query collection
     * @return the int
     */
    public int getCollectionBlockID() {
        return this.collectionBlockID;
    }


    public void close() throws IOException {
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
        if(this.dictionary instanceof Closeable) {
            FDUtils.close((Closeable)this.dictionary);
            this.dictionary = null;
        }
    }

    void dRangeClose() throws IOException {
        if (drange != null) {
            drange.close();
            drange = null;
        }
    }
    /**
     * Public method for closing writer.
     *
     * @throws IOException
     */
    public void close(Writer<V> writer) throws IOException {
        // Only the writer handed out by getWriter may close; any other writer raises
        // IllegalStateException. With no writer open, the call does nothing.
        if (this.writer != null) {
            if(this.writer != writer) {
                throw new IllegalStateException("Writer doesn't belong to the CollectionBlockFile");
            }

            indexClose();
            dictionaryClose();
            dRangeClose();
            this.writer = null;
        }
    }

    final DRange<V> getDRange() throws IOException {
        if (drange == null) {
            drange = DRange.open(dRangeFile, comparator());
        }
        return drange;
    }

}
