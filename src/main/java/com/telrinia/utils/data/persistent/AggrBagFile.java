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
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * represents an aggregate bag file of aggregate type records.
 * an aggregate bag file can in turn be made of one ore more arbitrary
 * files.
 */
public class AggrBagFile<V> extends CollectionFile<AggrRecord<V>>
{

	private transient SortedBag<AggrRecord<V>> bags = null;
	private transient Writer<AggrRecord<V>> writer = null;
    /**
     * The default collator sums counts, so duplicate records collapse into one record carrying the
     * total.
     */
    private AggrRecord.Collator<V> collator = new DefaultCollator();

    /**
     * creates an aggregating bag file with a given block file and aggregate comparator
     * @param f is the block file 
     * @param comparator is the aggregate comparator
     * @param aBlockSize is the size of the block to use for the collection bag
     * @param diableDict is whether to disable the dictionary
     */
	public AggrBagFile(IFile f, Comparator<? super V> comparator, int aBlockSize, boolean diableDict)
	{
		super(f, getComparator(comparator), aBlockSize, diableDict);
	}

    /**
     * creates an agregating bag file with a given uri and comparator
     * @param u is the URI
     * @param comparator is the comparator to use for the underlying agregator
     */
	public AggrBagFile(URI u, Comparator<? super V> comparator)
	{
        super(u, getComparator(comparator));
    }

    /**
     * creates an agregating bag file with a given uri and comparator
     * with disable dictionary flag
     * @param u is the URI to use
     * @param comparator is the comparator to use for the underlying agregator
     * @param disableDict is whether to disable the dictionary
     */
	public AggrBagFile(URI u, Comparator<? super V> comparator, boolean disableDict)
	{
        super(u, getComparator(comparator), disableDict);
    }

    /**
     * creates a aggregating bag file with the given URI and block size and agregate comparator
     * a's used by the underlying record aggregator.
     * @param u is the URI for the bag
     * @param comparator is the comparator to be used fo aggregating records
     * @param aBlockSize DB aBlockSize to use
     */
	public AggrBagFile(URI u, Comparator<? super V> comparator, int aBlockSize)
	{
        super(u, getComparator(comparator), aBlockSize);
    }

    /**
     * creates a aggregating bag file with the given URI and block size and agregate comparator
     * a's used by the underlying record aggregator.
     * and with a given dictionary disable flag
     * @param u is the URI for the bag
     * @param comparator is the comparator to be used fo aggregating records
     * @param aBlockSize DB aBlockSize to use
     */
	public AggrBagFile(URI u, Comparator<? super V> comparator, int aBlockSize, boolean diableDict)
	{
        super(u, getComparator(comparator), aBlockSize, diableDict);
    }
    
    /**
     * returns the collator currently in use
     * @return current collator
     */
    public AggrRecord.Collator<V> getCollator()
	{
        return collator;
    }
    
    /**
     * changes the agregate collator used by this bag
     * @param aCollator is the new colaor to use
     */
    public void setCollator(AggrRecord.Collator<V> aCollator)
	{
        collator = aCollator;
    }
    

	/**
	 * Opens file for reading.
     * Return a sorted bag of aggregates
	 *
	 * @return collection
	 * @exception IOException
	 */
	@Override
    public SortedBag<AggrRecord<V>> open() throws IOException
	{
		assertNoWriter();
        assertCollator();
		
		if (bags == null)
		{
            // Several block files are merged first. Afterwards exactly one block file is opened
            // directly; any other count, including zero, gives an empty in-memory bag.
            if (blockFiles.size() > 1)
                merge();

            if (blockFiles.size() == 1)
                bags = (SortedBag<AggrRecord<V>>) blockFiles.get(0).open();
            else
                bags = new SortedListBag<AggrRecord<V>>();
        }

		return bags;
	}

	/**
     * Closes the file opened for reading
     * @exception IOException
	 */
	@Override
    public void close() throws IOException
	{
		if (bags != null)
		{
			super.close();
			bags = null;
		}
	}

    /**
     * private helper to assert no write is open
     */
	private void assertNoWriter()
	{
		if (writer != null)
			throw new IllegalStateException("Writer must be closed before open");
	}

