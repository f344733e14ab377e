package com.telrinia.utils.data.persistent;

import com.telrinia.utils.data.MultiSortedSet;
import com.telrinia.utils.data.SortedArraySet;
import com.telrinia.utils.data.SortedSetUnion;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

/**
 * Set file stored as one or more block files and read back as a single SortedSet.
 */
public class SetFile<V> extends CollectionFile<V> {
	// //////////////////////// fields /////////////////////////
	
	private transient SortedSet<V> sets = null;

	private transient Writer<V> writer = null;

	//////////////////////// constructors /////////////////////////

    /** Creates a Set file whose contents are stored at the given path. */
    public SetFile(URI path) { this(path, null, false); }

    /** Creates a Set file whose contents are stored at the given path. */
    public SetFile(URI path, boolean dict) { this(path, null, dict); }

    /**
     * Creates a Set file whose contents are stored at the given path.
     * 
     * @param blockFactor
     *            the average number of elements per block.
     */
    public SetFile(URI path, int blockFactor) { this(path, null, blockFactor); }

    /** Creates a Set file whose contents are stored at the given path. */
    public SetFile(URI path, Comparator<? super V> comparator) { 
    	super(path, comparator); 
    }	

    
	/**
	 * Creates a Set file whose contents are stored at the given path.
	 * 
	 * @param comparator
	 *            to order the elements in the Set file
	 * @param disableDict
	 *            - disable dictionary encoding
	 */
	public SetFile(URI path, Comparator<? super V> comparator, boolean disableDict)
			{
		super(path, comparator, disableDict);
	}	
    
	/**
	 * Creates a Set file whose contents are stored at the given path.
	 * 
	 * @param comparator
	 *            to order the elements in the Set file
	 * @param blockFactor
	 *            the average number of elements per block.
	 */
	public SetFile(URI path, Comparator<? super V> comparator, int blockFactor)
			{
		super(path, comparator, blockFactor);
	}

	//////////////////////// public instance methods /////////////////////////

	public SortedSet<V> open() throws IOException {
		// Opening is refused while a writer is live, so readers never see a set that is only
		// partly written.
		if (writer != null)
			throw new IllegalStateException("Writer must be closed before open");

		// The set is cached, so repeated opens return the same object until close().
		if (sets == null) {
			// Several blocks are merged into one MultiSortedSet and a single block is used
			// directly. With no blocks the result is an empty set.
			if (blockFiles.size() > 1) {
				MultiSortedSet<V> mss = new MultiSortedSet<V>();
				for (CollectionBlockFile<V> sf : blockFiles)
					mss.add(((SortedSet<V>) sf.open()));
				sets = mss;
			} else if (blockFiles.size() == 1) {
				sets = (SortedSet<V>) blockFiles.get(0).open();
			} else {
				sets = new SortedArraySet<V>();
			}
		}
		return sets;
	}

	//////////////////////// package-protected instance methods /////////////////////////

	CollectionBlockFile<V> createCollectionBlockFile(IFile datafile, int i) {
		return new SetBlockFile<V>(this, i, datafile);
	}

	public Writer<V> getWriter() throws IOException {
		if (sets != null) {
		}
		// The same writer is returned until it is closed. It orders elements by this file's
		// comparator.
		if (writer == null)
			writer = new SetWriter(comparator());
		return writer;
	}

	/**
	 * Every entry in others must be a SetFile. Each one is opened here and keeps its set cached
	 * afterwards.
	 */
	Iterator<V> openIterator(List<CollectionFile<V>> others) throws IOException {
		SortedSet<V> thisSet = open();
		SortedSetUnion<V> union = new SortedSetUnion<V>();
		union.add(thisSet);
		for (CollectionFile<V> other : others) {
			SetFile<V> o = (SetFile<V>) other;
			SortedSet<V> otherSet = o.open();
			union.add(otherSet);
		}
		return union.iterator();
	}

	boolean isOpen() {
		// The file counts as open while it is being read or written.
		return sets != null || writer != null;
	}

	/**
	 * Only the read side is released here. A writer must be closed through its own close().
	 */
	public void close() throws IOException {
		if (sets != null) {
			super.close();
			sets = null;
		}
	}

	//////////////////////// class SetWriter /////////////////////////

	class SetWriter extends CollectionWriter {
		protected SetWriter(Comparator<? super V> c) throws IOException {
			super(c);
		}

		// TODO: Should this be open on list or iterator?
		public Iterator<V> open(List<CollectionBlockFile<V>> blocks) throws IOException {
			SortedSetUnion<V> union = new SortedSetUnion<V>();
			for (CollectionBlockFile<V> cbf : blocks) {
				union.add((SortedSet<V>) cbf.open());
			}
			return union.iterator();
		}

		public Iterator<V> sort(Collection<V> coll) {
			return new SortedArraySet<V>(coll, comparator()).iterator();
		}

		/**
		 * Clearing the field lets open() proceed and makes getWriter() build a fresh writer. A
		 * repeated close does nothing.
		 */
		public void close() throws IOException {
			if (writer != null) {
				super.close();
				writer = null;
			}
		}
	}
}
