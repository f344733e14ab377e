/*
 * Maps strings to dense integer ids and back, persisting each pair in two set files, one ordered
 * by id and one by term, with bounded LRU maps and small primary caches in front. By-term lookups
 * try the primary cache, then the LRU map, then a tailSet probe of the term-ordered set. By-id
 * lookups go through a forward cursor over the id-ordered set. getId appends unseen terms under
 * the next id, while suggestId first requires repeated sightings. The private constructor preloads
 * the first terms and leaves the cursor after them, and close flushes both writers and merges both
 * files.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.LRUCache;
import com.telrinia.utils.data.SmallCache;
import com.telrinia.utils.data.SmallStringCache;
import com.telrinia.utils.dictionary.IDictionary;

import java.io.Closeable;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.apache.log4j.Logger;

/**
 * Dictionary backed by two persistent set files, one ordered
 * by id and one ordered by term
 */


public class PSSDictionary implements IDictionary<String>, Closeable{
	private static Logger log = Logger.getLogger(PSSDictionary.class);

	/**
	 * Caps the candidates map that suggestId uses to count sightings.
	 */
	private static final int CANDIDATESIZE = 32*1024;
	private static final Integer NEGATIVEONE = -1;
	private static final String IS = "is";
	private static final String SI = "si";
	private static final int SKIP_COUNT = 3;
	public static final int INMEMORYSIZE = 100000;
	public static final int LAZY_INMEMORYSIZE = 1024;
	private int inMemorySize;

	/**
	 * Next id to hand out; ids run densely from 0, so maxId is nId - 1.
	 */
	private int nId = 0;
	/**
	 * Id of the term last taken from isiter, or -1 just after the cursor is reset.
	 */
	private int cId = -1;

	private SetFile<DictionaryTerm> isf;
	private SortedSet<DictionaryTerm> iss;
	private SetFile<DictionaryTerm> sif;
	private SortedSet<DictionaryTerm> sis;

	private Map<String, Integer> simap;
	private Map<Integer, String> ismap;

	private Map<String, IntCounter> candidates;

	/**
	 * Shared forward cursor over the id-ordered set, used by getValue and the constructor preload.
	 */
	private Iterator<DictionaryTerm> isiter;

	private Writer<DictionaryTerm> isw, siw;

	transient int getValueRequests = 0;
	transient int getValueCacheMisses = 0;

	transient int getIdRequests = 0;
	transient int getIdCacheMisses = 0;

	transient long timeTaken = 0;
	transient long primaryCacheHits = 0;
	transient long timeCache = 0;
	transient long timePCache = 0;
	transient SmallCache primaryCache = new SmallCache();
	transient SmallStringCache primaryStringCache = new SmallStringCache();

	public final Integer getId(String t) {
		getIdRequests++;
		Integer id = primaryStringCache.get(t);
		if (id != null)
			return id;
		Integer id1 = simap.get(t);
		if (id1 == null) {
			getIdCacheMisses++;
			try {
				// readString caches the first stored term at or after t, so the second get
				// succeeds only on an exact match.
				readString(t);
				id1 = simap.get(t);
			}
			catch (IOException e) {
				throw new RuntimeException(e.toString(), e);
			}
		}
		// An unknown term is written to both set files under nId before nId advances, so a failed
		// write uses up no id.
		if (id1 == null) {
			try {
				DictionaryTerm tr = new DictionaryTerm(nId, t);
				writeString(tr);
			}
			catch (IOException e) {
				throw new RuntimeException(e.toString(), e);
			}
			id1 = nId++;
			simap.put(t, id1);
			ismap.put(id1, t);
		}
		primaryStringCache.put(id1, t);
		return id1;
	}

