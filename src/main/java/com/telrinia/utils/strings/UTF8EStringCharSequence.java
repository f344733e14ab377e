/*
 * Presents a codepoint range [_start, _end) of UTF-8 bytes as a CharSequence. An _end of -1 stands
 * for the whole byte array, and it is filled in lazily by length, subSequence and toString. charAt
 * decodes with the same next-offset cache as UTF8EString.get. getByteString copies the range's
 * bytes once and reuses the copy.
 */
package com.telrinia.utils.strings;

import java.util.Arrays;

public class UTF8EStringCharSequence extends EStringCharSequence {

    public UTF8EStringCharSequence(byte[] raw_string) {
	super(4,raw_string,0,-1);
    }

    public UTF8EStringCharSequence(UTF8EString s,int start,int end) 
	throws IndexOutOfBoundsException 
    {
	super(s,start,end);
    }

    public UTF8EStringCharSequence(UTF8EString s)
    {
	super(4,s.getRawString(),0,-1);
    }

    public UTF8EStringCharSequence(String str)
    {
	super(4,UTF8EString.stringToUTF8(str),0,-1);
    }

    @Override
    public ByteString getByteString() {
	if(_raw_string == null) {
	    // utf8Offset counts from byte 0 here, so both results are absolute byte positions of
	    // codepoint indexes.
	    int start_offset = UTF8EString.utf8Offset(_orig_raw_string,_start);
	    int end_offset = UTF8EString.utf8Offset(_orig_raw_string,_start + length());
	    _raw_string = Arrays.copyOfRange(_orig_raw_string,start_offset,end_offset); // cache result
	}
	return toByteString(_raw_string);
    }

    // CharSequence methods

    @Override
    public char charAt(int index) throws IndexOutOfBoundsException
    {
	if(index < 0) 
	    throw new IndexOutOfBoundsException();

	int offset;
	if(index == _cached_index) {
	    offset = _cached_offset;
	}
	else {
	    // _start + index converts the view-relative index into a codepoint index in the whole
	    // array.
	    offset = UTF8EString.utf8Offset(_orig_raw_string,_start + index);
	}

	int codepoint = UTF8EString.utf8Codepoint(_orig_raw_string,offset);

	int next_offset = offset + UTF8EString.utf8CharLength(_orig_raw_string,offset);

	_cached_index = index+1;
	_cached_offset = next_offset;

	// For a codepoint above 0xFFFF only the high surrogate is returned.
	char[] c = Character.toChars(codepoint);
	return c[0];
    }

    @Override
    public int length() {
	if(_end < 0) {
	    // An unknown end only arises from the constructors that start at 0.
	    assert(_start == 0);
	    _end = computeOrigLength();
	}
	return _end - _start;
    }

    // override super to ensure that we have a valid _end
    @Override
    public CharSequence subSequence(int start, int end) throws IndexOutOfBoundsException
    {
	if(_end < 0) // compute it lazily
	    _end = computeOrigLength();
	// Bounds are checked against this view's length, not the whole array.
	if (!(start >= 0 && start <= end && end <= _end - _start))
	    throw new IndexOutOfBoundsException();
	// The new view shares the same byte array and shifts the bounds by _start instead of copying
	// bytes.
	return new UTF8EStringCharSequence(_encoding,_orig_raw_string,_start + start,_start + end);
    }

    // override super to ensure that we have a valid _end
    @Override
    public String toString() {
	if(_end < 0)
	    _end = computeOrigLength();
	return super.toString();
    }

    private int _cached_index = -1;
    private int _cached_offset = -1;
    
    private UTF8EStringCharSequence(int encoding,byte[] raw_string,int start, int end) {
	super(encoding,raw_string,start,end);
    }

    @Override
    protected int computeOrigLength() {
	// This counts the whole array, which matches the end only for views that start at 0.
	return UTF8EString.utf8Length(_orig_raw_string);
    }
}
