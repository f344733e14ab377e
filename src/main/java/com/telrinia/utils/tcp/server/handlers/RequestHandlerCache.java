/*
 * Gives one handler instance per query kind, built by the shared factory the first time that kind
 * is requested and reused afterwards.
 */
package com.telrinia.utils.tcp.server.handlers;

import com.telrinia.utils.tcp.server.TCPServerException;
import com.telrinia.utils.tcp.server.domain.QueryId;

import java.util.HashMap;
import java.util.HashSet;

public class RequestHandlerCache {
    HashMap<QueryId, RequestHandler> handlerCache = new HashMap<QueryId, RequestHandler>();
    HashSet<QueryId> notFoundHandlers = new HashSet<QueryId>();

    public RequestHandler get(QueryId id) throws TCPServerException {
        RequestHandler qh = handlerCache.get(id);
        if (qh == null) {
            // Kinds with no configured handler are remembered, so the factory is asked only once
            // and later calls for them return null straight away.
            if (!notFoundHandlers.contains(id)) {
                qh = RequestHandlerFactory.getInstance().constructHandler(id);
                if (qh != null) {
                    handlerCache.put(id, qh);
                } else {
                    notFoundHandlers.add(id);
                }
            }
        }
        return qh;
    }

}
