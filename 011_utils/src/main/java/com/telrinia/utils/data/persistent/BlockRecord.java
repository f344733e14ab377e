/*
 * Describes one block of a data file: its sequence number, block size, record count and record
 * size, plus the first and last keys it holds. The natural ordering in compareTo sorts blocks by
 * last key, while compare orders two blocks by first key. Equality and hashing use only the block
 * number. The one-argument constructor builds a probe holding just a last key, which BlockIndex
 * uses to find blocks in its sorted set.
 */
package com.telrinia.utils.data.persistent;

import java.io.Serializable;
import java.util.Comparator;

public class BlockRecord<V> implements Serializable, Comparable, Comparator {
    private int blockNum;
    private int blockSize;        // size of the block
    private int recordCount;      // number of records in a block
    private int recordSize;       // size of a record
    private V first;
    private V last;

    /**
     * The other ints stay zero and first stays null, so a probe works with compareTo, which reads
     * only last, but not with compare.
     */
    public BlockRecord(V last) {
        this.last = last;
    }

    public BlockRecord(int blockNum,
                       int blockSize,
                       int recordCount,
                       int recordSize,
                       V first,
                       V last) {
        this.blockNum = blockNum;
        this.blockSize = blockSize;
        this.recordCount = recordCount;
        this.recordSize = recordSize;
        this.first = first;
        this.last = last;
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

    public int getRecordSize() {
        return recordSize;
    }

    public V getFirst() {
        return first;
    }

    public V getLast() {
        return last;
    }

    public int compareTo(Object o) {
        BlockRecord<V> that = (BlockRecord<V>) o;
        // Keys must be mutually Comparable; blocks whose last keys are 9 and 19 sort with 9 first.
        return ((Comparable) last).compareTo(that.last);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BlockRecord<V> that = (BlockRecord<V>) o;
        // Two records with the same block number are equal even if their keys differ.
        return blockNum == that.blockNum;
    }

    @Override
    public int hashCode() {
        return blockNum;
    }

    public int compare(Object o, Object o1) {
        BlockRecord<V> t = (BlockRecord<V>) o;
        BlockRecord<V> t1 = (BlockRecord<V>) o1;
        return ((Comparable) t.first).compareTo(t1.first);
    }
}
