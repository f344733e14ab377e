/*
 * One subset of a SetFile, made of a data file of fixed-size blocks plus an index file at the same
 * path with an .i suffix. Block size and dictionary come from the owning SetFile. The BlockIndex
 * is loaded from the index file, or started empty, on first use. Open hands out one cached
 * PersistentSubset, which close releases.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.dictionary.IDictionary;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.SortedSet;

public class SubsetFile<V> implements Closeable
{
  static final private String EXT = ".i";
  private File dataFile;
  private File blockFile;
  private int subsetId;
  private SetFile<V> setfile;
  private BlockIndex<V> blockSet;
  private PersistentSubset<V> subset;


  protected SubsetFile(File i_df,
                       SetFile<V> i_sf,
                       int i_subsetId)
  {
    subsetId = i_subsetId;
    setfile = i_sf;
    dataFile = i_df;
    blockFile = new File(i_df.getAbsolutePath() + EXT);
    // A data file without its index is rejected, while a missing data file is allowed because the
    // subset may not have been written yet.
    if (dataFile.exists() && !blockFile.exists()) {
      throw new IllegalArgumentException("File not found" + blockFile.getPath());
    }
  }

  public Writer<V> getWriter()
    throws IOException
  {
    return new BlockWriter<V> (this);
  }

  protected File getDataFile()
  {
    return dataFile;
  }

  public int getBlockSize()
  {
    return setfile.getBlockSize();
  }


  public IDictionary<String> getDictionary()
    throws IOException
  {
    return setfile.getDictionary();
  }

  public BlockIndex<V> getBlockSet()
    throws IOException
  {
    if (blockSet == null) {
      if (blockFile.exists()) {
        blockSet = BlockIndex.open (blockFile);
      } else {
        blockSet = new BlockIndex<V>(getBlockSize());
      }
    }
    return blockSet;
  }


  protected File getBlockFile()
  {
    return blockFile;
  }

  /**
   * Both files are deleted, but the cached index and subset objects are left as they are.
   */
  public void delete()
  {
    dataFile.delete();
    blockFile.delete();
  }

  public int getSubsetId() {
    return subsetId;
  }

  public SortedSet<V> open()
    throws IOException
  {
    if (subset == null) {
      subset = new PersistentSubset<V>(this);
    }
    return subset;
  }

  public void close()
    throws IOException
  {
    if (subset != null) {
      subset.close();
    }
  }

}
