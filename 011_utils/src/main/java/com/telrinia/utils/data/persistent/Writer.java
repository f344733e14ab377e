package com.telrinia.utils.data.persistent;

import java.io.Closeable;
import java.io.IOException;

/**
 * Interface for writing values to data channels
 */
public interface Writer<V> extends Closeable {

    /**
     * Callers append values, then call close once done, as getWriter states.
     */
    public void append(V obj) throws IOException;


    public void close() throws IOException;


    public void discard();


}
