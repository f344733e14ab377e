/*
 * Reads the list of records at a position, within a memory allowance.
 */
package com.telrinia.utils.data.persistent;

import java.io.Closeable;
import java.util.List;

public interface Reader<V> extends Closeable
{
   List<V> read(long pos);
   void useMemory(int sz);
}
