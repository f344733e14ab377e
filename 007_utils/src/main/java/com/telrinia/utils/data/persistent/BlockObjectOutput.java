/*
 * Encodes primitive values and strings into a fixed-capacity ByteBuffer at its current position,
 * mirroring BlockObjectInput. Each write first checks the remaining space and throws an
 * IOException before putting anything, so a failed write leaves the position where it was. Strings
 * are stored as 4-byte dictionary ids, and only writeUTF can fall back to an inline UTF-8 form.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.dictionary.IDictionary;

import java.io.IOException;
import java.io.ObjectOutput;
import java.nio.ByteBuffer;

/**
 * {@link java.io.ObjectOutput} that writes the values to the memory buffer
 */
public class BlockObjectOutput implements ObjectOutput {

    /**
     * Never grown: a value that does not fit fails instead.
     */
    private ByteBuffer buffer;
    private IDictionary<String> dictionary;

    public BlockObjectOutput(ByteBuffer buffer, IDictionary<String> dictionary) {
        this.buffer = buffer;
        this.dictionary = dictionary;
    }

    /**
     * Only a String is accepted, and it is written as its dictionary id; any other object throws
     * an IOException.
     */
    public void writeObject(Object aObject) throws IOException {
        if (aObject instanceof String) {
            writeInt(dictionary.getId((String) aObject));
        } else
            throw new IOException("Object" + aObject.getClass().toString() + "must implement interface Externalizable");
    }

    public void write(int b) throws IOException {
        ensureCapacity(1);
        this.buffer.put((byte) b);
    }

    public void write(byte[] aBytes) throws IOException {
        ensureCapacity(aBytes.length);
        this.buffer.put(aBytes);
    }

    public void write(byte[] aBytes, int offset, int length) throws IOException {
        ensureCapacity(length);
        this.buffer.put(aBytes, offset, length);
    }

    public void flush() throws IOException {
    }

    public void close() throws IOException {
    }

    /**
     * Stores 1 or 0, which readBoolean maps back.
     */
    public void writeBoolean(boolean b) throws IOException {
        ensureCapacity(1);
        this.buffer.put(b ? (byte) 1 : (byte) 0);
    }

    public void writeByte(int value) throws IOException {
        ensureCapacity(1);
        this.buffer.put((byte) value);
    }

    public void writeShort(int value) throws IOException {
        ensureCapacity(2);
        this.buffer.putShort((short) value);
    }

    public void writeChar(int value) throws IOException {
        ensureCapacity(2);
        this.buffer.putChar((char) value);
    }

    public void writeInt(int value) throws IOException {
        ensureCapacity(4);
        this.buffer.putInt(value);
    }

    public void writeLong(long value) throws IOException {
        ensureCapacity(8);
        this.buffer.putLong(value);
    }

    public void writeFloat(float v) throws IOException {
        ensureCapacity(4);
        this.buffer.putFloat(v);
    }

    public void writeDouble(double v) throws IOException {
        ensureCapacity(8);
        this.buffer.putDouble(v);
    }

    /**
     * Writes the dictionary id of the whole string, not its bytes; writeChars does the same.
     */
    public void writeBytes(String aString) throws IOException {
        writeInt(dictionary.getId(aString));
    }

    public void writeChars(String aString) throws IOException {
        writeInt(dictionary.getId(aString));
    }

    /**
     * Uses the dictionary id when one exists. With no dictionary, or an id of -1 (what
     * PersistentDictionary returns when it turns a new string away), the string is written inline.
     */
    public void writeUTF(String aString) throws IOException {
        int id = -1;
        if (dictionary != null && (id = dictionary.getId(aString)) != -1) {
            writeInt(id);
        } else {
            writeString(aString);
        }

    }

    /**
     * Header int has all-ones upper 16 bits and the UTF-8 length below, so "ab" gives 0xFFFF0002
     * followed by 2 bytes, which readString detects.
     */
    private final void writeString(String str) throws IOException {
        byte[] bytes = str.getBytes("UTF-8");
        writeInt(0xFFFF0000 | bytes.length & 0xFFFF);
        write(bytes, 0, Math.min(bytes.length, 0xFFFF));
    }

    /**
     * Turns a full buffer into an IOException rather than a BufferOverflowException.
     */
    private void ensureCapacity(int size) throws IOException {
        if (size > buffer.remaining()) {
            throw new IOException("Buffer capacity exceeded");
        }
    }
}
