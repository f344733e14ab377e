/*
 * Runs one request/response exchange with the geo lookup server over a pooled UDP socket. query
 * builds an XML request from the address and feature codes, sends it to port 5400 and joins
 * numbered reply packets into one response string. parseResponse then splits that string into
 * attribute name/value pairs held in a table. Call queryAndParse, or query followed by
 * parseResponse, before reading values; an instance holds one response at a time, so it should not
 * be shared across threads.
 */
package com.telrinia.utils.geo.netacuity.client;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class NaXMLQuery {
	
	protected Logger log = Logger.getLogger(NaXMLQuery.class);
	
	// port number on which the Netgeo Server listens at the other end
	private final int SERVER_UDP_PORT = 5400;

    // maximum number of bytes allowed per UDP packet
    private final int MAX_RESPONSE_SIZE = 1496;

    /**
     * Sent as the api-id attribute of each request; it is 0 unless set.
     */
    private int apiID = 0;
    /**
     * Holds either the joined reply or a synthetic error element built locally on failure.
     */
    private String response = "";
    // the hashtable storing the parsed response
    private Hashtable<String, String> responseTable = null;
    private int responsePosition = 0;
    
    public NaXMLQuery(){
    	responseTable = new Hashtable<String, String>();
    }
    
    public NaXMLQuery(int pApiID){
    	apiID = pApiID;
    	responseTable = new Hashtable<String, String>();
    }
    
    /**
     * Returns 1 after a full reply has been received and 0 on any failure. A failure outside the
     * catch returns the wrapper to the pool normally. An exception flags the wrapper for closing
     * first, so the pool sends it for repair.
     */
    public int query(String queryIP, String dbFeatureCode, String transactionID){
    	
    	DataGramSocketWrapper dsw = null;
    	try {
    		// If no connection frees up within the pool's wait, the null wrapper makes the next
    		// line throw, and the catch returns 0 without touching the pool.
    		dsw = DatagramSocketConnectionPool.getInstance().getConnection();
    		
    		DatagramSocket datagramSocket=dsw.getDs();
    		response = "";
    		int featureCode;
    		String queryString = "<request trans-id=\"" + transactionID + "\" " +
    		"ip=\"" + queryIP + "\" " +
    		"api-id=\"" + Integer.toString(apiID) + "\" >";

    		// A code that is not a number throws NumberFormatException, which the catch below
    		// treats as a socket failure.
    		StringTokenizer token = new StringTokenizer(dbFeatureCode, ",");
    		while (token.hasMoreTokens()) {
    			featureCode = Integer.parseInt(token.nextToken());

    			// reject bad feature codes
    			if (featureCode >= 500 || featureCode < 3) {
    				// Only codes from 3 through 499 are accepted; the first one outside that range
    				// stops the request before anything is sent.
    				response = "<response trans-id=\"" + transactionID + "\" " +
    				"ip=\"" + queryIP + "\" " +
    				"error=\"request for feature " + Integer.toString(featureCode) + " is invalid\" />";
    				System.out.println("Bad feature code - returning 0");
    				DatagramSocketConnectionPool.getInstance().freeConnection(dsw);
    				return 0;
    			}

    			queryString = queryString + "<query db=\"" + Integer.toString(featureCode) + "\" />";
    		}
    		queryString = queryString + "</request>";

    		// Encoded with the platform default charset.
    		byte queryBuf[] = queryString.getBytes();
    		DatagramPacket queryPacket = new DatagramPacket(queryBuf, queryBuf.length, dsw.getAddress(), SERVER_UDP_PORT);
    		datagramSocket.send(queryPacket);

    		boolean isDone = false;
    		int totalPacket = 0, lastTotalPacket = 0, packetNumber = 0, lastPacketNumber = 0;
    		while (!isDone) {
    			// A new buffer is used for each packet, and the reply string is built from only
    			// getLength() bytes so that stale buffer contents are never read.
    			byte responseBuffer[] = new byte[MAX_RESPONSE_SIZE];
    			DatagramPacket responsePacket = new DatagramPacket(responseBuffer, responseBuffer.length);
    			datagramSocket.receive(responsePacket);

    			byte temp[] = responsePacket.getData();
    			String responseString = new String(temp, 0, responsePacket.getLength());
    			// Each packet begins with a two-digit sequence number and a two-digit total, for
    			// example "0102" for packet 1 of 2. The payload starts at index 4.
    			packetNumber = Integer.parseInt(responseString.substring(0, 2));
    			packetNumber = packetNumber & 0xFF;
    			totalPacket = Integer.parseInt(responseString.substring(2, 4));
    			totalPacket = totalPacket & 0xFF;

    			// UDP may deliver packets out of order, so check the sequence.
    			if (packetNumber - 1 != lastPacketNumber) {
    				// unexpected packet number: return the connection to the pool and report an error
    				DatagramSocketConnectionPool.getInstance().freeConnection(dsw);
    				response = "<response trans-id=\"" + transactionID + "\" " +
    				"ip=\"" + queryIP + "\" " +
    				"error=\"packets received out of order\" />";
    				System.out.println("Bad packets - returning bad error code");
    				return 0;
    			}

    			// lastPacketNumber starts at 0, so the check above requires the first packet to be
    			// 1 and each later one to be exactly one higher.
    			lastPacketNumber = packetNumber;

    			// store the complete response string
    			response = response + responseString.substring(4);

    			// The loop ends at the packet whose number equals the announced total; a lost
    			// packet instead ends it through the socket's receive timeout.
    			if (packetNumber == totalPacket) isDone = true;
    		}//while()
    		DatagramSocketConnectionPool.getInstance().freeConnection(dsw);
    		return 1;
    	} catch(Exception _exp) {
    		// Reaching here means the socket may be in an unknown state, so it is marked to be
    		// closed rather than reused.
    		log.error("Exception caught on geo lookup", _exp);
    		if (dsw != null){
    			try{
    				dsw.setBToBeClosed(true);
    				DatagramSocketConnectionPool.getInstance().freeConnection(dsw);
    			} catch(Exception ignore){
    				log.error("Exception caught on freeing the connection to pool");
    			}
    		}
    		return 0;
    	}
    }
    
    public int parseResponse(){
    	// ignore the first 10 characters ("<response ")
    	String responseString = response.substring(10);

    	String currentToken = "";
    	responseTable.clear();

    	// each token is terminated by a space; the token itself consists of a parameter name followed by =" following by the value of the parameter
    	String[] tokenArray = responseString.split("\" ");
    	// The response is assumed to begin with the 10 characters "<response ", which the
    	// substring above drops.
    	int arraySize = tokenArray.length;

    	// The bound stops before the last piece, which holds the closing "/>" rather than a pair.
    	for (int i = 0; i < arraySize-1; i++) {
    		currentToken = tokenArray[i];
    		String[] equalToken = currentToken.split("=\"");
    		int equalSize =  equalToken.length;
    		// A value that contains =" yields more than two parts, and an empty value such as
    		// zip="" yields one, because trailing empty strings are dropped; either case fails the
    		// whole parse.
    		if (equalSize != 2) return 0;
    		String parameter = equalToken[0];
    		String value = equalToken[1];
    		// add the parameter + value to the hash table
    		responseTable.put(parameter,value);   		
    	}
    	return 1;
    }
	
    /**
     * Parsing runs only after a successful query, so the table never holds values from a failed
     * exchange.
     */
    public int queryAndParse(String queryIP, String dbFeatureCode, String transactionID) {
    	if (query(queryIP, dbFeatureCode, transactionID) == 0) return 0;

    	// On a parse failure, the response is replaced with an error element while the table keeps
    	// whatever pairs were added before the failure.
    	if (parseResponse() == 0) {
    		response = "<response trans-id=\"" + transactionID + "\" " +
    		"ip=\"" + queryIP + "\" " +
    		"error=\"error parsing response\" />";
    		return 0;
    	}

    	return 1;
    }
    	
    public void setApiID(int pAPIID){
    	apiID = pAPIID;
    }
    
    public int getApiID(){
    	return apiID;
    }
    
    public String getResponse(){
    	return response;
    }
    
    /**
     * Exposes the attribute names from the latest parse.
     */
    public final Enumeration getKeys(){
   	 return responseTable.keys();
    }
    
    /**
     * Returns null for an attribute the latest response did not contain.
     */
    public String getResponseValue(String key){
   	 return responseTable.get(key);
    }
}
