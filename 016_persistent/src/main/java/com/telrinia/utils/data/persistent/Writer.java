/*
 * The contract shared by writers is to append records one at a time, then close.
 */
package com.telrinia.utils.data.persistent;

import java.io.Closeable;
import java.io.IOException;

public interface Writer<V>
  extends Closeable
{
  void append(V i_rc)
    throws IOException;

  void close()
    throws IOException;
}
