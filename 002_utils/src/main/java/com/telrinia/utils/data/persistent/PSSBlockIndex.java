/*
 * Keeps a block index in a persistent SetFile of BlockRecords. New records are appended through
 * the file's writer, and the sorted view read from the file serves as sortedBlockSet. reorder
 * builds copies ordered by another comparator that share the same file and writer. close closes
 * both and then merges the file.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.data.SortedArraySet;

import java.io.IOException;
import java.util.Comparator;

class PSSBlockIndex<V> extends BlockIndex<V>
{
	/**
	 * -1 until a non-null record is appended.
	 */
	private int lastBlockNum = -1;
	private SetFile<BlockRecord<V>> sf;
	private Writer<BlockRecord<V>> sw;

	private PSSBlockIndex(SetFile<BlockRecord<V>> setFile, Comparator<? super V> comparator, int size) throws IOException
	{
		sf = setFile;
		sortedBlockSet = sf.open();
		sw = sf.getWriter();
		this.blockSize=size;
		this.comparator = comparator;
		bComparator = (Comparator<BlockRecord<V>>) sf.comparator();
	}

	public PSSBlockIndex() {
	}

	static public <V> BlockIndex<V> open(IFile file, Comparator<? super V> comparator, int blockSize) throws IOException
	{
		SetFile<BlockRecord<V>> setFile = new SetFile<BlockRecord<V>>(file.toURI(), new BlockRecord.Comparator<V>(comparator), true);
		return new PSSBlockIndex<V>(setFile, comparator, blockSize);
	}

	private PSSBlockIndex(PSSBlockIndex<V> bindex, Comparator<? super V> comparator)
	{
		// Sharing sf and sw means records added to either copy reach one file, and closing one
		// copy closes the other's writer.
		sf = bindex.sf;
		sw = bindex.sw;
		lastBlockNum = bindex.lastBlockNum;
		this.blockSize = bindex.blockSize;
		this.comparator = comparator;
		bComparator = new BlockRecord.Comparator<V>(comparator);
		if (bindex.sortedBlockSet instanceof PersistentSortedSet) {
			sortedBlockSet = ((PersistentSortedSet<BlockRecord<V>>) bindex.sortedBlockSet).reorder(bComparator);
		} else {
			sortedBlockSet = new SortedArraySet<BlockRecord<V>>(bindex.sortedBlockSet, bComparator, true);
		}
	}

	@Override
	public void close() throws IOException
	{
		sw.close();
		sf.close();
		sf.merge();
	}

	@Override
	public boolean add(BlockRecord<V> aBlockRecord) {
		// Returns false when there is no set file or the append fails; a null record writes
		// nothing yet still returns true.
		if (sf != null)
		{
			try {
				if (aBlockRecord != null) {
					sw.append(aBlockRecord);
					lastBlockNum = aBlockRecord.getBlockNum();
				}
				return true;
			} catch (IOException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public int lastBlockNumAdded() {
		return lastBlockNum;
	}

	@Override
	public PSSBlockIndex<V> reorder(Comparator<? super V> c)
	{
		return new PSSBlockIndex<V>(this, c);
	}
}
