/*
 * Describes one block for the block index: its number, size, record count and its first and last
 * records. It externalizes as three ints, the class name of the first record, then the first and
 * last records. Reading resolves that name through ClassLookup and builds both records with the
 * no-argument constructor, so last must be of the same class as first. The nested comparator
 * orders records by last value, then by block number.
 */
package com.telrinia.utils.data.persistent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

public class BlockRecord<V>  implements Externalizable, Serializable{
	
	private static final long serialVersionUID = 4193127348503240088L;
	private int blockNum;
	private int blockSize;
	private int recordCount;
	private V first;
	private V last;
	
	/**
	 * Holds only a last value, with block number left at 0; these two fields are all the
	 * comparator reads.
	 */
	public BlockRecord(V aLast){
		last = aLast;
	}
	
	public BlockRecord(int bnum, int bsize, int rcount, V first, V last){
		this.blockNum = bnum;
		this.blockSize = bsize;
		this.recordCount = rcount;
		this.first = first;
		this.last = last;
	}
	
	public BlockRecord(){
		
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

	@Override
	public boolean equals(Object o) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int hashCode(){
		// The hash is the block number alone.
		return blockNum;
	}
	
	public void writeExternal(ObjectOutput oo) throws IOException {
		oo.writeInt(blockNum);
		oo.writeInt(blockSize);
		oo.writeInt(recordCount);
		
		String className = first.getClass().getName();
		oo.writeUTF(className);
		
		((Externalizable)first).writeExternal(oo);
		((Externalizable)last).writeExternal(oo);
	}

	public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
		blockNum = oi.readInt();
		blockSize = oi.readInt();
		recordCount = oi.readInt();

		String className = oi.readUTF();
		if (className != null){
			try {
				Class c = ClassLookup.getNew(className);
				first = (V)c.newInstance();
				last = (V)c.newInstance();
			} catch (IllegalAccessException e) {
				throw new IOException(e.toString());
			} catch (InstantiationException e) {
				throw new IOException(e.toString());
			}
			((Externalizable)first).readExternal(oi);
			((Externalizable)last).readExternal(oi);
		}
	}
	
	
	 public static class Comparator<V> implements java.util.Comparator<BlockRecord<V>> {
		
		 private transient java.util.Comparator<? super V> comparator = null;
		 
		 
		 public Comparator(java.util.Comparator<? super V> aComparator){
			comparator = aComparator;
		}
		
		/**
		 * Equal last values are ordered by block number: blocks 3 and 5 with the same last value
		 * give -1.
		 */
		public int compare(BlockRecord<V> t, BlockRecord<V> t1) {
			int ret = intCompare(t.last, t1.last);
			if(ret == 0){
				if(t.blockNum < t1.blockNum)
					return -1;
				else if(t.blockNum > t1.blockNum)
					return 1;
			}
			return ret;
		}
		
		private int intCompare(V aV, V aV1){
			// Without a supplied comparator the values must implement Comparable.
			return (comparator == null)? ((java.lang.Comparable)aV).compareTo(aV1) : comparator.compare(aV, aV1);
		}
		
	}

}
