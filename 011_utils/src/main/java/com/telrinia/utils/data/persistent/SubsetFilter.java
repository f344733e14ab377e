package com.telrinia.utils.data.persistent;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Filter to retrieve the list of subset files
 */
class SubsetFilter implements FilenameFilter {


    private Pattern pattern;

    /**
     * Creates the subset filter
     */
    public SubsetFilter(String regex) {
        pattern = Pattern.compile(regex);
    }

    /**
     * Returns true if the name pattern matches  the subset
     */
    public boolean accept(File aFile, String name) {
        // matches() needs the whole name to match, so "s\\d+" accepts "s12" but not "s12.i".
        return pattern.matcher(name).matches();
    }


}
