/*
 * Reads one block of a block file at a given byte offset from the distributed file system and
 * decodes its BlockHeader and the number of Externalizable records it states. Decoded blocks are
 * kept in an LRU cache keyed by offset, so repeated reads of a block skip the file. Each record is
 * created as an instance of the class of the first key in the block index, through a no-argument
 * constructor. useMemory can enlarge the cache but never shrinks it below MINBUFFERS.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.FDUtils;
import com.telrinia.utils.LRUCache;
import com.telrinia.utils.data.persistent.dfs.DFSManager;
import com.telrinia.utils.dictionary.IDictionary;

import java.io.Externalizable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.log4j.Logger;

public class DFSBlockReader<V> implements Reader<V>
{

    // Minimum number of cached blocks
    private static final int MINBUFFERS = 4;

    private FSDataInputStream fis;
    private IDictionary<String> dictionary;
    private ByteBuffer buffer;
    private Class cv;
    private LRUCache<Long, List<V>> map;
    private Logger log = Logger.getLogger(DFSBlockReader.class);
    private CollectionBlockFile<V> recFile = null;

    public DFSBlockReader(CollectionBlockFile<V> aRecfile) throws IOException
    {
        map = new LRUCache<Long, List<V>>(MINBUFFERS);
        this.recFile = aRecfile;
        fis = (FSDataInputStream) DFSManager.getInstance().getInputStream(aRecfile.getDataFile());
        dictionary = aRecfile.getDictionary();
        buffer = ByteBuffer.allocate(aRecfile.getBlockSize());
        // Requires the block index to hold at least one block; the class found here is used for
        // every record read.
        cv = aRecfile.getBlockIndex().first().getFirst().getClass();
    }

    public void useMemory(int size)
    {
        // Ceiling division into whole blocks, e.g. 300000 bytes over 65536-byte blocks gives 5
        // cached blocks; 100000 gives 2, below MINBUFFERS, so the cache stays unchanged.
        int buffers = (size + buffer.capacity() - 1) / buffer.capacity();
        if (buffers < MINBUFFERS)
        {
            return;
        }
        LRUCache<Long, List<V>> nmap = new LRUCache<Long, List<V>>(buffers);
        // Blocks already decoded are carried into the new cache, so a resize does not force
        // rereads.
        nmap.putAll(map);
        map = nmap;
    }

    public List<V> read(long position)
    {
        List<V> ret = map.get(position);
        if (ret != null)
        {
            return ret;
        }

        try
        {
            buffer.clear();
            byte[] byteArray = buffer.array();
            // Positional read of up to one block; near the end of the file fewer bytes may come
            // back.
            int sz = fis.read(position, byteArray, 0, byteArray.length);
            // Limits decoding to the bytes actually read.
            buffer.position(sz).flip();
            BlockObjectInput boi = new BlockObjectInput(buffer, dictionary);
            BlockHeader bh = new BlockHeader();
            bh.readExternal(boi);
            int recordCount = bh.getRecordCount();
            ArrayList<V> list = new ArrayList<V>();
            for (int i = 0; i < recordCount; i++)
            {
                // The record class must offer an accessible no-argument constructor; otherwise the
                // failure surfaces as one of the RuntimeExceptions below.
                V v = (V) cv.newInstance();
                ((Externalizable) v).readExternal(boi);
                list.add(v);
            }
            map.put(position, list);
            return list;
        }
        catch (InstantiationException e)
        {
            throw new RuntimeException("Can not instantiate class " + e.toString(), e);

        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException("Can not access class constructor" + e.toString(), e);
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException("Can not find class " + e.toString(), e);
        }
        catch (IOException e)
        {
            // The file path and offset are logged before the failure is rethrown unchecked,
            // because read declares no IOException.
            log.error("Exception caught on reading the data file : " + recFile.getDataFile().getAbsolutePath() + ". Offset = " + position);
            throw new RuntimeException("Cannot read data file " + e.toString(), e);
        }


    }

    public void close()
    {
        // Cached lists stay in the cache; a later read that misses it has no buffer or stream left
        // to use.
        FDUtils.close(fis);
        dictionary = null;
        buffer = null;
    }
}