    /**
     * private helper to make sure that a collator exists
     */
    private void assertCollator()
    {
        if (collator == null)
			throw new IllegalStateException("Collator must be set prior to this operation");
    }

    /**
     * private helper to make sure that no file is currently open
     */
	private void assertNotOpen()
	{
		if (bags != null)
			throw new IllegalStateException("CollectionFile is open for read!");
	}

	/**
	 * Unlike open, this does not merge the block files. It builds a union view over them and
	 * groups equal records, so each group comes out as one aggregate.
	 */
	@Override
	Iterator<AggrRecord<V>> openIterator() throws IOException
	{
		assertNoWriter();
        assertCollator();
        
		if (bags == null)
		{
			if (blockFiles.size() > 1)
			{
				BagUnion<AggrRecord<V>> bu = new BagUnion<AggrRecord<V>>();
				for (CollectionBlockFile<AggrRecord<V>> sf : blockFiles)
					bu.add((SortedBag<AggrRecord<V>>) sf.open());
				bags = bu;
			} else
				if (blockFiles.size() == 1)
					bags = (SortedBag<AggrRecord<V>>) blockFiles.get(0).open();
				else
					bags = new SortedListBag<AggrRecord<V>>();
		}

        return new AggrIterator(bags.groupBy(comparator()));
	}

    @Override
    boolean isOpen()
	{
        return bags != null || writer != null;
    }

	@Override
	Iterator<AggrRecord<V>> openIterator(List<CollectionFile<AggrRecord<V>>> other)
	    throws IOException
	{
		SortedBag<AggrRecord<V>> thisBag = open();

		BagUnion<AggrRecord<V>> combined = new BagUnion<AggrRecord<V>>();
		combined.add(thisBag);

		for (CollectionFile<AggrRecord<V>> of : other)
		{
			// Other files must be BagFile instances holding aggregate records; anything else fails
			// with ClassCastException.
			BagFile<AggrRecord<V>> otherFile = (BagFile<AggrRecord<V>>)of;
			SortedBag<AggrRecord<V>> otherBag = otherFile.open();
			combined.add(otherBag);
		}
        return new AggrIterator(combined.groupBy(comparator()));
	}

	@Override
	CollectionBlockFile<AggrRecord<V>> createCollectionBlockFile(IFile datafile, int blockFileId)
	{
		return new BagBlockFile<AggrRecord<V>>(this, blockFileId, datafile);
	}

	@Override
	public Writer<AggrRecord<V>> getWriter() throws IOException
	{
		assertNotOpen();
        assertCollator();
		if (writer == null)
			writer = new AgrBagWriter(comparator());

		return writer;
	}

	/**
	 * A null record comparator stays null, so ordering falls back to AggrRecord.compareTo, which
	 * requires the records to be Comparable.
	 */
	private static <V> Comparator<? super AggrRecord<V>> getComparator(Comparator<? super V> c)
	{
		return (c == null) ? null : new AgrComparator<V>(c);
    }

    /**
     * Only the wrapped records are compared and counts are ignored, so two aggregates of the same
     * record are equal whatever their counts.
     */
    static class AgrComparator<V> implements Comparator
    {
        Comparator<? super V> recComparator;
        
        public AgrComparator(Comparator<? super V> aRecComparator)
        {
            recComparator = aRecComparator;
        }
        
        public int compare(Object o, Object o1)
        {
            AggrRecord<V> aAggrRecord = (AggrRecord<V>)o;
            AggrRecord<V> aAggrRecord1 = (AggrRecord<V>)o1;
            
            return recComparator.compare(aAggrRecord.getRecord(), aAggrRecord1.getRecord());
        }
    }

	class AgrBagWriter extends CollectionWriter
	{
        /**
         * Records are buffered in a TreeSet, so duplicates are combined in memory before a block
         * is written. This is also why sort can return the set's iterator unchanged.
         */
        private TreeSet<AggrRecord<V>> set;
		private Comparator<? super AggrRecord<V>> comparator = null;

		protected AgrBagWriter() throws IOException
        {
			super();
			flipRecordList();
		}

        protected AgrBagWriter(Comparator<? super AggrRecord<V>> comparator) throws IOException
        {
			super(comparator);
			this.comparator = comparator;
			flipRecordList();
		}

