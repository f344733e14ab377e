/*
 * Header for a block that holds a version and a record count, externalized as two ints in that
 * order; the empty constructor exists for externalization.
 */
package com.telrinia.utils.data.persistent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

class BlockHeader implements Externalizable
{
	private int version = 0;
	private int recordCount;

	/**
	 * Default constructor for externalization.
	 */
	public BlockHeader()
	{
	}

	public BlockHeader(int aRecordCount)
	{
		recordCount = aRecordCount;
	}

	public int getRecordCount()
	{
		return recordCount;
	}

	public void writeExternal(ObjectOutput aObjectOutput) throws IOException
	{
		aObjectOutput.writeInt(version);
		aObjectOutput.writeInt(recordCount);
	}

	public void readExternal(ObjectInput aObjectInput) throws IOException, ClassNotFoundException
	{
		// Must read in the same order that writeExternal writes: version first, then count.
		version = aObjectInput.readInt();
		recordCount = aObjectInput.readInt();
	}
}
