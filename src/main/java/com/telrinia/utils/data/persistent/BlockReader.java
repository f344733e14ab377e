/*
 * Reads blocks written by the block writer back into lists of records, caching decoded blocks by
 * file offset in an LRU cache. Each block starts with a header giving its record count. The
 * records follow it and are rebuilt by instantiating the collection's element class and calling
 * readExternal with the shared dictionary.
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

import org.apache.log4j.Logger;

// todo clean up this read and write duplicate code
class BlockReader<V> implements Reader<V>{
	private static Logger log = Logger.getLogger(BlockReader.class);

	private static final int MINBUFFERS = 4;

	private FileInputStream fis;
	private FileChannel channel;
	private IDictionary<String> dictionary;
	private ByteBuffer buffer;
	private Class<?> cv;

	/**
	 * Decoded blocks keyed by file offset, starting at four entries, which useMemory can enlarge.
	 */
	private LRUCache<Long, List<V>> map = new LRUCache<Long, List<V>>(MINBUFFERS);

	transient int readRequests = 0;
	transient int readCacheMisses = 0;
	transient long readTime;
	transient long readExtTime = 0;
	transient String filename;

	public BlockReader(CollectionBlockFile<V> aRecfile) throws IOException {
		filename = aRecfile.getDataFile().getAbsolutePath();
		fis = (FileInputStream) FileManager.getInstance().getInputStream(aRecfile.getDataFile());
		channel = fis.getChannel();
		dictionary = aRecfile.getDictionary();
		buffer = ByteBuffer.allocateDirect(aRecfile.getBlockSize());
		// The element class comes from the first indexed block's first record, so the index must
		// not be empty and the class needs a no-arg constructor that newInstance can reach.
		cv = aRecfile.getBlockIndex().first().getFirst().getClass();
	}

	public void useMemory(int size){
		// Ceiling division of the memory budget by the block size: 20000 bytes with 4096-byte
		// blocks gives 5 cached blocks, while any result under 4 keeps the current cache.
		int buffers = (size + buffer.capacity() - 1)/buffer.capacity();
		if (buffers < MINBUFFERS)
			return;
		LRUCache<Long, List<V>> nmap = new LRUCache<Long, List<V>>(buffers);
		// Existing entries are copied so a resize keeps the blocks already decoded.
		nmap.putAll(map);
		map = nmap;
	}

	public List<V> read(long position){
		readRequests++;
		// A hit returns the same list object held in the cache, so callers share it.
		List<V> ret = map.get(position);
		if (ret != null)
			return ret;

		readCacheMisses++;
		try {
			buffer.clear();
			// Reads up to one block from this offset, which should be a block start.
			channel.position(position);
			long start = System.currentTimeMillis();
			channel.read(buffer);
			long readDone  = System.currentTimeMillis();
			readTime += readDone - start;
			buffer.flip();

			BlockObjectInput boi = new BlockObjectInput(buffer, dictionary);

			BlockHeader bh = new BlockHeader();
			bh.readExternal(boi);
			int recordCount = bh.getRecordCount();
			ArrayList<V> list = new ArrayList<V>();
			for (int i = 0; i < recordCount; i++){
				// todo : make this strong typed
				@SuppressWarnings("unchecked") V v = (V)cv.newInstance();
				((Externalizable)v).readExternal(boi);
				list.add(v);
			}
			map.put(position, list);
			// readExtTime counts decoding only, measured from the end of the channel read.
			readExtTime += (System.currentTimeMillis() - readDone);

			return list;
		} catch (InstantiationException e) {
			// Checked failures are wrapped because read declares no exceptions.
			throw new RuntimeException("Can not instantiate class " + e.toString(), e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Can not access class constructor" + e.toString(), e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Can not find class " + e.toString(), e);
		} catch (IOException e) {
			throw new RuntimeException("Can read data file " + e.toString(), e);
		}
	}

	public void close() {
		FDUtils.close(fis);
		// The cache is kept but the channel and buffer are gone, so a cache miss after close
		// fails.
		dictionary = null;
		channel = null;
		buffer = null;
		printStat();
	}

	private void printStat() {
		log.info(filename + " :readRequests: " + readRequests + " misses: " + readCacheMisses + " IO wait: " + readTime + " serialize Time: " + readExtTime);

	}

}
