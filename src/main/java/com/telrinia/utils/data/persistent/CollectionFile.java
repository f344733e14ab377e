/*
 * Stores records of type V as numbered block files named "a<n>" inside one directory, and reloads
 * any such files already there when it is constructed. Writers built on the inner CollectionWriter
 * buffer appended records and spill each full batch as a sorted chunk file, written in the
 * background. On close, a writer combines its chunks into one block file that joins the outer
 * blockFiles list. merge() and merge(List) rewrite several block files into a single new one and
 * delete the old ones, and both require the collection not to be open. A memory budget given by
 * useMemory is split evenly across the current block files and reapplied whenever the list
 * changes.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.FDUtils;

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
 * CollectionFile is responsible for managing CollectionBlock files which are stored on disk.
 * This class provides file access to the underlying data.
 */
public abstract class CollectionFile<V> implements ICollectionFile {
	/**
	 * Default block size, 65536 bytes, used when no other size is given.
	 */
	private static final int BLOCKSIZE = 0x10000;
	/**
	 * Default cap used to size writer batches: 33554432 bytes.
	 */
	private static final int MAXBLOCKFILESIZE = 0x2000000;

	/**
	 * Block file names are "a" followed by one or more digits, matched against the whole name.
	 */
	private static final String ADD = "^a[0-9]+$";

    private static final String ADD_PREFIX = "a";

	/**
	 * Directory holding every block file of this collection.
	 */
	private IFile dir;
	private int blockSize = BLOCKSIZE;
	private int maxBlockFileSize = MAXBLOCKFILESIZE;
	private Comparator<? super V> comparator;
	protected boolean disableDictionary = false;

	/**
	 * Block files that currently make up the collection; the memory budget is split across them.
	 */
	protected ArrayList<CollectionBlockFile<V>> blockFiles;
    /**
     * Next id for a new block file; it is kept above every id loaded from disk, so new names do
     * not collide with existing ones.
     */
    private int nextASubset = 0;
    /**
     * Total memory budget; zero or less means no budget is pushed to the block files.
     */
    private int maxMemory;

	public abstract Collection<V> open() throws IOException;
    abstract CollectionBlockFile<V> createCollectionBlockFile(IFile f, int subsetId);

    abstract Iterator<V> openIterator(List<CollectionFile<V>> others) throws IOException;
    abstract boolean isOpen();
	public abstract Writer<V> getWriter() throws IOException;

    /**
     * Reads through the subclass's open(), so merge() gets records in whatever order that
     * collection iterates.
     */
    Iterator<V> openIterator() throws IOException {
        return open().iterator();
    }

    /**
     * Stores the budget and applies it at once to the existing files; later changes to the list
     * reapply it.
     */
    public void useMemory(int sz) {
        maxMemory = sz;
        resizeMemory();
    }

    /**
     * Uses integer division, so a budget of 1000 over 3 files gives each 333. Does nothing when
     * there is no budget or no file, which also avoids dividing by zero.
     */
    private void resizeMemory() {
        if (maxMemory > 0 && blockFiles.size() > 0) {
            int sz = maxMemory / blockFiles.size();
            for (CollectionBlockFile<V> cbf : blockFiles)
                cbf.useMemory(sz);
        }
    }

	/**
	 * Copies every record into one new block file, then deletes the old files and registers only
	 * the new one; with zero or one file there is nothing to do.
	 */
	public void merge() throws IOException {
        if (isOpen()) {
            throw new IllegalStateException("Can not merge while CollectionFile is open for read or write");
        }
        if (blockFiles.size() > 1) {
            Iterator<V> collection = openIterator();
            CollectionBlockFile<V> mergedCollection = createBlockFile();
            Writer<V> bw = mergedCollection.getWriter();
            try {
                while(collection.hasNext()) {
                    bw.append(collection.next());
                }
            } catch (IOException e) {
                // The partly written merged file is removed, so a failed merge leaves the old
                // files as the collection.
                mergedCollection.delete();
                throw e;
            } catch (Throwable e) {
                mergedCollection.delete();
                throw new RuntimeException(e.toString(), e);
            } finally {
                // Closes this collection's readers and the new file's writer whether or not
                // copying succeeded.
                FDUtils.close(this);
                bw.close();
            }
            // Old files are deleted before the merged one is added, so deleteBlockFiles does not
            // remove it.
            deleteBlockFiles();

            addCBF(mergedCollection);
        }
    }

    public Comparator<? super V> comparator() {
        return comparator;
    }

