/*
 * Manages one block file of a collection: the data file, a block index beside it with an ".i"
 * suffix, and an optional string dictionary with a ".dict" suffix. It picks local or distributed
 * readers and writers by the data file's type, wraps every reader in a ConcurrentReader, and keeps
 * one writer, which hands itself back through close(Writer). The index and dictionary open lazily
 * and switch to their PSS forms past fixed size limits.
 */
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
 * creates entries in FileManager for input files it receives.
 */
/*
 * V is the type of object being stored in the CollectionBlockFile
 */
abstract class CollectionBlockFile<V>  implements ICollectionFile {
	/**
	 * Entry count at which a non-PSS block index is moved to a PSSBlockIndex.
	 */
	private static final int Max_Block_Index_Size = 16384;
	private static final String DICTIONARY = ".dict";
	private static final String EXT = ".i";

	private CollectionFile<V> collfile;
	private IFile dataFile;
	private IFile blockIndexFile;
	private int collectionBlockID;
	private BlockIndex<V> blockIndex;
	transient Writer<V> writer;
	private boolean persistentIndex = false;
	private IFile dictionaryFile;

	private volatile IDictionary<String> dictionary; 
	
	protected CollectionBlockFile(CollectionFile<V> collfile, int collectionBlockID, 
			IFile sf){
		this.collfile = collfile;
		this.collectionBlockID = collectionBlockID;
		dataFile = sf;
		blockIndexFile = FileManager.getInstance().createFile(sf.getAbsolutePath() + EXT);
		
		// A directory at the index path means a PSS index, which getBlockIndex then opens.
		if(blockIndexFile.isDirectory())
			persistentIndex  = true;

		
		// Existing data without an index is rejected; a new data file needs neither.
		if(dataFile.exists() && !blockIndexFile.exists())
			throw new IllegalArgumentException("File not found" + blockIndexFile.getPath());

		if(this.collfile.useDictionary()){
			dictionaryFile = FileManager.getInstance().createFile(sf.getPath() + DICTIONARY);
			// The dictionary file must exist exactly when the data file does.
			if(dictionaryFile.exists() ^ dataFile.exists()){
				throw new IllegalArgumentException("Set File not found" + dictionaryFile.getPath());
			}
		}
	}

	public Comparator<? super V> comparator() {
		return collfile.comparator();
	}


	public Writer<V>getWriter(){
		// Later calls return the same writer until close(Writer) clears it.
		if(writer == null){
			if(dataFile instanceof LocalFile){
				writer = new BlockWriter<V>(this);
			}else{
				writer = new DFSBlockWriter<V>(this);
			}
		}
		return writer;

	}
	
	public Reader<V> getReader() throws IOException{
		Reader<V> reader = null;
		if(dataFile instanceof LocalFile){
			reader = new BlockReader<V>(this);
		}else{
			reader = new DFSBlockReader<V>(this);
		}
		return new ConcurrentReader<V>(reader);
	}
	
	public IDictionary<String> getDictionary() throws IOException{
		// Stays null when the collection uses no dictionary; a dictionary directory opens as a PSS
		// dictionary.
		if(dictionary == null && collfile.useDictionary()){
			dictionary = (dictionaryFile.isDirectory())? PSSDictionary.open(dictionaryFile) : PersistentDictionary.open(dictionaryFile);				
		}
		return dictionary;
	}

	// converts a grown in-memory dictionary into a persistent PSS dictionary
	private void checkDictionarySize() throws IOException{
		if((dictionary != null) && (dictionary instanceof PersistentDictionary))
			if(dictionary.maxId() > 100000){
				final int sz = dictionary.maxId();
				final List<String> list = new ArrayList<String>(sz);
				for (int i = 0; i < sz; i++) {
					list.add(dictionary.getValue(i));
				}
				FDUtils.close((Closeable)dictionary);
				dictionaryFile.delete();
				dictionary = PSSDictionary.create(dictionaryFile, list);
			}
	}
	
	public IFile getDataFile(){
		return dataFile;
	}
	
	public int getBlockSize(){
		// Once the index is open, its block size takes precedence over the collection's.
		return (blockIndex != null)? blockIndex.getBlockSize() : collfile.getBlockSize();
	}
	
	public final BlockIndex<V> getBlockIndex() throws IOException{
		if(blockIndex == null){
			if(persistentIndex){
				blockIndex = PSSBlockIndex.open(blockIndexFile, comparator(), getBlockSize());
			}else{
				blockIndex = BlockIndex.open(blockIndexFile, comparator(), getBlockSize());
			}
		}
		return blockIndex;
	}
	
	public void addBlock(V first, V last, int recordCount) throws IOException{
		getBlockIndex();
		// Block numbers run on by one from the last block added.
		int blockNum = blockIndex.lastBlockNumAdded() + 1;
		BlockRecord<V> record = new BlockRecord<V>(blockNum, getBlockSize(), recordCount, first, last);
		// At the limit the index file is deleted, a PSS index opened at that path and every
		// existing record copied before the new record is added.
		if( !(blockIndex instanceof PSSBlockIndex) && 
		    blockIndex.size() >= Max_Block_Index_Size){
			blockIndexFile.delete();
			final BlockIndex<V> index = PSSBlockIndex.open(blockIndexFile, comparator(), getBlockSize());
			for(BlockRecord<V> r : blockIndex)
				index.add(r);
			blockIndex = index;
			persistentIndex = true;
		}
		
		blockIndex.add(record);
		checkDictionarySize();
	}

	public void delete() throws IOException{
		try{
			dataFile.delete();
			FileManager.getInstance().deleteDir(blockIndexFile);
			if(dictionaryFile != null){
				if(dictionaryFile.isDirectory())
					FileManager.getInstance().deleteDir(dictionaryFile);
				else
					dictionaryFile.delete();
			}
		}catch(IOException e){
			throw e;
		}
	}
	
	public int getCollectionBlockID() {
		return collectionBlockID;
	}

	public void close() throws IOException{
		indexClose();
		dictionaryClose();
	}

	private void indexClose() throws IOException{
		if(blockIndex != null){
			blockIndex.close();
			blockIndex = null;
		}
	}
	
	private void dictionaryClose() throws IOException{
		if(dictionary instanceof Closeable){
			FDUtils.close((Closeable)dictionary);
			dictionary = null;
		}
	}
	
	public void close(Writer<V> writer) throws IOException{
		// With no writer registered nothing happens; another writer raises IllegalStateException,
		// and clearing it lets getWriter make a new one.
		if(this.writer != null){
			if(this.writer != writer)
				throw new IllegalStateException("Writer doesn't belong to the CollectionBlockFile");
			
			indexClose();
			dictionaryClose();
			this.writer = null;
		}
	}

}
