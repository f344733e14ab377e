package com.telrinia.utils.data.persistent;

import java.io.IOException;
import java.net.URI;

// Wrapper class for the Local File or Distributed File (Hadoop) file
public interface IFile {

    String getName();

    /**
     * Returns the file system path
     * @return the file system path, if this file  created from a URI, this just returns uri.getPath()
     */
    public String getPath();

    public String getParentPath();
    public String getAbsolutePath();
    public String getCanonicalPath() throws IOException;
    public boolean isDirectory();
    public boolean isFile();
    public boolean delete() throws IOException;
    public boolean mkdir();

    boolean mkdirs();

    /**
     * SetFile is built from this URI, and FileManager routes plain paths by their "hdfs" prefix.
     */
    URI toURI();
    public boolean exists();
    public long lastModified();
	public boolean renameTo(IFile dest);
}
