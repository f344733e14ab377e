/*
 * Pairs a record with an integer count, so that equal records can be stored once with a tally.
 * Serialization writes the record's class name, then the record's own externalized form, then the
 * count. Reading reverses that order: it creates an instance of the looked-up class and lets it
 * read itself, so the record class must implement Externalizable. Ordering uses only the record's
 * natural order and ignores the count.
 */
package com.telrinia.utils.data.persistent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A wrapper for records aggregated in a bag file.  The wrapper decorates the
 * record with an integer count.
 *
 */
public class AggrRecord<V> implements Externalizable, Comparable
{
    public interface Collator<V>
    {
        void collate(AggrRecord<V> dest, AggrRecord<V> member);
    }

    private V record;
    private int count;
	
    public AggrRecord() { }
    
    public AggrRecord(V rec)
	{
		// A single occurrence starts with a count of 1.
		this(rec, 1);
        
    }

    public AggrRecord(AggrRecord<V> agr)
    {
        this.record = agr.record;
        this.count = agr.count;
    }
    
    public AggrRecord(V aRecord, int aCount)
	{
		record = aRecord;
		count = aCount;
	}

    public void addCount(int c)
	{
        // Collators use this to merge counts; the int sum wraps past Integer.MAX_VALUE like any
        // Java int addition.
        count += c;
	}
    
    public V getRecord()
	{
		return record;
	}

	public int getCount()
	{
		return count;
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
        String recordClass = input.readUTF();
        try
		{
            Class c = ClassLookup.getNew(recordClass);
            record = (V)c.newInstance();
            ((Externalizable)record).readExternal(input);
            count = input.readInt();
        } catch (IllegalAccessException e)
		{
            throw new IOException(e.toString());
        } catch (InstantiationException e)
		{
            throw new IOException(e.toString());
        }

    }
	public void writeExternal(ObjectOutput output) throws IOException
	{
        String recordClassName = record.getClass().getName();
		output.writeUTF(recordClassName);
        ((Externalizable)record).writeExternal(output);
		output.writeInt(count);
	}

    public int compareTo(Object aObject)
    {
        // The records must be Comparable and the argument must be an AggrRecord, otherwise a
        // ClassCastException is thrown.
        return ((Comparable)record).compareTo(((AggrRecord)aObject).record);
    }
}
