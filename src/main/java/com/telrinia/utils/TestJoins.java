/*
 * Joins two persisted, sorted sets of records, conversions and log events, and prints every joined
 * pair that passes a filter. test opens both BagFiles, builds a CrossProduct with conversions on
 * the left and log events on the right, adds a combiner that turns each pair into a Result and a
 * stateful constraint, then iterates and prints. Record supplies ordering by advertiser then user
 * and Externalizable serialization, which Conversion and LogEvent extend with their own fields and
 * comparators. The constraint keeps state between eval calls, so its outcome depends on the order
 * in which CrossProduct offers pairs.
 */
package com.telrinia.utils;

import com.telrinia.utils.data.CrossProduct;
import com.telrinia.utils.data.SortedBag;
import com.telrinia.utils.data.persistent.BagFile;
import com.telrinia.utils.data.persistent.ConcurrentIO;
import com.telrinia.utils.strings.StringTokenizer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

public class TestJoins {
	/**
	 * First-token tags; toString of Conversion and LogEvent writes the same tag and field order
	 * that parse reads back, so a printed line parses again.
	 */
	private static final String CONVERSION = "C";
	private static final String LOGEVENT = "L"; 
	
	private SortedBag<Record> conversions;
	private SortedBag<Record> logevents; 
		
	public static void main(String[] argv)
	{
		TestJoins tj = new TestJoins();
		tj.test();
		ConcurrentIO.shutdown();
	}
	
	@Test
	public void test()
	{
		parseData("/tmp/data1");
		CombineRecords combiner = new CombineRecords();
		VTCConstraint constraint = new VTCConstraint();
		// The casts in CombineRecords and VTCConstraint depend on this argument order: conversions
		// must be left and log events right.
		CrossProduct<Record> cp = new CrossProduct<Record>(conversions, logevents, combiner, null);
		cp.setConstraint(constraint);
		Result last = null;
		Result rs;
		for(Record r : cp)
		{
			rs = (Result) r;
			System.out.println(rs);
			if ((last != null) 
					&& last.user.equals(r.user) 
					&& (last.conversionTimestamp == rs.conversionTimestamp))
				if (!last.campaign.equals(rs.campaign)) {
				}
			last = rs;
		}
	}
	
	/**
	 * Opens the two stores at fixed directories; on IOException or URISyntaxException only a stack
	 * trace is printed and the bag fields keep their previous values.
	 */
	private void parseData(String file)
	{
	    int count = 0;
	    try {
	    	BagFile<Record> convs = new BagFile<Record>(new URI("file:/tmp/convs/"), new Conversion());
	    	BagFile<Record> logs = new BagFile<Record>(new URI("file:/tmp/logs/"), new LogEvent());

	    	conversions = convs.open();
	    	logevents = logs.open();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    } catch (URISyntaxException e) {
			e.printStackTrace();
		} 
	    System.out.println(count);
	}
	
	
	/**
	 * Splits on tabs; an empty line or unknown tag returns null, while too few tokens throw
	 * IndexOutOfBoundsException and a non-numeric timestamp throws NumberFormatException.
	 */
	public Record parse(String line)
	{
		StringTokenizer st = new StringTokenizer(line, '\t');
		List<String> tokens = st.getTokens();
		if (tokens.size() > 0)
		{
			if (tokens.get(0).equals(CONVERSION))
				return new Conversion(tokens);
			else if (tokens.get(0).equals(LOGEVENT))
				return new LogEvent(tokens);
		}
		return null;
	}
	
	/**
	 * The public no-argument constructor is required for Externalizable reads; compareTo and
	 * writeExternal both need advertiser and user to be non-null.
	 */
	public static class Record implements Comparable,  Externalizable
	{
		String advertiser;
		String user;
		
		public Record()
		{
			
		}
		
		public Record(String aAdvertiser, String aUser)
		{
			advertiser = aAdvertiser.intern();
			user = aUser;
		}
		
		
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append(advertiser).append("\t");
			sb.append(user);
			return sb.toString();
		}

