/*
 * Keeps a sorted set on disk as a directory of add subsets named a0, a1 and so on, purge subsets
 * named p0, p1 and so on, and a string dictionary in data.dict. open() reads the add subsets as
 * one sorted union and, when purge subsets exist, returns that union minus theirs. SetWriter
 * registers new add subsets through createSubset. merge rewrites the whole set into one fresh add
 * subset and then deletes the old files. The subset lists and next-id counters are shared by all
 * these paths, and the dictionary is written back only in close().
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

/**
 * Simple persistent set of sorted values
 */
public class SetFile<V> implements Closeable {

  /**
   * Default block size of 65,536 bytes, used when the constructor is given no block size.
   */
  private static final int BLOCKSIZE = 64 * 1024;
  /**
   * Byte budget for one written subset: 65,536 × 4 × 1024 = 268,435,456 bytes. SetWriter divides
   * it by the record size to get the number of records per chunk.
   */
  private static final int MAXSUBSETSIZE = BLOCKSIZE * 4 * 1024;
  /**
   * Matches only a prefix letter followed by decimal digits, so the substring(1) parse in
   * handleAdds and handlePurges only ever sees digits.
   */
  private static final String ADD = "^a[0-9]+$";
  private static final String PURGE = "^p[0-9]+$";
  private static final String DICTIONARY = "data.dict";

  private File dir;
  private File dictionaryFile;
  private int blockSize;
  private int maxSubsetSize = MAXSUBSETSIZE;
  private PersistentDictionary<String> dictionary;

  private ArrayList<SubsetFile<V>> aSubsets;
  /**
   * One past the highest add subset id seen or created, so new subset names never reuse an
   * existing id.
   */
  private int nextASubset = 0;

  private ArrayList<SubsetFile<V>> pSubsets;
  private int nextPSubset = 0;
  private static final String ADD_PREFIX = "a";
  private static final String PURGE_PREFIX = "p";

  public SetFile(File f) {
    this(f, BLOCKSIZE);
  }

  public int getMaxSubsetSize() {
    return maxSubsetSize;
  }

  public void setMaxSubsetSize(int aMaxSubsetSize) {
    maxSubsetSize = aMaxSubsetSize;
  }

  /**
   * Each call builds a new read-only view, and every PersistentSubset it creates opens its own
   * stream on its data file.
   */
  public SortedSet<V> open() throws IOException {

    SortedSet<V> adds=null;
    SortedSet<V> purges=null;

    if (aSubsets.size() > 1) {
      MultiSortedSet<V> mss = new MultiSortedSet<V>();
      for (SubsetFile<V> sf : aSubsets) {
        mss.add(new PersistentSubset<V>(sf));
      }
      adds = mss;
    } else if (aSubsets.size() == 1) {
      adds = new PersistentSubset<V>(aSubsets.get(0));
    } else {
      // With no add subsets the base is an empty in-memory set, and any purges are still
      // subtracted from it below.
      adds = new SortedArraySet<V>();
    }
    if (pSubsets.size() > 1) {
      MultiSortedSet<V> mss = new MultiSortedSet<V>();
      for (SubsetFile<V> sf : pSubsets) {
        mss.add(new PersistentSubset<V>(sf));
      }
      purges = mss;
    } else if (pSubsets.size() == 1) {
      purges = new PersistentSubset<V>(pSubsets.get(0));
    }
    return purges != null ? new SetDifference<V>(adds, purges) : adds;
  }

  public SetFile(File f, int blockSize) {
    dir = f;
    this.blockSize = blockSize;
    aSubsets = new ArrayList<SubsetFile<V>>();
    pSubsets = new ArrayList<SubsetFile<V>>();
    dictionaryFile = new File(f, DICTIONARY);
    // Creates the directory when it is missing and reports a failure to create it as an
    // IllegalArgumentException.
    if (!f.isDirectory()) {
      if (!f.mkdirs()) {
        throw new IllegalArgumentException("File Path not found" + f.getPath());
      }
    }
    // Registers the subsets already on disk. For files a0 and a3, both are added and nextASubset
    // becomes 4.
    handleAdds(f.listFiles(new SubsetFilter(ADD)));
    handlePurges(f.listFiles(new SubsetFilter(PURGE)));
    // Rejects an inconsistent directory: a dictionary with no add subsets, or subsets of either
    // kind with no dictionary. An empty directory passes.
    if ((dictionaryFile.exists() && aSubsets.size() == 0) || (!dictionaryFile.exists() &&
            aSubsets.size() + pSubsets.size() > 0)) {
      throw new IllegalArgumentException("Set File not found" + dictionaryFile.getPath());
    }
  }

  public int getBlockSize() {
    return blockSize;
  }

