/*
 * Buffers appended records and writes them as fixed-size blocks to a local data file, registering
 * each block's first record, last record and count with the owning CollectionBlockFile. A block is
 * flushed once the list reaches an estimated per-block count, and records that do not fit are
 * carried into the next block. The first flush truncates the file and clears the block index, so
 * writing replaces earlier contents.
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

class BlockWriter<V> implements com.telrinia.utils.data.persistent.Writer<V> {
	private CollectionBlockFile<V> cbf;
	private FileOutputStream fos;
	private FileChannel channel;
	private int recordSize  = 0;
	private int recordCount = 0;
	private int headerSize = 0;
	private ArrayList<V> list = new ArrayList<V>();
	private ByteBuffer buffer;
	private byte[] barray;
	
	
	protected BlockWriter(CollectionBlockFile<V> collectionBlockFile){
		this.cbf = collectionBlockFile;
	}

	public void append(V v) throws IOException {
		// The estimate is block size divided by the first record's serialized size: a 4096-byte
		// block and a 100-byte record give 40.
		if(recordSize == 0)	setRecordSize(v);
		if(headerSize == 0) headerSize = getRecordSize(new BlockHeader());
		list.add(v);
		if(list.size() >= recordCount) write();
	}

	public void discard() {
	}

	
	private void initWrite() throws IOException{
		if(fos == null){
			fos = (FileOutputStream)FileManager.getInstance().getOutputStream(cbf.getDataFile());
			channel = fos.getChannel();
			cbf.getBlockIndex().clear();
			channel.position(0);
			channel.truncate(0);
			buffer = ByteBuffer.allocateDirect(cbf.getBlockSize());
			barray = new byte[cbf.getBlockSize()];
		}
		
	}
	
	private void write() throws IOException{
		if(list.size() > 0){
			initWrite();
		
			buffer.clear();
			// Room for the header is reserved first; it is filled in once the number of records
			// that fit is known.
			buffer.position(headerSize);
			
			BlockObjectOutput boo = new BlockObjectOutput(buffer, cbf.getDictionary());
			int count = 0;
			for (V v : list) {
				int pos = buffer.position();
				try{
					((Externalizable)v).writeExternal(boo);
					++count;
				}catch (IOException e){ 
					// Rewinding to the record's start keeps a partial record out of the block; it
					// and the rest wait for the next block.
					buffer.position(pos);
					break;
				}catch(BufferOverflowException e){
					buffer.position(pos);
					break;
				}
			}
			//pad the rest of the block with zero bytes
			int rem = buffer.remaining();
			// Zero padding makes every block exactly the block size on disk.
			boo.write(barray, 0, rem);
			
			int pos = buffer.position();
			buffer.position(0);
			new BlockHeader(count).writeExternal(boo);
			buffer.position(pos);

			buffer.flip();
			channel.write(buffer);
			cbf.addBlock(list.get(0), list.get(count - 1), count);
			
			int leftover = list.size() - count;
			if(leftover == 0){
				list.clear();
				return;
			}
			
			ArrayList<V> remlist = new ArrayList<V>();
			for(int i = 0; i < leftover; ++i)
				remlist.add(list.get(count + i));
			list.clear();
			list.addAll(remlist);
			
			// The estimate is recomputed from the first carried-over record.
			setRecordSize(list.get(0));
		}
	}
	
	public void close() throws IOException{
		if(cbf != null){
			while(list.size() != 0) write(); //in case last item can not fill the entire block.
			FDUtils.close(fos);
			cbf.close(this);
			buffer = null;
			// Clearing cbf makes a second close do nothing.
			cbf = null;
		}
	}
	
	private void setRecordSize(V v) throws IOException{
		recordSize = getRecordSize((Externalizable)v);
		recordCount = cbf.getBlockSize() / recordSize;
	}
	
	private int getRecordSize(Externalizable e) throws IOException{
		int blockSize = cbf.getBlockSize();
		ByteBuffer buffer = ByteBuffer.allocate(blockSize);
		BlockObjectOutput boo = new BlockObjectOutput(buffer, cbf.getDictionary());
		e.writeExternal(boo);
		return buffer.position();
	}
	
}
