package com.telrinia.utils.web;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This filter sets the headers of web http responses to request that the browser do caching in a certain way.
 */
public class BrowserCachingPolicyFilter implements Filter {

    protected static Logger log = Logger.getLogger(BrowserCachingPolicyFilter.class);

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        // Non-HTTP requests pass through with no header added.
        if (req instanceof HttpServletRequest && res instanceof HttpServletResponse) {
            HttpServletRequest req2 = (HttpServletRequest) req;
            HttpServletResponse res2 = (HttpServletResponse) res;

            // Get the caching policy from the browser caching rules
            BrowserCachingPolicy.CachingPolicy policy = BrowserCachingPolicy.get().getCacheControlString(req2);

            log.debug("Using [" + policy.getCacheControlString() + "] for " + constructURL(req2));

            // Add in the headers to the response to request the browser to do caching of the specified type
            res2.setHeader("Cache-Control", policy.getCacheControlString());
        }

        // Always continues the chain, whether or not a header was set.
        chain.doFilter(req, res);
    }

    /**
     * Each init parameter has the form "rank:regex" with the policy name as its value. Lower ranks
     * are matched first.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        log.info("init");
        Map<Integer,CachingPolicyEntry> entries = new HashMap<Integer,CachingPolicyEntry>();
        Enumeration<String> e = filterConfig.getInitParameterNames();
        while (e.hasMoreElements()) {
            String paramName = e.nextElement();
            String paramValue = filterConfig.getInitParameter(paramName);

            // Splits at the first colon only, so the regex itself may contain colons.
            int idx = paramName.indexOf(':');
            if (idx < 0) {
                log.warn("regular expression '" + paramName + "' must start with ranking followed by a colon, e.g. '0:'");
                continue;
            }

            // example 0::\Q/global_js/\E.*\Q.js\E
            int rank = parseInteger(paramName.substring(0, idx), 0, "Couldn't parse rank ({0}) as an integer");
            String RE = paramName.substring(idx+1);
            System.out.println("rank: " + rank + " RE: " + RE + " value: " + paramValue);
            BrowserCachingPolicy.CachingPolicy policy = BrowserCachingPolicy.CachingPolicy.lookupByName(paramValue);
            if (policy == null) {
                log.warn("Policy name '" + paramValue + "' not found, reverting to default policy");
                policy = BrowserCachingPolicy.CachingPolicy.DEFAULT;
            }

            // A duplicate rank is only logged; the later parameter replaces the earlier one.
            if (entries.containsKey(rank)) {
                log.error("You have more than one entry with rank=" + rank);                
            }
            CachingPolicyEntry entry = new CachingPolicyEntry(RE, policy);
            // Entries whose regex failed to compile are dropped here.
            if (entry.pattern != null) {
                entries.put(rank, entry);
            }
        }

        // Since the entries are ranked, add them in the correct order to ensure matches happen in the correct order
        for (int i = 0; entries.size() > 0; ++i) {
            CachingPolicyEntry entry = entries.get(i); // this counter would need to be smaller than Integer.MAX_VALUE
            if (entry != null) {
                BrowserCachingPolicy.get().add(entry);
                entries.remove(i);
            }
        }

    }

    public void destroy() {
    }

    /**
     * Parse the specified string as an integer, and if it fails, returns the value of defaultInt, and logs
     * a warning using the specified message template.
     *
     * @return the parsed int, or defaultInt
     */
    public static int parseInteger(String str, int defaultInt, String errorMesgTemplate) {
        int i = defaultInt;
        try {
            i = Integer.parseInt(str);
        } catch (NumberFormatException ex) {
            // The new Throwable puts a stack trace in the log showing where parsing failed.
            log.warn(MessageFormat.format(errorMesgTemplate, str), new Throwable());
        }
        return i;
    }

    public static String constructURL(HttpServletRequest req) {
        StringBuffer URL = req.getRequestURL();
        String query = req.getQueryString();
        if (query != null) {
            URL.append('?').append(query);
        }
        return URL.toString();
    }
}
