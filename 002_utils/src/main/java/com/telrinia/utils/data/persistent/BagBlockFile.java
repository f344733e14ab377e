/*
 * Gives one block of a collection file a read view as a persistent sorted bag, created on the
 * first open and cached until close; open and getWriter each refuse while the other side is
 * active.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.data.SortedBag;

import java.io.IOException;

class BagBlockFile<V> extends CollectionBlockFile<V>
{
	private PersistentSortedBag<V> sortedbag;
    /**
     * Kept so that a bag created by a later open still gets the limit from the last useMemory
     * call.
     */
    private int maxMemory;
	
    protected BagBlockFile(CollectionFile<V> collfile, int subbagId, IFile datafile)
	{
		super(collfile, subbagId, datafile);
	}


	@Override
	public SortedBag<V> open() throws IOException
	{
		if (writer != null)
			throw new IllegalStateException("Writer must be closed before open");
		
		if (sortedbag == null)
        {
            sortedbag = new PersistentSortedBag<V>(this);
			sortedbag.useMemory(maxMemory);
        }

		return sortedbag;
	}


	@Override
	public Writer<V> getWriter()
	{
		if (sortedbag != null)
			throw new IllegalStateException("CollectionBlockFile is open for read!");

		return super.getWriter();
	}


	@Override
	public void close() throws IOException
	{
		if (sortedbag != null)
		{
			super.close();
			sortedbag.close();
			sortedbag = null;
		}
	}


	@Override
	public void useMemory(int sz)
	{
		maxMemory = sz;
        if (sortedbag != null)
            sortedbag.useMemory(sz);
	}
}
