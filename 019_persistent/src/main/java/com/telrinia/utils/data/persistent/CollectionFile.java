package com.telrinia.utils.data.persistent;

import com.telrinia.utils.FDUtils;
import com.telrinia.utils.dictionary.Dictionary;

import java.io.Externalizable;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

/**
 * Implementation of a Collection that stores and mantains a sorted list in a 
 * disk aware manner. CollectionFile maintains a fixed size buffer per item in the collection
 * However this buffer does not need to be in memory.
 * 
 */
public abstract class CollectionFile<V> implements ICollectionFile {
	/** default block size for collection file = 65536 */
	private static final int BLOCKSIZE=65536;  //Size of the block in bytes. Try 4 * 1024
	/** default max block file size 33554432 */
	private static final int MAXBLOCKFILESIZE= 32 * 1024 * 1024; //Size of the block file in bytes. Try 64 * 1024 * 1024 = 67108864
	
	/**
	 * Block file names are "a" plus a decimal id. handleAdds parses everything after the first
	 * character as an int, so the digits must fit in an int.
	 */
	private static final String ADD = "^a[0-9]+$";
	private static final String ADD_PREFIX = "a";
	private IFile dir;
	private int blockSize = BLOCKSIZE;
	private int maxBlockFileSize = MAXBLOCKFILESIZE;
	private Comparator <? super V> comparator;
	protected boolean disableDictionary = false;
	
	//list of block files on the FS
	protected ArrayList <CollectionBlockFile<V>> blockFiles;
	/**
	 * This is kept one above the highest id seen on disk or handed out, so a new block file never
	 * reuses an existing name. Ids can have gaps.
	 */
	private int nextASubset = 0;
	/**
	 * Zero or less means no memory hint was given, and resizeMemory does nothing.
	 */
	private int maxMemory;
 
	public abstract Collection<V> open() throws IOException;
	abstract Iterator<V> openIterator(List<CollectionFile<V>> others) throws IOException;
	abstract boolean isOpen();
	
	Iterator<V> openIterator() throws IOException {
		return open().iterator();
	}
	
	public abstract Writer<V> getWriter() throws IOException;
	abstract CollectionBlockFile<V> createCollectionBlockFile(IFile aFile, int subsetId);

	/**
	 * Provides an optional hint how much memory can be used 
	 * @param sz number of byte in memory available
	 */
	// TODO should we make sz an upper bound instead?
	@Override
	public void useMemory(int sz) {
		maxMemory = sz;
		resizeMemory();
	}
	
	/**
	 * Call this after every change to blockFiles so the hint is split over the current files.
	 */
	private void resizeMemory() {
		if (maxMemory > 0 && blockFiles.size() > 0) {
			// Integer division: a hint of 1000 bytes over 3 block files gives each file 333 bytes.
			int sz = maxMemory / blockFiles.size();
			for (CollectionBlockFile<V> cbf : blockFiles)
				cbf.useMemory(sz);
		}
	}
	
	/*
	 * Merges all the block files, if mulitple exist
	 */
	public void merge() throws IOException {
		/*
		 * TODO: Currently this locks the CollectionFile. Maybe the file should be copies before merging
		 * and then the merged file should replace this one? There are maintenance costs in the code
		 * right now because a CollectionFile can change appearance at anytime on the filesystem because
		 * of this merge step!
		 */
		if (isOpen())
			throw new IllegalStateException("Can not merge while CollectionFile is open for read or write");
		
		// With zero or one block file there is nothing to merge.
		if (blockFiles.size() > 1) {
			//Iterate over it and add them to a block file.
			Iterator<V> collection = openIterator();
			// The merged file gets a fresh id in dir, so it never overwrites a file still being
			// read.
			CollectionBlockFile<V> mergedCollection = createBlockFile();
			Writer<V> bw = mergedCollection.getWriter();
			try { while (collection.hasNext()) {
				bw.append(collection.next());
			}}
			catch (IOException e) {
				// On failure only the partial merged file is removed. The original block files are
				// left untouched.
				mergedCollection.delete();
				throw e;
			}
			catch (Throwable e) {
				mergedCollection.delete();
				throw new RuntimeException(e.toString(), e);
			}
			finally {
				// The readers of this collection are closed before the writer, and both are closed
				// whether or not the copy succeeded.
				FDUtils.close(this);
				bw.close();
			}
			// The originals are deleted only after the merged copy is complete. Afterwards the
			// merged file is the only block file.
			deleteBlockFiles();
			addCBF(mergedCollection);
		}
	}

