/*
 * Pairs a compiled URL pattern with a caching policy and an active flag for BrowserCachingPolicy,
 * which reads these fields directly. A pattern that fails to compile is kept as text with a broken
 * flag instead of throwing.
 */
package com.telrinia.utils.web;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CachingPolicyEntry {
    private static final Logger log = Logger.getLogger(CachingPolicyEntry.class);
    Pattern pattern;
    BrowserCachingPolicy.CachingPolicy policy;
    boolean active = true;
    boolean patternBroken = false;
    String theBrokenPattern;

    public CachingPolicyEntry(String RE, BrowserCachingPolicy.CachingPolicy pol) {
        setPatternStr(RE);
        policy = pol;
    }

    public String getPatternStr() {
        // A broken pattern reads back as an empty string; its text is kept in theBrokenPattern.
        return pattern != null ? pattern.pattern() : "";
    }

    public void setPatternStr(String patternStr) {
        try {
            this.pattern = Pattern.compile(patternStr);
        } catch (Exception ex) {
            log.error("failed to compile pattern", ex);
            patternBroken = true;
            theBrokenPattern = patternStr;
            pattern = null;
        }
    }

    public BrowserCachingPolicy.CachingPolicy getCachingPolicy() {
        return policy;
    }

    public void setCachingPolicy(BrowserCachingPolicy.CachingPolicy pol) {
        this.policy = pol;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isPatternBroken() {
        return patternBroken;
    }

    public void setPatternBroken(boolean patternBroken) {
        this.patternBroken = patternBroken;
    }

    public String getTheBrokenPattern() {
        return theBrokenPattern;
    }

    public void setTheBrokenPattern(String theBrokenPattern) {
        this.theBrokenPattern = theBrokenPattern;
    }
}
