package com.telrinia.utils.nio;

import java.nio.channels.SocketChannel;

/**
 * A client's socket channel with the buffers of the request being received and of the response
 * being sent on it.
 */
public class NioSocketChannelWrapper {
    public SocketChannel channel;

    /**
     * Each wrapper owns one input and one output buffer, kept for its lifetime.
     */
    private ByteBufferInputStream inputStream = new ByteBufferInputStream();
    private ByteBufferOutputStream outputStream = new ByteBufferOutputStream();

    public NioSocketChannelWrapper(SocketChannel channel) {
        this.channel = channel;
    }

    public ByteBufferInputStream getByteBufferInputStream() {
        return inputStream;
    }

    public ByteBufferOutputStream getByteBufferOutputStream() {
        return outputStream;
    }

    /**
     * Gives the buffers back to the ByteBufferManager.
     */
    public void close() {
        // The wrapper must not be used after this.
        inputStream.close();
        outputStream.close();
    }
}