	/**
	 * @return Comparator associated with this CollectionFile
	 */
	public Comparator<? super V> comparator() {
		return comparator;
	}

	/*
	 * Merge this collection with other ones.
	 */
	public void merge(List<CollectionFile<V>> other) throws IOException {
		if (isOpen())
			throw new IllegalStateException("Can not merge while CollectionFile is open for read or write");
		
		Iterator<V> bri;
		// This reads this collection and every collection in other together. All of their data
		// ends up in one block file under this collection's directory.
		bri = openIterator(other);
		CollectionBlockFile<V> cf1 = createBlockFile();
		//Iterate over the collections and add them to a block file.
		Writer<V> bw = cf1.getWriter();
		try { while (bri.hasNext()) {
			bw.append(bri.next());
		}}
		catch (IOException e) {
			cf1.delete();
			throw e;
		}
		catch (Throwable e) {
			cf1.delete();
			throw new RuntimeException(e.toString(), e);
		}
		finally {
			close(other);
			bw.close();
		}
		//Now the original block files of all collections can be deleted
		deleteBlockFiles();
		// The other collections are emptied only after their data is safely in cf1.
		for (CollectionFile<V> otherFile : other)
			otherFile.delete();
		addCBF(cf1);
	}

	/**
	 * An existing directory is reopened: every "a<digits>" file already in it becomes a block
	 * file. A missing directory is created.
	 */
	public CollectionFile(IFile f, Comparator<? super V> comparator, int aBlockSize, boolean aDisableDictionary) {
		this.comparator = comparator;
		dir = f;
		// maxBlockFileSize is not set here and stays at the default until setMaxBlockFileSize is
		// called.
		blockSize = aBlockSize;
		blockFiles = new ArrayList <CollectionBlockFile<V>>();
		disableDictionary = aDisableDictionary;
		// create the directory if one does not exist
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IllegalArgumentException("File Path not found" + f.getPath());
		}
		try {
			IFile[] adds = FileManager.getInstance().listFiles(dir, Pattern.compile(ADD));
			handleAdds(adds);
		} catch (IOException ioe) {
			// An error while listing the directory is reported as IllegalArgumentException, with
			// only the path in the message.
			throw new IllegalArgumentException("IOException caught when listing contents of given path : " + f.getPath());
		}
	}

	/**
	 * Create a CollectionFile in dir using default block size
	 * @param u directory of on-disk tree managed by this instance
	 * @param comparator {@link Comparator} to sort objects in this Collection
	 */
	public CollectionFile(URI u, Comparator<? super V> comparator) {
		this(u, comparator, BLOCKSIZE, false);
	}

	/**
	 * Create a CollectionFile in dir using default block size
	 * @param u directory of on-disk tree managed by this instance
	 * @param comparator {@link Comparator} to sort objects in this Collection
	 * @param aDisableDictionary If set to true, it does not create a Dictionary for strings
	 */
	public CollectionFile(URI u, Comparator<? super V> comparator, boolean aDisableDictionary) {
		this(u, comparator, BLOCKSIZE, aDisableDictionary);
	}
	
	/**
	 * Create a CollectionFile in dir using the given block size
	 * @param u directory of on-disk tree managed by this instance

	 * @param comparator	{@link Comparator} to sort objects in this Collection
	 * @param aBlockSize Block size to be used for this Collection. Refer getBlockSize Notes
	 */
	public CollectionFile(URI u, Comparator<? super V> comparator, int aBlockSize) {
		this(u, comparator, aBlockSize, false);
	}
	
	/**
	 * Create a CollectionFile in dir using the given block size
	 * @param u directory of on-disk tree managed by this instance

	 * @param comparator	{@link Comparator} to sort objects in this Collection
	 * @param aBlockSize Block size to be used for this Collection. Refer getBlockSize Notes
	 * @param aDisableDictionary If set to true, it does not create a Dictionary for strings  
	 */
	public CollectionFile(URI u, Comparator<? super V> comparator, int aBlockSize, boolean aDisableDictionary) {
		this(FileManager.getInstance().createFile(u), comparator, aBlockSize, aDisableDictionary);
	}
	
	/**
	 * Returns size of the block which is set for this collection. 
	 * The block size is used for two things
	 *	1. To execute bulk reads/writes to disk. So every read/write happens in multiples of blocksize
	 *	2. The block manager creates one block object every block size
	 * @return Block size set for this collection* 
	 */
	public int getBlockSize() {
		return blockSize;
	}
	
	public int getMaxBlockFileSize() {
		return maxBlockFileSize;
	}
	
	/**
	 * Sets the maximum block size for the block file<br>
	 * The default size is 33554432 bytes.
	 * Unless more than the default is needed, there is no need to use this setting.
	 * @param aMaxBFSize Maximum size for the blockfile in bytes
	 */
	public void setMaxBlockFileSize(int aMaxBFSize) {
		maxBlockFileSize = aMaxBFSize;
	}

	private void addCBF(List<CollectionBlockFile<V>> cbffiles) {
		blockFiles.addAll(cbffiles);
		resizeMemory();
	}
	
	protected boolean useDictionary() {
		return !disableDictionary;
	}

	private CollectionBlockFile<V> createBlockFile() {
		return createBlockFile(dir);
	}
	
	/*
	 * Create a new hidden BlockFile which is a subset of the entire data
	 */
	private CollectionBlockFile<V> createBlockFile(IFile dir) {
		CollectionBlockFile<V> cbf = null;
		// Each call consumes an id even if the file is never written.
		int p = nextASubset++;
		StringBuilder sb = new StringBuilder();
		sb.append(ADD_PREFIX).append(p);
		cbf = createCollectionBlockFile(FileManager.getInstance().createFile(dir, sb.toString()), p);
		return cbf;
	}


	private void deleteBlockFile(CollectionBlockFile<V> cbf) throws IOException {
		// Files still held in a writer's list are not in blockFiles yet. For them the remove finds
		// nothing and only the delete takes effect.
		blockFiles.remove(cbf);
		cbf.delete();
		resizeMemory();
	}

	/**
	 * Deletes all data associated with this collection. Or atleast tries to. If it fails to delete 
	 * some files, then it does throw exception indicating it. Re using the object does not make sense 
	 * if delete is called.
	 */
	@Override
	public void delete() throws IOException {
		deleteBlockFiles();
	}
	
	private void close(List<CollectionFile<V>> other) {
		for (CollectionFile<V> cf : other)
			FDUtils.close(cf);
		FDUtils.close(this);
	}

	/**
	 * Should be called to close the on-disk image when {@link #open()} is called but not any more.
	 * @see java.io.Closeable#close()
	 */
	@Override
	public void close() throws IOException {
		for (CollectionBlockFile<V> sf : blockFiles) {
			sf.close();
		}
	}
	
	private void deleteBlockFiles() throws IOException {
		// If a delete throws, the list is not cleared, so the remaining files stay listed.
		for (CollectionBlockFile<V> sf : blockFiles) {
			sf.delete();
		}
		blockFiles.clear();
	}
	
	private void handleAdds(IFile[] adds) {
		for (IFile f : adds) {
			int subsetId = Integer.parseInt(f.getName().substring(1));
			if (subsetId >= nextASubset) {
				nextASubset = subsetId+1;
			}
			blockFiles.add(createCollectionBlockFile(f,subsetId));
		}
		resizeMemory();
	}

	private void addCBF(CollectionBlockFile<V> cbf) {
		blockFiles.add(cbf);
		resizeMemory();
}
	
	//Class for Filtering block files using regular expression
	class BlockFileFilter implements FilenameFilter {
		private Pattern pattern;
		public BlockFileFilter(String regex) {
			pattern = Pattern.compile(regex);
		}
		@Override
		public boolean accept(File aFile, String str) {
			return pattern.matcher(str).matches();
		}
	}
		

		/**
		 * Buffers appended records in memory. Each full buffer is sorted and written to its own
		 * block file, usually on a background task. close merges these files into one and adds it
		 * to the collection.
		 */
		abstract class CollectionWriter implements Writer<V> {
			private IFile localDir;
			private Comparator<? super V> comparator;
			private transient List<CollectionBlockFile<V>> cbfiles = new Vector<CollectionBlockFile<V>>(); //Vector only for the size function... correctness still not guaranteed
			private transient List<Future<Throwable>> pendingTasks = new ArrayList<Future<Throwable>>();
			/**
			 * Zero until the first record is appended. After that it holds the serialized size of
			 * that first record.
			 */
			private int recordSize = 0;
			private int recordCount = 0;
			private Collection<V> recordList = new ArrayList<V>();
			/**
			 * Number of records in the current buffer.
			 */
			int cCount = 0;
			
			abstract Iterator<V> sort(Collection<V> toSort);
			abstract Iterator<V> open(List<CollectionBlockFile<V>> cbfiles) throws IOException;

			protected CollectionWriter()  throws IOException {
				this.comparator = CollectionFile.this.comparator();
				localDir = LocalDiskManager.getInstance().createTempDir(dir);
			}
			
			CollectionWriter(Comparator<? super V> comparator) throws IOException {
				this.comparator = comparator;
				localDir = LocalDiskManager.getInstance().createTempDir(dir);
			}
			
			protected Comparator<? super V> comparator() {
				return comparator;
			}
			
			final int getRecordCount() { return recordCount; }
			final int getRecordSize() { return recordSize; }
			
			@Override
			public void remove(V v, Comparator<? super V> c) throws IOException {
					throw new UnsupportedOperationException();
			}
			
			 Collection<V> flipRecordList() {
				 Collection<V> aRecordList = recordList;
				 // The new list is presized to recordCount, the point at which append flushes.
				 recordList = new ArrayList<V>(recordCount);
				 return aRecordList;
			}
			
			final void setRecordList(Collection<V> aRecordList) { recordList = aRecordList; }
						
			@Override
			public void append(V v) throws IOException {
				// Only the first record sizes the buffer. The list returned here is the initial
				// empty one and is dropped.
				if (recordSize == 0) {
					setRecordSize(v);
					flipRecordList();
				}
				recordList.add(v);
				cCount++;
				// For example, a 100-byte record with the 32 MiB default flushes every 33554432 /
				// 100 = 335544 records. If a record is larger than maxBlockFileSize, recordCount
				// is 0 and every append flushes.
				if (cCount >= recordCount) {
					write(true);
				}
			}
			
			private void close(List<CollectionBlockFile<V>> list) {
				for (CollectionBlockFile<V> cbf : list)
					FDUtils.close(cbf);
			}
			
			@Override
			public void close() throws IOException {
				/*Call write to ensure any left over objects are also written.	*/
				write(false);
				// Background writes must finish before merge reads cbfiles. Any failure from them
				// surfaces here as an IOException.
				assertNoPendingTasks();
				merge();
				if (!cbfiles.isEmpty()) {
					addCBF(cbfiles);
					cbfiles.clear();
				}
				// Safe to remove only after merge has copied the data out of the temp directory.
				if (localDir != null)
					localDir.delete();
			}

			@Override
			public void discard() throws IOException {
				assertNoPendingTasks();
				for (CollectionBlockFile<V> cbf : cbfiles)
					deleteBlockFile(cbf);
				cbfiles.clear();
			}

			// Merges this file into 1 block
			private void merge() throws IOException {
				// Even a single file is copied when it sits in the local temp directory, because
				// createBlockFile() always writes into the collection's own dir.
				if (cbfiles.size() > 1 || (cbfiles.size() > 0 && useLocalDisk())) {
					Iterator<V> col = open(cbfiles);
					CollectionBlockFile<V> cbf = createBlockFile();
					Writer<V> bw = cbf.getWriter();
					try { while (col.hasNext()) {
							bw.append(col.next());
					}}
					catch (IOException e) {
						deleteBlockFile(cbf);
						throw e;
					}
					catch (Throwable e) {
						deleteBlockFile(cbf);
						throw new RuntimeException(e.toString(), e);
					}
					finally {
						close(cbfiles);
						bw.close();
					}
					// This removes the sorted partial files. Afterwards cbfiles holds only the
					// merged file.
					discard();
					cbfiles.add(cbf);
				}
			}

			void setRecordSize(V v) throws IOException {
				// The record is serialized with a fresh Dictionary into a blockSize buffer, only
				// to measure its bytes. V must implement Externalizable.
				int blockSize = getBlockSize();
				ByteBuffer buffer = ByteBuffer.allocate(blockSize);
				BlockObjectOutput boo = new BlockObjectOutput(buffer, new Dictionary<>());
				((Externalizable) v).writeExternal(boo);
				recordSize = buffer.position();
				// A record that serializes to zero bytes makes this division throw
				// ArithmeticException.
				recordCount = getMaxBlockFileSize() / recordSize;
			}

			/*
			 * Writes the collected records to a new block file, either on a
			 * background task or on the calling thread.
			 */
			void write(boolean background) throws IOException {
				// Does nothing when no records were appended since the last write.
				if (cCount > 0) {
					//NOTE recordList flip may happen before write is completed on the other thread.
					//This could cause memory bloat.
					Collection<V> list = flipRecordList();
					// This is the local temp directory when one was configured, otherwise the
					// collection's directory.
					CollectionBlockFile<V> cbf = createBlockFile(getDir());
					if (background) {
						BackgroundWrite bwrite = new BackgroundWrite(list,cbf);
						FutureTask<Throwable> ft = new FutureTask<Throwable>(bwrite);
						// The task is kept so close and discard can wait for it and report its
						// failure.
						pendingTasks.add(ft);
						ConcurrentIO.submit(ft);
					}
					else {
						write(list,cbf);
					}
					cCount = 0;
				}
			}
			
			private void write(Collection<V> list, CollectionBlockFile<V> cbf) throws IOException {
				Iterator<V> col = sort(list);
				Writer<V> writer = cbf.getWriter();
				try { while (col.hasNext()) {
					writer.append(col.next());
				}}
				catch(IOException e) {
					cbf.delete();
					throw e;
				}
				catch (Throwable e) {
					cbf.delete();
					// A non-IO failure becomes an InternalError carrying only the message. The
					// partial file is removed first.
					throw new InternalError(e.toString());
				}
				finally {writer.close();}
				list.clear();
				cbfiles.add(cbf);
			}
			
			void assertNoPendingTasks() throws IOException {
  			while (!pendingTasks.isEmpty()) {
  				// Tasks are checked in submission order. After the first failure, the later tasks
  				// stay in the list.
  				Future<Throwable> ft = pendingTasks.remove(0); 
  				Throwable t = null;
    			try {t = ft.get();}
    			catch(InterruptedException ee) {t = ee;}
    			catch(ExecutionException ee) {t = ee;}
    			if (t != null) {
    				throw new IOException("Concurrent IO failed", t);
    			}
				}
			}
			
			private class BackgroundWrite implements Callable<Throwable> {
				private Collection<V> list;
				private CollectionBlockFile<V> cbf;
				private BackgroundWrite(Collection<V> aList, CollectionBlockFile<V> aCbf) {
					list = aList;
					cbf = aCbf;
				}
				
				/**
				 * Failures are returned as the result rather than thrown, so get() hands them back
				 * directly. null means the write succeeded.
				 */
				@Override public Throwable call() {
					try {write(list,cbf);}
					catch(Throwable t) {
						return t;
					}
					return null; // means there is no exception to return!
				}
			}
			
			private IFile getDir() {
				return localDir == null ? dir : localDir;
			}
			
			private boolean useLocalDisk() {
				return localDir != null;
			}
		}	
}
