package com.telrinia.utils.data.persistent;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Reads the entries of a dictionary one at a time, in the form ExtPersistentDictionary writes them:
 * their count, the class of the entries, then each entry (strings as UTF).
 */
class ReadIterator<Type> implements Iterator<Type> {
    private ObjectInput in;
    private int count;
    private int read = 0;
    private Class<?> type = null;

    ReadIterator(ObjectInput in) throws IOException {
        this.in = in;
        // The entry count comes first, and hasNext stops after that many entries.
        count = in.readInt();
    }

    public boolean hasNext() {
        return read < count;
    }

    public Type next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        try {
            // The entry class is written once, before the first entry, so it is read only on the
            // first next().
            if (type == null) {
                type = (Class<?>) in.readObject();
            }
            read++;
            // String entries are stored as UTF and everything else as objects.
            return (Type) (type == String.class ? in.readUTF() : in.readObject());
        } catch (IOException e) {
            throw new RuntimeException(e.toString(), e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e.toString(), e);
        }
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
