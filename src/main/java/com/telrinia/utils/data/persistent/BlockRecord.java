/*
 * Describes one data block for the block index: its number, byte size, record count and first and
 * last values. On serialization it writes the class name of its values once and then both values,
 * using the compact key form when the value type supports it. The nested Comparator orders records
 * by last value and then by block number, which lets a record built from a single value act as a
 * search key.
 */
package com.telrinia.utils.data.persistent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class BlockRecord<V> implements Externalizable {
    private static final long serialVersionUID = 4193127348503240088L;

    /**
     * Stored in the top seven bits of the serialized block-size int; on reading, a non-zero value
     * there selects the key form.
     */
    private static int version = 1;

    private int blockNum;
    private int blockSize;
    private int recordCount;
    private V first;
    private V last;

    //Key constructor
    public BlockRecord(V aLast) {
        // Leaves blockNum at 0 and first null. The comparator reads only last and blockNum, so
        // this record works as a search bound.
        last = aLast;
    }

    public BlockRecord(int bnum, int bsize, int rcount, V first, V last) {
        this.blockNum = bnum;
        this.blockSize = bsize;
        this.recordCount = rcount;
        this.first = first;
        this.last = last;
    }

    //Externalizable interface
    public BlockRecord() {
    }

    public int getBlockNum() {
        return blockNum;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public V getFirst() {
        return first;
    }

    public V getLast() {
        return last;
    }

    public boolean equals(Object o) {
        throw new UnsupportedOperationException();
    }

    public int hashCode() {
        return blockNum;
    }

    public void writeExternal(ObjectOutput oo) throws IOException {
        oo.writeInt(blockNum);
        // With version 1 and block size 64 this writes 64 | 1 << 24 = 16777280, so block sizes
        // must fit in 24 bits.
        oo.writeInt(blockSize | ((version & 0x7f) << 24));
        oo.writeInt(recordCount);
        // first must be non-null, because its class is used to rebuild both values when reading.
        String className = first.getClass().getName();
        oo.writeUTF(className);
        if (first instanceof ExternalizableKey) {
            ((ExternalizableKey) first).writeExternalKey(oo);
            ((ExternalizableKey) last).writeExternalKey(oo);
        } else {
            ((Externalizable) first).writeExternal(oo);
            ((Externalizable) last).writeExternal(oo);
        }
    }

    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        blockNum = oi.readInt();
        int bsz = oi.readInt();
        // 16777280 & 0x00ffffff gives back 64, and the top bits give a flags value of 1.
        blockSize = bsz & 0x00ffffff;
        int flags = (bsz >>> 24) & 0x7f;
        recordCount = oi.readInt();
        String className = oi.readUTF();
        if (className != null) {
            try {
                Class c = ClassLookup.getNew(className);
                first = (V) c.newInstance();
                last = (V) c.newInstance();
            } catch (IllegalAccessException e) {
                throw new IOException(e.toString());
            } catch (InstantiationException e) {
                throw new IOException(e.toString());
            }
            // A flags value of 0 makes the full externalized form be read, even for types that
            // support the key form.
            if ((flags > 0) && (first instanceof ExternalizableKey)) {
                ((ExternalizableKey) first).readExternalKey(oi);
                ((ExternalizableKey) last).readExternalKey(oi);
            } else {
                ((Externalizable) first).readExternal(oi);
                ((Externalizable) last).readExternal(oi);
            }
        }
    }

    public static class Comparator<V> implements java.util.Comparator<BlockRecord<V>> {
        private transient java.util.Comparator<? super V> comparator = null;

        @SuppressWarnings("unchecked")
	    public Comparator(java.util.Comparator<? super V> aComparator) {
            comparator = aComparator;
        }

        public int compare(BlockRecord<V> left, BlockRecord<V> right) {
            // A key record with last 19 and block number 0 sorts before a stored record with last
            // 19 and block number 1, so a tail set taken from that key starts at the stored
            // record.
            int ret = intCompare(left.last, right.last);
            if (ret == 0) {
                if (left.blockNum < right.blockNum)
                    return -1;
                else if (left.blockNum > right.blockNum)
                    return 1;
            }
            return ret;
        }

        @SuppressWarnings("unchecked")
        private int intCompare(V aV, V aOther) {
            // Natural ordering is used when no comparator was given.
            return (comparator == null) ? ((Comparable) aV).compareTo(aOther) : comparator.compare(aV, aOther);
        }

    }
}
