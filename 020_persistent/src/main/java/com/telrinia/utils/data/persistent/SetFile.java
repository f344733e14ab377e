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
 * A set of subset files
 * @param <V>
 */
public class SetFile<V> implements Closeable {
  /**
   * 1024*1024 = 1048576.
   */
  private static final int BLOCKSIZE = 1024*1024; // 1M

  /**
   * 256*1024*1024 = 268435456.
   */
  private static final int MAXSUBSETSIZE = 256*1024*1024; // 256M

  private static final String ADD = "^a[0-9]+$";

  private static final String PURGE = "^p[0-9]+$";

  private static final String DICTIONARY = "data.dict";

  // Directory
  private File dir;
  // Dictionary file, not initialized but present if the dictionary should exist
  private File dictionaryFile;
  // Dictionary. If present, shadows dictionary file
  private PersistentDictionary<String> dictionary;
  // List of subsets that should be added to the set
  private ArrayList<SubsetFile<V>> aSubsets;
  // List of subsets that should be used to remove content from the set
  private ArrayList<SubsetFile<V>> pSubsets;
  // Next subset id to use for add subsets
  private int nextASubset=0;
  // Next subset id to use for purge subsets
  private int nextPSubset=0;

  // Name prefix for added subsets
  private static final String ADD_PREFIX = "a";
  // Name prefix for purge subsets
  private static final String PURGE_PREFIX = "p";
  // Desired block Size
  private int blockSize;

  private int maxSubsetSize = MAXSUBSETSIZE;

  public int getMaxSubsetSize() {
    return maxSubsetSize;
  }

  public void setMaxSubsetSize(int aMaxSubsetSize) {
    maxSubsetSize = aMaxSubsetSize;
  }

  /**
   * Opens the content of this set: the add subsets minus the purge subsets.
   *
   * @throws IOException
   */
  public SortedSet<V> open() throws IOException {
    SortedSet<V> adds=null;
    SortedSet<V> purges=null;

    // A single subset is used directly, without the MultiSortedSet wrapper.
    if (aSubsets.size()>1) {
      MultiSortedSet<V> mss=new MultiSortedSet<V>();
      for (SubsetFile<V> sf:aSubsets) {
        mss.add(new PersistentSubset(sf));
      }
      adds=mss;
    } else if (aSubsets.size()==1) {
      adds=new PersistentSubset<V>(aSubsets.get(0));
    } else {
      // No data
      adds=new SortedArraySet<V>();
    }

    if (pSubsets.size()>1) {
      MultiSortedSet<V> mss=new MultiSortedSet<V>();
      for (SubsetFile<V> sf:pSubsets) {
        mss.add(new PersistentSubset(sf));
      }
      purges=mss;
    } else if (pSubsets.size()==1) {
      purges=new PersistentSubset<V>(pSubsets.get(0));
    }

    // With no purge subsets, the adds are returned as they are, without a SetDifference.
    return purges!=null?new SetDifference<V>(adds, purges):adds;
  }

  /**
   * Opens a SetFile given a directory
   * @param f Directory. Created if it does not exist
   */
  public SetFile(File f) {
    this(f, BLOCKSIZE);
  }

  /**
   * Opens a SetFile given a directory
   * @param f Directory. Created if it does not exist
   * @param blockSize the block size to be used when creating new subsets.
   */
  public SetFile(File f, int blockSize) {
    this.dir=f;
    this.blockSize=blockSize;
    this.aSubsets=new ArrayList<SubsetFile<V>>();
    this.pSubsets=new ArrayList<SubsetFile<V>>();
    this.dictionaryFile=new File(f, DICTIONARY);
    if (!f.isDirectory() && !f.mkdirs()) {
      throw new IllegalArgumentException("File Path not found"+f.getPath());
    }
    handleAdds(f.listFiles(new SubsetFilter(ADD)));
    handlePurges(f.listFiles(new SubsetFilter(PURGE)));
    // A directory is accepted only when its dictionary and its add subsets agree: an empty
    // directory is a new set, while a dictionary with no add subsets, or subsets with no
    // dictionary, is rejected. Purge subsets alone never make a set valid.
    if ((dictionaryFile.exists() && aSubsets.size()==0) ||
            (!dictionaryFile.exists() && aSubsets.size()+pSubsets.size()>0)) {
      throw new IllegalArgumentException("Set File not found"+this.dictionaryFile.getPath());
    }

  }

  public int getBlockSize() {
    return blockSize;
  }

  /**
   * @return The dictionary for this file set
   * @throws IOException
   */
  public PersistentDictionary<String> getDictionary() throws IOException {
    // The dictionary is loaded or created on first use, and the same instance is kept after that.
    if (this.dictionary==null) {
      if (dictionaryFile.exists()) {
        this.dictionary=PersistentDictionary.open(dictionaryFile);
      } else {
        this.dictionary=new PersistentDictionary<String>();
      }
    }
    return this.dictionary;
  }

  /**
   * Deletes a subset from the set.
   * The set must be closed to reflect this operation.
   *
   * @param ssf Subset file to remove
   * @param add Indicates from which collection (additive or purge) to remove it.
   */
  protected void deleteSubset(SubsetFile<V> ssf, boolean add) {
    if (add) {
      this.aSubsets.remove(ssf);
    } else {
      this.pSubsets.remove(ssf);
    }
    ssf.delete();
  }
  
