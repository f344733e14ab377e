/*
 * Receives length-prefixed frames from a SocketChannel into a pooled direct buffer, then serves
 * the frame's payload as an InputStream. Callers repeat recv until it returns true; the first four
 * bytes hold the frame's total length, header included, as an int in the buffer's byte order. Once
 * a frame is complete the buffer is flipped and positioned past the header, and the read methods
 * refuse to run before that. The buffer grows to fit a frame and shrinks back to the starting
 * capacity after a long run of small frames.
 */
package com.telrinia.utils.nio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class ByteBufferInputStream extends InputStream {
	private static final int DEFAULT_CAPACITY = 4096;
	/**
	 * Consecutive frames shorter than capacity allowed before an enlarged buffer is shrunk.
	 */
	private static final int LMT = 16;
	// The largest request a peer may announce; a larger one closes its connection.
	private static final int MAX_RECV_SIZE = 64 * 1024 * 1024;
	private ByteBuffer buffer;
	private int capacity;
	private int reduceSize = 0;
	private SocketChannel recvChannel;
    /**
     * Frame length taken from the header; stays 0 until at least five bytes have arrived.
     */
    private int recvSize;

	public ByteBufferInputStream() {
		this(DEFAULT_CAPACITY);
	}

	public ByteBufferInputStream(int capacity) {
		this.capacity = capacity;
		this.buffer = ByteBufferManager.getInstance().alloc(this.capacity);
	}

	public int read() throws IOException {
        ensureRead();
		return buffer.remaining() > 0 ? (buffer.get() & 0xFF) : -1;
	}

	public int read(byte[] bytes) throws IOException {
		return read(bytes, 0, bytes.length);
	}

	public int read(byte[] bytes, int offset, int length) throws IOException {
        ensureRead();
        int rem = buffer.remaining();
        // A zero-length request returns 0 even at the end of the frame; -1 comes only when bytes
        // were asked for.
        if (rem == 0 && length > 0) return -1;
		buffer.get(bytes, offset, Math.min(length, rem));
		return rem - buffer.remaining();
	}

	public long skip(long n) throws IOException {
        ensureRead();
		int pos = buffer.position();
		buffer.position(pos + (int)n);
		return buffer.position() - pos;
	}

	public int available() {
		return buffer.remaining();
	}

	public void close() {
		ByteBufferManager.getInstance().free(buffer);
		buffer = null;
	}

	/**
	 * Places the buffer mark at absolute position readlimit, not at the current position, then
	 * restores the position.
	 */
	public void mark(int readlimit) {
		int pos = buffer.position();
		buffer.position(readlimit);
		buffer.mark();
		buffer.position(pos);
	}

	/**
	 * Discards the buffer contents and any frame in progress instead of returning to a mark.
	 */
	public void reset() {
		buffer.clear();
        recvSize = 0;
        recvChannel = null;
	}

	public boolean markSupported() {
	    return true;
	}

    public boolean recv(SocketChannel channel) throws IOException {
        if (recvChannel == null) {
            prepareForRead();
            recvChannel = channel;
        }
        // A frame must arrive entirely on one channel; recvChannel is cleared only when a frame
        // completes.
        if (recvChannel != channel) {
            throw new IOException("Channel recv mistmatch on ByteBufferInputStream");
        }
        if ((recvChannel.read(buffer)) == -1) {
            throw new IOException("Channel closed");
        }
        int size = getRecvSize();
        if (size > MAX_RECV_SIZE) {
            throw new IOException("Request of " + size + " bytes is too large");
        }
        boolean ret = false;
        if (size > 4) {
            ensureCapacity(size);
            // Complete once the bytes received equal the announced length, e.g. a header of 14
            // after 14 bytes.
            ret = buffer.position() > 4 && size == buffer.position();
            if(ret) {
                recvChannel = null;
                buffer.flip();
                buffer.position(4);
            }
        }
        return ret;
    }
    
    private void ensureCapacity(int size) {
        if (size > buffer.capacity()) {
            resizeBuffer(size);
        }
    }

    /**
     * Copies the bytes received so far into a new pooled buffer and returns the old one to the
     * pool.
     */
    private void resizeBuffer(int newSize) {
        ByteBuffer oldbuf = buffer;ByteBufferManager mgr = ByteBufferManager.getInstance();
        ByteBuffer buf = mgr.alloc(newSize);
        oldbuf.flip(); buf.put(oldbuf);
        buffer = buf;
        mgr.free(oldbuf);
        reduceSize = 0;
    }

    /**
     * Reading is allowed only after recv has flipped a complete frame, when the limit equals the
     * announced length.
     */
    private void ensureRead() throws IOException {
        if (recvSize > 0 && buffer.limit() == recvSize) {
            return;
        }
        throw new IOException("SocketChannel is not ready to be read");
    }

    private int getRecvSize() {
        int pos = buffer.position();
        if (pos > 4 && recvSize == 0) {
            buffer.position(0);
            recvSize = buffer.asIntBuffer().get();
            buffer.position(pos);
            if ((recvSize < capacity) && (capacity < buffer.capacity())) {
                // The post-increment check first passes on the eighteenth consecutive short frame
                // while the buffer is enlarged; any other frame resets the count.
                if (reduceSize++ > LMT) {
                    resizeBuffer(capacity);
                }
            } else {
                reduceSize = 0;
            }
        }
        return recvSize;
    }

    private void prepareForRead() {
        buffer.clear();
        recvSize = 0;
        recvChannel = null;
    }

    public Buffer getBuffer() {
        return buffer;
    }
}
