/*
 * Stores name/value pairs as a single UTF-8 byte array and parses them back into a map on demand.
 * addDetails appends each pair as name, DM2 and a zero byte, value, then DM1 and a zero byte.
 * getResultMap splits the array at each DM1-plus-zero pair and hands each record to
 * addDetailsToMap, which splits it at the first DM2-plus-zero pair. Externalization writes and
 * reads only the byte array.
 */
package com.telrinia.utils.tcp.server.domain;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class QueryResponseData implements Serializable, Externalizable {
    /**
     * A marker byte counts only when a zero byte follows it, so a lone 0xA5 or 0xA4 inside text
     * does not split anything.
     */
    public static char DM1_CHAR = 0xA5;
    public static byte DM1_CHAR_BYTE = (byte)DM1_CHAR;
    public static char DM2_CHAR = 0xA4;
    public static byte DM2_CHAR_BYTE = (byte)DM2_CHAR;
    protected HashMap<String, String> resultMap = null;
    protected byte[] response = null;

    public void setResponse(byte[] resp) {
        response = resp;
    }

    public byte[] getResponse() {
        return response;
    }

    // delay the creation of a result map only if accessed
    public HashMap<String, String> getResultMap() {
        // The map is rebuilt from the bytes on every call; it is null when no bytes are set, and
        // empty when no terminator is found.
        HashMap<String, String> resultMap = null;
        if(response != null) {            
            resultMap = new HashMap<String, String>();
            int colStartIdx = 0;
            for(int i=0; i<response.length; i++) {
                // The bound check keeps the look-ahead at i + 1 inside the array when a marker is
                // the last byte.
                if(response[i] == DM1_CHAR_BYTE && i + 1 < response.length && response[i + 1] == 0) {
                    // DM1 char plus the last \0 char
                    byte[] detailsArr = new byte[i-colStartIdx];
                    System.arraycopy(response, colStartIdx, detailsArr, 0, i-colStartIdx);
                    addDetailsToMap(detailsArr, resultMap);
                    // The next record starts after the two-byte terminator; any trailing bytes
                    // without a terminator are never parsed.
                    colStartIdx = i+2;
                }
            }       
        }
        return resultMap;
    }

    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        response = (byte[])objectInput.readObject();               
    }

    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeObject(response);
    }

    public void addDetails(String name, String value) {
        if(name == null) return;
        if(value == null) value = "";
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] valueBytes = value.getBytes(StandardCharsets.UTF_8);
        if(response == null) response = new byte[0];
        // Each pair adds its byte lengths plus four marker bytes; addDetails("a","b") on empty
        // data gives six bytes: 'a', DM2, 0, 'b', DM1, 0.
        byte[] tmpres = new byte[response.length+ nameBytes.length + valueBytes.length + 4];

        int offset = 0;
        if(response.length > 0) {
            System.arraycopy(response, 0, tmpres, 0, response.length);
            offset = response.length;
        }
        System.arraycopy(nameBytes, 0, tmpres, offset, nameBytes.length);
        tmpres[offset+nameBytes.length] = DM2_CHAR_BYTE;
        tmpres[offset+nameBytes.length+1] = 0;
        System.arraycopy(valueBytes, 0, tmpres, offset+nameBytes.length+2, valueBytes.length);
        tmpres[offset+nameBytes.length+valueBytes.length+2] = DM1_CHAR_BYTE;;
        tmpres[offset+nameBytes.length+valueBytes.length+3] = 0;
        response = tmpres;
    }

    private void addDetailsToMap(byte[] detailArr, HashMap<String, String> resultMap) {
        int offset = 0;
        for(int i=0; i<detailArr.length; i++) {
            if(detailArr[i] == DM2_CHAR_BYTE && i + 1 < detailArr.length && detailArr[i + 1] == 0) {
                offset = i;
                break;
            }
        }
        // An offset of zero means no separator was found or the name was empty, and such a record
        // is skipped.
        if(offset > 0) {
            byte[] nameArr = new byte[offset];
            // For the record 'a', DM2, 0, 'b' (length 4, offset 1), the value length is 4-1-2 = 1.
            byte[] valueArr = new byte[detailArr.length-offset-2];
            System.arraycopy(detailArr, 0, nameArr, 0, offset);
            System.arraycopy(detailArr, offset+2, valueArr, 0, valueArr.length);
            try {
                resultMap.put(new String(nameArr, "UTF-8"), new String(valueArr, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                resultMap.put(new String(nameArr), new String(valueArr));
            }
        }
    }
}
