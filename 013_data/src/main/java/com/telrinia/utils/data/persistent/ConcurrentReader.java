/*
 * Wraps a Reader so that block reads can start in the background before they are needed. readAhead
 * queues a task on ConcurrentIO that calls the wrapped reader, and keys it by byte position in a
 * shared map. read takes that entry out, waits briefly for the task, raises any failure it hit,
 * and then reads the position through the same synchronized path. Every call into the wrapped
 * reader holds this object's lock, so background and foreground reads never overlap.
 */
package com.telrinia.utils.data.persistent;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ConcurrentReader<V> implements Reader<V> {

   private Reader<V> reader;
   private Map<Long, Future<Throwable>> map;

   public ConcurrentReader(Reader<V> aReader) {
      this.reader = aReader;
      this.map =  new ConcurrentHashMap<Long, Future<Throwable>>();
   }

   public List<V> read(long position) {
      // Removing the entry means a later readAhead for the same position queues a fresh task.
      Future<Throwable> ft = this.map.remove(position);
      if (ft != null ) {
         Throwable t = null;
         try {
            // A timeout leaves t null, so the read goes ahead synchronously instead of failing.
            t = ft.get(200L, TimeUnit.MILLISECONDS);
         } catch (InterruptedException e) {
            t = e;
         } catch (ExecutionException e) {
            t = e;
         } catch (TimeoutException e) {
         }
         if (t != null) {
            throw (new RuntimeException("Failed to read data: ", t));
         }
      }
      return readData(position);
   }

   void readAhead(long position) {
      Future<Throwable> ft = this.map.get(position);
      // A position that is already queued is not queued a second time.
      if (ft == null ) {
    	  FutureTask<Throwable> fttask = new FutureTask<Throwable>(new BackgroundRead(position));
         map.put(position, fttask);
         ConcurrentIO.submit(fttask);
      }
   }



   public synchronized void useMemory(int size) {
      reader.useMemory(size);
   }

   public synchronized void close() throws IOException {
      reader.close();   
   }   

   private synchronized List<V> readData(long position){
      return reader.read(position);
   }

   class BackgroundRead implements Callable<Throwable> {
      long position = 0;
      BackgroundRead (long aPosition) {
         position = aPosition;
      }
      /**
       * The failure is returned rather than thrown, so read can rethrow it wrapped. The list that
       * was read is not kept.
       */
      public Throwable call() throws Exception {
         // read data, return exception if thrown
         try {
            readData(position);
         } catch (Throwable e) {
            return e;
         }
         return null;
      }

   }

}