  /**
   * Loaded from data.dict on first use, or created empty when that file does not exist; later
   * calls return the same instance.
   */
  public PersistentDictionary<String> getDictionary() throws IOException {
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
   * Removes the subset from its list before deleting its files, so later opens and merges no
   * longer see it.
   */
  protected void deleteSubset(SubsetFile<V> ssf, boolean add) {
    if (add) {
      aSubsets.remove(ssf);
    } else {
      pSubsets.remove(ssf);
    }
    ssf.delete();
  }

  protected SubsetFile<V> createSubset(boolean add) {
    SubsetFile<V> s = createSubsetFile(add);
    if (add) {
      aSubsets.add(s);
    } else {
      pSubsets.add(s);
    }
    return s;
  }

  /**
   * Allocates the next id and name but does not register the subset; createSubset is the variant
   * that registers it.
   */
  private SubsetFile<V> createSubsetFile(boolean add) {
    int p;
    if (add) {
      p = nextASubset++;
    } else {
      p = nextPSubset++;
    }
    StringBuilder sb = new StringBuilder();
    sb.append(add ? ADD_PREFIX : PURGE_PREFIX).append(p);
    return new SubsetFile<V>(new File(dir, sb.toString()), this, p);
  }

  private File getDictionaryFile() {
    return dictionaryFile;
  }

  protected ArrayList<SubsetFile<V>> getSubsets(boolean additive) {
    return additive ? aSubsets : pSubsets;
  }

  public void delete() {
    dictionaryFile.delete();
    deleteSubsets();
  }

  public void close() throws IOException {
    // Save the dictionary; it goes with the add subsets (a set file without them has none)
    if (aSubsets.size() > 0) getDictionary().save(getDictionaryFile());
    for (SubsetFile<V> sf : aSubsets) {
      sf.close();
    }
    for (SubsetFile<V> sf : pSubsets) {
      sf.close();
    }
  }

  public Writer<V> getWriter() throws IOException {
    return new SetWriter<V>(this);
  }


  private void handleAdds(File[] adds) {
    for (File f : adds) {
      int subsetId = Integer.parseInt(f.getName().substring(1));
      if (subsetId >= nextASubset) {
        nextASubset = subsetId + 1;
      }
      aSubsets.add(new SubsetFile<V>(f, this, subsetId));
    }
  }


  private void handlePurges(File[] rems) {
    for (File f : rems) {
      int subsetId = Integer.parseInt(f.getName().substring(1));
      if (subsetId >= nextPSubset) {
        nextPSubset = subsetId + 1;
      }
      pSubsets.add(new SubsetFile<V>(f, this, subsetId));
    }
  }


  /**
   * Writes out the set as a single SubsetFile
   * @throws IOException
   */
  public void merge() throws IOException {
    // Skips the rewrite when the set is already a single add subset with no purges.
    if ((pSubsets.size() > 0) || (aSubsets.size() > 1)) {
      SortedSet<V> diff = open();
      // The target stays unregistered, so deleteSubsets below removes only the old files and not
      // the one just written.
      SubsetFile<V> mergedSubsetFile = createSubsetFile(true);
      BlockWriter<V> bw = new BlockWriter<V>(mergedSubsetFile);
      try {
        for (V v : diff) {
          bw.append(v);
        }
        bw.close();
      } catch (IOException e) {
        // On failure the partial output is deleted and the existing subsets are left as they were.
        mergedSubsetFile.delete();
        throw e;
      } catch (Throwable e) {
        mergedSubsetFile.delete();
        throw new RuntimeException(e.toString(), e);
      }
      // Old subsets are deleted only after the merged subset has been fully written and closed.
      deleteSubsets();
      aSubsets.add(mergedSubsetFile);
    }
  }

  /**
   * Merge other set files with this one, the other set files are deleted
   * @throws IOException
   */
  public void merge(List<SetFile<V>> other) throws IOException {
     //Get current set of additions
    SortedSet<V> thisSet = open();
    // All sets, including this one with its purges applied, are read here before anything is
    // deleted.
    MultiSortedSet<V> combined = new MultiSortedSet<V>();
    combined.add(thisSet);   
    for (SetFile<V> otherFile: other) {
      SortedSet<V> otherSet = otherFile.open();
      combined.add(otherSet);
    }  
    SubsetFile<V> mergedSubsetFile = createSubsetFile(true);
    BlockWriter<V> bw = new BlockWriter<V>(mergedSubsetFile);
    try {
      for (V v : combined) {
        bw.append(v);
      }
        bw.close();
    } catch (IOException e) {
      mergedSubsetFile.delete();
      throw e;
    } catch (Throwable e) {
      mergedSubsetFile.delete();
      throw new RuntimeException(e.toString(), e);
    }
    // Deletes this file's old subsets, then each other SetFile in full, including its dictionary
    // file.
    deleteSubsets();
    for (SetFile<V> otherFile: other) {
      otherFile.delete();
    }
    aSubsets.add(mergedSubsetFile);
  }


  private void deleteSubsets() {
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
