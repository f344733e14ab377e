/*
 * Collects written bytes in a pooled direct buffer after a four-byte header slot and sends them as
 * one length-prefixed frame over a SocketChannel. send fills in the header on its first call for a
 * frame and may need repeated calls until the channel has taken every byte, after which the buffer
 * is reset for the next frame.
 */
package com.telrinia.utils.nio;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class ByteBufferOutputStream extends OutputStream {

    private static final int DEFAULT_CAPACITY = 4096;
    private static final int LMT = 16;
    private ByteBuffer buffer;
    private SocketChannel sendChannel;
    private int capacity;
    private int reduceSize = 0;

    public ByteBufferOutputStream() {
        this(DEFAULT_CAPACITY);
    }

    public ByteBufferOutputStream(int capacity) {
        this.capacity = capacity;
        buffer = ByteBufferManager.getInstance().alloc(capacity);
        // Writes start after the four bytes reserved for the frame length.
        buffer.position(4);
    }

    public void write(byte[] bytes) {
        ensureCapacity(bytes.length);
        buffer.put(bytes, 0, bytes.length);
    }

    public void write(byte[] bytes, int offset, int length) {
        ensureCapacity(length);
        buffer.put(bytes, offset, length);
    }

    /**
     * Bytes leave only through send.
     */
    public void flush() {
        // no-op
    }

    public void close() {
        ByteBufferManager.getInstance().free(buffer);
        buffer = null;
    }

    public void write(int b) {
        ensureCapacity(1);
        buffer.put((byte)b);
    }

    public boolean send(SocketChannel channel) throws IOException {
        // Nothing beyond the header has been written, so there is no frame to send.
        if (buffer.position() <= 4) {
            return true;
        }
        if(sendChannel == null) {
            prepareForWrite();
            sendChannel = channel;
        }
        if(sendChannel != channel) {
            throw new IOException("Channel send mistmatch on ByteBufferOutputStream");
        }
        sendChannel.write(buffer);
        boolean ret = buffer.remaining() == 0;
        if(ret) {
            sendChannel = null;
            buffer.clear();
            buffer.position(4);
        }
        return ret;
    }

    private void prepareForWrite() {
        // Shrinks back to capacity on the eighteenth consecutive frame shorter than capacity; any
        // larger frame resets the count.
        if((buffer.position() < capacity) && (buffer.capacity() > capacity)) {
            if(reduceSize++ > LMT) {
                resizeBuffer(capacity);
            }
        }
        else {
            reduceSize = 0;
        }
        buffer.flip();
        // The header is the limit, so it counts itself: ten payload bytes give a limit and header
        // of 14.
        buffer.asIntBuffer().put(buffer.limit());
    }

    /**
     * Grows by the shortfall before pooled rounding: capacity 4096 with 96 bytes left and 200 to
     * write asks for 4200 and gets 8192.
     */
    private void ensureCapacity(int size) {
        if(size > buffer.remaining()) {
            resizeBuffer(size - buffer.remaining() + buffer.capacity());
        }
    }

    private void resizeBuffer(int newSize) {
        ByteBuffer oldbuf = buffer;ByteBufferManager mgr = ByteBufferManager.getInstance();
        ByteBuffer buf = mgr.alloc(newSize);
        oldbuf.flip(); buf.put(oldbuf);
        buffer = buf;
        mgr.free(oldbuf);
        reduceSize = 0;
    }

    public Buffer getBuffer() {
        return buffer;
    }
}
