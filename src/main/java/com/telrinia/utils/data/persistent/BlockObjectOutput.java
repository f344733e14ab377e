/*
 * Writes primitives and strings into a caller-supplied ByteBuffer at its current position, in the
 * layout BlockObjectInput reads. A string goes out as a four-byte dictionary id when a dictionary
 * is present and returns an id other than -1. Otherwise it goes out as a length-marked UTF-8
 * block. Objects other than strings are rejected.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.dictionary.IDictionary;

import java.io.IOException;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.nio.ByteBuffer;

public class BlockObjectOutput extends OutputStream implements ObjectOutput {
    /**
     * maxId value at which lookups switch from getId to suggestId: 4 * 256 = 1024.
     */
    private static final int ENCODINGLIMIT = 4 * 256;
    private ByteBuffer buffer;
    private IDictionary<String> dictionary;
    /**
     * Once set, it stays set for this instance, so every later string uses suggestId.
     */
    private boolean suggest = false;
    public BlockObjectOutput(ByteBuffer buffer, IDictionary<String>dictionary) {
        this.buffer = buffer;
        this.dictionary = dictionary;
    }

    public final void writeObject(Object aObject) throws IOException {
        if(aObject instanceof String) {
            writeUTF((String) aObject);
        }
        else {
            throw new IOException("Object" + aObject.getClass().toString() + "must implement interface Externalizable");
        }
    }

    public final void write(int value) throws IOException {
        // Writing past the buffer's limit throws BufferOverflowException, because nothing here
        // grows the buffer.
        buffer.put((byte) value);
    }

    public final void write(byte[] aBytes) throws IOException {
        buffer.put(aBytes);
    }

    public final void write(byte[] aBytes, int offset, int length) throws IOException {
        buffer.put(aBytes, offset, length);
    }

    /**
     * There is nothing to flush or close: bytes go straight into the buffer, which belongs to the
     * caller.
     */
    public void flush() throws IOException {

    }

    public void close() throws IOException {

    }

    public void writeBoolean(boolean b) throws IOException {
        buffer.put(b ? (byte) 1 : (byte) 0);
    }

    public final void writeByte(int value) throws IOException {
        buffer.put((byte) value);
    }

    public final void writeShort(int value) throws IOException {
        buffer.putShort((short) value);
    }

    public final void writeChar(int value) throws IOException {
        buffer.putChar((char) value);
    }

    public final void writeInt(int value) throws IOException {
        buffer.putInt(value);
    }

    public final void writeLong(long value) throws IOException {
        buffer.putLong(value);
    }

    public final void writeFloat(float value) throws IOException {
        buffer.putFloat(value);
    }

    public final void writeDouble(double value) throws IOException {
        buffer.putDouble(value);
    }

    public final void writeBytes(String aString) throws IOException {
        // writeBytes, writeChars and writeUTF all use the same id-or-inline encoding, so any of
        // them reads back with readUTF or readObject.
        int id = -1;
        // An id of -1 means the dictionary gave none, and the string is then written inline.
        if(dictionary != null && ((id = getId(aString)) != -1)) {
            writeInt(id);
        }
        else {
            writeString(aString);
        }
    }

    public final void writeChars(String aString) throws IOException {
        int id = -1;
        if(dictionary != null && ((id = getId(aString)) != -1)) {
            writeInt(id);
        }
        else {
            writeString(aString);
        }
    }

    public final void writeUTF(String aString) throws IOException {
        int id = -1;
        if(dictionary != null && ((id = getId(aString)) != -1)) {
            writeInt(id);
        }
        else {
            writeString(aString);
        }
    }

    private final int getId(String key) {
        if(!suggest) {
            // While maxId stays below 1024, getId is asked; the first call that sees 1024 or more
            // switches this writer to suggestId for good.
            int maxId = dictionary.maxId();
            // Once the dictionary reaches the limit, only suggested ids are used
            if (maxId < ENCODINGLIMIT) {
                return dictionary.getId(key);
            }
            else {
                suggest = true;
            }
        }
        return dictionary.suggestId(key);
    }

    private final void writeString(String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        // A length above 65535 cannot fit in the low 16 bits of the header.
        if(bytes.length > 0xFFFF)
            throw new UTFDataFormatException("encoded string too long: " + bytes.length + " bytes");
        //High order short marks a length prefixed string, low order short holds the length
        writeInt(0xFFFF0000 | (bytes.length & 0x00FFFF));
        // For example, "f10" encodes to 3 bytes, giving header 0xFFFF0003 followed by those 3
        // bytes.
        write(bytes, 0, Math.min(bytes.length, 0xFFFF));
    }

    private final void ensureCapacity(int size) throws IOException {
        if(size > buffer.remaining())
            throw new IOException("Buffer capacity exceeded");
    }
}
