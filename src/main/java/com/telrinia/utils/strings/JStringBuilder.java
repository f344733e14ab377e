/*
 * Collects chars into an array that grows on demand, with idx counting the filled prefix that
 * toString copies out. Each append path checks whether the incoming chars fit, and if not
 * allocates twice the needed size, copies the old contents over, logs a warning, then writes at
 * idx.
 */
package com.telrinia.utils.strings;

import org.apache.log4j.Logger;

/**
 * Char buffer for building a string by appending. The backing array grows when an append
 * exceeds its capacity.
 */
public class JStringBuilder {

    private static Logger log = Logger.getLogger(JStringBuilder.class);

    private char[] arr = null;
    private int idx = 0;


    public JStringBuilder(int totalSize) {
        arr = new char[totalSize];
    }

    /**
     * Copies the whole backing array, unused tail included, plus the fill count, so later appends
     * to either builder leave the other unchanged.
     */
    public JStringBuilder(JStringBuilder clone) {
        arr = new char[clone.arr.length];
        System.arraycopy(clone.arr, 0, arr, 0, clone.arr.length);
        idx = clone.idx;
    }

    public void append(String str) {
        if (str != null) {
            char[] chars = new char[str.length()];
            str.getChars(0, chars.length, chars, 0);
            append(chars);
        }
    }

    public void append(char[] input) {
        if (input != null) {
            if (input.length + idx > arr.length) {
                log.warn("array size limit exceeded. increasing array size");
                // New capacity is double the required size: with capacity 4, idx 3 and 3 incoming
                // chars, the array becomes 12 long.
                char[] newarr = new char[(input.length + idx) * 2];
                System.arraycopy(arr, 0, newarr, 0, arr.length);
                arr = newarr;
            }
            System.arraycopy(input, 0, arr, idx, input.length);
            idx += input.length;
        }
    }

    public void append(char a) {
        if (idx + 1 > arr.length) {
            log.warn("array size limit exceeded. increasing array size");
            char[] newarr = new char[(idx + 1) * 2];
            System.arraycopy(arr, 0, newarr, 0, arr.length);
            arr = newarr;
        }
        arr[idx++] = a;
    }

    public String toString() {
        if (arr == null)
            return null;
        return new String(arr, 0, idx);
    }

    // Returns the capacity of the backing array, not the number of appended chars.
    public int length() {
        return arr.length;
    }

    public char charAt(int i) {
        // Checks i against capacity rather than idx, so a position past the appended text but
        // inside the array returns its default char.
        return arr.length > i ? arr[i] : ' ';
    }

    // Not supported; always returns null.
    public CharSequence subSequence(int beginIndex, int endIndex) {
        return null;
    }

}
