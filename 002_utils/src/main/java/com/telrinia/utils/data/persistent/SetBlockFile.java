/*
 * Ties a subset of a collection file to one lazily opened PersistentSortedSet and keeps reading
 * and writing apart. open fails while the writer exists, and getWriter fails while the set is
 * open. close closes both the file and the set, so a later open builds a fresh set.
 */
package com.telrinia.utils.data.persistent;

import java.io.IOException;
import java.util.SortedSet;

class SetBlockFile<V> extends CollectionBlockFile<V>
{
   private PersistentSortedSet<V> sortedSet;
   /**
    * Applied at each open; it is 0 until useMemory is called.
    */
   private int maxMemory;

   protected SetBlockFile(CollectionFile<V> collfile, int subsetId, IFile sf)
   {
      super(collfile, subsetId, sf);
   }

   public SortedSet<V> open()  throws IOException
   {
      if (writer != null)
         throw new IllegalStateException("Writer must be closed before open");
      if (sortedSet == null)
      {
         sortedSet = new PersistentSortedSet<V>(this);
         sortedSet.useMemory(maxMemory);
      }
      return sortedSet;
   }

   public Writer<V> getWriter()
   {
      if (sortedSet != null)
         throw new IllegalStateException("CollectionBlockFile is open for read!");
      return super.getWriter();
   }

   public void close() throws IOException
   {
      if (sortedSet != null)
      {
         super.close();
         sortedSet.close();
         sortedSet = null;
      }
   }

   public void useMemory(int sz)
   {
      maxMemory = sz;
      if (sortedSet != null) sortedSet.useMemory(sz);
   }
}