  /**
   * Creates an empty subset in the set
   * @param add additive or removing set
   * @return the new subset
   */
  protected SubsetFile<V> createSubset(boolean add) {
    SubsetFile<V> s=createSubsetFile(add);
    if (add) {
      this.aSubsets.add(s);
    } else {
      this.pSubsets.add(s);
    }
    return s;
  }

  /**
   * Creates an empty subset file
   * @param add additive or removing set
   * @return the new subset file, not yet registered in the set
   */
  private SubsetFile<V> createSubsetFile(boolean add) {
    // Unique id to construct name.
    // Create internal name
    int p;
    if (add) {
      // The id is used up even if the file is never registered. For example, if nextASubset is 3,
      // this creates "a3" and moves the counter to 4.
      p=this.nextASubset++;
    } else {
      p=this.nextPSubset++;
    }
    StringBuilder sb=new StringBuilder();
    sb
        .append(add?ADD_PREFIX:PURGE_PREFIX)
        .append(p);
    SubsetFile<V> s=new SubsetFile<V>(
        new File(dir, sb.toString()),
        this,
        p
    );
    return s;
  }

  private File getDictionaryFile() {
    return this.dictionaryFile;
  }

  /**
   * For the writer to know which subsets to use as the base for the writer
   * @param additive When true, the add subsets are returned, otherwise the purge subsets
   * @return Subsets for the add or purge collection
   */
  protected ArrayList<SubsetFile<V>> getSubsets(boolean additive) {
    // Returns the live list, so changes the caller makes affect this set.
    return additive?this.aSubsets:this.pSubsets;
  }

  /**
   * Deletes the dictionary file and all subsets of this set
   */
  public void delete() {
    this.dictionaryFile.delete();
    deleteSubsets();
  }

  /**
   * Closes and saves this set.
   * @throws IOException
   */
  @Override
  public void close() throws IOException {
    getDictionary().save(getDictionaryFile());
    for (SubsetFile<V> sf:aSubsets) {
      sf.close();
    }
    for (SubsetFile<V> sf:pSubsets) {
      sf.close();
    }
  }

  /**
   * Creates a writer for this set.
   * @return a new writer for this set
   */
  public Writer<V> getWriter() throws IOException {
    return new SetWriter<V>(this);
  }

  /**
   * Initializes additive set
   * @param adds list of the subsets
   */
  private void handleAdds(File[] adds) {
    for (File f:adds) {
      // The ADD pattern guarantees at least one digit after the prefix, so this parse never sees
      // an empty string. For "a12", the id is 12.
      int subsetId=Integer.parseInt(f.getName().substring(1));
      // The next id ends up one past the highest id found, so new subsets never reuse an existing
      // file name. For files a0, a3 and a7, the next add id is 8.
      if (subsetId>=this.nextASubset) {
        this.nextASubset=subsetId+1;
      }
      aSubsets.add(new SubsetFile<V>(f, this, subsetId));
    }
  }

  /**
   * Initializes purge set
   * @param rems list of the subsets
   */
  private void handlePurges(File[] rems) {
    for (File f:rems) {
      int subsetId=Integer.parseInt(f.getName().substring(1));
      if (subsetId>=this.nextPSubset) {
        this.nextPSubset=subsetId+1;
      }
      pSubsets.add(new SubsetFile<V>(f, this, subsetId));
    }
  }

  /**
   * Merges all subsets in this set (Single threaded merge)
   */
  public void merge() throws IOException {
    // The merge runs only if there is something to compact: any purge subset, or more than one add
    // subset.
    if (pSubsets.size()>0 ||
            aSubsets.size()>1) {
      SortedSet<V> diff=open();
      // This uses createSubsetFile, not createSubset, so the output is not yet in aSubsets.
      // Otherwise deleteSubsets below would delete it along with the inputs.
      SubsetFile<V> mergedSubsetFile=createSubsetFile(true);
      BlockWriter<V> bw=new BlockWriter<V>(mergedSubsetFile);
      try {
        // The output is written completely before any input is deleted. If writing fails, the
        // partial output is removed and the inputs stay intact.
        for (V v:diff) {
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
      deleteSubsets();
      this.aSubsets.add(mergedSubsetFile);
    }
  }

  /**
   * Merges several SetFiles into this SetFile (Single threaded merge)
   * @param other sets to merge into this one; they are deleted afterwards
   * @throws IOException
   */
  public void merge(List<SetFile<V>> other) throws IOException {
    // Get input
    SortedSet<V> thisSet=open();
    MultiSortedSet<V> combined=new MultiSortedSet<V>();
    // Each input is its own add subsets minus its own purges, so the purges of one set never
    // remove values from another set.
    combined.add(thisSet);
    // One segment as input per other set
    for (SetFile<V> otherFile:other) {
      SortedSet<V> otherSet=otherFile.open();
      combined.add(otherSet);
    }

    // One segment as output
    SubsetFile<V> mergedSubsetFile=createSubsetFile(true);
    BlockWriter<V> bw=new BlockWriter<V>(mergedSubsetFile);
    try {
      for (V v:combined) {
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
    // Delete input
    deleteSubsets();
    // The other sets are deleted only after the combined output is fully written, and after this
    // set's own subsets have been removed.
    for (SetFile<V> otherFile:other) {
      otherFile.delete();
    }
    this.aSubsets.add(mergedSubsetFile);
  }
  private void deleteSubsets() {
    for (SubsetFile<V> sf:pSubsets) {
      sf.delete();
    }
    for (SubsetFile<V> sf:aSubsets) {
      sf.delete();
    }
    pSubsets.clear();
    aSubsets.clear();
  }
}
