/*
 * Presents a collection file as one sorted bag for reading, and hands out a single writer for
 * filling it. Reading merges the block files: several are combined in a bag union, one is opened
 * directly, and none yields an empty list bag. The read view and the writer are cached in
 * transient fields and exclude each other, so the writer must be closed before open, and the
 * reader before getWriter.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.data.BagUnion;
import com.telrinia.utils.data.SortedBag;
import com.telrinia.utils.data.SortedListBag;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * SortedBagFile wraps a single file in a sorted bag interface.
 */
public class BagFile<V> extends CollectionFile<V>
{
	private transient SortedBag<V> bags = null;
	private transient Writer<V> writer = null;

	public BagFile(URI uri)
	{
		this(uri, null, false);
	}

	public BagFile(URI uri, boolean disableDict)
	{
		this(uri, null, disableDict);
	}

	public BagFile(URI uri, Comparator<? super V> comparator, boolean disableDict)
	{
		super(uri, comparator, disableDict);
	}

	public BagFile(URI uri, Comparator<? super V> comparator)
	{
		super(uri, comparator);
	}


	public BagFile(URI uri, int blockSize)
	{
		this(uri, null, blockSize);
	}

	public BagFile(URI uri, Comparator<? super V> comparator, int blockSize)
	{
		super(uri, comparator, blockSize);
	}


	/**
	 * Opens file for reading.
	 * 
	 * @return collection
	 * @exception IOException
	 */
	@Override
	public SortedBag<V> open() throws IOException
	{
		if (writer != null)
			throw new IllegalStateException("Writer must be closed before open");

		if (bags == null)
		{
			// For example, three block files give a union over three opened bags. A file with no
			// blocks yields an empty bag rather than null.
			if (blockFiles.size() > 1)
			{
				BagUnion<V> bu = new BagUnion<V>();
				for (CollectionBlockFile<V> sf : blockFiles)
					bu.add((SortedBag<V>) sf.open());
				bags = bu;
			} else
				if (blockFiles.size() == 1)
					bags = (SortedBag<V>) blockFiles.get(0).open();
				else
					bags = new SortedListBag<V>();
		}

		return bags;
	}

	/**
	 * Create file for writing.
	 * 
	 * @return writer
	 * @exception IOException
	 */
	@Override
	public Writer<V> getWriter() throws IOException
	{
		if (bags != null)
			throw new IllegalStateException("CollectionFile is open for read!");
		
		if (writer == null)
			writer = new BagWriter(comparator());

		return writer;
	}

	@Override
	CollectionBlockFile<V> createCollectionBlockFile(IFile datafile, int blockFileId)
	{
		return new BagBlockFile<V>(this, blockFileId, datafile);
	}

	/**
	 * Merges this file's bag with the bags of the other files into one union and iterates over it.
	 * Each other file is opened and left open, and must be a BagFile, or the cast throws
	 * ClassCastException.
	 */
	@Override
	Iterator<V> openIterator(List<CollectionFile<V>> other) throws IOException
	{
		SortedBag<V> thisBag = open();

		BagUnion<V> combined = new BagUnion<V>();
		combined.add(thisBag);

		for (CollectionFile<V> of : other)
		{
			BagFile<V> otherFile = (BagFile<V>)of;
			SortedBag<V> otherBag = otherFile.open();

			combined.add(otherBag);
		}

		return combined.iterator();
	}

	@Override
	boolean isOpen()
	{
        // A file counts as open while either a read view or a writer exists.
        return bags != null || writer != null;
    }

	class BagWriter extends CollectionWriter
	{
		protected BagWriter() throws IOException
		{
			super();
		}

		protected BagWriter(Comparator<? super V> comparator) throws IOException
		{
			super(comparator);
		}

		@Override
		Iterator<V> open(List<CollectionBlockFile<V>> list) throws IOException
		{
			BagUnion<V> union = new BagUnion<V>();
			for (CollectionBlockFile<V> cbf : list)
				union.add((SortedBag<V>) cbf.open());
			return union.iterator();
		}

		@Override
		Iterator<V> sort(Collection<V> recordList)
		{
			// Returns the batch's records in comparator order through a new sorted list bag.
			return new SortedListBag<V>(recordList, comparator()).iterator();
		}

		@Override
		public void close() throws IOException
		{
			// The guard makes a second close do nothing. Clearing the outer field lets getWriter
			// create a new writer.
			if (BagFile.this.writer != null)
			{
				super.close();
				BagFile.this.writer = null;
			}
		}
	}

	/** 
	 * Closes reader
	 */
	@Override
	public void close() throws IOException
	{
		// Only a file open for read is closed; while only a writer exists, this does nothing.
		if (bags != null)
		{
			super.close();
			bags = null;
		}
	}
}
