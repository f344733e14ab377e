/*
 * Writes primitives into a caller-supplied ByteBuffer at its current position and replaces every
 * string with an int id from a string dictionary, giving the layout BlockObjectInput reads back.
 * Each write first checks that its bytes fit in the remaining space and throws IOException
 * otherwise, so a full buffer never holds part of a value. Objects other than strings are refused;
 * records serialize themselves field by field through the primitive methods.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.dictionary.IDictionary;

import java.io.IOException;
import java.io.ObjectOutput;
import java.nio.ByteBuffer;

public class BlockObjectOutput implements ObjectOutput {
    private ByteBuffer buffer;
    private IDictionary<String> dictionary;

    public BlockObjectOutput(ByteBuffer buffer, IDictionary<String> dictionary) {
        this.buffer = buffer;
        this.dictionary = dictionary;
    }

    /**
     * {@inheritDoc}
     */
    public void writeObject(Object object) throws IOException {
        // A string is the only object accepted, and it becomes a four-byte id, so each string
        // costs 4 bytes whatever its length.
        if (object instanceof String) {
            writeInt(dictionary.getId((String) object));
        } else {
            throw new IOException("Object" + object.getClass().toString() + "must implement interface Externalizable");
        }

    }

    /**
     * {@inheritDoc}
     */
    public void write(int value) throws IOException {
        ensureCapacity(1);
        // Only the low 8 bits are kept, so 0x1FF writes 0xFF.
        buffer.put((byte) value);
    }

    /**
     * {@inheritDoc}
     */
    public void write(byte[] bytes) throws IOException {
        ensureCapacity(bytes.length);
        buffer.put(bytes);
    }

    /**
     * {@inheritDoc}
     */
    public void write(byte[] bytes, int offset, int length) throws IOException {
        ensureCapacity(length);
        buffer.put(bytes, offset, length);
    }

    /**
     * {@inheritDoc}
     */
    public void flush() throws IOException {
    }

    /**
     * {@inheritDoc}
     */
    public void close() throws IOException {
    }

    /**
     * {@inheritDoc}
     */
    public void writeBoolean(boolean b) throws IOException {
        ensureCapacity(1);
        buffer.put(b ? (byte) 1 : (byte) 0);
    }

    /**
     * {@inheritDoc}
     */
    public void writeByte(int value) throws IOException {
        ensureCapacity(1);
        buffer.put((byte) value);
    }

    /**
     * {@inheritDoc}
     */
    public void writeShort(int value) throws IOException {
        ensureCapacity(2);
        // Truncates to 16 bits, so 0x12345 writes 0x2345.
        buffer.putShort((short) value);
    }

    /**
     * {@inheritDoc}
     */
    public void writeChar(int value) throws IOException {
        ensureCapacity(2);
        buffer.putChar((char) value);
    }

    /**
     * {@inheritDoc}
     */
    public void writeInt(int value) throws IOException {
        ensureCapacity(4);
        buffer.putInt(value);
    }

    /**
     * {@inheritDoc}
     */
    public void writeLong(long value) throws IOException {
        ensureCapacity(8);
        buffer.putLong(value);
    }

    /**
     * {@inheritDoc}
     */
    public void writeFloat(float v) throws IOException {
        ensureCapacity(4);
        buffer.putFloat(v);
    }

    /**
     * {@inheritDoc}
     */
    public void writeDouble(double v) throws IOException {
        ensureCapacity(8);
        buffer.putDouble(v);
    }

    /**
     * {@inheritDoc}
     */
    public void writeBytes(String string) throws IOException {
        // Like writeChars and writeUTF, this stores only the dictionary id, so all three read back
        // through BlockObjectInput.readUTF.
        writeInt(dictionary.getId(string));
    }

    /**
     * {@inheritDoc}
     */
    public void writeChars(String string) throws IOException {
        writeInt(dictionary.getId(string));
    }

    /**
     * {@inheritDoc}
     */
    public void writeUTF(String string) throws IOException {
        writeInt(dictionary.getId(string));
    }

    /**
     * Checking before each put keeps a value from being half-written and reports overflow as
     * IOException. In BlockWriter.setRecordSize, a record larger than the block therefore fails
     * here.
     */
    private void ensureCapacity(int size) throws IOException {
        if (size > buffer.remaining())
            throw new IOException("Buffer capacity exceeded");
    }

}
