/*
 * Turns a comma-separated list of class names into a map from query kind to handler class, and
 * builds new handler instances from that map. The shared instance reads TcpServer.queryHandlers on
 * first use unless init was called earlier with another list; init replaces any existing instance.
 * RequestHandlerCache calls constructHandler once per kind and keeps the result.
 */
package com.telrinia.utils.tcp.server.handlers;

import com.telrinia.utils.tcp.server.TCPServerException;
import com.telrinia.utils.tcp.server.TcpServer;
import com.telrinia.utils.tcp.server.domain.QueryId;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class RequestHandlerFactory {
    private static Logger log = Logger.getLogger(RequestHandlerFactory.class);
    private static RequestHandlerFactory instance = null;

    public static RequestHandlerFactory getInstance() throws TCPServerException {
        // Double-checked locking: the lock is taken only while no instance exists, and the second
        // test stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized(RequestHandlerFactory.class) {
                if (instance == null) {
                    instance = new RequestHandlerFactory();
                }
            }
        }
        return instance;
    }


    private RequestHandlerFactory() throws TCPServerException {
        readConfig(TcpServer.queryHandlers);
    }

    private RequestHandlerFactory(String queryHandlers) throws TCPServerException{
    	readConfig(queryHandlers);
    }
    
    public static void init(String queryHandlers) throws TCPServerException{
    	instance = new RequestHandlerFactory(queryHandlers);
    }

    @SuppressWarnings("unchecked")
	private void readConfig(String queryHandlers) throws TCPServerException {
        if (queryHandlers != null && queryHandlers.length() > 0) {
            StringTokenizer tokenizer = new StringTokenizer(queryHandlers, ",");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                try {
                    Class c = Class.forName(token);
                    // getInterfaces returns only the interfaces the class declares itself, so a
                    // class that gets RequestHandler through a superclass or another interface is
                    // skipped.
                    Class[] interfaces = c.getInterfaces();
                    if (interfaces != null) {
                        for(int i=0; i< interfaces.length;i++) {
                            if (interfaces[i] == RequestHandler.class) {
                                RequestHandler qh = null;
                                try {
                                    // A throwaway instance is made only to ask which kinds it
                                    // supports; newInstance needs an accessible no-argument
                                    // constructor.
                                    qh = (RequestHandler)c.newInstance();
                                } catch (InstantiationException e) {
                                    log.error("These should be caught at development Time. Fix before releasing.", e);
                                    throw new TCPServerException("No Query handler Config found.");
                                } catch (IllegalAccessException e) {
                                    log.error("These should be caught at development Time. Fix before releasing.", e);
                                    throw new TCPServerException("No Query handler Config found.");
                                }
                                QueryId[] supportedIds = qh.getSupportedIds();
                                for (QueryId id : supportedIds) {
                                    // The first listed class claims a kind: with "A,B" where both
                                    // support LISTINGS, A keeps it.
                                    if (handlerMap.get(id) == null) {
                                        handlerMap.put(id,c);
                                    }
                                }
                            }
                        }
                    }
                } catch (ClassNotFoundException e) {
                    // A missing class is logged and skipped, while a class that cannot be
                    // instantiated stops the whole read.
                    log.error("Suggested Class " + token + " not found.");
                }
            }
            // Fails when nothing in the list registered a kind, including when every listed name
            // was missing.
            if (handlerMap.size() == 0) {
                log.error("No Query handlers found.");
                throw new TCPServerException("No Query handlers found.");
            }
        } else {
            log.error("No Query handler Config found.");
            throw new TCPServerException("No Query handler Config found.");
        }
    }

    /**
     * Field initializers run before the constructor body, so this map already exists when
     * readConfig fills it, even though it is declared below.
     */
    private HashMap<QueryId, Class> handlerMap = new  HashMap<QueryId, Class>();

    protected RequestHandler constructHandler(QueryId id) {
        Class c = handlerMap.get(id);
        if (c != null) {
            try {
                // Each call gives a fresh instance; an unknown kind or a failed construction gives
                // null.
                return (RequestHandler) c.newInstance();
            } catch (InstantiationException e) {
                log.error("These should be caught at development Time. Fix before releasing.", e);
            } catch (IllegalAccessException e) {
                log.error("These should be caught at development Time. Fix before releasing.", e);
            }
        }
        return null;
    }
}
