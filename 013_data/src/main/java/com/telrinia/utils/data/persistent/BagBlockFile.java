package com.telrinia.utils.data.persistent;

import com.telrinia.utils.data.SortedBag;

import java.io.IOException;
import java.util.Iterator;

/**
 * A block's reader (pbag) and the inherited writer are never open together; open, openRawIterator
 * and getWriter each refuse while the other side is open.
 */
class BagBlockFile<V> extends CollectionBlockFile<V> {

   private PersistentSortedBag<V> pbag;
   private int maxMemory;

   protected BagBlockFile(CollectionFile<V> collfile, int bagId, IFile datafile) {
      super(collfile, bagId, datafile);
   }

   public SortedBag<V> open() throws IOException {
      // 1. throw illegal state exception if the writer is open
      // 2. if reader already open, return it
      // 3. open reader and return it
      if (writer != null)
         throw new IllegalStateException("Writer must be closed before open");
      
      if (pbag == null) {
         // The same PersistentSortedBag instance is shared by open and openRawIterator until
         // close.
         pbag = new PersistentSortedBag<V>(this);
         // maxMemory is stored by useMemory so that a bag opened later receives the same limit.
         pbag.useMemory(maxMemory);
      }
      return this.pbag;
   }

   public Writer<V> getWriter() {
      if (pbag != null)
         throw new IllegalStateException("CollectionBlockFile is open for read!");

      return super.getWriter();

   }

   @Override
   public void close()throws IOException {
      // close PersistentSortedBag to release its reader and block index
      if (pbag !=  null) {
         // Only acts while a reader is open. Afterwards pbag is null, so the next open creates a
         // fresh bag.
         super.close();
         pbag.close();
         pbag = null;
      }
   }

   @Override
   public void useMemory(int sz) {
      this.maxMemory = sz;
      if (pbag != null)
         pbag.useMemory(sz);
   }

   public Iterator<V> openRawIterator() throws IOException {
      // 1. throw illegal state exception if the writer is open
      // 2. if reader already open, reuse it
      // 3. open reader and return its raw iterator
      if (writer != null)
         throw new IllegalStateException("Writer must be closed before open");
      
      if (pbag == null) {
         pbag = new PersistentSortedBag<V>(this);
         pbag.useMemory(maxMemory);
      }
      return this.pbag.rawIterator();
   }
}
