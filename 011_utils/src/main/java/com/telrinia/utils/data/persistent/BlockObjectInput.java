/*
 * Reads primitives back out of a ByteBuffer in the order and byte layout BlockObjectOutput wrote
 * them, and turns strings back from the int ids the writer stored in a shared string dictionary.
 * Each read moves the buffer's position forward, so fields must be read in the same sequence they
 * were written. The buffer must be flipped after writing, so that position starts at zero and
 * limit marks the end of the written data. The embedded test writes one record holding each
 * primitive type plus four strings, then reads it back with the same dictionary instance.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.dictionary.IDictionary;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.ByteBuffer;

import org.junit.Assert;
import org.junit.Test;

public class BlockObjectInput implements ObjectInput {
    /**
     * Source of all reads: its position is the read cursor and its limit is the end of readable
     * data. It is used as supplied and is not copied.
     */
    private ByteBuffer buffer;
    /**
     * Maps the int ids stored in the buffer back to strings; it must be the dictionary the writer
     * used, or the ids need not resolve to the same strings.
     */
    private IDictionary<String> dictionary;

    /**
     * Leaves buffer and dictionary null, so any read on an instance built this way dereferences
     * null.
     */
    public BlockObjectInput() {
    }

    public BlockObjectInput(ByteBuffer buffer, IDictionary<String> dictionary) {
        this.buffer = buffer;
        this.dictionary = dictionary;
    }

    /**
     * {@inheritDoc}
     */
    public Object readObject() throws ClassNotFoundException, IOException {
        // An object is stored only as a four-byte dictionary id, so this reads that int and looks
        // the string up; nothing else about the object is in the buffer.
        int id = buffer.getInt();
        return dictionary.getValue(id);
    }

    /**
     * {@inheritDoc}
     */
    public int read() throws IOException {
        // Masking with 0xFF turns a signed byte such as -1 into 255, so -1 is returned only at the
        // end of the buffer.
        return buffer.hasRemaining() ? buffer.get() & 0xFF : -1;
    }

    /**
     * {@inheritDoc}
     */
    public int read(byte[] bytes) throws IOException {
        return read(bytes, 0, bytes.length);
    }

    /**
     * {@inheritDoc}
     */
    public int read(byte[] bytes, int offset, int length) throws IOException {
        // Copies up to length bytes: with 10 bytes left and length 16, it copies 10 and returns
        // 10. With none left and length above zero it returns -1 for end of data, while length 0
        // returns 0.
        int rem = buffer.remaining();
        if (rem == 0 && length > 0) return -1;
        buffer.get(bytes, offset, Math.min(length, rem));
        // The count comes from how far the position moved, not from the requested length.
        return rem - buffer.remaining();
    }

    /**
     * {@inheritDoc}
     */
    public long skip(long n) throws IOException {
        int pos = buffer.position();
        // Clamps the target to the limit, so skipping 100 from position 20 with limit 50 lands on
        // 50 and reports 30 skipped.
        int newpos = pos + (int) n < buffer.limit() ? pos + (int) n : buffer.limit();
        buffer.position(newpos);
        return buffer.position() - pos;
    }

    /**
     * {@inheritDoc}
     */
    public int available() throws IOException {
        return buffer.remaining();
    }

    /**
     * {@inheritDoc}
     */
    public void close() throws IOException {
    }

    /**
     * {@inheritDoc}
     */
    public void readFully(byte[] bytes) throws IOException {
        // Checks the whole length up front, so a short buffer throws EOFException without
        // consuming bytes instead of letting ByteBuffer raise BufferUnderflowException.
        if (bytes.length > buffer.remaining()) {
            throw new EOFException("End of buffer reached");
        }
        if (bytes.length > 0) {
            buffer.get(bytes);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void readFully(byte[] bytes, int offset, int length) throws IOException {
        if (length > buffer.remaining()) {
            throw new EOFException("End of buffer reached");
        }
        if (bytes.length > 0) {
            buffer.get(bytes, offset, length);
        }
    }

    /**
     * {@inheritDoc}
     */
    public int skipBytes(int n) throws IOException {
        int pos = buffer.position();
        // Same clamp as skip: the position never moves past the limit, and the return value is the
        // distance actually moved.
        int newpos = pos + n < buffer.limit() ? pos + n : buffer.limit();
        buffer.position(newpos);
        return buffer.position() - pos;
    }

    /**
     * {@inheritDoc}
     */
    public boolean readBoolean() throws IOException {
        // Only the byte 1 maps to true; 0 or any other value reads as false, matching the 1/0 that
        // BlockObjectOutput.writeBoolean stores.
        byte b = buffer.get();
        return b == (byte) 1;
    }

    /**
     * {@inheritDoc}
     */
    public byte readByte() throws IOException {
        return buffer.get();
    }

    /**
     * {@inheritDoc}
     */
    public int readUnsignedByte() throws IOException {
        // Masks the byte to 0..255, so a stored 0xF0 reads as 240 rather than -16.
        return buffer.get() & 0xFF;
    }

    /**
     * {@inheritDoc}
     */
    public short readShort() throws IOException {
        // Multi-byte reads use the buffer's byte order, which must match the order of the writer's
        // buffer; ByteBuffer defaults to big-endian for both.
        return buffer.getShort();
    }

    /**
     * {@inheritDoc}
     */
    public int readUnsignedShort() throws IOException {
        // Masks to 0..65535, so a stored 0xFFFF reads as 65535 rather than -1.
        return buffer.getShort() & 0xFFFF;
    }

    /**
     * {@inheritDoc}
     */
    public char readChar() throws IOException {
        return buffer.getChar();
    }

    /**
     * {@inheritDoc}
     */
    public int readInt() throws IOException {
        return buffer.getInt();
    }

    /**
     * {@inheritDoc}
     */
    public long readLong() throws IOException {
        return buffer.getLong();
    }

    /**
     * {@inheritDoc}
     */
    public float readFloat() throws IOException {
        return buffer.getFloat();
    }

    /**
     * {@inheritDoc}
     */
    public double readDouble() throws IOException {
        return buffer.getDouble();
    }

    /**
     * {@inheritDoc}
     */
    public String readLine() throws IOException {
        // Text lines have no representation in this format, because strings are stored only as
        // dictionary ids.
        throw new IOException("Operation not supported");
    }

    /**
     * {@inheritDoc}
     */
    public String readUTF() throws IOException {
        // BlockObjectOutput stores writeUTF, writeBytes and writeChars all as the same four-byte
        // id, so a string from any of them reads back through here.
        int id = readInt();
        return dictionary.getValue(id);
    }

    /**
     * Throws IOException when fewer than size bytes remain between position and limit.
     */
    private void ensureRead(int size) throws IOException {
        if (buffer.remaining() < size)
            throw new IOException("Reading beyond block limits");
    }

    @Test
    public void test() throws IOException, ClassNotFoundException {
        // 1024 bytes holds the test record: 1+1+2+2+4+8+4+8 = 30 bytes of primitives plus four
        // 4-byte string ids, 46 bytes in all.
        ByteBuffer buffer = ByteBuffer.allocateDirect(1024);
        IDictionary<String> dict = new PersistentDictionary<String>();
        BlockObjectOutput bbo = new BlockObjectOutput(buffer, dict);

        // writeExternal and readExternal touch the fields in the same order, which is what lets
        // the position-based reads line up with the writes.
        class TestRecord implements Externalizable {
            boolean f0 = true;
            byte f1 = 0x12;
            short f2 = 0x1234;
            char f3 = 'c';
            int f4 = 123456;
            long f5 = 12345678;
            float f6 = 1.2345f;
            double f7 = 12.4567;
            String f8 = "f8";
            String f9 = "f9";
            String f10 = "f10";
            String f11 = "f11";

            public TestRecord() {
            }

            public void writeExternal(ObjectOutput oo) throws IOException {
                oo.writeBoolean(f0);
                oo.writeByte(f1);
                oo.writeShort(f2);
                oo.writeChar(f3);
                oo.writeInt(f4);
                oo.writeLong(f5);
                oo.writeFloat(f6);
                oo.writeDouble(f7);
                oo.writeObject(f8);
                oo.writeObject(f9);
                oo.writeObject(f10);
                oo.writeObject(f11);
            }

            public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
                f0 = oi.readBoolean();
                f1 = oi.readByte();
                f2 = oi.readShort();
                f3 = oi.readChar();
                f4 = oi.readInt();
                f5 = oi.readLong();
                f6 = oi.readFloat();
                f7 = oi.readDouble();
                f8 = (String) oi.readObject();
                f9 = (String) oi.readObject();
                f10 = (String) oi.readObject();
                f11 = (String) oi.readObject();
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                TestRecord that = (TestRecord) o;

                if (f1 != that.f1) return false;
                if (f2 != that.f2) return false;
                if (f3 != that.f3) return false;
                if (f4 != that.f4) return false;
                if (f5 != that.f5) return false;
                if (Float.compare(that.f6, f6) != 0) return false;
                if (Double.compare(that.f7, f7) != 0) return false;
                if (f10 != null ? !f10.equals(that.f10) : that.f10 != null) return false;
                if (f11 != null ? !f11.equals(that.f11) : that.f11 != null) return false;
                if (f8 != null ? !f8.equals(that.f8) : that.f8 != null) return false;
                if (f9 != null ? !f9.equals(that.f9) : that.f9 != null) return false;
                if (f0 != that.f0) return false;

                return true;
            }
        }

        TestRecord tr1 = new TestRecord();
        tr1.writeExternal(bbo);
        // Flip sets the limit to the 46 written bytes and moves the position back to 0, so the
        // reader starts at the first field.
        buffer.flip();

        // Reuses the writer's dictionary so the stored string ids map back to the same strings.
        BlockObjectInput bbi = new BlockObjectInput(buffer, dict);
        TestRecord tr2 = new TestRecord();
        tr2.readExternal(bbi);
        // Equality compares every field, so any misaligned read shows up as a mismatch.
        Assert.assertTrue(tr1.equals(tr2));
    }

}
