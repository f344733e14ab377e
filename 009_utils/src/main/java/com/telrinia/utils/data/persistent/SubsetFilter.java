/*
 * Accepts file names that match a regex in full; the directory argument is ignored.
 */
package com.telrinia.utils.data.persistent;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

class SubsetFilter implements FilenameFilter {
    private Pattern pattern;
    public SubsetFilter(String regex) {
        pattern = Pattern.compile(regex);
    }

    public boolean accept(File aFile, String name) {
        return pattern.matcher(name).matches();
    }
}
