package com.telrinia.utils.data.persistent;

import com.telrinia.utils.dictionary.IDictionary;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

/**
 * Use dictionary to compress strings in the stream
 */
public class DictionaryObjectOutputStream extends  ObjectOutputStream {
    /**
     * While the dictionary holds fewer ids than this limit, ids are looked up
     * exactly; once it is reached, suggested ids are used instead.
     */
    private final static int ENCODINGLIMIT = 1024;
    private boolean suggest = false;
    private IDictionary<String> dictionary = null;

    public DictionaryObjectOutputStream(OutputStream out, IDictionary<String> dictionary) throws IOException {
        super(out);
        this.dictionary = dictionary;
    }

    /**
     * A known string is written as its id alone. writeBytes and writeChars use the same encoding.
     */
    public final void writeUTF(String aString) throws IOException {
        int id = -1;
        if(this.dictionary != null) {
            if((id = getId(aString)) != -1) {
                writeInt(id);
                return;
            }
        }
        writeString(aString);
    }

    public final void writeBytes(String aString) throws IOException {
        int id = -1;
        if(this.dictionary != null) {
            if((id = getId(aString)) != -1) {
                writeInt(id);
                return;
            }
        }
        writeString(aString);
    }

    public final void writeChars(String aString) throws IOException {
        int id = -1;
        if(this.dictionary != null) {
            if((id = getId(aString)) != -1) {
                writeInt(id);
                return;
            }
        }
        writeString(aString);
    }

    /**
     * Once maxId reaches ENCODINGLIMIT, suggestId is used for the rest of this stream's life, even
     * if maxId drops.
     */
    private final  int getId(String t) {
        if (!suggest) {
            int sz = dictionary.maxId();
            if (sz < ENCODINGLIMIT) {
                return dictionary.getId(t);
            } else {
                suggest = true;
            }
        }
        return dictionary.suggestId(t);
    }

    private final void writeString(String str) throws IOException {
        // The string marker keeps the length in the low 16 bits: 5 bytes gives 0xffff0005. That is
        // a negative int, so a reader can tell it from a non-negative id.
        byte [] bytes = str.getBytes("UTF-8");
        if (bytes.length > 0xffff)
            throw new UTFDataFormatException("encoded string too long: " + bytes.length + " bytes");
        //Use negative int to indicate that what follows is a string and not an id of the string.
        writeInt(0xffff0000 | (bytes.length & 0x0000ffff));
        write(bytes, 0, Math.min(bytes.length, 0x0000ffff));
    }

}
