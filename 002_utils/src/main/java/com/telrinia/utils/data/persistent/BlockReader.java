/*
 * Decodes one fixed-size block of externalized records from a local data file at a byte position,
 * and caches recently decoded blocks in a least-recently-used cache keyed by position. The
 * constructor opens the file's channel, takes the dictionary used for decoding and sizes one
 * reusable direct buffer to the block size. Each uncached read fills that buffer, reads a block
 * header for the record count, then builds and reads that many records.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.FDUtils;
import com.telrinia.utils.LRUCache;
import com.telrinia.utils.dictionary.IDictionary;

import java.io.Externalizable;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

class BlockReader<V> implements Reader<V> {

	private FileInputStream fis;
	private FileChannel channel;
	private IDictionary<String> dictionary;
	private ByteBuffer buffer;
	/**
	 * Class of the first record of the first indexed block; every record read is created from it
	 * with its no-argument constructor.
	 */
	private Class cv; 


	/**
	 * The cache holds this many blocks by default, and useMemory never sets it lower.
	 */
	private static final int MINBUFFERS = 4; 
	private LRUCache<Long, List<V>> map = new LRUCache<Long, List<V>>(MINBUFFERS);
	
	public BlockReader(CollectionBlockFile<V> aRecfile) throws IOException {
		fis  = (FileInputStream)FileManager.getInstance().getInputStream(aRecfile.getDataFile());
		channel = fis.getChannel();
		dictionary = aRecfile.getDictionary();
		buffer = ByteBuffer.allocateDirect(aRecfile.getBlockSize());
		cv = aRecfile.getBlockIndex().first().getFirst().getClass();
	}

	/**
	 * increases the number of record buffers to use based on the input memory size available.
	 * Setting size to less than buffer.capacity() will have no effect.
	 * @param size
	 */
	public void useMemory(final int size){
		// Rounds up to whole blocks: with 4096-byte blocks, size 20000 gives (20000 + 4095) / 4096
		// = 5 buffers, while 10000 gives 3 and changes nothing.
		final int buffers  = (size + buffer.capacity()  -1) / buffer.capacity();
		if(buffers < MINBUFFERS)
			return;
		LRUCache<Long, List<V>> nmap = new LRUCache<Long, List<V>>(buffers);
		// Blocks already cached carry over into the larger cache.
		nmap.putAll(map);
		map = nmap;
	}
	
	public List<V> read(final long position){
		// A hit returns the list instance held in the cache, without touching the file.
		List<V> ret = map.get(position);
		if(ret != null)
			return ret;
		try{
			buffer.clear();
			channel.position(position);
			channel.read(buffer);
			// Flipping limits decoding to the bytes that the single read returned.
			buffer.flip();
			
			final BlockObjectInput boi = new BlockObjectInput(buffer, dictionary);
			
			BlockHeader bh = new BlockHeader();
			bh.readExternal(boi);
			int recordCount = bh.getRecordCount();
			
			ArrayList<V> list = new ArrayList<V>();
			for(int i = 0; i < recordCount; i++){
				V v = (V)cv.newInstance();
				((Externalizable)v).readExternal(boi);
				list.add(v);
			}
			
			map.put(position, list);
			
			return list;
		}catch(InstantiationException e){
			throw new RuntimeException("Can not instantiate class " +  e.toString(), e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Can not access class constructor" + e.toString(), e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Can not find class " +  e.toString(), e);
		} catch (IOException e) {
			throw new RuntimeException("Can read data file " +  e.toString(), e);
		}
	}
	
	public void close(){
		FDUtils.close(fis);
		dictionary = null;
		channel = null;
		buffer = null;
	}
	

}
