package com.telrinia.utils.geo.netacuity.client;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Builds an XML request, sends it in one UDP datagram and joins the numbered reply packets into
 * response. response and responseTable hold only the latest query's data, so one instance serves
 * one query at a time.
 */
public class NaXMLQuery
{
  protected Logger log = Logger.getLogger(NaXMLQuery.class);

  // Define things that are common for all XML calls, constant for a particular query
  private final int SERVER_UDP_PORT = 5400;
  /**
   * Per-datagram receive size in bytes. A longer datagram is cut to this length by
   * DatagramSocket.receive.
   */
  private final int MAX_RESPONSE_SIZE = 1496;
  private int apiID = 0;

  private String response = "";
  private Hashtable<String, String> responseTable;
  private int responsePosition = 0;
  
  /**
   * Return values of query, queryServer and queryAndParse.
   */
  public static int ABORT_CODE = 0;
  public static int SUCCESS_CODE = 1;
  public static int RETRY_CODE = 2;

  public NaXMLQuery()
  {
    responseTable = new Hashtable<String, String>();
  }

  public NaXMLQuery(int pApiID)
  {
    apiID = pApiID;
    responseTable = new Hashtable<String, String>();
  }

  // /////////////////////////////////////////////////////////////////////////
  // public member functions
  // /////////////////////////////////////////////////////////////////////////

  /**
   * Make a lookup to the netacuity server
   * @return
   * ABORT_CODE on error, RETRY_CODE on timeout or out-of-order packets, otherwise SUCCESS_CODE
   */
  public int query(DataGramSocketWrapper dsw, String queryIP, String dbFeatureCode, String transactionID)
  {
    int ret = ABORT_CODE;
    if (dsw == null)
    {
      log.error("No connection available - aborting call");
      return ABORT_CODE;
    }
    try
    {
      // Any result other than success also marks the socket for closing, so it is not reused.
      ret = queryServer(dsw, queryIP, dbFeatureCode, transactionID); // Send query and
      // collect response
      if (ret != SUCCESS_CODE)
        dsw.setBToBeClosed(true); // Database problem disable socket
    }
    catch (SocketTimeoutException e)
    {
      // Connection problem abort and disable socket.
      log.error("Socket Timeout. Disabling socket");
      // A reply that arrives late could otherwise be read by the next query on this socket.
      dsw.setBToBeClosed(true);
      ret = RETRY_CODE;
    }
    catch (Exception _exp)
    {
      // Internal socket or output stream problem disable socket and abort.
      log.error("Exception caught on geo lookup", _exp);
      dsw.setBToBeClosed(true);
      ret = ABORT_CODE;
    }
    return ret;
  }

  /**
   * Make a lookup to the netacuity server on a connection of the pool
   * @return
   * ABORT_CODE on error or when no connection is available, RETRY_CODE on timeout or out-of-order packets, otherwise SUCCESS_CODE
   */
  public int query(String queryIP, String dbFeatureCode, String transactionID)
  {
    // The pool may hand out null, which query turns into ABORT_CODE.
    DataGramSocketWrapper dsw = DatagramSocketConnectionPool.getInstance().getConnection();
    try
    {
      return query(dsw, queryIP, dbFeatureCode, transactionID);
    }
    finally
    {
      // Runs on every exit, so the connection always goes back to the pool.
      if (dsw != null)
        DatagramSocketConnectionPool.getInstance().freeConnection(dsw);
    }
  }