		/**
		 * This swaps in a fresh empty set and returns the filled one. The constructors call it to
		 * install the first set; on that call it returns null.
		 */
		@Override
		Collection<AggrRecord<V>> flipRecordList()
		{
			Collection<AggrRecord<V>> list = set;
			set = (comparator == null) ? new TreeSet<AggrRecord<V>>() : new TreeSet<AggrRecord<V>>(comparator);
			setRecordList(set);
			return list;
		}

		@Override
		public void append(AggrRecord<V> v) throws IOException
		{
			// The record size is taken from the first record appended.
			if (getRecordSize() == 0)
				setRecordSize(v);
			
			AggrRecord<V> found = find(v);

			// Only distinct records raise cCount, so the flush threshold counts distinct records,
			// not appends. For example, appending A, A, B gives cCount 2 and leaves A with count
			// 2.
			if (found == null)
			{
				found = v;
				set.add(found);
				cCount++;
			}

            // A newly inserted record is collated with itself, so a collator must ignore the case
            // dest == member or the record's count would be doubled.
            collator.collate(found, v);

			// The buffered set is written out as a block once it holds getRecordCount distinct
			// records.
			if (cCount >= getRecordCount())
				write(true);
		}

        private AggrRecord<V> find(AggrRecord<V> f)
        {
			// The first element of the tail set is the smallest element not less than f; it is a
			// match only if it compares equal.
			SortedSet<AggrRecord<V>> s = set.tailSet(f);

	        if (!s.isEmpty())
			{
				AggrRecord<V> first = s.first();
	            if (compare(first, f) == 0)
                    return first;
			}
            return null;
		}

		@Override
        Iterator<AggrRecord<V>> open(List<CollectionBlockFile<AggrRecord<V>>> list) throws IOException
		{
			BagUnion<AggrRecord<V>> union = new BagUnion<AggrRecord<V>>();
			for (CollectionBlockFile<AggrRecord<V>> cbf : list)
				union.add((SortedBag<AggrRecord<V>>) cbf.open());
            return new AggrIterator(union.groupBy(null));
		}

		@Override
        Iterator<AggrRecord<V>> sort(Collection<AggrRecord<V>> recordList)
		{
            // sorted using treeset
            return recordList.iterator();
		}

		@Override
		public void close() throws IOException
		{
			if (AggrBagFile.this.writer != null)
			{
				super.close();
				AggrBagFile.this.writer = null;
			}
		}

        private int compare(AggrRecord<V> l, AggrRecord<V> r)
        {
            Comparator<? super AggrRecord<V>> c = comparator();
            return (c == null ? l.compareTo(r) : c.compare(l, r));
        }
	}

    /**
     * Self-collation is skipped because the record already holds its own count.
     */
    class DefaultCollator implements AggrRecord.Collator<V>
    {
        public void collate(AggrRecord<V> dest, AggrRecord<V> member)
        {
            if (dest != member)
                dest.addCount(member.getCount());
        }
    }

    class AggrIterator implements Iterator<AggrRecord<V>>
   	{
       	private Iterator<SortedBag.Group<AggrRecord<V>>> iter;

       	AggrIterator(Iterator<SortedBag.Group<AggrRecord<V>>> aIter)
       	{
           	iter = aIter;
       	}
       	public boolean hasNext()
       	{
           	return iter.hasNext();
       	}

       	public AggrRecord<V> next()
       	{
           	// Iterator contract: calling next past the end throws NoSuchElementException.
           	if (!iter.hasNext()) throw new NoSuchElementException();

            SortedBag.Group<AggrRecord<V>> grp = iter.next();
            
            AggrRecord<V> key = grp.key();
            // The group key is copied, so collating does not change stored records. The key is
            // skipped in the loop because the copy already holds its count. For example, group
            // counts 2 and 3 give a result with count 5.
            AggrRecord<V> dest = new AggrRecord<V>(key);

            while (grp.hasNext())
            {
                AggrRecord<V> src = grp.next();
                if (src != key)
                {
                    collator.collate(dest, src);
                }
            }

            return dest;
       	}

       	public void remove()
       	{
           	throw new UnsupportedOperationException();
       	}
   	}

}
