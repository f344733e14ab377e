/*
 * Keeps a sorted set on disk as a directory of subset files, where the "a" subsets hold added
 * records and the "p" subsets hold purged ones, all sharing one string dictionary in data.dict.
 * The constructor scans the directory for existing subsets. Open combines them into a read view of
 * the adds minus the purges, and writers create new add subsets through createSubset. Merge
 * rewrites that view into one fresh add subset and deletes the others, and close saves the
 * dictionary and closes every subset.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.data.MultiSortedSet;
import com.telrinia.utils.data.SetDifference;
import com.telrinia.utils.data.SortedArraySet;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

public class SetFile<V> implements Closeable
{
  /**
   * The default block size is 1048576 bytes, and the 268435456-byte cap bounds how much SetWriter
   * buffers before it starts a new add subset.
   */
  static final private int BLOCKSIZE = ( 1 << 20);
  static final private int MAXSUBSETSIZE = ( 1 << 28);
  static final private String ADD = "^a[0-9]+$";
  static final private String PURGE = "^p[0-9]+$";
  static final private String DICTIONARY = "data.dict";

  private File dir;
  private File dictionaryFile;
  private int blockSize;
  private int maxSubsetSize = MAXSUBSETSIZE;
  private PersistentDictionary<String> dictionary;
  private ArrayList<SubsetFile<V>> aSubsets;
  private int nextASubset = 0;
  private ArrayList<SubsetFile<V>> pSubsets;
  private int nextPSubset = 0;
  static private final String ADD_PREFIX = "a";
  static private final String PURGE_PREFIX = "p";

  public SetFile(File f)
    throws IOException
  {
    this(f, BLOCKSIZE);
  }

  public int getMaxSubsetSize() {
    return maxSubsetSize;
  }

  public void setMaxSubsetSize(int aMaxSubsetSize) {
    maxSubsetSize = aMaxSubsetSize;
  }

  public SortedSet<V> open()
    throws IOException
  {
    SortedSet<V> adds = null;
    SortedSet<V> purges = null;
    // Several add subsets are joined into one sorted view with MultiSortedSet; with none, an empty
    // SortedArraySet is used, so adds is never null.
    if (aSubsets.size() > 1) {
      List<SortedSet<V>> list = new ArrayList<SortedSet<V>>();
      for (SubsetFile<V> sf : aSubsets) {
        PersistentSubset<V> ps = new PersistentSubset<V>(sf);
        list.add(ps);
      }
      adds = new MultiSortedSet<V>(list);
    } else if (aSubsets.size() == 1) {
      adds = new PersistentSubset<V>(aSubsets.get(0));
    } else {
      adds = new SortedArraySet<V>();
    }
    if (pSubsets.size() > 1) {
      List<SortedSet<V>> list = new ArrayList<SortedSet<V>>();
      for (SubsetFile<V> sf : pSubsets) {
        PersistentSubset<V> ps = new PersistentSubset<V>(sf);
        list.add(ps);
      }
      purges = new MultiSortedSet<V>(list);
    } else if(pSubsets.size() == 1) {
      purges = new PersistentSubset<V>(pSubsets.get(0));
    }
    // Without purge subsets the adds are returned as they are; otherwise they are wrapped in a
    // SetDifference with the purges.
    return purges != null ? new SetDifference<V>(adds, purges) : adds;
  }

  public SetFile(File i_df, int i_bs)
      throws IOException
  {
    dir = i_df;
    blockSize = i_bs;
    aSubsets = new ArrayList<SubsetFile<V>>();
    pSubsets = new ArrayList<SubsetFile<V>>();
    // The directory is created when it is missing, and if it cannot be created, construction fails
    // with an exception.
    if (!(i_df.isDirectory() || i_df.mkdirs())) {
      throw new IllegalArgumentException("File Path not found" + i_df.getPath());
    }
    handleAdds(i_df.listFiles(new SubsetFilter(ADD)));
    handlePurges(i_df.listFiles(new SubsetFilter(PURGE)));
    dictionaryFile = new File(i_df, DICTIONARY);
    // Subsets and dictionary must appear together: a dictionary with no add subsets, or subsets
    // with no dictionary, is rejected.
    if ((dictionaryFile.exists() && aSubsets.size() == 0) ||
        (!dictionaryFile.exists() && (aSubsets.size() + pSubsets.size()) > 0)) {
      throw new IllegalArgumentException("Set File not found" + dictionaryFile.getPath());
    }
  }

  public int getBlockSize() {
    return blockSize;
  }

  public PersistentDictionary<String> getDictionary()
    throws IOException
  {
    // The dictionary is loaded lazily and cached, so every subset and writer of this set shares
    // one instance; before anything has been saved, a new empty dictionary is used.
    if (dictionary == null) {
      if (dictionaryFile.exists()) {
        dictionary = PersistentDictionary.open(dictionaryFile);
      } else {
        dictionary = new PersistentDictionary<String>();
      }
    }
    return dictionary;
  }
  /**
   * The new subset is registered right away, so open and close see it even before anything has
   * been written to it.
   */
  protected SubsetFile<V> createSubset(boolean i_a)
  {
    SubsetFile<V> s = createSubsetFile(i_a);
    if (i_a) {
      aSubsets.add(s);
    } else {
      pSubsets.add(s);
    }
    return s;
  }

  private SubsetFile<V> createSubsetFile(boolean i_a) {
    int p;
    if (i_a) {
      // Each kind has its own counter, so a new subset never reuses the name of one found on disk;
      // for example, existing a0 and a4 make the next add subset a5.
      p = nextASubset++;
    } else {
      p = nextPSubset++;
    }
    StringBuilder sb = new StringBuilder();
    sb.append(i_a ? ADD_PREFIX : PURGE_PREFIX).append(p);
    return new SubsetFile<V>(new File(dir, sb.toString()), this, p);
  }
  private File getDictionaryFile()
  {
    return dictionaryFile;
  }

  protected ArrayList<SubsetFile<V>> getSubsets(boolean additive)
  {
    return additive ? aSubsets : pSubsets;
  }

  public void delete()
  {
    dictionaryFile.delete();
    deleteSubsets();
  }

  public void close()
    throws IOException
  {
    // the dictionary goes with the add subsets (a set file without them has none)
    if (aSubsets.size() > 0) getDictionary().save(getDictionaryFile());
    for (SubsetFile<V> sf : aSubsets) {
      sf.close();
    }
    for (SubsetFile<V> sf :pSubsets) {
      sf.close();
    }
  }

  public Writer<V> getWriter()
    throws IOException
  {
    return new SetWriter<V> (this);
  }

  private void handleAdds(File[] i_f)
  {
    for (File f : i_f) {
      // The text after the one-letter prefix is the id, and the counter is raised to one past the
      // highest id seen. The list keeps the order listFiles returns, which is unspecified.
      int subsetId = Integer.parseInt(f.getName().substring(1));
      if (subsetId >= nextASubset) {
        nextASubset = subsetId + 1;
      }
      aSubsets.add(new SubsetFile(f, this, subsetId));
    }
  }

  private void handlePurges(File[] i_f)
  {
    for (File f : i_f) {
      int subsetId = Integer.parseInt(f.getName().substring(1));
      if (subsetId >= nextPSubset) {
        nextPSubset = subsetId + 1;
      }
      pSubsets.add(new SubsetFile(f, this, subsetId));
    }
  }

  public void merge()
    throws IOException
  {
    // Nothing is done when the set is already a single add subset with no purges.
    if (pSubsets.size() > 0 || aSubsets.size() > 1) {
      SortedSet<V> diff = this.open();
      // The target comes from createSubsetFile rather than createSubset, so it stays out of
      // aSubsets while deleteSubsets removes the old files and is added only afterwards. The old
      // subsets must be read in full before they are deleted.
      SubsetFile<V> sf = createSubsetFile(true);
      BlockWriter<V> bw = new BlockWriter<V>(sf);
      for (V v : diff) {
        bw.append(v);
      }
      bw.close();
      this.deleteSubsets();
      aSubsets.add(sf);
    }
  }
  /**
   * Writes the union of both sets into a new add subset of this set, then deletes the subsets of
   * both. This set is left with a single add subset and the other set with none.
   */
  public void merge(SetFile<V> another)
    throws IOException
  {
    SortedSet<V> first = this.open();
    SortedSet<V> second = another.open();
    ArrayList<SortedSet<V>> list = new ArrayList<SortedSet<V>>();
    list.add(first);
    list.add(second);
    SortedSet<V> added = new MultiSortedSet<V>(list);
    SubsetFile<V> sf = createSubsetFile(true);
    BlockWriter<V> bw = new BlockWriter<V>(sf);
    for (V v : added) {
      bw.append(v);
    }
    bw.close();
    this.deleteSubsets();
    another.deleteSubsets();
    aSubsets.add(sf);
  }

  /**
   * Files are deleted before both lists are emptied, and the id counters stay as they are, so
   * later subsets still get new names.
   */
  private void deleteSubsets ()
  {
    for (SubsetFile<V> sf : pSubsets) {
      sf.delete();
    }
    for (SubsetFile<V> sf : aSubsets) {
      sf.delete();
    }
    pSubsets.clear();
    aSubsets.clear();
  }
}
