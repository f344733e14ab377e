package com.telrinia.utils.data.persistent;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Wraps a Reader so that data can be read ahead in background threads.
 * A read of a position first waits for any pending read-ahead of that position, then reads
 * through the wrapped Reader.
 * @param <V>
 */
public class ConcurrentReader<V> implements Reader<V>
{
  // wrapped reader
  private Reader<V> reader;

  // pending read-ahead tasks by position
  private Map<Long, Future<Throwable>> map;

  /**
   * Constructor.
   * @param aReader
   */
  public ConcurrentReader(Reader<V> aReader)
  {
    this.reader = aReader;
    this.map = new ConcurrentHashMap<Long, Future<Throwable>>();
  }

  /**
   * Read the object at the given offset.
   * Waits for a pending read-ahead of the same position and fails if it failed.
   * @param position
   */
  public List<V> read(long position)
  {
    // first, wait for a pending read-ahead of this position.
    Future<Throwable> ft = map.remove(position);
    // Removing the future means each read-ahead is waited on at most once. Its failure, including
    // interruption, becomes a RuntimeException.
    if (ft != null)
    {
        Throwable t = null;
        try
        {
            t = ft.get();
        }
        catch (InterruptedException e)
        {
            t = e;
        }
        catch (ExecutionException e)
        {
            t = e;
        }
        if (t != null)
        {
            throw new RuntimeException("Failed to read data: ", t);
        }
    }

    // The data always comes from a fresh readData call; the background task returns only its
    // failure.
    return readData(position);
  }

  /**
   * Readahead is the method that performs the background reading.
   * This causes the data at the given position to be read in a background thread.
   * @param position
   */
  void readAhead(long position)
  {
    // Does nothing while a read-ahead for this position is pending. The entry stays in the map
    // until read takes it.
    Future<Throwable> ft = this.map.get(position);
    if (ft == null)
    {
        FutureTask<Throwable> fttask = new FutureTask<Throwable>(new BackgroundRead(position));
        this.map.put(position, fttask);
        ConcurrentIO.submit(fttask);
    }
  }

  /**
   * Passes the memory setting to the wrapped reader.
   *
   * @param size
   */
  public synchronized void useMemory(int size)
  {
      reader.useMemory(size);
  }

    
  /**
   * Close the wrapped reader.
   */
  public synchronized void close() throws IOException
  {
    this.reader.close();
  }

  /**
   * Reads the data at the given position through the wrapped reader.
   * @param position
   */
  private synchronized List<V> readData(long position)
  {
    // Synchronized so callers and background reads never use the wrapped reader at once. useMemory
    // and close share the same lock.
    return reader.read(position);
  }

  /**
   * Helper class for doing the background reading.
   */
  class BackgroundRead implements Callable<Throwable>
  {
    long position;
    BackgroundRead(long aPosition)
    {
      this.position = aPosition;
    }

    @Override
    public Throwable call() throws Exception
    {
      try 
      {
          readData(position);
          return null;
      }
      catch (Throwable t)
      {
          // Returned, not thrown, so get() yields it as the task's value.
          return t;
      }
    }
  }

}