		/**
		 * Orders by advertiser, then user; a non-Record argument throws ClassCastException.
		 */
		public int compareTo(Object o) {
			Record r = (Record) o;
			int cmp = advertiser.compareTo(r.advertiser);
			if (cmp == 0)
				cmp = user.compareTo(r.user);
			return cmp;
		}
		
		/**
		 * Field order here must match readExternal exactly, and subclasses write these fields
		 * before their own.
		 */
		public void writeExternal(ObjectOutput aObjectOutput)
		throws IOException
		{
			aObjectOutput.writeUTF(advertiser);
			aObjectOutput.writeUTF(user);
		}

		public void readExternal(ObjectInput aObjectInput)
		throws IOException, ClassNotFoundException
		{
			advertiser = aObjectInput.readUTF();
			user = aObjectInput.readUTF();
		}

	}
	
	public static class Conversion extends Record implements Comparator
	{
		long timestamp;
		String actionType;
		
		public Conversion()
		{
			
		}
		
		public Conversion(List<String> tokens)
		{
			super(tokens.get(1), tokens.get(2));
			timestamp = Long.parseLong(tokens.get(3));
			actionType = tokens.get(4);
		}

		public Conversion(String aAdvertiser, String aUser, long aTimestamp, String aActionType)
		{
			super(aAdvertiser, aUser);
			timestamp = aTimestamp;
			actionType = aActionType.intern();
		}

		public long getTimestamp() {
			return timestamp;
		}
		
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("C\t");
			sb.append(super.toString()).append("\t");
			sb.append(timestamp).append("\t");
			sb.append(actionType);
			return sb.toString();
		}

		/**
		 * Ties on advertiser and user put newer conversions first: timestamps 200 and 100 give -1,
		 * so 200 sorts ahead.
		 */
		public int compare(Object o, Object o1) {
			Conversion c1 = (Conversion) o;
			Conversion c2 = (Conversion) o1;
			int cmp = c1.compareTo(c2);
			if (cmp != 0) return cmp;
			//order the timestamps in reverse order
			if (c1.timestamp > c2.timestamp)
				return -1;
			else if (c1.timestamp < c2.timestamp)
				return 1;
			else return 0;
		}
		
		public void writeExternal(ObjectOutput aObjectOutput)
		throws IOException
		{
			super.writeExternal(aObjectOutput);
			aObjectOutput.writeLong(timestamp);
			aObjectOutput.writeUTF(actionType);
		}

		public void readExternal(ObjectInput aObjectInput)
		throws IOException, ClassNotFoundException
		{
			super.readExternal(aObjectInput);
			timestamp = aObjectInput.readLong();
			actionType = aObjectInput.readUTF();
		}
	}
	
	public static class LogEvent extends Record implements Comparator
	{
		String campaign;
		String eventType;
		long timestamp;
		
		public LogEvent()
		{
			
		}

		public LogEvent(List<String> tokens)
		{
			super(tokens.get(1), tokens.get(2));
			campaign = tokens.get(3).intern();
			eventType = tokens.get(4).intern();
			timestamp = Long.parseLong(tokens.get(5));
		}

		public LogEvent(String aAdvertiser, String aUser, String aCampaign, String aEventType, long aTimestamp)
		{
			super(aAdvertiser, aUser);
			campaign = aCampaign;
			eventType = aEventType;
			timestamp = aTimestamp;
		}
		
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("L\t");
			sb.append(super.toString()).append("\t");
			sb.append(campaign).append("\t");
			sb.append(eventType).append("\t");
			sb.append(timestamp);
			return sb.toString();
		}
		
		/**
		 * Orders by advertiser, user, campaign and event type, then by timestamp from newest to
		 * oldest.
		 */
		public int compare(Object o, Object o1) {
			LogEvent l1 = (LogEvent) o;
			LogEvent l2 = (LogEvent) o1;
			int cmp = l1.compareTo(l2);
			if (cmp != 0) return cmp;
			cmp = l1.campaign.compareTo(l2.campaign);
			if (cmp != 0) return cmp;
			cmp = l1.eventType.compareTo(l2.eventType);
			if (cmp != 0) return cmp;
			
			//order the timestamps in reverse order
			if (l1.timestamp > l2.timestamp)
				return -1;
			else if (l1.timestamp < l2.timestamp)
				return 1;
			else return 0;
		}
		
		public void writeExternal(ObjectOutput aObjectOutput)
		throws IOException
		{
			super.writeExternal(aObjectOutput);
			aObjectOutput.writeUTF(campaign);
			aObjectOutput.writeUTF(eventType);
			aObjectOutput.writeLong(timestamp);
		}

		public void readExternal(ObjectInput aObjectInput)
		throws IOException, ClassNotFoundException
		{
			super.readExternal(aObjectInput);
			campaign =  aObjectInput.readUTF();
			eventType =  aObjectInput.readUTF();
			timestamp = aObjectInput.readLong();
		}
	}
	
	/**
	 * Inner class, so it needs an enclosing TestJoins instance. When both arguments are non-null,
	 * the log event's advertiser and user overwrite the conversion's; a null side leaves its
	 * fields at "" or 0.
	 */
	class Result extends Record
	{
		String campaign = "";
		String eventType = "";
		long eventTimestamp = 0;
		long conversionTimestamp = 0;
		String actionType = "";
		
		public Result(Conversion c, LogEvent e)
		{
			if (c != null)
			{
				this.advertiser = c.advertiser;
				this.user = c.user;
				this.conversionTimestamp = c.timestamp;
				this.actionType = c.actionType;
			}
			if (e != null)
			{
				this.advertiser = e.advertiser;
				this.user = e.user;
				this.campaign = e.campaign;
				this.eventType = e.eventType;
				this.eventTimestamp = e.timestamp;
			}
			
		}
		
		
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append(super.toString()).append("\t");
			sb.append(campaign).append("\t");
			sb.append(eventType).append("\t");
			sb.append(eventTimestamp).append("\t");
			sb.append(conversionTimestamp).append("\t");
			// Whole days between event and conversion, using integer division by 86,400,000 ms:
			// 172,800,000 minus 0 gives 2, and partial days are truncated toward zero.
			sb.append((conversionTimestamp - eventTimestamp)/(1000L*60*60*24)).append("\t");
			sb.append(actionType);
			return sb.toString();
		}
	}
	
	class CombineRecords implements CrossProduct.Combine<Record> {

		public Record combine(Record left, Record right) {
			return new Result((Conversion)left, (LogEvent)right);
		}
	
	}
	
	/**
	 * Holds the last accepted conversion and its event's campaign across eval calls. A pair is
	 * accepted only when both records are present, the conversion time is strictly after the event
	 * time and the pair is not a repeat.
	 */
	class VTCConstraint implements CrossProduct.Constraint<Record> {

		String lastCampaign;
		String lastEventType;
		Conversion lastMatchedC;
		
		public boolean eval(Record left, Record right) {
			Conversion c = (Conversion) left;
			LogEvent l = (LogEvent) right;
			if (c == null || l == null) return false;
			long lt = l.timestamp;
			long ct = c.timestamp;
			if (ct == 1251722538439L)
			{
				System.out.println("*******" + left.toString() + "\n*******" + right.toString() + "\n");
			}
			if (alreadyMatched(c, l)) return false;
			if (ct > lt)
			{
				lastMatchedC = c;
				lastCampaign = l.campaign;
				lastEventType = l.eventType;
				return true;
			}
			return false;
		}

		private boolean alreadyMatched(Conversion c, LogEvent e) {
			// Compares by reference, so only the same Conversion object just accepted counts.
			// Example: if C was accepted with campaign "x", a later event for C in "x" is
			// rejected, while one in "y" can be accepted and becomes the remembered campaign.
			if (lastMatchedC == c)
			{
				String eventType = e.eventType;
				String cmp = e.campaign;
				if (cmp != null && cmp.equals(lastCampaign))
					return true;
			}
			return false;
		}
		
	}
}
