/*
 * Packs Externalizable records into fixed-size blocks, writes them to the collection's data file
 * and registers each block with the owning CollectionBlockFile. append queues records until an
 * estimated block's worth is waiting. write serializes as many as fit after a header slot and
 * keeps the rest queued. close drains the queue, then hands the writer back to the collection
 * file. The first flush truncates the data file and clears the block index, so one writer replaces
 * the file's whole contents.
 */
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

//todo clean up this read and write duplicate code
class BlockWriter<V> implements Writer<V> {
	private static Logger log = Logger.getLogger(BlockReader.class);

	private CollectionBlockFile<V> cbf;
	private FileOutputStream fos;
	private FileChannel channel;
	private int recordSize = 0;
	private int recordCount = 0;
	private int headerSize = 0;

	private ArrayList<V> list = new ArrayList<V>();
	private ByteBuffer buffer;
	private byte[] barray;

	transient long writeTime;
	transient long writeRequests;

	protected BlockWriter(CollectionBlockFile<V> collectionBlockFile) {
		this.cbf = collectionBlockFile;
	}

	public void append(V v) throws IOException {
		if (recordSize == 0) {
			setRecordSize(v);
		}

		if (headerSize == 0) {
			headerSize = getRecordSize(new BlockHeader());
		}

		list.add(v);
		// The estimated count only decides when to flush: write stops at the first record that
		// overflows, so larger records stay queued for the next block.
		if (list.size() >= recordCount) {
			write();
		}
	}

	public void discard(){

	}
	/*
	  Initialize the writer
	 */
	private void initWrite() throws IOException {
		// The file is opened lazily on the first flush, and the truncate to zero and the index
		// clear drop anything written before.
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

	private void write() throws IOException {
		if (list.size() > 0) {
			initWrite();
			long start = System.currentTimeMillis();
			buffer.clear();
			// Room is left for the header, because its record count is only known after the
			// records are written.
			buffer.position(headerSize);
			//todo : Can we reuse the ObjectOutput ????
			BlockObjectOutput boo = new BlockObjectOutput(buffer, cbf.getDictionary());
			int count = 0;
			for (V v : list) {
				int pos = buffer.position();
				try {
					((Externalizable) v).writeExternal(boo);
					count++;
				}
				catch (IOException e) {
					// Rewinds past the partial bytes of the failing record, so the block ends on a
					// record boundary and that record waits for the next block.
					buffer.position(pos);
					break;
				}
				catch (BufferOverflowException e) {
					buffer.position(pos);
					break;
				}
			}
			// Zero means even the first queued record is larger than a block, and without this
			// throw close would loop forever.
			if (count == 0) {
				throw new IOException("A record does not fit in a block of " + cbf.getBlockSize() + " bytes");
			}
			int rem = buffer.remaining();
			// Pads the unused tail from barray so every block is written at the full block size.
			boo.write(barray, 0, rem);
			int pos = buffer.position();
			buffer.position(0);
			// The header is written at offset 0 only now, then the end position is restored so
			// flip covers the whole block.
			new BlockHeader(count).writeExternal(boo);
			buffer.position(pos);
			buffer.flip();
			channel.write(buffer);
			long writeDone = System.currentTimeMillis();
			writeTime += writeDone - start;
			writeRequests++;
			cbf.addBlock(list.get(0), list.get(count - 1), count);
			int leftover = list.size() - count;
			if (leftover == 0) {
				list.clear();
			}
			else {
				ArrayList<V> remlist = new ArrayList<V>();
				for (int i = 0; i < leftover; i++) {
					remlist.add(list.get(count + i));
				}
				list.clear();
				list.addAll(remlist);
				// Re-estimates the batch size from the first carried-over record, e.g. a 200-byte
				// record in a 4096-byte block gives 20.
				setRecordSize(list.get(0));
			}
		}
	}

	public void close() throws IOException {
		if (cbf != null) {
			// Each pass writes at least one block or throws, so the loop ends.
			while (list.size() != 0) {
				write();
			}
			FDUtils.close(fos);
			cbf.close(this);
			printStat();
			buffer = null;
			cbf = null;
		}
	}

	/*
	  compute record size during add if not preset
	 */
	private void setRecordSize(V v) throws IOException {
		recordSize = getRecordSize((Externalizable) v);
		// Integer division: a 4096-byte block and a 100-byte sample give 40 records per flush.
		recordCount = cbf.getBlockSize() / recordSize;
	}

	private int getRecordSize(Externalizable e) throws IOException {
		int blockSize = cbf.getBlockSize();
		// Serializes the sample into a scratch heap buffer of one block and reports the bytes
		// used, so a record larger than a block overflows here.
		ByteBuffer buffer = ByteBuffer.allocate(blockSize);
		BlockObjectOutput boo = new BlockObjectOutput(buffer, cbf.getDictionary());
		e.writeExternal(boo);
		return buffer.position();
	}

	public void remove(V start, Comparator<? super V> c) throws IOException {
		cbf.removeRange(start, c);
	}

	private void printStat() {
		log.info(cbf.getDataFile().getPath() + " :writeRequests: " + writeRequests + " IO time: " + writeTime);
	}

}
