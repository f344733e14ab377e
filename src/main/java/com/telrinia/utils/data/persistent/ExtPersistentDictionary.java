package com.telrinia.utils.data.persistent;

import com.telrinia.utils.FDUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.log4j.Logger;

/**
 * An Extension of Persistent Dictionary that implements Externalizable for a compact descriptor optimized read write functionality
 *
 *@param <Type> Type parameter
 */
public class ExtPersistentDictionary<Type> extends PersistentDictionary<Type> implements Externalizable {
    private static final int VERSION_BYTES = 4;
    private static final int LAZYREADER_COUNT = 1024;
    private static Logger log = Logger.getLogger(ExtPersistentDictionary.class);
    private static int version = 1;
    transient Iterator<Type> lazyReader;
    private transient volatile InputStream is = null;
    private final static long serialVersionUID = 1L;
    private transient ArrayList<Type> entryList = new ArrayList<Type>();

    /**
     * Returns the compact form when the stored version matches, otherwise the legacy serialized
     * PersistentDictionary. A missing file gives an empty compact dictionary bound to it.
     */
    public static <Type> PersistentDictionary<Type> open(IFile file) throws IOException {
        ExtPersistentDictionary<Type> fdExt = null;
        PersistentDictionary<Type> fdPer = null;
        boolean oldFile = false;
        if (file.exists()) {
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(FileManager.getInstance().getInputStream(file));
                if (!bis.markSupported()) {
                    throw new RuntimeException("Mark/reset not supported");
                }
                //Peek the version. Since we don't know the file type at this point.
                //we can't use the ObjectInputStream unless old file.
                bis.mark(VERSION_BYTES);
                byte b[] = new byte[VERSION_BYTES];
                //Skip the ObjectIputStream Header
                bis.skip(6);
                bis.read(b, 0, VERSION_BYTES);
                // Big-endian int. b[0] is not masked because its bits go to the top byte anyway.
                int versionNum = (b[0]) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
                //Reset to the begining of the stream
                bis.reset();
                ObjectInputStream ois = new ObjectInputStream(bis);
                if (versionNum == version) {
                    //Absore version number
                    ois.readInt();
                    fdExt = new ExtPersistentDictionary<Type>();
                    // The dictionary keeps this stream for lazy reading; it is closed once all
                    // entries are read, or in close.
                    fdExt.is = bis;
                    fdExt.readExternal(ois);
                    fdExt.setFile(file);
                    oldFile = false;

                } else {
                    // This is a legacy dictionary. Do not close
                    // bis, and pass in to the ObjectInputStream.
                    fdPer = (PersistentDictionary<Type>) ois.readObject();
                    fdPer.setFile(file);
                    fdPer.setState();
                    oldFile = true;
                }
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e.toString(), e);
            }
            catch (NumberFormatException ne) {
                throw new RuntimeException(ne.toString(), ne);
            } finally {
                // Only a legacy file's stream is closed here; a compact file's stream now belongs
                // to fdExt.
                if (oldFile) {
                    FDUtils.close(bis);
                }
            }
        } else {
            fdExt = new ExtPersistentDictionary<Type>();
            fdExt.setFile(file);
        }
        if (oldFile) {
            return fdPer;
        }
        return fdExt;
    }


    /**
     * Reads the entries not yet in memory: a lookup by value must see them all.
     */
    private void readAll() {
        // Each verifyIndex call reads a chunk; the loop ends when the entries run out and is
        // becomes null.
        while (is != null) {
            verifyIndex(super.maxId());
        }
    }

    @Override
    public Integer getId(Type t) {
        readAll();
        return super.getId(t);
    }

    @Override
    public Integer suggestId(Type t) {
        readAll();
        return super.suggestId(t);
    }

    @Override
    public int maxId() {
        readAll();
        return super.maxId();
    }

    @Override
    public Integer lookupId(Type t) {
        readAll();
        return super.lookupId(t);
    }

    @Override
    public void close() throws IOException {
        // All entries must be in memory before the same file is reopened for writing. Otherwise
        // entries not yet read would be lost.
        if (isModified()) {
            readAll();
        }
        FDUtils.close(is);
        if (isModified()) {
            OutputStream fos = null;
            try {
                fos = FileManager.getInstance().getOutputStream(getFile());
                ObjectOutputStream oos =
                        new ObjectOutputStream(new BufferedOutputStream(fos));
                writeExternal(oos);
                oos.flush();
                //If the OutputStream was returned by the HDFS APIs, get the file sync()ed so that we will have
                //the file created in the HDFS
                if(fos instanceof FSDataOutputStream) {
                    FSDataOutputStream hdfsos = (FSDataOutputStream)fos;
                    try {
                        hdfsos.hflush();
                    } catch(IOException e) {
                        // A failed sync is only logged
                        log.error("Exception caught during the sync operation", e);
                    }
                }
            } finally {
                FDUtils.close(fos);
            }
        }
    }

    /* (non-Javadoc)
        * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
        */
    @Override
    public void writeExternal(ObjectOutput out)
            throws IOException {
        // Layout: version, maxId, the class of the first entry (written only once), then the
        // entries. open peeks at the version, so it must stay the first int. An empty dictionary
        // writes no class.
        out.writeInt(version);
        out.writeInt(maxId());
        boolean firstTime = true;
        ArrayList<Type> entryList = getEntries();
        for (Type t : entryList) {
            if (firstTime) {
                out.writeObject(t.getClass());
                firstTime = false;
            }
            if (t instanceof String) {
                //Strings are written as UTF.
                out.writeUTF((String) t);
            }
            else {
                out.writeObject(t);
            }
        }
    }

    /* (non-Javadoc)
         * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
         */
    @Override
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        lazyReader = new ReadIterator<Type>(in);
        // Only the first LAZYREADER_COUNT entries are read now; the rest are read when needed.
        verifyIndex(LAZYREADER_COUNT);
    }

    /**
     * Read a chunk of the data if not already in-memory.
     *
     * @param index The index of the Term to be accessed.
     */
    @Override
    protected void verifyIndex(int index) {
        int count = super.maxId();
        //If lazy reader is pending, read a chunk.
        if (is != null) {
            // entryList is reused scratch space; addEntry gets only this chunk.
            entryList.clear();
            // With 1024 entries loaded, index 1500 reads 1024 more. Index 3000 reads 3000 - 1024 +
            // 1 = 1977, which reaches index 3000.
            int chunkSize = (index < (count + LAZYREADER_COUNT)) ? LAZYREADER_COUNT : (index - count + 1);
            for (int i = 0; i < chunkSize; i++) {
                if (!lazyReader.hasNext()) {
                    // Running out of entries ends lazy loading for good; later calls read nothing.
                    FDUtils.close(is);
                    is = null;
                    break;
                }
                entryList.add(lazyReader.next());
            }
            addEntry(entryList);
        }
    }

}
