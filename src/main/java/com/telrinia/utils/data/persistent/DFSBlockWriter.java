/*
 * Packs records into fixed-size blocks of a block file on the distributed file system, each block
 * starting with a header that holds its record count. Records are buffered until an estimated
 * block's worth is pending. write() then serializes as many as fit, pads the block and registers
 * its first and last record with the block file's index, carrying leftovers over to the next
 * block. close() drains the buffer, flushes the stream and hands the writer back to the block
 * file.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.FDUtils;
import com.telrinia.utils.data.persistent.dfs.DFSManager;

import java.io.Externalizable;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.log4j.Logger;

/**
 * Writes the underlying buffer. Once the buffer has been filled,
 * it is dumped to disk as a marshalled buffer.
 *
 * @param <V>
 */
public class DFSBlockWriter<V> implements Writer<V> {
	/**
	 * Set to null by close, which makes any further close do nothing.
	 */
	private CollectionBlockFile<V> cbf;
	private FSDataOutputStream fos;
    private int recordSize = 0;
    private int recordCount = 0;
	/**
	 * Serialized size of an empty BlockHeader, reserved at the start of every block.
	 */
	private int headerSize = 0;

	private ArrayList<V> list = new ArrayList<V>();

	private ByteBuffer buffer;
	private byte[] barray;
	private Logger log = Logger.getLogger(DFSBlockWriter.class);

	protected DFSBlockWriter(CollectionBlockFile<V> collectionBlockFile) {
		cbf = collectionBlockFile;
	}

	public void append(V v) throws IOException {
		// Estimates from the first record: records per block is the block size divided by that
		// record's size, so 65536 / 100 gives 655.
		if (recordSize == 0)
			setRecordSize(v);
		if (headerSize == 0)
			headerSize = getRecordSize(new BlockHeader());
		list.add(v);
		if (list.size() >= recordCount)
			write();
	}

	public void discard() {
	}

	public void remove(V start, Comparator<? super V> c) throws IOException {
		cbf.removeRange(start, c);
	}

	private void initWrite() throws IOException {
		// Opens the stream once per writer; the block index is cleared at the same time, so it
		// lists only blocks this writer adds.
		if (fos == null) {
            fos = (FSDataOutputStream) DFSManager.getInstance().getOutputStream(cbf.getDataFile());
			cbf.getBlockIndex().clear();
			buffer = ByteBuffer.allocate(cbf.getBlockSize());
			// Zero-filled array used to pad the unused bytes of each block.
			barray = new byte[cbf.getBlockSize()];
		}
	}

	// Fills one block with as many pending records as fit, pads it and writes it with its header;
	// records that did not fit stay in the list for the next block
	private void write() throws IOException {
		if (list.size() > 0) {

			initWrite();
			buffer.clear();
			// Leaves room for the header, which is filled in once the record count is known.
			buffer.position(headerSize);
			BlockObjectOutput boo = new BlockObjectOutput(buffer, cbf.getDictionary());
			int count = 0;
			for (V v : list) {
				// A record that overflows the block is rolled back to its start position and left
				// for the next block.
				int pos = buffer.position();
				try {
					((Externalizable) v).writeExternal(boo);
					count++;
				} catch (IOException e) {
					buffer.position(pos);
					break;
				} catch (BufferOverflowException e) {
					buffer.position(pos);
					break;
				}
			}

			// Only a record larger than a whole block can give zero here, and retrying it would
			// loop forever.
			if (count == 0) {
				throw new IOException("A record does not fit in a block of " + cbf.getBlockSize() + " bytes");
			}
			int rem = buffer.remaining();
			// Pads the rest with zeros, so every block is exactly the block size.
			boo.write(barray, 0, rem);

			int pos = buffer.position();
			// Writes the header into the reserved bytes, then restores the end position.
			buffer.position(0);
			new BlockHeader(count).writeExternal(boo);

			buffer.position(pos);
			buffer.flip();
			// Writes the whole backing array, which is one full block.
			fos.write(buffer.array());

			// The index entry holds the first and last record of this block and their count.
			cbf.addBlock(list.get(0), list.get(count-1), count);

			int leftover = list.size() - count;
			if (leftover == 0) {
				list.clear();
				return;
			}

			ArrayList<V> remlist = new ArrayList<V>();
			for (int i = 0; i < leftover; i++) {
				remlist.add(list.get(count+i));
			}
			list.clear();
			list.addAll(remlist);
			// Re-estimates the batch size from the new first record.
			setRecordSize(list.get(0));
		}
	}

	public void close() throws IOException {
		if (cbf != null) {
			// Each write stores at least one record or throws, so this loop ends.
			while (list.size() != 0) {
				write();
			}

			if (fos != null)
            {
                try
                {
                    fos.flush();
			        // hflush pushes buffered data out to the file system; failures here are
			        // logged, not thrown, so close still completes.
			        fos.hflush();
                }
                catch (IOException e)
                {
                    log.error("Exception caught during the sync operation", e);
                }
            }

			FDUtils.close(fos);

			cbf.close(this);
			buffer = null;
			cbf = null;
		}
	}

    private void setRecordSize(V v) throws IOException {
        recordSize = getRecordSize((Externalizable) v);
		recordCount = cbf.getBlockSize() / recordSize;
    }

	private int getRecordSize(Externalizable e) throws IOException {
		int blockSize = cbf.getBlockSize();
		ByteBuffer buffer = ByteBuffer.allocate(blockSize);
		BlockObjectOutput boo = new BlockObjectOutput(buffer, cbf.getDictionary());
		e.writeExternal(boo);
		return buffer.position();
	}
}