  /**
   * Send the request and receive the raw response into the response field.
   * @return
   * SUCCESS_CODE on success, otherwise ABORT_CODE or RETRY_CODE with the
   * response set to an XML string containing an appropriate error message.
   */
  public int queryServer(DataGramSocketWrapper dsw, String queryIP, String dbFeatureCode, String transactionID) throws IOException
  {
    // Define things that depend on this particular query
    DatagramSocket datagramSocket = dsw.getDs();
    // Cleared first so an early return never leaves the previous query's text behind.
    response = "";

    String queryString = "<request " + "trans-id=\"" + transactionID + "\" " + "ip=\"" + queryIP + "\" " + "api-id=\"" + Integer.toString(apiID) + "\" >";

    // dbFeatureCode is comma separated, e.g. "3,20". A non-numeric token makes parseInt throw,
    // which query turns into ABORT_CODE. An empty string sends a request with no query elements.
    StringTokenizer token = new StringTokenizer(dbFeatureCode, ",");
    while (token.hasMoreTokens())
    {
      // Only codes 3 to 499 are accepted. One bad code aborts the whole call before anything is
      // sent.
      int featureCode = Integer.parseInt(token.nextToken()); // Get the feature code
      // Reject feature codes outside the valid range
      if (featureCode >= 500 || featureCode < 3)
      {
        response = "<response " + "trans-id=\"" + transactionID + "\" " + "ip=\"" + queryIP + "\" " + "error=\"request for " + "feature " + Integer.toString(featureCode) + " is invalid\" />";
        log.error("Bad feature code - returning 0");
        return ABORT_CODE;
      }

      queryString += "<query db=\"" + Integer.toString(featureCode) + "\" />"; // Add a request for
      // each feature
    }
    queryString += "</request>"; // Finish off the message

    // Send the request
    byte[] queryBuf = queryString.getBytes();
    // getBytes uses the platform default charset.
    DatagramPacket queryPacket = new DatagramPacket(queryBuf, queryBuf.length, dsw.getAddress(), SERVER_UDP_PORT);
    datagramSocket.send(queryPacket);

    // Loop for packet receipt
    boolean isDone = false;
    int totalPacket = 0;
    int lastTotalPacket = 0;
    int packetNumber = 0;
    // Starting at 0 means the first packet must be numbered 1.
    int lastPacketNumber = 0;

    while (!isDone)
    {

      // Receive the response
      byte responseBuffer[] = new byte[MAX_RESPONSE_SIZE];
      DatagramPacket responsePacket = new DatagramPacket(responseBuffer, responseBuffer.length);
      // Blocks until a datagram arrives or the socket timeout fires, and query reports a timeout
      // as RETRY_CODE.
      datagramSocket.receive(responsePacket);
      byte temp[] = responsePacket.getData();
      int dataLength = responsePacket.getLength();

      // Convert response to a string and parse non-xml data
      String responseString;
      // The final byte of each datagram is left out of the text.
      responseString = new String(temp, 0, dataLength - 1);
      // The first four characters are a header: two digits of packet number, then two of packet
      // total. "0102" means packet 1 of 2.
      packetNumber = Integer.parseInt(responseString.substring(0, 2)) & 0xFF;
      totalPacket = Integer.parseInt(responseString.substring(2, 4)) & 0xFF;

      // If the connection was aborted in the middle of a request, there may be
      // packets waiting that should not be applied to the new connection.
      // Packet ids are used to detect such 'old' packets.
      if (packetNumber - 1 != lastPacketNumber)
      {
        // Packets must come as 1, 2, 3 and so on. A gap or a repeat ends the call with RETRY_CODE,
        // and query then marks the socket for closing.
        response = "<response " + "trans-id=\"" + transactionID + "\" " + "ip=\"" 
                  + queryIP + "\" " + "error=\"packets received out of order\" />";
        log.warn("Bad packets - returning bad error code");
        return RETRY_CODE;
      }
      lastPacketNumber = packetNumber;

      // Append the payload that follows the 4-character packet header
      response += responseString.substring(4);

      // Only the last packet completes a response. Its trans-id must match, or the text is dropped
      // and the loop waits for another reply.
      if (packetNumber == totalPacket)
      {
        // Ensure that this response corresponds to the correct transaction.
        if (response.indexOf("trans-id=\"" + transactionID + "\"") == -1)
        {
          log.error("Response received for invalid transacton ID (" + transactionID + "). Received: " + response);
          // Reset for next response
          response = "";
          // After this reset the next reply must again start at packet 1.
          packetNumber = 0;
          lastPacketNumber = 0;
        }
        else
        {
          // Parsing is left to parseResponse
          isDone = true;
        }
      }
    }
    return SUCCESS_CODE;
  }
  
  /**
   * Fills responseTable from the attributes of response and returns 1, or 0 on a malformed
   * attribute. The table is cleared first, so a failed parse can leave only some pairs in it.
   */
  public int parseResponse()
  {
    // Skips the 10 characters of "<response ".
    String responseString = response.substring(10);
    String currentToken = "";
    responseTable.clear();
  
    // Split response into tokens.
    String[] tokenArray = responseString.split("\" ");
  
    int arraySize = tokenArray.length;
    // 'a="1" b="2" />' splits into a="1, b="2 and />. The last piece is the closing tag, so it is
    // not parsed. A repeated name keeps its last value.
    for (int i = 0; i < arraySize - 1; i++)
    {
      currentToken = tokenArray[i];

      // Split token int parameter and value.
      String[] equalToken = currentToken.split("=\"");
      int equalSize = equalToken.length;

      if (equalSize != 2)
      {
        log.error("Error parsing response : " + response);
        return 0;
      }
      String parameter = equalToken[0];
      String value = equalToken[1];

      // Insert paramter name and value into hash table.
      responseTable.put(parameter, value);
    }
  
    return 1;
  }
  
  /**
   * Returns SUCCESS_CODE only when both the query and the parse succeed. On a parse failure,
   * response is replaced by an error element.
   */
  public int queryAndParse(DataGramSocketWrapper dsw, String queryIP, String dbFeatureCode, String transactionID)
  {
    try
    {
      int ret = query(dsw, queryIP, dbFeatureCode, transactionID);
      if ((ret == ABORT_CODE) || (ret == RETRY_CODE))
        return ret;
      
      if (parseResponse() == 0)
      { // Error parsing response.
        response = "<response " + "trans-id=\"" + transactionID + "\" " + "ip=\"" + queryIP + "\" " + "error=\"error parsing response\" />";
        return ABORT_CODE;
      }
      return SUCCESS_CODE;
    }
    catch (Throwable t)
    {
      log.error("Generic unexpected exception:", t);
      // Any unexpected throwable, for example from a response shorter than its header, marks the
      // socket and asks for a retry.
      if (dsw != null)
        dsw.setBToBeClosed(true);
     
      return RETRY_CODE;
    }
  }
  
  public int queryAndParse(String queryIP, String dbFeatureCode, String transactionID)
  {
    DataGramSocketWrapper dsw = DatagramSocketConnectionPool.getInstance().getConnection();
    try
    {
      return queryAndParse(dsw, queryIP, dbFeatureCode, transactionID);
    }
    finally
    {
      if (dsw != null)
        DatagramSocketConnectionPool.getInstance().freeConnection(dsw);
    }
  }

  /**
   * Used by the next request that is built.
   */
  public void setApiID(int pAPIID)
  {
    apiID = pAPIID;
  }

  public int getApiID()
  {
    return apiID;
  }

  public String getResponse()
  {
    return response;
  }

  public final Enumeration getKeys()
  {
    return responseTable.keys();
  }

  public String getResponseValue(String key)
  {
    return responseTable.get(key);
  }

}
