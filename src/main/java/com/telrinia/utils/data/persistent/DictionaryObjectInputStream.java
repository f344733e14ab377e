/*
 * Reads object streams whose strings were written either as raw UTF-8 bytes or as dictionary ids;
 * readUTF routes every string through readString, which tells the two forms apart by a leading
 * int.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.dictionary.IDictionary;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Use dictionary to compress strings in the stream
 */
public class DictionaryObjectInputStream extends ObjectInputStream {
    private IDictionary<String> dictionary = null;

    public DictionaryObjectInputStream(InputStream in, IDictionary<String> dictionary) throws IOException {
        super(in);
        this.dictionary = dictionary;
    }

    public final String readUTF() throws IOException {
        return readString();
    }


    private final String readString() throws IOException {
        int len = readInt();
        // When all upper 16 bits are set, the low 16 give the byte count: 0xffff0005 means five
        // bytes follow; any other value is a dictionary id.
        if ((len & 0xffff0000) == 0xffff0000) {
            len &= 0x0000ffff;
            byte [] bytes = new byte[len];
            readFully(bytes);
            return new String(bytes, "UTF-8");
        }

        if(this.dictionary != null) {
            return this.dictionary.getValue(len);
        }
        // Without a dictionary an id cannot be resolved, so reading fails.
        throw new IOException("Missing dictionary");
    }
}
