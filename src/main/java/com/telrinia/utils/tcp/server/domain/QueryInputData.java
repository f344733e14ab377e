/*
 * Base for request objects sent to the TCP server: subclasses name their query kind through
 * getQueryId, and the parameters travel as a string map that starts empty. REQUEST_FILTER limits
 * which classes a stream may build while reading such a request.
 */
package com.telrinia.utils.tcp.server.domain;

import java.io.ObjectInputFilter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class QueryInputData implements Serializable {
    /**
     * The request data specified as key value pairs.
     */
    protected HashMap<String, String> requestMap = null;

    /**
     * Lets a server's stream read a request and what it holds, and no other class.
     */
    public static final ObjectInputFilter REQUEST_FILTER = info -> {
        Class<?> c = info.serialClass();
        // Calls made only for depth or size checks carry no class; UNDECIDED leaves those to any
        // other filter or to the stream defaults.
        if (c == null) return ObjectInputFilter.Status.UNDECIDED;
        // Enum is listed because reading a QueryId also reads its superclass descriptor, and
        // HashMap's own reading asks about a Map.Entry array sized for its table.
        return QueryInputData.class.isAssignableFrom(c) || c == QueryId.class || c == Enum.class
            || c == HashMap.class || c == Map.Entry[].class || c == String.class ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
    };

    public HashMap<String, String> getRequestMap() {
        return requestMap;
    }

    public void setRequestMap(HashMap<String, String> requestMap) {
        this.requestMap = requestMap;
    }

    public QueryInputData() {
        requestMap = new HashMap<String,String>();
    }

    public abstract QueryId getQueryId();

    public void setValue(String name, String value) {
        requestMap.put(name, value);
    }
    public String getValue(String name) {
        return requestMap.get(name);
    }
}
