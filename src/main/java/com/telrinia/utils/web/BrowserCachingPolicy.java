/*
 * Decides which Cache-Control value a web response gets by walking an ordered list of URL
 * patterns. CachingPolicy pairs a display name with a Cache-Control string and registers every
 * instance by name, so configuration text can be turned back into a policy. The single shared
 * instance holds the entries: the first active entry whose pattern matches the full request URL
 * wins, and otherwise the never-cache default is returned. Entries can be added, cleared and
 * reordered, and their order is the only priority.
 */
package com.telrinia.utils.web;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * This singleton class holds the ordered list of entries that map request URLs to browser caching policies.
 */
public class BrowserCachingPolicy {

    private static Logger log = Logger.getLogger(BrowserCachingPolicy.class);

    /**
     * You can create your own caching policies.
     * They should be short blocks of Cache-Control text.
     * Examples:
     * no-cache
     * no-store
     * max-age=<seconds>
     * max-stale[=<seconds>]
     * min-fresh=<seconds>
     * no-transform
     * only-if-cached
     * cache-extension
     */
    public static class CachingPolicy {
        String _name;
        String _cacheControlString;

        /**
         * Declared before the constants below so that it already exists when their constructors
         * register them; a LinkedHashMap keeps registration order.
         */
        private static Map<String, CachingPolicy> allInstances = new LinkedHashMap<String, CachingPolicy>();

        private static final int HOUR=3600;
        private static final int DAY=24 * HOUR;
        private static final int WEEK=7 * DAY;
        private static final int MONTH=30 * DAY;
        private static final int YEAR=365 * DAY;

        public static final CachingPolicy NEVER_CACHE = new CachingPolicy("Never cache", "no-cache");
        public static final CachingPolicy CACHE_30SECS = new CachingPolicy("Cache for 30 seconds", "max-age=30");
        public static final CachingPolicy CACHE_1HOUR = new CachingPolicy("Cache for 1 hour", "max-age=" + HOUR);
        public static final CachingPolicy CACHE_2HOURS = new CachingPolicy("Cache for 2 hours", "max-age=" + HOUR*2);
        public static final CachingPolicy CACHE_1DAY = new CachingPolicy("Cache for 1 day", "max-age=" + DAY);
        public static final CachingPolicy CACHE_1WEEK = new CachingPolicy("Cache for 1 week", "max-age=" + WEEK);
        public static final CachingPolicy CACHE_1MONTH = new CachingPolicy("Cache for 1 month", "max-age=" + MONTH);
        public static final CachingPolicy CACHE_1YEAR = new CachingPolicy("Cache for 1 year", "max-age=" + YEAR);
        /**
         * YEAR * 30 is 946,080,000 seconds, which still fits in an int.
         */
        public static final CachingPolicy CACHE_GOOGLE_STYLE = new CachingPolicy("Cache until 2034", "max-age=" + YEAR * 30);
        public static final CachingPolicy DEFAULT = NEVER_CACHE;

        /**
         *
         * @param name something like "never cache"
         * @param cacheControlString something like "no-cache"
         */
        public CachingPolicy(String name, String cacheControlString) {
            _name = name;
            _cacheControlString = cacheControlString;
            // Registration is keyed by name, so a second policy with the same name replaces the
            // first in lookups.
            allInstances.put(name, this);
        }

        @Override
        public int hashCode() {
            int hc1 = _name != null ? _name.hashCode() : 0;
            int hc2 = _name != null ? _name.hashCode() : 0;
            return hc1 ^ hc2;
        }

        /**
         * When both sides have null names only the strings are compared, and when both have null
         * strings only the names are compared.
         */
        public boolean equals(CachingPolicy that) {
            if (this._name == null && that._name == null &&
                this._cacheControlString == null && that._cacheControlString == null) {
                return true;
            }
            if (this._name == null && that._name == null) {
                return this._cacheControlString.equals(that._cacheControlString);
            }
            if (this._cacheControlString == null && that._cacheControlString == null) {
                return this._name.equals(that._name);
            }
            return _cacheControlString.equals(that._cacheControlString) && _name.equals(that._name);
        }

        public String getCacheControlString() {
            return _cacheControlString;
        }

        public static CachingPolicy lookupByName(String name) {
            // Names must match exactly; an unknown name gives null.
            return allInstances.get(name);
        }

        public String toString() {
            return _name != null ? _name : _cacheControlString;
        }
    }

    //-----------------------------------------------------------------------------

    private static BrowserCachingPolicy _instance = new BrowserCachingPolicy();
    public static BrowserCachingPolicy get() {
        return _instance;
    }

    /**
     * Position in this list is the matching priority; the servlet filter adds entries in ascending
     * rank order.
     */
    private List<CachingPolicyEntry> _entries = new ArrayList<CachingPolicyEntry>();

    public List<CachingPolicyEntry> getEntries() {
        return _entries;
    }

    public void moveUp(CachingPolicyEntry entry) {
        int idx = _entries.indexOf(entry);
        // Index 0 (already first) and -1 (not in the list) both leave the list unchanged and log
        // an error.
        if (idx > 0) {
            swap(_entries, idx - 1, idx);
        } else {
            log.error("Couldn't find entry " + entry);
        }
    }

    public void moveDown(CachingPolicyEntry entry) {
        int idx = _entries.indexOf(entry);
        // The last entry, and an entry not in the list, are left where they are.
        if (idx >= 0 && idx < _entries.size() - 1) {
            swap(_entries, idx, idx + 1);
        } else {
            log.error("Couldn't find entry " + entry);
        }
    }

    private void swap(List list, int indexA, int indexB) {
        Object tmp = list.get(indexA);
        list.set(indexA, list.get(indexB));
        list.set(indexB, tmp);
    }

    public void clear() {
        _entries.clear();
    }

    public void add(CachingPolicyEntry entry) {
        log.debug("adding entry " + entry.getPatternStr() + " " + entry.getCachingPolicy());
        _entries.add(entry);
    }

    public CachingPolicy getCacheControlString(HttpServletRequest req) {
        String URL = BrowserCachingPolicyFilter.constructURL(req);
        for (Iterator<CachingPolicyEntry> itr = _entries.iterator(); itr.hasNext();) {
            CachingPolicyEntry entry = itr.next();
            // Inactive entries keep their place in the list but are passed over.
            if (entry.active) {
                Pattern p = entry.pattern;
                CachingPolicy policy = entry.policy;
                Matcher m = p.matcher(URL);
                if (m.matches()) {
                    log.debug(URL + " matched " + p.pattern());
                    return policy;
                }
            }
        }
        // If we get to this point, we didn't match anything
        log.debug(URL + " did not match anything, so returning " + CachingPolicy.DEFAULT);
        return CachingPolicy.DEFAULT;
    }
}
