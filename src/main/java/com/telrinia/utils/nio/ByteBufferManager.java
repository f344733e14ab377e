/*
 * Pools direct ByteBuffers by power-of-two capacity behind a lazily created singleton, holding
 * released buffers through soft references so the garbage collector can reclaim idle ones. alloc
 * and free are synchronized on the instance and share one map from capacity to a list of
 * references.
 */
package com.telrinia.utils.nio;

import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class ByteBufferManager {
    private static Logger log = Logger.getLogger(ByteBufferManager.class);
    private static ByteBufferManager instance = null;
    private HashMap<Integer,LinkedList<SoftReference<ByteBuffer>>> map;

    private ByteBufferManager() {
        map = new HashMap<Integer,LinkedList<SoftReference<ByteBuffer>>>();
    }

    public static ByteBufferManager getInstance() {
        if (null == instance) {
            synchronized (ByteBufferManager.class) {
                if (null == instance) {
                    instance = new ByteBufferManager();
                }
            }
        }

        return instance;
    }

    /**
     * Rounds the request up, then pops references until one is still live; cleared ones are
     * discarded, and a new direct buffer is made when none remain.
     */
    public synchronized ByteBuffer alloc(int size) {
        size = goodSize(size);
        ByteBuffer buf = null;
        LinkedList<SoftReference<ByteBuffer>> list = map.get(size);
        if (list == null) {
            list = new LinkedList<SoftReference<ByteBuffer>>();
            map.put(size, list);
        }
        // List of SoftReference<ByteBuffer>
        while (list.size() > 0) {
            buf = list.removeFirst().get();
            if (buf != null) {
                return buf;
            }
        }
        return ByteBuffer.allocateDirect(size);
    }

    public synchronized void free(ByteBuffer buf) {
        // Cleared so the next alloc hands it out with position 0 and limit at capacity; it is
        // filed under its capacity, which for buffers from alloc is the power of two alloc
        // searches.
        buf.clear();
        LinkedList<SoftReference<ByteBuffer>> list = map.get(buf.capacity());
        if (list == null) {
            list = new LinkedList<SoftReference<ByteBuffer>>();
            map.put(buf.capacity(), list);
        }
        list.add(new SoftReference<ByteBuffer>(buf));
    }

    /**
     * Smallest power of two not below size: 4096 stays 4096, 5000 becomes 8192, 0 becomes 1.
     */
    private int goodSize(int size) {
        int j = 1;
        for (int i = 0 ; i < 31 ; i++) {
            if (size <= j) {
                return j;
            }
            j <<= 1;
        }
        return j;
    }
}
