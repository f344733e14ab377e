package com.telrinia.utils.data.persistent;

import com.telrinia.utils.FDUtils;
import com.telrinia.utils.data.persistent.dfs.DFSManager;

import java.io.Externalizable;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.log4j.Logger;

/**
 * This class handles writing objects in a block file using the Hadoop API.
 */
public class DFSBlockWriter<V> implements Writer<V>
{

    private CollectionBlockFile<V> cbf;
    private FSDataOutputStream fos;
    private int recordSize = 0;
    private int recordCount = 0;
    /**
     * Encoded size of an empty BlockHeader, reserved at the start of every block.
     */
    private int headerSize = 0;
    private ArrayList<V> list = new ArrayList<V>();
    private ByteBuffer buffer;
    private byte[] barray;
    private Logger log = Logger.getLogger(DFSBlockWriter.class);

    protected DFSBlockWriter(CollectionBlockFile<V> collectionBlockFile)
    {
        this.cbf = collectionBlockFile;
    }

    /**
     * Measured on the first record. recordCount is only an estimate of records per block and is
     * corrected as blocks are written.
     */
    public void append(V v) throws IOException
    {
        if (recordSize == 0)
        {
            setRecordSize(v);
        }
        if (headerSize == 0)
        {
            headerSize = getRecordSize(new BlockHeader());
        }
        list.add(v);
        if (list.size() >= recordCount)
        {
            write();
        }
    }

    public void discard()
    {
    }

    /**
     * Opens the stream on the first block only and clears the block index, so it describes just
     * the blocks this writer writes. barray stays zero-filled and serves as padding.
     */
    private void initWrite() throws IOException
    {
        if (fos == null)
        {
            // create a new data output stream
            fos = (FSDataOutputStream) DFSManager.getInstance().getOutputStream(cbf.getDataFile());
            // clear the block index
            cbf.getBlockIndex().clear();
            //allocate a byte buffer
            buffer = ByteBuffer.allocate(cbf.getBlockSize());
            barray = new byte[cbf.getBlockSize()];
        }
    }

    private void write() throws IOException
    {
        if (list.size() > 0)
        {

            // initiatize this class
            initWrite();

            /* Strategy for writing records. Let us assume that there are n objects as part of the list.
             * We will pick the first object and write it to the byte buffer. Thereafter, we will iterate through
             * remaining objects and write them to the same byte buffer. When we capture the exception when the byte buffer
             * is full, we will stop writing the records.
             *
             */
            buffer.clear();
            // Skips the header space. The header is written last, once the record count is known.
            buffer.position(headerSize);
            BlockObjectOutput boo = new BlockObjectOutput(buffer, cbf.getDictionary());
            int pos = 0;
            int count = 0;

            for (V v : list)
            {
                pos = buffer.position();
                try
                {
                    ((Externalizable) v).writeExternal(boo);
                    count++;
                }
                catch (IOException e)
                {
                    // Rewinds over the partial record that did not fit. It and all later records
                    // stay in list for the next block.
                    buffer.position(pos);
                    break;
                }
                catch (BufferOverflowException e)
                {
                    buffer.position(pos);
                    break;
                }
            }

            // A record larger than a block can never be written, so this also ends the loop in
            // close.
            if (count == 0)
            {
                throw new IOException("A record does not fit in a block of " + cbf.getBlockSize() + " bytes");
            }
            int rem = buffer.remaining();
            // Now, we will pad the rest of the block with zero bytes

            boo.write(barray, 0, rem);
            // No need to close the output buffer
            pos = buffer.position();

            // After padding the buffer is full, so every block on disk is exactly getBlockSize()
            // bytes. The header then goes back at offset 0.
            buffer.position(0);
            new BlockHeader(count).writeExternal(boo);

            buffer.position(pos);
            buffer.flip();
            fos.write(buffer.array());
            /* Once the writing is done, we record information in the block index for the blocks. This information will
             *  capture the range of objects present as part of this block.
             */

            cbf.addBlock(list.get(0), list.get(count - 1), count);
            // Code for handling leftovers
            int leftover = list.size() - count;
            // Leftovers head the next block, and the estimate is remeasured from the first of
            // them.
            if (leftover == 0)
            {
                list.clear();
                return;
            }
            // We might come  here if we have left over objects. In which case, let us copy the objects to the list
            ArrayList<V> remlist = new ArrayList<V>();
            for (int i = 0; i < leftover; i++)
            {
                remlist.add(list.get(count + i));
            }
            list.clear();
            list.addAll(remlist);
            // Now, recompute the object sizes for these new objects.
            setRecordSize(list.get(0));
        }
    }

    /**
     * Each write stores at least one record or throws, so the loop ends. Sync failures are logged,
     * not thrown. Clearing cbf makes a second close a no-op.
     */
    public void close() throws IOException
    {
        if (cbf != null)
        {
            // first flush all the data
            while (list.size() != 0)
            {
                write();
            }
            //close the block data file (opened by the first write)
            if (fos != null)
            {
                try
                {
                    fos.flush();
                    fos.sync();
                }
                catch (IOException e)
                {
                      log.error("Exception caught during the sync operation", e);
                }
            }
            FDUtils.close(fos);
            // then close the block index
            cbf.close(this);
            //disassociate
            buffer = null;
            cbf = null;

        }
    }

    private void setRecordSize(V v) throws IOException
    {
        recordSize = getRecordSize((Externalizable) v);
        // Integer division that ignores the header, e.g. 65536 / 100 = 655. The last few records
        // usually carry over to the next block.
        recordCount = cbf.getBlockSize() / recordSize;
    }

    private int getRecordSize(Externalizable e) throws IOException
    {

        int blockSize = cbf.getBlockSize();
        ByteBuffer buffer = ByteBuffer.allocate(blockSize);
        BlockObjectOutput boo = new BlockObjectOutput(buffer, cbf.getDictionary());
        e.writeExternal(boo);
        return buffer.position();
    }

}
