/*
 * Declares paired lock and unlock calls for readers and for writers.
 */
package com.telrinia.utils.data;

public interface RWLocked {
    void readerLock();
    void readerUnlock();

    void writerLock();
    void writerUnlock();

}