	/*
	  special method to get an id from the dictionary
	  a new id is only assigned once the term has been
	  seen SKIP_COUNT times, otherwise -1 is returned
	 */
	public final Integer suggestId(String t) {
		getIdRequests++;
		Integer pid = null;
		Integer id = primaryStringCache.get(t);
		if (id != null) {
			return id;
		}
		Integer id1 = simap.get(t);
		if (id1 == null) {
			getIdCacheMisses++;
			IntCounter term = candidates.get(t);
			// Trace: the first call stores count 1, and the second and third raise it to 2 and 3,
			// each returning -1. The fourth finds 3, which is not below SKIP_COUNT, so it looks up
			// or assigns an id.
			if (term == null) {
				candidates.put(t, new IntCounter(1));
				id1 = NEGATIVEONE;
			}
			else if (term.getCount() < SKIP_COUNT) {
				term.increment();
				id1 = NEGATIVEONE;
			}
			else {
				// Stored terms are only searched here, so a term already on disk but not cached
				// also gets -1 for its first three sightings.
				try {
					readString(t);
					id1 = simap.get(t);
					if (id1 == null) {
						try {
							DictionaryTerm tr = new DictionaryTerm(nId, t);
							writeString(tr);
						}
						catch (IOException e) {
							throw new RuntimeException(e.toString(), e);
						}
						id1 = nId++;
						candidates.remove(t);
						simap.put(t, id1);
						ismap.put(id1, t);
					}
				}
				catch (IOException e) {
					throw new RuntimeException(e.toString(), e);
				}
			}
		}
		// -1 results stay out of the primary cache so later sightings still reach the candidate
		// counter.
		if (id1 != NEGATIVEONE)
			primaryStringCache.put(id1, t);
		return id1;
	}

	public final String getValue(int index) {
		getValueRequests++;
		String s = primaryCache.get(index);
		if (s != null) {
			primaryCacheHits++;
			return s;
		}
		String s1 = ismap.get(index);
		if (s1 != null) {
			primaryCache.put(index, s1);
			return s1;
		}
		getValueCacheMisses++;
		// With the cursor on the last id, it restarts at the beginning so the forward scan can
		// reach lower ids again.
		if (cId == nId - 1) {
			cId = -1;
			isiter = iss.iterator();
		}
		// Ids beyond the cursor are reached by scanning forward, e.g. after preloading ids 0 to
		// 1023 a request for 5000 reads 1024 to 5000 and caches only 5000.
		if (iss != null && index > cId) {
			try {
				readString(index);
			}
			catch (IOException e) {
				throw new RuntimeException(e.toString(), e);
			}
		}
		// Ids behind the cursor fall back to a tailSet probe that compares by id only, so its
		// empty term is ignored, and the first id at or after index is cached.
		if (iss != null && !ismap.containsKey(index)) {
			DictionaryTerm dt = new DictionaryTerm(index, "");
			SortedSet<DictionaryTerm> tailset = iss.tailSet(dt);
			if (!tailset.isEmpty()) {
				DictionaryTerm dt2 = tailset.first();
				if (dt2 != null) {
					simap.put(dt2.getTerm(), dt2.getId());
					ismap.put(dt2.getId(), dt2.getTerm());
				}
			}
		}
		s1 = ismap.get(index);
		// An index with no stored term, such as one above maxId, ends in this exception.
		if (s1 == null)
			throw new RuntimeException("Index out of bounds for block limits");
		return s1;
	}


	/*
	  special method to lookup an id from the dictionary
	  Will return -1 if item does not exist in the dictionary
	 */
	public final Integer lookupId(String t) {
		getIdRequests++;
		Integer id = primaryStringCache.get(t);
		if (id != null) {
			return id;
		}
		Integer id1 = simap.get(t);
		if (id1 == null) {
			getIdCacheMisses++;
			try {
				readString(t);
				id1 = simap.get(t);
			}
			catch (IOException e) {
				throw new RuntimeException(e.toString(), e);
			}
		}
		// Unlike getId, a miss never assigns an id, and found ids are not put in the primary
		// cache.
		return (id1 == null) ? -1 : id1;
	}


	public void remove(String obj) {
		throw new UnsupportedOperationException();
	}

	public void remove(int index) {
		throw new UnsupportedOperationException();
	}