	/**
	 * Works like merge(), but reads this collection combined with the others through the
	 * subclass's openIterator(List), and runs even with a single file. After success, the other
	 * collections' block files are deleted too.
	 */
	public void merge(List<CollectionFile<V>> other) throws IOException {
        if (isOpen()) {
            throw new IllegalStateException("Can not merge while CollectionFile is open for read or write");
        }
        Iterator<V> combined = openIterator(other);
        CollectionBlockFile<V> mergedCollection = createBlockFile();
        Writer<V> bw = mergedCollection.getWriter();
        try {
            while(combined.hasNext()) {
                bw.append(combined.next());
            }
        } catch (IOException e) {
            mergedCollection.delete();
            throw e;
        } catch (Throwable e) {
            mergedCollection.delete();
            throw new RuntimeException(e.toString(), e);
        } finally {
            close(other);
            bw.close();
        }
        deleteBlockFiles();
        for (CollectionFile<V> otherFile : other) {
            otherFile.delete();
        }
        addCBF(mergedCollection);
	}

	public CollectionFile(IFile f, Comparator<? super V> comparator, int blockSize, boolean disableDict) {
        this.comparator = comparator;
		dir = f;
		this.blockSize = blockSize;
		blockFiles = new ArrayList<CollectionBlockFile<V>>();
        this.disableDictionary = disableDict;
        // Creates the directory if it is missing; if it can be neither found nor created, the path
        // is rejected.
        if (!f.isDirectory() && !f.mkdirs()) {
            throw new IllegalArgumentException("File Path not found" + f.getPath());
        }
        try {
            // Reloads block files already in the directory, so an existing collection is reopened
            // rather than started empty.
            handleAdds(FileManager.getInstance().listFiles(f, Pattern.compile(ADD)));
        } catch (IOException e) {
            throw new IllegalArgumentException("IOException caught when listing contents of given path " + ": " + f.getPath());
        }
    }

    public CollectionFile(URI u, Comparator<? super V> comparator) {
		this(u, comparator, BLOCKSIZE, false);
	}

     public CollectionFile(URI u, Comparator<? super V> comparator, boolean disableDict) {
		this(u, comparator, BLOCKSIZE, disableDict);
	}

	public CollectionFile(URI u, Comparator<? super V> comparator, int blockSize) {
		this(u, comparator, blockSize, false);
	}

	public CollectionFile(URI u, Comparator<? super V> comparator, int blockSize, boolean diableDict) {
        this(FileManager.getInstance().createFile(u), comparator, blockSize, diableDict);
	}

	public int getBlockSize() {
		return blockSize;
	}

	public int getMaxBlockFileSize() {
		return maxBlockFileSize;
	}

	public void setMaxBlockFileSize(int aMaxBFSize) {
		maxBlockFileSize = aMaxBFSize;
	}

	/**
	 * Adds a writer's finished files and rebalances memory across the larger list.
	 */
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
	 * Create a new hidden BlockFile in the given dir
	 */
	private CollectionBlockFile<V> createBlockFile(IFile dir) {
        int p = nextASubset++;//should be atomic operation. Something to keep in mind.
        StringBuilder sb = new StringBuilder();
        // The name is "a" plus the id, so id 7 gives "a7", which matches ADD and is found again on
        // reload.
        sb.append(ADD_PREFIX).append(p);
        // The file is only created, not registered; callers add it with addCBF or through a
        // writer's close.
        return createCollectionBlockFile(FileManager.getInstance().createFile(dir, sb.toString()), p);
	}

	/**
	 * Removes the file from the list (if it is present) and from storage, then rebalances memory.
	 */
	private void deleteBlockFile(CollectionBlockFile<V> cbf) throws IOException {
		blockFiles.remove(cbf);
		cbf.delete();
        resizeMemory();
	}

	/**
	 * Deletes every block file and empties the list; the directory itself is left in place.
	 */
	public void delete() throws IOException {
		deleteBlockFiles();
	}

    /**
     * Closes the other collections first and this one last, each through FDUtils.close.
     */
    private void close(List<CollectionFile<V>> other) {
        for (CollectionFile<V> cf : other)
            FDUtils.close(cf);
        FDUtils.close(this);
    }

	public void close() throws IOException {
		for (CollectionBlockFile<V> sf : blockFiles) {
            sf.close();
        }
	}

	/**
	 * The list is cleared only after every delete has returned; an exception part way through
	 * leaves the list untouched.
	 */
	private void deleteBlockFiles() throws IOException {
		for (CollectionBlockFile<V> sf : blockFiles) {
            sf.delete();
        }
		blockFiles.clear();
	}

    /**
     * Accepts a name only when the whole name matches the regex.
     */
    class BlockFileFilter implements FilenameFilter {
        private Pattern pattern;
        public BlockFileFilter(String regex) {pattern = Pattern.compile(regex);}
        public boolean accept(File aFile, String str){
            return pattern.matcher(str).matches();
        }
    }

