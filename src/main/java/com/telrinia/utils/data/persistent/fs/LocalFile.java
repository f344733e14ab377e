package com.telrinia.utils.data.persistent.fs;

import com.telrinia.utils.data.persistent.IFile;

import java.io.File;
import java.net.URI;

/**
 * The implementation of an IFIle object for a file residing on the local file system.
 * Simply extends the File class and implements IFile interface.
 * 
 */
public class LocalFile extends File implements IFile {
	
	/**
	 * Creates a local file from the given path name.
	 * @param path - the path name of the file.
	 */
	public LocalFile(String path) {
		super(path);
	}
	public LocalFile(File f, String name) {
		super(f, name);
	}
	public LocalFile(URI uri) {
		super(uri);
	}
	
	/**
	 * Returns the parent as a file: URI string, not a plain path. The absolute form gives a
	 * relative path a parent too.
	 */
	public String getParentPath() {
		File parent = getAbsoluteFile().getParentFile();
		return parent.toURI().toString();
	}
	
	public boolean renameTo(IFile newFile) {
		// newFile must be a File, such as a LocalFile, or the cast fails.
		return renameTo((File)newFile);
	}
	
}