	public int maxId() {
		return nId - 1;
	}

	public int minId() {
		return 0;
	}

	public static PSSDictionary create(IFile file, List<String> list)
			throws IOException {
		PSSDictionary fd = open(file);
		fd.add(list);
		return fd;
	}

	public static PSSDictionary open(IFile file) throws IOException {
		IFile si = FileManager.getInstance().createFile(file, SI);
		IFile is = FileManager.getInstance().createFile(file, IS);

		// Both locations must already be directories or be creatable as such.
		if (!(si.isDirectory() || si.mkdirs()) || !(is.isDirectory() || is.mkdirs()))
			throw new IOException("Failed to create directories " + is.toString() + ":" + si.toString());
		// The id set gets no comparator, and DictionaryTerm's natural order is by id, while the
		// term set gets a DictionaryTerm whose compare orders by term.
		SetFile<DictionaryTerm> isf = new SetFile<DictionaryTerm>(is.toURI(), null, true);
		SetFile<DictionaryTerm> sif = new SetFile<DictionaryTerm>(si.toURI(), new DictionaryTerm(), true);
		return new PSSDictionary(isf, sif, INMEMORYSIZE);
	}

	/**
	 * Each writer is closed before its set file is closed and merged, and writeString needs these
	 * writers, so no terms can be added after close.
	 */
	public void close() throws IOException {
		isw.close();
		isf.close();
		isf.merge();
		siw.close();
		sif.close();
		sif.merge();
		printStats();
	}

	private void printStats() {
		log.warn("GetId: " + getIdRequests + " misses: " + getIdCacheMisses + " getValue: " + getValueRequests + " misses: " + getValueCacheMisses + " primeCache:" + primaryCacheHits + " Total time: " + timeTaken + " LRU cache: " + timeCache + " Primary Cache: " + timePCache);
	}

	private PSSDictionary(SetFile<DictionaryTerm> isf, SetFile<DictionaryTerm> sif, int count) throws IOException {
		this(count);
		// 128 << 12 is 524288 bytes of block memory for the id-ordered set.
		isf.useMemory(128 << 12);
		iss = isf.open();
		sis = sif.open();
		// New ids continue from the stored count, which matches only when stored ids are exactly 0
		// to size - 1.
		nId = iss.size();
		isw = isf.getWriter();
		siw = sif.getWriter();
		this.isf = isf;
		this.sif = sif;
		isiter = iss.iterator();
		// preload the first terms into memory
		int cnt = 0;
		// cnt++ < LAZY_INMEMORYSIZE passes for cnt 0 through 1023, so at most 1024 terms are
		// preloaded and cId ends on the last of them.
		while (isiter.hasNext() && cnt++ < LAZY_INMEMORYSIZE) {
			DictionaryTerm dt = isiter.next();
			cId = dt.getId();
			String term = dt.getTerm();
			simap.put(term, cId);
			ismap.put(cId, term);
		}

	}

	private PSSDictionary(int count) {
		inMemorySize = count;
		simap = new LRUCache<String, Integer>(count);
		ismap = new LRUCache<Integer, String>(count);
		// With the default 100000 the candidates map is capped at 32768 entries.
		candidates = new LRUCache<String, IntCounter>(Math.min(count, CANDIDATESIZE));
	}

	private void writeString(DictionaryTerm tr) throws IOException {
		if (isf == null || sif == null)
			throw new IOException("Can not append to dictionary");
		// Each new term goes to both writers so both orderings hold it.
		isw.append(tr);
		siw.append(tr);
	}

	private void readString(String term) throws IOException {
		if (sis == null)
			throw new IndexOutOfBoundsException("Index out of bounds on dictionary " + term);
		// The probe's id -1 plays no part in the term comparator; the first stored term at or
		// after term is cached even when it differs.
		SortedSet<DictionaryTerm> tail = sis.tailSet(new DictionaryTerm(-1, term));
		if (!tail.isEmpty()) {
			int id = tail.first().getId();
			String t = tail.first().getTerm();
			simap.put(t, id);
			ismap.put(id, t);
		}
	}

