package com.telrinia.utils.tcp.server.domain;

import java.io.Serializable;
import java.util.HashMap;

public abstract class QueryInputData implements Serializable {
    /**
     * The request data specified as key value pairs.
     */
    protected HashMap<String, String> requestMap = null;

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
