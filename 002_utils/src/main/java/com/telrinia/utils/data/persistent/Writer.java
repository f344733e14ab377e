package com.telrinia.utils.data.persistent;

import java.io.Closeable;
import java.io.IOException;

/**
 * A Writer can be used to append elements to a Set or Map file. The well-known
 * practice in other libraries (e.g. DOM, XML, IO) is to use a different methods
 * to write different type of content, e.g. append(), addElement() or
 * appendElement(). Here they are all named append()
 * 
 */

public interface Writer<V> extends Closeable {
	/**
	 * Appends a value to an unordered set. It may be filtered at close time. An
	 * unordered set may not remember the order of the elements but must it
	 * remember their grouping; all elements appended before a close will be
	 * close() inseparable. On close, duplicate values are eliminated.
	 */
	public void append(V value) throws IOException;

	/**
	 * Close this Writer's underlying file and free up any resources used. If
	 * the Writer is a Set or Map writer, duplicate values will be filtered
	 */
	public void close() throws IOException;	/**
	 * Free up any resources but don't flush any data in memory to the
	 * underlying file. On a discard no data appended after the last close() or
	 * the last discard() is visible to readers.
	 */
	public void discard() throws IOException;
}