	private void readString(int index) throws IOException {
		if (iss == null)
			throw new IndexOutOfBoundsException("Index out of bounds on dictionary " + index);
		if (isiter == null)
			isiter = iss.iterator();
		// The shared cursor only moves forward: ids below index are skipped uncached, and the loop
		// stops at the first id at or beyond index, leaving cId there even when index itself is
		// absent.
		while (isiter.hasNext()) {
			DictionaryTerm tr = isiter.next();
			if (tr == null)
				throw new IndexOutOfBoundsException("Index out of bounds on dictionary " + index);
			cId = tr.getId();
			if (cId < index)
				continue;
			if (cId == index) {
				simap.put(tr.getTerm(), cId);
				ismap.put(cId, tr.getTerm());
			}
			break;
		}

	}

	public void setInMemorySize(int size) {
		inMemorySize = size;
		// Rebuilds the three LRU maps at the new capacity and copies their entries, leaving the
		// primary caches unchanged.
		Map<String, Integer> map1 = new LRUCache<String, Integer>(size);
		Map<Integer, String> map2 = new LRUCache<Integer, String>(size);
		Map<String, IntCounter> map3 = new LRUCache<String, IntCounter>(Math.min(size, CANDIDATESIZE));
		map1.putAll(simap);
		map2.putAll(ismap);
		map3.putAll(candidates);
		simap = map1;
		ismap = map2;
		candidates = map3;
	}

	private void add(List<String> list) {
		// Ids start at 0 in list order, whatever is already stored. Null entries are skipped
		// without using an id, and nId ends at the count of non-null entries.
		int id = 0;
		for (String s : list) {
			if (s == null)
				continue;
			try {
				writeString(new DictionaryTerm(id, s));
			}
			catch (IOException e) {
				throw new RuntimeException(e.toString(), e);
			}
			simap.put(s, id);
			ismap.put(id, s);
			id++;
		}
		nId = id;
	}

	/**
	 * One id and term pair: compareTo and equals use the id only, while compare orders by term, so
	 * the same class serves both set files. It is serialized as an int followed by a modified-UTF
	 * string.
	 */
	public static class DictionaryTerm implements Comparable, Externalizable, Comparator {
	    /**
	     * The public no-arg constructor lets readers that instantiate records reflectively, such
	     * as BlockReader, rebuild terms.
	     */
	    public DictionaryTerm() {
	    }

	    DictionaryTerm(int id, String term) {
		m_id = id;
		m_term = term;
	    }

	    public int compareTo(Object o) {
		if (!(o instanceof DictionaryTerm))
		    return -1;
		DictionaryTerm term = (DictionaryTerm)o;
		if (m_id == term.getId())
		    return 0;
		if (m_id < term.getId())
		    return -1;
		else return 1;
	    }

	    public boolean equals(Object o) {
		if (!(o instanceof DictionaryTerm))
		    return false;
		DictionaryTerm term = (DictionaryTerm)o;
		return m_id == term.getId();
	    }

	    public void writeExternal(ObjectOutput oo) throws IOException {
		oo.writeInt(m_id);
		oo.writeUTF(m_term);
	    }

	    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
		m_id = oi.readInt();
		m_term = oi.readUTF();
	    }

	    final int getId() {
		return m_id;
	    }

	    final String getTerm() {
		return m_term;
	    }

	    public final int compare(Object o, Object o1) {
		DictionaryTerm dt = (DictionaryTerm)o;
		DictionaryTerm dt1 = (DictionaryTerm)o1;
		return dt.m_term.compareTo(dt1.m_term);
	    }

	    int m_id;
	    String m_term;
	}

	/**
	 * Mutable sighting count, so suggestId can raise it in place inside the candidates map.
	 */
	class IntCounter {

		private int count;

		IntCounter(int initial) {
			count = initial;
		}

		public void increment() {
			count++;
		}

		public int getCount() {
			return count;
		}

	}
}
