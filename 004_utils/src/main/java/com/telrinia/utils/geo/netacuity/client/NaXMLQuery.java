/*
 * Builds an XML query for one IP address and a list of database feature codes, sends it as one UDP
 * datagram to port 5400 at the wrapper's address, and rebuilds a reply that may span several
 * datagrams into the response string. query wraps queryServer: it turns failures into the ABORT,
 * SUCCESS and RETRY codes and flags the wrapper for closing when the exchange went wrong.
 * parseResponse then splits the rebuilt reply into attribute name and value pairs in
 * responseTable, which getKeys and getResponseValue expose, and queryAndParse runs both steps in
 * order. Each instance keeps only the last response and its parsed table, so a second query
 * replaces the first one's results.
 */
package com.telrinia.utils.geo.netacuity.client;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class NaXMLQuery {

    protected Logger log = Logger.getLogger(NaXMLQuery.class);

    private final int SERVER_UDP_PORT = 5400; // Server receives queries on this UDP port
    private final int MAX_RESPONSE_SIZE = 1496; // Max allowable datagram size
    /**
     * Sent as the api-id attribute of every request; it is 0 unless set by the constructor or
     * setApiID.
     */
    private int apiID = 0; // The api id for this request
    private String response = ""; // String to hold response
    private Hashtable<String,String> responseTable;
    private int responsePosition = 0;
    public static int ABORT_CODE = 0;
    public static int SUCCESS_CODE = 1;
    public static int RETRY_CODE = 2;


    public NaXMLQuery() {
        responseTable = new Hashtable<String,String>();
    }
    public NaXMLQuery(int pApiID) {
        apiID = pApiID;
        responseTable = new Hashtable<String,String>();
    }
    /* Sends a query to the server and returns a status code. A socket timeout yields
    *  RETRY_CODE; any other failure marks the connection to be closed.
    */
    public int query(DataGramSocketWrapper dsw,String queryIP,String dbFeatureCode,String transactionID) {
        int ret = 0;
        if (dsw == null) {
            log.error("No connection available - aborting call");
            return (ABORT_CODE);
        }
        try {
           ret = queryServer(dsw, queryIP, dbFeatureCode, transactionID);
           // A non-success result, including RETRY_CODE for out-of-order packets, flags the
           // wrapper. A plain timeout, caught below, returns RETRY_CODE without flagging it.
           if (ret != SUCCESS_CODE) {
                dsw.setBToBeClosed(true);
           }
        } catch(SocketTimeoutException e) {
            ret = RETRY_CODE;  // Retry Code
        } catch(Exception _exp) {
            log.error("Exception caught on geo lookup",_exp);
            dsw.setBToBeClosed(true);
            ret = ABORT_CODE;
        }
        return (ret);
    }
    public int queryServer(DataGramSocketWrapper dsw,String queryIP, String dbFeatureCode,String transactionID) throws IOException {
        DatagramSocket datagramSocket =  dsw.getDs();
        response = "";
        String queryString = "<request trans-id=\"" + transactionID + "\" " ;
        queryString += "ip=\"" +  queryIP + "\" " ;
        queryString += "api-id=\"" + Integer.toString(apiID) + "\" " + ">";
        StringTokenizer token = new StringTokenizer(dbFeatureCode,",");
        while (token.hasMoreTokens()) {
            int featureCode = Integer.parseInt(token.nextToken());
                // Only codes 3 through 499 are accepted; the first code outside that range aborts
                // before anything is sent and leaves an error element in response. For "3,7" the
                // request gains <query db="3" /> and <query db="7" />.
                if (featureCode >= 500 || featureCode < 3) {
                    response = "<response trans-id=\"" + transactionID + "\" " ;
                    response += "ip=\"" +  queryIP + "\" " ;
                    response += "error=\"request for feature " + Integer.toString(featureCode) + " is invalid\" />" ;
                    log.error("Bad feature code - returning 0");
                    return (ABORT_CODE);
                } else {
                    queryString += "<query db=\"" + Integer.toString(featureCode) + "\" />";
                }
                
            }
        queryString += "</request>";
        // Encoded with the platform default charset.
        byte[] queryBuf = queryString.getBytes();
        DatagramPacket queryPacket = new DatagramPacket(queryBuf,queryBuf.length,dsw.getAddress(),SERVER_UDP_PORT); // Build the query packet
         datagramSocket.send(queryPacket); // send the packet
        boolean isDone = false;
        int totalPacket = 0;
        int lastTotalPacket = 0;
        int packetNumber = 0;
        int lastPacketNumber = 0;
        while (!isDone) {
            byte responseBuffer[] = new byte[MAX_RESPONSE_SIZE];
            DatagramPacket responsePacket = new DatagramPacket(responseBuffer,responseBuffer.length); // a place to store the response
            datagramSocket.receive(responsePacket);
            byte temp[] = responsePacket.getData();
            String responseString  = new String(temp, 0, responsePacket.getLength());
            // Each datagram starts with a two-digit packet number and a two-digit packet count,
            // and its payload begins at index 4; for example, a datagram starting 0102 is packet 1
            // of 2.
            packetNumber = Integer.parseInt(responseString.substring(0,2)) & 0xFF; // convert to unsigned representation 
            totalPacket = Integer.parseInt(responseString.substring(2,4)) & 0xFF; // convert to unsigned representation
             // lastPacketNumber starts at 0, so the first datagram must be packet 1 and each later
             // one must follow the one before by exactly one; any gap or repeat returns RETRY_CODE
             // with an error element.
             if ((packetNumber - 1) != lastPacketNumber) {
                    response = "<response trans-id=\"" + transactionID + "\" " ;
                    response += "ip=\"" +  queryIP + "\" " ;
                    response += "error=\"packets received out of order\" />" ;
                    log.warn("Bad packets - returning bad error code");
                    return (RETRY_CODE);
              }
            lastPacketNumber = packetNumber;
            response = response + responseString.substring(4);
            // Receiving stops once the packet number equals the count; until then, each receive
            // can throw when the socket's read timeout passes.
            if (packetNumber == totalPacket) {
                isDone = true;
            }
        }
        return (SUCCESS_CODE);

    }

    /* Parses a response string that must be in the TAG="datum" format and places the TAG and datum
     *  together as a key - value pair in a hashtable.
     */
    public int parseResponse() {
        String responseString = response.substring(10);
        String currentToken = "";
        responseTable.clear();
        String[] tokenArray = responseString.split("\" ");
        int arraySize = tokenArray.length;
        for (int i = 0; i < (arraySize - 1); i++) {
            currentToken = tokenArray[i];
            String[] equalToken = currentToken.split("=\"");
            int equalSize = equalToken.length;
            // A piece without exactly one =" separator makes the parse return 0; pairs stored
            // before it stay in the table.
            if( equalSize != 2) {
                return (0);
            }
            String parameter = equalToken[0];
            String value = equalToken[1];
            responseTable.put(parameter,value);
        }   
        return (1);
    }
    /**
     * Parsing runs only after SUCCESS_CODE; a parse failure replaces response with an error
     * element and returns ABORT_CODE without flagging the wrapper.
     */
    public int queryAndParse(DataGramSocketWrapper dsw,String queryIP, String dbFeatureCode,String transactionID) throws IOException {
            int ret = query(dsw,queryIP,dbFeatureCode,transactionID);
            if ((ret == ABORT_CODE) || (ret == RETRY_CODE)) {
                return (ret);
            }
            if (parseResponse() == 0) {
                    response = "<response trans-id=\"" + transactionID + "\" " ;
                    response += "ip=\"" +  queryIP + "\" " ;
                    response += "error=\"error parsing response\" />" ;
                    return (ABORT_CODE);
            }
            return (SUCCESS_CODE);
    }
    /*
     * Methods to manage API's
     */
     public void setApiID(int pAPIID) {
        apiID = pAPIID;
     }
     public int getApiID() {
         return (apiID);
     }
     public String getResponse() {
         return (response);
     }
     public final Enumeration getKeys() {
          return responseTable.keys();
     }
     public String getResponseValue(String key) {
        return responseTable.get(key);
     }
}