    // Registers the existing "a<n>" block files and moves the next subset id past the highest one found
    private void handleAdds(IFile[] adds) {
        for (IFile f : adds) {
            // Strips the "a" prefix, so "a12" gives id 12 and nextASubset becomes at least 13.
            int subsetId = Integer.parseInt(f.getName().substring(1));
            if (subsetId >= nextASubset)
               nextASubset = subsetId + 1;
            blockFiles.add(createCollectionBlockFile(f, subsetId));
        }
        resizeMemory();
    }

	private void addCBF(CollectionBlockFile<V> cbf) {
		blockFiles.add(cbf);
        resizeMemory();
	}



    /**
     * Buffers appended records, spills each full batch as a sorted chunk file, and on close merges
     * the chunks into one block file of the collection. Callers append any number of times, then
     * call close or discard.
     */
    abstract class CollectionWriter implements Writer<V> {
        private Comparator<? super V> comparator;
        private IFile localDir;

        /**
         * Background tasks add finished chunks from other threads; Vector's methods are
         * synchronized.
         */
        private transient List<CollectionBlockFile<V>> cbfiles = new Vector<CollectionBlockFile<V>>();
		/**
		 * Futures of background writes in submission order; each returns the failure, or null on
		 * success.
		 */
		private transient List<Future<Throwable>> pendingTasks = new ArrayList<Future<Throwable>>();
        /**
         * Serialized size in bytes of the first record, set on the first append; zero means
         * nothing has been appended yet.
         */
        private int recordSize = 0;
        /**
         * Batch size: the number of records per chunk before a background flush.
         */
        private int recordCount = 0;

        private Collection<V> recordList = new ArrayList<V>();
        /**
         * Number of records in the current batch.
         */
        int cCount = 0;

		abstract Iterator<V> sort(Collection<V> records);
        abstract Iterator<V> open(List<CollectionBlockFile<V>> files) throws IOException;

		/**
		 * Takes the collection's comparator and creates a temporary directory under dir to hold
		 * chunk files.
		 */
		protected CollectionWriter() throws IOException {
            this.comparator = CollectionFile.this.comparator();
            localDir = LocalDiskManager.getInstance().createTempDir(dir);
        }

        CollectionWriter(Comparator<? super V> c) throws IOException {
            this.comparator = c;
            localDir = LocalDiskManager.getInstance().createTempDir(dir);
        }

        protected Comparator<? super V> comparator() {
            return comparator;
        }

        final int getRecordCount() {
            return recordCount;
        }

        final int getRecordSize() {
            return recordSize;
        }

		public void remove(V v, Comparator<? super V> c) throws IOException {
			throw new UnsupportedOperationException();
		}

        /**
         * Hands the current batch to the caller and starts a new list presized to recordCount, so
         * a flushed batch is never shared with later appends.
         */
        Collection<V> flipRecordList() {
            Collection<V> aRecordList = recordList;
            recordList = new ArrayList<V>(recordCount);
            return aRecordList;
        }

        final void setRecordList(Collection<V> aRecordList) {
            recordList = aRecordList;
        }

		public void append(V v) throws IOException {
            // The first record sizes the batches; the flip replaces the initial list with one
            // sized for recordCount.
            if (recordSize == 0) //first time
            {
                setRecordSize(v);
                flipRecordList();
            }
            recordList.add(v);
            cCount++;

			// A full batch is flushed in the background, so appending continues while it is sorted
			// and written.
			if (cCount >= recordCount) {
				write(true);
            }
		}

        private void close(List<CollectionBlockFile<V>> list) {
            for (CollectionBlockFile<V> cbf : list)
                FDUtils.close(cbf);
        }

        /**
         * The order matters: the last batch is written synchronously, all background writes are
         * awaited so every chunk is complete, and the chunks are merged. Only then is the result
         * registered with the collection and the temporary directory removed.
         */
        public void close() throws IOException {
            write(false);
			assertNoPendingTasks();
            merge();
            if (!cbfiles.isEmpty()) {
                CollectionFile.this.addCBF(cbfiles);
                cbfiles.clear();
            }
            if (localDir != null)
                localDir.delete();
        }

		/**
		 * Waits for background writes first, so no chunk is still being written when it is
		 * deleted.
		 */
		public void discard() throws IOException {
			assertNoPendingTasks();
            for (CollectionBlockFile<V> cbf : cbfiles)
                CollectionFile.this.deleteBlockFile(cbf);
            cbfiles.clear();
		}

