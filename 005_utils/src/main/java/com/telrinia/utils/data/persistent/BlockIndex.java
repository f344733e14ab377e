/*
 * Keeps an ordered, file-backed index of block records, one per data block, each giving the
 * block's number, size, record count and first and last values. open reads the index from a file
 * and picks a dictionary-aware object stream when the first int carries the low flag bit. The
 * mutating set methods mark the index modified, and close writes it back only then. Records are
 * ordered by their last value, so tailSet, headSet and subSet with a key record built from one
 * value find the blocks whose range may hold that value, and they return new indexes over the
 * resulting subsets. The dictionary must be in place before close, because it decides both the
 * output stream and whether a header int is written.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.FDUtils;
import com.telrinia.utils.data.SortedArraySet;
import com.telrinia.utils.dictionary.Dictionary;
import com.telrinia.utils.dictionary.IDictionary;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

class BlockIndex<V> implements SortedSet<BlockRecord<V>>, Serializable, Externalizable, Closeable {

	public static final long serialVersionUID = 6904401586207779477L;

	/**
	 * Records ordered by bComparator, that is by last value and then by block number.
	 */
	protected SortedSet<BlockRecord<V>> sortedBlockSet;

	protected int blockSize;

	private static final int BUFFER_SIZE = 4096;

	/**
	 * Order on the record values; null means the values' natural ordering, as compare shows.
	 */
	protected transient Comparator<? super V> comparator = null;

	protected transient Comparator<BlockRecord<V>> bComparator = null;

	private transient IFile file;

	/**
	 * Set by each mutating set method and cleared after a successful write, so close skips writing
	 * an unchanged index.
	 */
	private transient boolean modified = false;

	/**
	 * Set by open after the file is read and cleared by close; while it is non-null, close uses a
	 * dictionary stream and writeExternal writes the version header.
	 */
	private transient IDictionary<String> dictionary;
	
	private static Logger	log	                  = Logger
	                                                      .getLogger(PersistentDictionary.class);


	/**
	 * Written into the header int shifted left by one bit; open sets it to 1 for files without the
	 * dictionary flag, which tells readExternal there is no header to read.
	 */
	private int version = 2;

	/**
	 * Low bit of the header int; it marks a file written through a dictionary stream.
	 */
	private static final int DICTIONARY_FLAG = 1;

    public BlockIndex() {
        sortedBlockSet = new SortedArraySet<BlockRecord<V>>();
    }

	public int getBlockSize() {
		return blockSize;
	}

	BlockIndex(BlockIndex<V> index, SortedSet<BlockRecord<V>> set,
			int blockSize) {
		// Builds an index over a subset of records and takes the file, the current modified value
		// and the comparators from index, but not its dictionary or version.
		this.blockSize = blockSize;
		sortedBlockSet = set;
		file = index.file;
		modified = index.modified;
		this.comparator = index.comparator;
		this.bComparator = index.bComparator;
	}

    // TODO: Need to make that effectevely copyless (using views)
	private BlockIndex(BlockIndex<V> bindex, Comparator<? super V> comparator) {
		// Copies every record into a new set ordered by the new comparator; file, dictionary and
		// modified flag are not carried over.
		this.blockSize = bindex.blockSize;
		this.comparator = comparator;
		this.bComparator = new BlockRecord.Comparator(this.comparator);
		sortedBlockSet = new SortedArraySet<BlockRecord<V>>(
				bindex.sortedBlockSet, bComparator, true);
	}

	private BlockIndex(Comparator<? super V> comparator, int size) {
		this.blockSize = size;
		this.comparator = comparator;
		this.bComparator = new BlockRecord.Comparator(this.comparator);
		sortedBlockSet = new SortedArraySet<BlockRecord<V>>(bComparator);
	}

	public BlockRecord<V> first() {
		return sortedBlockSet.first();
	}

	public BlockRecord<V> last() {
		return sortedBlockSet.last();
	}

	/**
	 * Gives the block number of the record with the greatest last value, which is the set's last
	 * element and not necessarily the record added most recently; gives -1 when the set is empty.
	 */
	public int lastBlockNumAdded() {
		if (!sortedBlockSet.isEmpty()) {
			return sortedBlockSet.last().getBlockNum();
		} else {
			return -1;
		}
	}

	public BlockIndex<V> reorder(Comparator<? super V> c) {
		return new BlockIndex(this, c);
	}

	public final SortedSet<BlockRecord<V>> getBlockRecords() {
		return sortedBlockSet;
	}

	public final SortedSet<BlockRecord<V>> tailSet(BlockRecord<V> block) {
		// The result is a BlockIndex, so a later headSet call on it applies the widening rule
		// below.
		return createInstance(this, sortedBlockSet.tailSet(block), blockSize);
	}

	public final SortedSet<BlockRecord<V>> headSet(BlockRecord<V> block) {
		// Widens the plain head set so that it includes the block whose range holds the key. With
		// blocks 0-9, 11-19, 22-32 and 43-48 and key 15, the plain head set is only 0-9. The first
		// tail record, 11-19, starts below 15, so the bound moves to the last value of the
		// following record, 32, and headSet(32) returns 0-9 and 11-19. If the block holding the
		// key has no successor, the whole set is returned.
		SortedSet<BlockRecord<V>> tail = sortedBlockSet.tailSet(block);
		SortedSet<BlockRecord<V>> head = sortedBlockSet.headSet(block);
		if (!tail.isEmpty()) {
			BlockRecord<V> nextblock = tail.first();
			// A key equal to a block's first value does not widen the result; key 11 still gives
			// only 0-9.
			if (compare(nextblock.getFirst(), block.getLast()) < 0) {
				Iterator<BlockRecord<V>> iter = tail.iterator();
				iter.next();
				if (!iter.hasNext()) {
					return createInstance(this, sortedBlockSet, blockSize);
				}
				block = new BlockRecord(iter.next().getLast());
				head = sortedBlockSet.headSet(block);
			}
		}
		return createInstance(this, head, blockSize);
	}

    BlockIndex<V> createInstance(BlockIndex<V> index, SortedSet<BlockRecord<V>> set, int blockSize) {
        return new BlockIndex(this, set, blockSize);
    }

	public final SortedSet<BlockRecord<V>> subSet(BlockRecord<V> v1,
			BlockRecord<V> v2) {
		// tailSet returns a BlockIndex, so this call goes to the widening headSet above, and the
		// result also keeps the block whose range holds v2's last value.
		return tailSet(v1).headSet(v2);
	}

	public Comparator<? super BlockRecord<V>> comparator() {
		return bComparator;
	}

	public int size() {
		return sortedBlockSet.size();
	}

	public boolean isEmpty() {
		return sortedBlockSet.isEmpty();
	}

	public boolean contains(Object o) {
		return sortedBlockSet.contains(o);
	}

	public Iterator<BlockRecord<V>> iterator() {
		return sortedBlockSet.iterator();
	}

	public Object[] toArray() {
		return sortedBlockSet.toArray();
	}

	public <T> T[] toArray(T[] aTs) {
		return sortedBlockSet.toArray(aTs);
	}

	public boolean add(BlockRecord<V> aBlockRecord) {
		modified = true;
		return sortedBlockSet.add(aBlockRecord);
	}

	public boolean remove(Object o) {
		modified = true;
		return sortedBlockSet.remove(o);
	}

	public boolean containsAll(Collection<?> aObjects) {
		return sortedBlockSet.containsAll(aObjects);
	}

	public boolean addAll(Collection<? extends BlockRecord<V>> aBlockRecords) {
		modified = true;
		return sortedBlockSet.addAll(aBlockRecords);
	}

	public boolean retainAll(Collection<?> aObjects) {
		modified = true;
		return sortedBlockSet.retainAll(aObjects);
	}

	public boolean removeAll(Collection<?> aObjects) {
		modified = true;
		return sortedBlockSet.removeAll(aObjects);
	}

	public void clear() {
		// Resets modified, so clearing on its own never makes close write the file.
		sortedBlockSet.clear();
		modified = false;
	}

	@SuppressWarnings("unchecked")
	public static <V> BlockIndex<V> open(IFile f, Comparator<? super V> comparator,
			int blockSize, IDictionary<String> dictionary) throws IOException {
		// The file is read only if it exists. Otherwise an empty index comes back with the
		// dictionary set, and the first close after an add writes the file.
		BlockIndex<V> bl = new BlockIndex(comparator, blockSize);
		bl.file = f;
		if (f.exists()) {
			InputStream fis = null;
			try {
				fis = FileManager.getInstance().getInputStream(f);
				ObjectInputStream ois = new ObjectInputStream(fis);
				// Peeks at the first int to learn the format. The seek back to 0 lets the next
				// stream read the stream header and that int again from the start.
				int dmaker = ois.readInt();
				FileManager.getInstance().seek(fis, 0);
				if ((dmaker & DICTIONARY_FLAG) == DICTIONARY_FLAG) {
					ois = new DictionaryObjectInputStream(
							new BufferedInputStream(fis, BUFFER_SIZE),
							dictionary);
				} else {
					// Without the flag the file has no header int, so version 1 makes readExternal
					// take the first int as the block size.
					bl.version = 1;
					ois = new ObjectInputStream(new BufferedInputStream(fis,
							BUFFER_SIZE));
				}
				bl.readExternal(ois);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(
						"Class not found error " + e.toString(), e);
			} finally {
				FDUtils.close(fis);
			}
		}
		// Set only after reading, so the dictionary is also in place for the write in close.
		bl.setDictionary(dictionary);
		return bl;
	}

	public void close() throws IOException {
		// Rewrites the whole index only when something changed. The dictionary is cleared in
		// finally, so a later write after further changes would use a plain stream with no header
		// int.
		if (modified) {
			OutputStream fos = null;
			try {
				fos = FileManager.getInstance()
						.getOutputStream(file);
				ObjectOutputStream oos = null;
				if (dictionary != null) {
					oos = new DictionaryObjectOutputStream(
							new BufferedOutputStream(fos, BUFFER_SIZE),
							dictionary);
				} else {
					oos = new ObjectOutputStream(new BufferedOutputStream(fos,
							BUFFER_SIZE));
				}
				writeExternal(oos);
				oos.flush();
				// On a Hadoop file system stream, sync pushes the data out. A failing sync is only
				// logged, and the index is still marked unmodified.
				if (fos instanceof FSDataOutputStream) {
					FSDataOutputStream hdfsos = (FSDataOutputStream) fos;
					try {
						hdfsos.sync();
					} catch (IOException e) {
						log.error("Exception caught during the sync operation",
								e);
					}
				}
				modified = false;
			} finally {
				dictionary = null;
				FDUtils.close(fos);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void readExternal(ObjectInput stream) throws IOException,
			ClassNotFoundException {
		// A header of 5 gives 5 >>> 1 = 2 as the version; the shift drops the flag bit.
		if (version != 1) {
			version = stream.readInt() >>> 1;
		}
		blockSize = stream.readInt();
		ArrayList<BlockRecord<V>> blocks = (ArrayList<BlockRecord<V>>) stream
				.readObject();
		sortedBlockSet = new SortedArraySet<BlockRecord<V>>(blocks, bComparator, true);
	}

	public void writeExternal(ObjectOutput stream) throws IOException {
		if (dictionary != null) {
			// The header is written only when a dictionary is set, to match open, which treats a
			// missing flag as a headerless version-1 file; version 2 writes 2 << 1 | 1 = 5.
			stream.writeInt(version << 1 | DICTIONARY_FLAG);
		}
		stream.writeInt(blockSize);
		// Records are written as one ArrayList, the type that readExternal casts back to.
		ArrayList<BlockRecord<V>> blocks = new ArrayList<BlockRecord<V>>();
		blocks.addAll(sortedBlockSet);
		stream.writeObject(blocks);
	}

    private int compare(V aV, V aOther) {
        // Falls back to the values' natural ordering when no comparator was given, in which case
        // the values must be Comparable.
        return (comparator==null) ? ((Comparable)aV).compareTo(aOther) : comparator.compare(aV, aOther);
    }

	@Test
	public void test() throws IOException {
		IFile f = FileManager.getInstance().createFile("/tmp/bset");
		Dictionary<String> dictionary = new Dictionary<String>();
		BlockIndex<Integer> bset = BlockIndex.open(f, null, 64, dictionary);
		int[][] td = { { 0, 9, 8 }, { 11, 19, 8 }, { 22, 32, 8 },
				{ 43, 48, 4 } };
		bset.add(new BlockRecord<Integer>(0, 64, td[0][2], td[0][0], td[0][1]));
		bset.add(new BlockRecord<Integer>(1, 64, td[1][2], td[1][0], td[1][1]));
		bset.add(new BlockRecord<Integer>(2, 64, td[2][2], td[2][0], td[2][1]));
		bset.add(new BlockRecord<Integer>(3, 64, td[3][2], td[3][0], td[3][1]));
		bset.close();
		Assert.assertFalse(bset.isEmpty());
		BlockIndex<Integer> bbset = BlockIndex.open(f, null, 64, dictionary);
		Assert.assertTrue(bbset.size() == 4);
		Assert.assertFalse(bbset.isEmpty());
		Iterator<BlockRecord<Integer>> iter = bbset.iterator();
		Assert.assertTrue(iter.hasNext());
		int i = 0;
		Object[] blocks = bbset.toArray();
		while (iter.hasNext()) {
			BlockRecord<Integer> b = iter.next();
			Assert.assertNotNull(b);
			Assert.assertTrue(b.getBlockNum() == i);
			Assert.assertTrue(b.getBlockSize() == 64);
			Assert.assertTrue(b.getFirst() == td[i][0]);
			Assert.assertTrue(b.getLast() == td[i][1]);
			Assert.assertTrue(b.getRecordCount() == td[i][2]);
			Assert.assertTrue(blocks[i] == b);
			Assert.assertTrue(bbset.contains(b));
			if (i == 0)
				Assert.assertTrue(b == bbset.first());
			if (i == 3)
				Assert.assertTrue(b == bbset.last());
			for (int j = b.getFirst(); j < b.getLast(); j++) {
				BlockRecord<Integer> bj = new BlockRecord<Integer>(j);
				SortedSet<BlockRecord<Integer>> tset = bbset.tailSet(bj);
				SortedSet<BlockRecord<Integer>> hset = bbset.headSet(bj);
				Assert.assertFalse(tset.isEmpty());
				Assert.assertTrue(tset.first() == b);
				Assert.assertTrue(tset.last().getLast() >= j);
				if (j <= td[0][0]) {
					Assert.assertTrue(hset.isEmpty());
				} else {
					Assert.assertTrue(hset.last().getFirst() < j);
				}
			}
			i++;
		}
		f.delete();
	}

	void setDictionary(IDictionary dictionary) {
		this.dictionary = dictionary;
	}

}
