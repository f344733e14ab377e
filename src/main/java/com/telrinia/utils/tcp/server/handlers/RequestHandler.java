/*
 * Contract for request handlers: answer a query by returning a new response or by filling one
 * passed in, and list the query kinds served.
 */
package com.telrinia.utils.tcp.server.handlers;

import com.telrinia.utils.tcp.server.domain.QueryId;
import com.telrinia.utils.tcp.server.domain.QueryInputData;
import com.telrinia.utils.tcp.server.domain.QueryResponseData;

public interface RequestHandler {
    public QueryResponseData query(QueryInputData queryInputData) throws InvalidRequestException;

    public void query(QueryInputData queryInputData, QueryResponseData queryResponseData) throws InvalidRequestException;

    public QueryId[] getSupportedIds();
}