        private void merge() throws IOException {
            // Merging also runs for a single chunk when chunks live in the temporary directory, so
            // the result always ends up as a new file in the collection's own directory.
            if (cbfiles.size() > 1 || (cbfiles.size() > 0 && useLocalDisk())) {
                Iterator<V> col = open(cbfiles);
                CollectionBlockFile<V> cbf = CollectionFile.this.createBlockFile();
                Writer<V> bw = cbf.getWriter();
                try {
                    while(col.hasNext())
                        bw.append(col.next());
                } catch(IOException e) {
                    CollectionFile.this.deleteBlockFile(cbf);
                    throw e;
                } catch (Throwable e) {
                    CollectionFile.this.deleteBlockFile(cbf);
                    throw new RuntimeException(e.toString(), e);
                } finally {
                    close(cbfiles);
                    bw.close();
                }
                // The chunk files are deleted and replaced by the single merged file.
                discard();
                cbfiles.add(cbf);
            }
        }

        // Measures the serialized size of one record and derives how many records fit in a block file
        void setRecordSize(V v) throws IOException {
            int blockSize = CollectionFile.this.getBlockSize();
            ByteBuffer buffer = ByteBuffer.allocate(blockSize);
            // Serializes into a scratch buffer of one block with a fresh dictionary; only the
            // resulting position is used.
            BlockObjectOutput boo = new BlockObjectOutput(buffer, new PersistentDictionary<>());
            ((Externalizable)v).writeExternal(boo);
            recordSize = buffer.position();
            // For example, a 64-byte first record under the default cap gives 33554432 / 64 =
            // 524288 records per batch.
            recordCount = CollectionFile.this.getMaxBlockFileSize() / recordSize;
        }

		/**
		 * Does nothing when the batch is empty. When background is set, the batch is written by a
		 * FutureTask submitted to ConcurrentIO; otherwise it is written on this thread.
		 */
		void write(boolean background) throws IOException {
			if (cCount > 0) {
                // The batch is detached before the write starts, so appends can keep filling a new
                // list while the old one is written.
                Collection<V> list = flipRecordList();
                CollectionBlockFile<V> cbf = CollectionFile.this.createBlockFile(getDir());
				if (background) {
					BackgroundWrite bwrite = new BackgroundWrite(list, cbf);
					FutureTask<Throwable> ft = new FutureTask<Throwable>(bwrite);
					pendingTasks.add(ft);
					ConcurrentIO.submit(ft);
				} else {
                    write(list, cbf);
                }
                cCount = 0;
			}
		}


		/**
		 * Sorts the batch through the subclass, writes it to the chunk file, and records the chunk
		 * only after success. On failure the chunk file is deleted and the error rethrown, with
		 * non-IO errors wrapped in InternalError.
		 */
		private void write(Collection<V> list, CollectionBlockFile<V> cbf) throws IOException {

			Iterator<V> col = sort(list);
			Writer<V> writer = cbf.getWriter();
			try {
				while (col.hasNext()) {
					writer.append(col.next());
				}
			} catch (IOException e) {
                cbf.delete();
				throw e;
			} catch (Throwable e) {
                cbf.delete();
				throw new InternalError(e.toString());
			} finally {
				writer.close();
			}
            list.clear();
            cbfiles.add(cbf);
		}

		/**
		 * Takes futures in submission order and blocks on each; the first failure is thrown
		 * wrapped in an IOException, and any later futures stay in the list.
		 */
		void assertNoPendingTasks() throws IOException {
			while (!pendingTasks.isEmpty()) {
				Future<Throwable> ft = pendingTasks.remove(0);
				Throwable t = null;
				try {
					t = ft.get();
				} catch (InterruptedException e) {
					t = e;
				} catch (ExecutionException e) {
					t = e;
				}
				if (t != null)
					throw new IOException("Concurrent IO failed", t);
			}
		}

		/**
		 * Chunks go to the temporary directory when one was created, otherwise to the collection
		 * directory.
		 */
		private IFile getDir() {
			return localDir == null ? dir : localDir;
		}

		private boolean useLocalDisk() {
			return localDir != null;
		}

		private class BackgroundWrite implements Callable<Throwable> {
			private Collection<V> list;
			private CollectionBlockFile<V> cbf;

			private BackgroundWrite(Collection<V> aList, CollectionBlockFile<V> aCbf) {
				list = aList;
				cbf = aCbf;
			}

			/**
			 * Returns any failure instead of throwing it, so assertNoPendingTasks finds it as the
			 * future's result.
			 */
			public Throwable call() {
				try {
					write(list, cbf);
					return null;
				} catch (Throwable t) {
					return t;
				}
			}
		}
    }
}
