/*
 * Stores a sorted bag as a set of block files and gives out either one read view or one writer,
 * never both at once. open caches a bag built from the blocks, and getWriter caches a BagWriter
 * whose close clears that cached writer. close drops the cached bag. The two guards make callers
 * close one side before using the other. repair reads every block through the tolerant raw
 * iterator and can stream all the values into a fresh writer.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.FDUtils;
import com.telrinia.utils.data.BagUnion;
import com.telrinia.utils.data.SortedBag;
import com.telrinia.utils.data.SortedListBag;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class BagFile<V> extends CollectionFile<V> {

   private transient SortedBag<V> bags = null;
   private transient Writer<V> writer = null;

   public BagFile(URI uri) {
      super(uri, (Comparator<V>)null, false);
   }

   public BagFile(URI uri, boolean disableDict) {
      this(uri, (Comparator<V>)null, disableDict);
   }

   public BagFile(URI uri, Comparator<? super V> comparator,boolean disableDict) {
      super(uri, comparator,disableDict);
   }

   public BagFile(URI uri, Comparator<? super V> comparator) {
      super(uri, comparator);
   }

   public BagFile(URI uri, int blockSize) {
      this(uri, (Comparator<V>)null, blockSize);
   }

   public BagFile(URI uri, Comparator<? super V> comparator, int blockSize) {
      super(uri, comparator, blockSize);
   }

   public SortedBag<V> open() throws IOException {
      if (writer != null)
         throw new IllegalStateException("Writer must be closed before open");
      if (bags == null) {
         // Several blocks are merged by a BagUnion, a single block is used as it is, and no blocks
         // give an empty in-memory bag. The result is kept, so later calls return the same object.
         if (blockFiles.size() > 1) {
            BagUnion<V> bu = new BagUnion<V>();
            for (CollectionBlockFile<V> sf : blockFiles) {
               bu.add((SortedBag)sf.open());
            }
            bags = bu;
         }
         else if (blockFiles.size() == 1) {
            bags = (SortedBag)blockFiles.get(0).open();
         }
         else {
            bags = new SortedListBag<V>();
         }
      }
      return bags;
   }

   public Writer<V> getWriter() throws IOException {
      if (bags != null)
         throw new IllegalStateException("CollectionFile is open for read!");

      if (writer == null) {
    	  writer = new BagWriter(comparator());
      }
      return writer;
   }

   CollectionBlockFile<V> createCollectionBlockFile(IFile datafile, int blockFileId) {
      return new BagBlockFile<V>(this, blockFileId, datafile);
   }

   /**
    * Every file in l must be a BagFile, or the cast throws ClassCastException. Each one is opened
    * for read, so none of them may have an open writer.
    */
   Iterator<V> openIterator(List<CollectionFile<V>>l) throws IOException {
      SortedBag<V> thisBag = this.open();
      BagUnion<V> combined = new BagUnion<V>();
      combined.add(thisBag);
      for (CollectionFile<V> of: l) {
         BagFile<V> otherFile = (BagFile<V>)of;
    	  SortedBag<V>otherBag = otherFile.open();
         combined.add(otherBag);
      }
      return combined.iterator();
   }

   @Override
   boolean isOpen() {
      return (bags != null || writer != null);
   }

   @Override
   public void close()throws IOException {
      // Only the read side is released here; an open writer is released by its own close.
      if (bags != null) {
         super.close();
         bags = null;
      }
   }

   class BagWriter extends CollectionFile<V>.CollectionWriter {

      protected BagWriter() throws IOException {
         super();
      }

      protected BagWriter(Comparator<? super V> comparator) throws IOException {
         super(comparator);
      }

      Iterator<V> open(List<CollectionBlockFile<V>> list)throws IOException {
         // Merges the read bags of the given blocks into one sorted iterator.
         BagUnion<V> union = new BagUnion();
         for (CollectionBlockFile<V> cbf : list) {
            union.add((SortedBag)cbf.open());
         }
         return union.iterator();
      }

      Iterator<V> sort(Collection<V> recordList) {
         // The records held in memory are put in order with the file's comparator.
         return new SortedListBag<V>(recordList,comparator()).iterator();
      }

   public void close() throws IOException {

         // Clearing the file's writer slot lets getWriter create a new writer and lets open
         // succeed again.
         if (BagFile.this.writer != null) { 
        	 	super.close();
        	 BagFile.this.writer = null;
         }
      }
   }

   /**
    * With rewrite false the blocks are only scanned, so the raw iterator still logs its warnings
    * about renumbered, unreadable or unsorted blocks.
    */
   public void repair(boolean rewrite) throws IOException {
      if(rewrite && writer==null){
        writer = new BagWriter(comparator());
      }
      for (CollectionBlockFile<V> blockFile : blockFiles) {
          BagBlockFile<V> bBlockFile = null;
          try {
            bBlockFile = (BagBlockFile) blockFile;
            Iterator<V> iter = bBlockFile.openRawIterator();
            while (iter.hasNext()) {
              V v = iter.next(); 
              if(rewrite)
                writer.append(v);
            }
          } finally {
            // The block file is passed to FDUtils.close in a finally block, so a failure while
            // iterating still releases it.
            FDUtils.close(bBlockFile);
          }
      }
      // The old contents are deleted only after every block has been read, and the writer is
      // closed after the delete.
      if(rewrite){
        delete();
        writer.close();
      }
    }
}
