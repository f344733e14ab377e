/*
 * Base class for serializable query input: subclasses supply the query id, and request values live
 * in a string map.
 */
package com.telrinia.utils.tcp.server.domain;

import java.io.Serializable;
import java.util.HashMap;

public abstract class QueryInputData implements Serializable {

    protected HashMap<String, String> requestMap = null;

	public HashMap<String, String> getRequestMap() {
		return requestMap;
	}

	public void setRequestMap(HashMap<String, String> requestMap) {
		this.requestMap = requestMap;
	}

	public QueryInputData() {
		requestMap = new HashMap<String, String>();
	}

	abstract public QueryId getQueryId();

	/**
	 * Null or empty values are skipped, so they never replace an earlier entry for the same key.
	 */
	public void setValue(String key, String value) {
		if (value != null && !"".equals(value)) {
			this.requestMap.put(key, value);
		}
	}

    public String getValue(String key) {
        return requestMap.get(key);
    }

}
