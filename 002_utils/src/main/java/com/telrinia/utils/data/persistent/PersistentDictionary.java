/*
 * Gives each value a sequential integer id and keeps both directions in memory: a map from value
 * to id, which is the only instance state serialized, and a list indexed by id. open reads a
 * serialized dictionary from an IFile and rebuilds the list and id counter through setState, or
 * starts an empty one. close writes the whole object back only if something changed. suggestId
 * grants an id only to a value seen twice, holding first sightings in the candidates cache.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.FDUtils;
import com.telrinia.utils.LRUCache;
import com.telrinia.utils.data.persistent.fs.LocalFile;
import com.telrinia.utils.dictionary.IDictionary;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

public class PersistentDictionary<Type> implements IDictionary<Type>, Serializable, Closeable
{
  private static final int CANDIDATESIZE = 32768;
  private static final Integer NEGATIVEONE = -1;
  /**
   * Next id to hand out; it is transient, so setState recomputes it from the list size after
   * loading.
   */
  private transient int id;
  private Map<Type, Integer> map; // serialized
  transient Map<Type, Type> candidates;
  private transient ArrayList<Type> list;
  private transient boolean modified;
  private transient IFile file;
  private static Logger log = Logger.getLogger(PersistentDictionary.class);

  {
    modified = false;
  }

  public PersistentDictionary() {
      id = 0;
      map = new HashMap<Type, Integer>();
      list = new ArrayList<Type>();
      candidates = new LRUCache<Type, Type>(CANDIDATESIZE);
  }

  @Override
  public Integer getId(Type t) {
    Integer id = map.get(t);
    if (id == null) {
      modified = true;
      id = getNextId(t);
      map.put(t, id);
      // A new id normally equals list.size(), so the value is appended; set covers an id that
      // already has a slot.
      if (id < list.size()) {
          list.set(id, t);
      } else {
          list.add(t);
      }
    }
    return id;
  }


  @Override
  public Type getValue(int index) {
    // Returns null both past the end and for ids whose value was removed; a negative index throws
    // from ArrayList.
    return index < list.size() ? list.get(index) : null;
  }

  @Override
  public Integer suggestId(Type t) {
      Integer id = map.get(t);
      if (id == null) {
          // Example on an empty dictionary: suggestId("a") stores "a" as a candidate and returns
          // -1; a second suggestId("a") removes it from candidates and returns 0.
          Type term = candidates.remove(t);
          if (term == null)
          {
              candidates.put(t, t);
              id = NEGATIVEONE;
          } else {
              modified = true;
              id = getNextId(t);
              map.put(t, id);
              if (id < list.size()) {
                  list.set(id, t);
              } else {
                  list.add(t);
              }
          }
      }
      return id;
  }

  @Override
  public void remove(Type t) {
      Integer id = map.get(t);
      if (id != null) {
          remove(id.intValue());
      }
  }

  @Override
  public void remove(int index) {
      if (index < list.size()) {
        modified = true;
        Type t = list.get(index);
        // The slot is nulled rather than removed so later values keep their positions, and
        // getNextId does not hand this id out again.
        list.set(index, null);
        map.remove(t);
      }
  }

  private Integer getNextId(Type t)
  {
    return id++;
  }

  @Override
  public int maxId() 
  {
      return this.id;
    }

  @Override
  public int minId() {
    return 0;
  }


    static public <Type> PersistentDictionary<Type> open(IFile file) throws IOException
    {
        PersistentDictionary<Type> fd = null;
        if (file.exists()) {
            InputStream fis = null;
            try {
                fis = FileManager.getInstance().getInputStream(file);
                ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis));
                // Deserialization restores only the map; setState must run before use because list
                // and candidates are still null.
                fd = (PersistentDictionary<Type>) ois.readObject();
                fd.setState();
            }
            catch (ClassNotFoundException e) {
                throw new RuntimeException(e.toString(), e);
            }
            finally {
                FDUtils.close(fis);
            }
        } else{
            fd = new PersistentDictionary<Type>();
        }
        // The file is set on both paths so close knows where to write; a dictionary built with the
        // public constructor has a null file, which FileManager rejects with a RuntimeException if
        // close has to write.
        fd.file = file;
        return fd;
    }

  /**
   * Writes the dictionary to its file if it has been modified.
   *
   * @throws java.io.IOException if an I/O error occurs
   */
  @Override
  public void close() throws IOException
  {
          if (modified) {
              OutputStream fos = null;
              try {
            	  fos = FileManager.getInstance().getOutputStream(file);
                  ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos));
                  oos.writeObject(this);
                  // push the buffered bytes to the underlying stream
                  oos.flush();
                  // Only HDFS streams get a sync; a failed sync is logged, not thrown, so close
                  // still succeeds once the bytes are flushed.
                  if (fos instanceof FSDataOutputStream)  {
                      FSDataOutputStream hdfsos = (FSDataOutputStream)fos;
                      try {
                          // Force updates to hit the data disks on the data nodes
                          hdfsos.sync();
                      } catch (IOException ioe) {
                          log.error("Exception caught during the sync operation", ioe);
                      }
                  }
              } finally {
                  FDUtils.close(fos);
              }
          }
  }

  // rebuilds the transient state after deserialization
  private void setState() {
      // Example: map {a=0, c=2} gives list [a, null, c] and id 3, so gaps left by removals come
      // back as null slots.
      int max = 0;
      list = new ArrayList<Type>(map.size());
      for (Map.Entry<Type,Integer> e : map.entrySet()) {
          if (max < e.getValue()) {
              max = e.getValue();
          }
          for (int i = list.size(); i <= e.getValue(); i++) {
              list.add(null);
          }
          list.set(e.getValue(), e.getKey());
      }
      id = list.size();
      candidates = new LRUCache<Type, Type>(CANDIDATESIZE);
  }

  @Test
  public void test() throws IOException {
        IFile f = new LocalFile("file:/tmp/dict");
        PersistentDictionary<String> dict = open(f);
        dict.getId("0");
        dict.getId("1");
        dict.getId("2");
        dict.getId("3");
        dict.close();
        IDictionary d = open(f);
        Assert.assertTrue(d.getValue(0).equals("0"));
        Assert.assertTrue(d.getValue(1).equals("1"));
        Assert.assertTrue(d.getValue(2).equals("2"));
        Assert.assertTrue(d.getValue(3).equals("3"));
  }
}
