package com.telrinia.utils.data.persistent;

import com.telrinia.utils.FDUtils;

import java.io.Externalizable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Comparator;

import org.apache.log4j.Logger;

/**
 * @see CollectionBlockFile
 * @param <V>
 */
class BlockWriter<V> implements Writer<V> {
	private  static Logger log = Logger.getLogger(BlockReader.class);
	private CollectionBlockFile<V> cbf;
	/**
	 fos is only initialized when we actually start writing to avoid creating a file if no data is written.
	 */
	private FileOutputStream fos;
	private FileChannel channel;
	/**
	 * recordCount is blockSize / recordSize. For example, a 65536-byte block and a 40-byte record
	 * give 1638 records buffered before a block write.
	 */
	private int recordSize = 0;
	private int recordCount = 0;
	private int headerSize = 0;
	private ArrayList<V> list = new ArrayList<V>();
	private ByteBuffer buffer;
	private byte barray[];

	transient long writeTime;
	transient long writeRequests;

	protected BlockWriter(CollectionBlockFile<V> collectionBlockFile) {
		cbf = collectionBlockFile;
	}

	@Override
	public void append(V v) throws IOException {
		// Records are collected until an estimated block's worth is reached. write then packs as
		// many as fit and keeps the rest.
		if (recordSize == 0) {
			setRecordSize(v);
		}
		if (headerSize == 0)
			headerSize = getRecordSize(new BlockHeader());
		list.add(v);
		if (list.size() >= recordCount) {
			write();
		}
	}

	/** Aborts writing process, discarding old content.
	 * Writer should not be used after calling this function.
	 */
	@Override
	public void discard() {}

	/**
	 * Opening waits for the first write so an unused writer creates no file. Opening clears the
	 * block index and truncates the data file, so earlier content is replaced.
	 */
	private void initWrite() throws IOException {
		if (fos == null) {
			fos = (FileOutputStream) FileManager.getInstance().getOutputStream(cbf.getDataFile());
			channel = fos.getChannel();
			cbf.getBlockIndex().clear();
			channel.position(0);
			channel.truncate(0);
			buffer = ByteBuffer.allocateDirect(cbf.getBlockSize());
			barray = new byte[cbf.getBlockSize()];
		}
	}

	/*
	 * Writes the list to channel
	 */
	private void write() throws IOException {
		if (list.size() > 0) {
			initWrite();
			long start = System.currentTimeMillis();
			buffer.clear();
			// Room for the header is reserved up front. It is filled in last, once the record
			// count is known.
			buffer.position(headerSize);
			BlockObjectOutput boo = new BlockObjectOutput(buffer, cbf.getDictionary());
			//Write as much data to the buffer as we can
			int count = 0;
			for (V v : list) {
				int pos = buffer.position();
				// A record that does not fit is rolled back to its start position and stays in the
				// list for the next block.
				try {
					((Externalizable) v).writeExternal(boo);
					count++;
				}
				catch (IOException e) {
					buffer.position(pos);
					break;
				}
				catch (BufferOverflowException e) {
					buffer.position(pos);
					break;
				}
			}
			//Update block header on the beginning of the buffer
			//we need to ensure the size of the boo is correct
			//The ByteBuffer does not have a setLimit function. Instead we write a byte array with
			//the size we want and then ignore the bytes
			if (count == 0) {
				// If not even the first record fits, no block can make progress, so this fails
				// instead of looping.
				throw new IOException("A record does not fit in a block of " + cbf.getBlockSize() + " bytes");
			}
			int rem = buffer.remaining();
			// Padding the rest from barray makes every block exactly blockSize bytes on disk and
			// leaves the position at the limit.
			boo.write(barray, 0, rem);
			int pos = buffer.position();
			// The header goes at offset 0. The position is then restored so flip covers the whole
			// padded block.
			buffer.position(0);
			BlockHeader bheader = new BlockHeader(count);
			bheader.writeExternal(boo);
			buffer.position(pos);
			buffer.flip();
			channel.write(buffer);
			long writeDone = System.currentTimeMillis();
			writeTime += (writeDone - start);
			writeRequests++;
			// The index entry is added only after the block's bytes are written to the channel.
			cbf.addBlock(list.get(0), list.get(count - 1), count);
			//Update list
			int leftover = list.size() - count;
			if (leftover == 0) {
				list.clear();
			} else {
				ArrayList<V> remlist = new ArrayList<V>();
				for (int i = 0; i < leftover; i++) {
					remlist.add(list.get(count + i));
				}
				list.clear();
				list.addAll(remlist);
				// Leftovers start the next block, and the record count is re-estimated from the
				// first of them.
				setRecordSize(list.get(0));
			}
		}
	}

	@Override
	public void close() throws IOException {
		if (cbf != null) {
			// This loops because each write may fit only part of the list into one block.
			while (list.size() != 0) {
				write();//Called to ensure any left over objects are also written.
			}
			FDUtils.close(fos);
			cbf.close(this);
			printStat();
			buffer = null;
			cbf = null;
		}
	}

	private void setRecordSize(V v) throws IOException {
		recordSize = getRecordSize((Externalizable) v);
		recordCount = cbf.getBlockSize() / recordSize;
	}
	
	/*
	 * Don't like this function but it's here to create a consistent writing process.
	 * The Externalizable function writeExternal function is used to get the number of
	 * bytes required to store the object by writing it to a byte array buffer 
	 */
	private int getRecordSize(Externalizable e) throws IOException {
		// A record larger than blockSize overflows this scratch buffer and the exception
		// propagates.
		int blockSize = cbf.getBlockSize();
		ByteBuffer buffer = ByteBuffer.allocate(blockSize);
		BlockObjectOutput boo = new BlockObjectOutput(buffer, cbf.getDictionary());
		e.writeExternal(boo);
		return buffer.position();
	}

	@Override
	public void remove(V start, Comparator<? super V> c)
	throws IOException {
		cbf.removeRange(start,c);
	}

	private void printStat() {
		log.warn(cbf.getDataFile().getPath() +" :writeRequests: " + writeRequests + " IO time: " + writeTime);
	}
}
