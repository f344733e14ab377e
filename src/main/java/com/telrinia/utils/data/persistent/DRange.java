/*
 * Keeps a list of ranges ordered by start, each a start value with an optional end, and persists
 * it to a file through Externalizable serialization. open() loads the file if it exists and
 * remembers it, add() marks the list as modified, and close() writes it back only when it is
 * modified and not empty. Values must be Externalizable, and on reading they are all created from
 * the class of the first stored start.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.FDUtils;
import com.telrinia.utils.data.SortedListBag;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class DRange<V> implements Externalizable, Closeable {
  /**
   * Ordered by RangeComparator, that is, by start only.
   */
  private SortedListBag<Range<V>> ranges;
  private IFile file = null;
  private boolean modified = false;

  private Comparator<? super V> comparator;

  /**
   * Public no-arg constructor, which Externalizable requires.
   */
  public DRange() {
  }

  private DRange(Comparator<? super V> c) {
    comparator = c;
    ranges = new SortedListBag<Range<V>>(new RangeComparator());
  }

  /**
   * An end of null gives a start-only range, which is stored with marker 1.
   */
  public void add(V start, V end) {
    ranges.add(new Range<V>(start, end));
    modified = true;
  }

  public Iterator<Range<V>> getRanges() {
    return ranges.iterator();
  }

  public Comparator<? super V> comparator() {
    return comparator;
  }

  /**
   * A missing file yields an empty set, which is written on close if ranges are added.
   */
  public static <V> DRange<V> open(IFile file, Comparator<? super V> c) throws IOException {
    DRange<V> fd = new DRange<V>(c);
    if (file.exists()) {
      InputStream fis = null;
      try {
        fis = FileManager.getInstance().getInputStream(file);
        ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis));
        fd.readExternal(ois);
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e.toString(), e);
      } finally {
        FDUtils.close(fis);
      }
    }
    fd.file = file;
    return fd;
  }

  public void close() throws IOException {
    // Unchanged or empty sets are not written, so an existing file is left as it was.
    if (modified && ranges.size() > 0) {
      OutputStream fos = null;
      try {
        fos = FileManager.getInstance().getOutputStream(file);
        ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos));
        writeExternal(oos);
        oos.flush();
      } finally {
        FDUtils.close(fos);
      }
    }
  }

  /**
   * The layout is the range count, the class name of the first start, then for each range a marker
   * (1 or 2), the start and, for marker 2, the end.
   */
  public void writeExternal(ObjectOutput oo) throws IOException {
    oo.writeInt(ranges.size());
    if (ranges.size() > 0) {
      // Only one class name is written, so every start and end must be of the first start's class
      // for reading to work.
      String className = ranges.first().getStart().getClass().getName();
      oo.writeUTF(className);
      for (Range r : ranges) {
        oo.writeInt(r.getEnd() != null ? 2 : 1);
        ((Externalizable) r.getStart()).writeExternal(oo);
        if (r.getEnd() != null)
          ((Externalizable) r.getEnd()).writeExternal(oo);
      }
    }
  }

  public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
    int sz = oi.readInt();
    if (sz > 0) {
      String className = oi.readUTF();
      // Each value is created with that class's no-arg constructor and filled by its own
      // readExternal.
      Class cv = ClassLookup.getNew(className);
      List<Range<V>> list = new ArrayList<Range<V>>();
      for (int i = 0; i < sz; i++) {
        try {
          int count = oi.readInt();
          V start = (V) cv.newInstance();
          ((Externalizable) start).readExternal(oi);
          V end = null;
          if (count == 2) {
            end = (V) cv.newInstance();
            ((Externalizable) end).readExternal(oi);
          }
          list.add(new Range<V>(start, end));
        } catch (InstantiationException e) {
          throw new IOException(e.toString());
        } catch (IllegalAccessException e) {
          throw new IOException(e.toString());
        }
      }
      // Ranges are read into a list first and added in one step.
      ranges.addAll(list);
    }
  }

  public static class Range<V> {
    private V start;
    private V end;

    public Range() {
    }

    public Range(V aStart, V aEnd) {
      start = aStart;
      end = aEnd;
    }

    public V getStart() {
      return start;
    }

    public V getEnd() {
      return end;
    }
  }

  /**
   * Orders by start only, using the given comparator or, when there is none, the starts' natural
   * ordering, in which case they must be Comparable.
   */
  class RangeComparator implements Comparator<Range<V>> {
    public RangeComparator() {
    }

    public int compare(Range<V> r, Range<V> other) {
      return comparator == null ? ((Comparable) r.start).compareTo(other.start) : comparator.compare(r.start, other.start);
    }
  }
}
