package com.telrinia.utils.data.persistent;

import com.telrinia.utils.LRUCache;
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

/**
 * This is a dictionary that provides bi-directional mapping between String and Integer = ID. There is one map file
 * for String -> ID (si) and one for ID -> String (is), and the maps are implemented using disk sorted sets (SetFile)
 *
 */
public class PSSDictionary implements IDictionary<String>, Closeable
{
	/**
	 * Upper bound on the candidate cache; the real capacity is min(count, 32768).
	 */
	private static final int CANDIDATESIZE = 32768;
	private static final Integer NEGATIVEONE = -1;
	private static final String IS = "is";
	private static final String SI = "si";
	/**
	 * Default number of terms preloaded and cached in each direction.
	 */
	public static final int INMEMORYSIZE = (100 * 1000);
	private SetFile<DictionaryTerm> isf;
	private SortedSet<DictionaryTerm> iss;
	private SetFile<DictionaryTerm> sif;
	private SortedSet<DictionaryTerm> sis;
	private int inMemorySize;
	private Map<String, Integer> simap; // cached string -> int mapping
	private Map<Integer, String> ismap; // cached int -> string mapping
	private int nId;
	private int cId;
	private Map<String, String> candidates;
	private Iterator<DictionaryTerm> isiter;
	private Writer<DictionaryTerm> isw;
	private Writer<DictionaryTerm> siw;

	/**
	 * Preloads the first count terms in id order from the "is" set. cId is left at the last
	 * preloaded id, and readString(int) resumes the same iterator from there.
	 */
	private PSSDictionary(SetFile<DictionaryTerm> isf, SetFile<DictionaryTerm> sif, int count) throws IOException {
		this (count);
		iss = isf.open();
		sis = sif.open();
		// New ids continue after the stored ones: with 5 stored terms the next new term gets id 5.
		nId = iss.size();
		isw = isf.getWriter();
		siw = sif.getWriter();
		this.isf = isf;
		this.sif = sif;

		// preload up to count entries into memory
		isiter = iss.iterator();
		int cnt = 0;
		// The post-increment compares before counting, so at most count terms are read, e.g.
		// 100000 with the default.
		while (isiter.hasNext() && cnt++ < count) {
			DictionaryTerm dt = isiter.next();
			cId = dt.getId();
			String term = dt.getTerm();
			simap.put(term, cId);
			ismap.put(cId, term);
		}
	}

	/**
	 * All caches are LRU; an evicted entry is looked up on disk again when it is next needed.
	 */
	private PSSDictionary(int count) {
		cId = NEGATIVEONE;
		nId = 0;
		inMemorySize = count;
		simap = new LRUCache<String, Integer>(count);
		ismap = new LRUCache<Integer, String>(count);
		candidates = new LRUCache<String, String>(Math.min(count, CANDIDATESIZE));
	}

	@Override
	final public Integer getId(String t) {
		Integer id = simap.get(t);
		if (id == null) {
			try
			{
				readString(t);
				id = simap.get(t);
			} catch (IOException e) {
				throw new RuntimeException(e.toString(), e);
			}
		}
		if (id == null) {
			try
			{
				DictionaryTerm tr = new DictionaryTerm(nId, t);
				writeString(tr);
			} catch (IOException e) {
				throw new RuntimeException(e.toString(), e);
			}
			id = nId++;
			simap.put(t, id);
			ismap.put(id, t);
		}
		return id;
	}

	@Override
	final public Integer suggestId(String t) {
		Integer id = simap.get(t);
		if (id == null) {
			String term = candidates.get(t);
			if (term == null)
			{
				candidates.put(t, t);
				id = NEGATIVEONE;
			} else {
				try
				{
					readString(t);
					id = simap.get(t);
					if (id == null) {
						try
						{
							DictionaryTerm tr = new DictionaryTerm(nId, t);
							writeString(tr);
						} catch (IOException e) {
							throw new RuntimeException(e.toString(), e);
						}
						id = nId++;
						candidates.remove(t);
						simap.put(t, id);
						ismap.put(id, t);
					}
				} catch (IOException e) {
					throw new RuntimeException(e.toString(), e);
				}
			}
		}
		return id;
	}

	@Override
	final public String getValue(int index) {
		String s = ismap.get(index);
		if (s != null) return s;
		else
		{
			// there are no more new values in the set file
			if (cId == (nId-1)) {
				cId = NEGATIVEONE;
				isiter = iss.iterator();
			}
			if (iss != null && index > cId) {
				try
				{
					readString(index);
				} catch (IOException e) {
					throw new RuntimeException(e.toString(), e);
				}
			}
			// Falls back to the id-ordered set. The first element of the tail is the smallest id
			// >= index and is cached even when its id differs, so s stays null in that case.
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
			s = ismap.get(index);
			if (s == null) {
				throw new RuntimeException("Index out of bounds for block limits");
			}
			return s;
		}
	}

	@Override
	public void remove(String obj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void remove(int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int maxId() {
		// Ids run from 0 to nId-1.
		return nId-1;
	}

	@Override
	public int minId() {
		return 0;
	}

	/**
	 * Ids follow list order starting at 0. Null entries are skipped and use no id: ["a", null,
	 * "b"] gives a=0, b=1.
	 */
	static public PSSDictionary create(IFile file, List<String> list) throws IOException
	{
		PSSDictionary fd = PSSDictionary.open(file);
		fd.add(list);
		return fd;
	}

	static public PSSDictionary open(IFile file) throws IOException
	{
		// Two subdirectories, "si" and "is", are kept under file; both must already exist or be
		// created.
		IFile si = FileManager.getInstance().createFile(file, SI);
		IFile is = FileManager.getInstance().createFile(file, IS);
		if (si.isDirectory() || si.mkdirs()) {
			if (is.isDirectory() || is.mkdirs()) {
				// A null comparator gives "is" the natural DictionaryTerm order (by id). "si" uses
				// DictionaryTerm as a Comparator (by term).
				SetFile<DictionaryTerm> isf = new SetFile(is.toURI(), null, true);
				SetFile<DictionaryTerm> sif = new SetFile(si.toURI(), new DictionaryTerm(), true);
				return new PSSDictionary(isf, sif, INMEMORYSIZE);
			}
		}
		throw new IOException("Failed to create directories " + is.toString() + ":" + si.toString());
	}

	@Override
	public void close() throws IOException
	{
		// Each writer is closed before its set file is closed and merged.
		isw.close();
		isf.close();
		isf.merge();

		siw.close();
		sif.close();
		sif.merge();
	}

	private void writeString(DictionaryTerm tr) throws IOException {
		// Every term is appended to both files so the two maps describe the same entries.
		if (isf != null && sif != null) {
			isw.append(tr);
			siw.append(tr);
		} else {
			throw new IOException("Can not append to dictionary");
		}
	}


	private void readString(String term) throws IOException {
		if (sis != null) {
			// The probe's id is ignored by the term comparator. The first element of the tail is
			// the smallest term >= term, which may be a different term, so callers check simap for
			// the exact term again.
			SortedSet<DictionaryTerm> tail = sis.tailSet(new DictionaryTerm(-1, term));
			if (!tail.isEmpty()) {
				int id = tail.first().getId();
				String t = tail.first().getTerm();
				simap.put(t, id);
				ismap.put(id, t);
			}
		} else {
			throw new IndexOutOfBoundsException("Index out of bounds on dictionary " + term);
		}
	}

	private void readString(int index) throws IOException {
		if (iss != null) {
			// The iterator only moves forward, so an index below cId is not found by this scan.
			if (isiter == null) {
				isiter = iss.iterator();
			}
			while (isiter.hasNext()) {
				DictionaryTerm tr = isiter.next();
				if (tr == null) {
					throw new IndexOutOfBoundsException("Index out of bounds on dictionary " + index);
				} else {
					cId = tr.getId();
					// Stops at the first id >= index and caches it only on an exact match; the
					// entry read is used up either way.
					if (cId < index) continue;
					if (cId == index) {
						simap.put(tr.getTerm(), cId);
						ismap.put(cId,tr.getTerm());
					}
					break;
				}
			}
		} else {
			throw new IndexOutOfBoundsException("Index out of bounds on dictionary " + index);
		}
	}

	/**
	 * Copies the current entries into new caches of the new capacity; the candidate cache stays
	 * capped at 32768.
	 */
	public void setInMemorySize(int size)
	{
		inMemorySize=size;
		Map<String, Integer> map1 = new LRUCache<String, Integer>(size);
		Map<Integer, String> map2 = new LRUCache<Integer, String>(size);
		Map<String, String> map3 = new LRUCache<String, String>(Math.min(size, CANDIDATESIZE));
		map1.putAll(simap);
		map2.putAll(ismap);
		map3.putAll(candidates);
		simap = map1;
		ismap = map2;
		candidates = map3;
	}

	private void add(List<String> list) {
		// Numbering starts at 0 whatever is already stored, and nId becomes the number of non-null
		// entries.
		int id = 0;
		for (String s : list) {
			if (s != null) {
				try
				{
					writeString(new DictionaryTerm(id, s));
				} catch (IOException e) {
					throw new RuntimeException(e.toString(), e);
				}
				simap.put(s, id);
				ismap.put(id, s);
				id++;
			}
		}
		nId = id;
	}

	/**
	 * The natural order and equals use the id only; used as a Comparator, terms are ordered by
	 * their text.
	 */
	static public class DictionaryTerm implements Comparable, Externalizable, Comparator
	{
		int m_id;
		String m_term;
		public DictionaryTerm() {
		}
		DictionaryTerm(int id, String term) {
			m_id = id;
			m_term = term;
		}

		/**
		 * Compares this object with the specified object for order by id.  Returns a
		 * negative integer, zero, or a positive integer as this object is less
		 * than, equal to, or greater than the specified object.  Objects that are
		 * not DictionaryTerms are ordered after this one.<p>
		 *
		 * @param o the Object to be compared.
		 * @return a negative integer, zero, or a positive integer as this object
		 *         is less than, equal to, or greater than the specified object.
		 */
		@Override
		public int compareTo(Object o)
		{
			// Anything that is not a DictionaryTerm sorts after this one.
			if (!(o instanceof DictionaryTerm)) {
				return -1;
			}
			DictionaryTerm term = (DictionaryTerm) o;
			if (m_id == term.getId()) {    // id's are supposed to be unique;
				return 0;
			}
			if (m_id < term.getId()) {
				return -1;
			}
			return 1;
		}

		/**
		 * Compares this object to another Object.  Two DictionaryTerms are equal
		 * if they have the same id.
		 *
		 * @param o the object to compare this instance with.
		 * @return <code>true</code> if the specified object is a DictionaryTerm with the same id; <code>false</code> otherwise.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof DictionaryTerm)) {
				return false;
			}
			DictionaryTerm term = (DictionaryTerm) o;
			if (m_id != term.getId()) {
				return false;
			}
			return true;
		}

		/**
		 * The object implements the writeExternal method to save its contents
		 * by calling the methods of DataOutput for its primitive values.  Or this
		 * method must cast the stream to an OutputStream and invoke serialization.
		 *
		 * @param oo the stream to write the object to
		 * @throws java.io.IOException Includes any I/O exceptions that may occur
		 */
		@Override
		public void writeExternal(ObjectOutput oo) throws IOException
		{
			// writeUTF throws on a null term and on terms whose modified UTF-8 form is longer than
			// 65535 bytes.
			oo.writeInt(m_id);
			oo.writeUTF(m_term);
		}

		/**
		 * The object implements the readExternal method to restore its
		 * contents by calling the methods of DataInput for primitive
		 * types and readObject for objects and strings.
		 * <p/>
		 * The method must be compatible with the corresponding writeExternal method.
		 *
		 * @param oi the stream to read data from in order to restore the object
		 * @throws java.io.IOException    if I/O errors occur
		 * @throws ClassNotFoundException If the class for an object being restored cannot be found.
		 */
		@Override
		public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException
		{
			// Must read in the same order as writeExternal: id first, then term.
			m_id = oi.readInt();
			m_term = oi.readUTF();
		}

		final int getId() {
			return m_id;
		}

		final String getTerm() {
			return m_term;
		}


		/**
		 * Compares its two arguments by term.  Returns a negative integer,
		 * zero, or a positive integer as the first argument is less than, equal
		 * to, or greater than the second.<p>
		 *
		 * @param o  the first object to be compared.
		 * @param o1 the second object to be compared.
		 * @return a negative integer, zero, or a positive integer as the first
		 *         argument is less than, equal to, or greater than the second.
		 * @throws ClassCastException if the arguments' types prevent them from
		 *                            being compared by this Comparator.
		 */
		final public int compare(Object o, Object o1)
		{
			// Ids are ignored. Non-DictionaryTerm arguments throw ClassCastException, and a null
			// term throws NullPointerException.
			DictionaryTerm dt = (DictionaryTerm)o;
			DictionaryTerm dt1 = (DictionaryTerm)o1;
			return dt.m_term.compareTo(dt1.m_term);
		}
	}
}
