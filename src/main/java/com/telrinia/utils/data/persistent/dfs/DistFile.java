/*
 * Represents a distributed file path as an IFile by extending Hadoop's Path. Each query goes
 * through the DFSManager singleton's file system, so DFSManager.init must have run first. Most
 * IOExceptions are turned into false or -1, but delete and getCanonicalPath pass them on to the
 * caller.
 */
package com.telrinia.utils.data.persistent.dfs;

import com.telrinia.utils.data.persistent.IFile;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

public class DistFile extends Path implements IFile {
	/**
	 * Constructs a DFS file object from the specified path name.
	 * 
	 * @param pathString
	 *            A pathname in the format scheme://host/path/to/file
	 */
	public DistFile(String pathString) {
		super(pathString);
	}

	public DistFile(DistFile parent, String child) {
		super(parent, child);
	}
	
	public DistFile(FileStatus fstatus) {
		// Keeps the full URI string of the status path, including scheme and authority.
		super(fstatus.getPath().toUri().toString());
	}

	// ////////////////////////IFile Implementations//////////////////////////////

	public boolean delete() throws IOException {
		return DFSManager.getInstance().getFileSystem().delete(this, true);
	}

	/**
	 * The absolute, canonical and plain path getters all return the same URI string, and no
	 * resolution is done.
	 */
	public String getAbsolutePath() {
		URI uri = super.toUri();
		return uri.toString();
	}

	public String getCanonicalPath() throws IOException {
		URI uri = super.toUri();
		return uri.toString();
	}

	public String getPath() {
		URI uri = super.toUri();
		return uri.toString();
	}

	public boolean isDirectory() {
		boolean isDir = false;
		try {
			FileStatus fs = DFSManager.getInstance().getFileSystem()
					.getFileStatus(this);
			isDir = fs.isDir();
		} catch (IOException e) {
			isDir = false;
		}
		return isDir;
	}

	public boolean isFile() {
		boolean isFile = false;
		try {
			isFile = DFSManager.getInstance().getFileSystem().isFile(this);
		} catch (IOException e) {
			isFile = false;
		}
		return isFile;
	}

	public boolean mkdir() {
		boolean bResult = false;
		try {
			// Behaves the same as mkdirs, so any missing parent directories are created too.
			bResult = DFSManager.getInstance().getFileSystem().mkdirs(this);
		} catch (IOException e) {
			bResult = false;
		}
		return bResult;
	}

	public boolean mkdirs() {
		boolean bResult = false;
		try {
			bResult = DFSManager.getInstance().getFileSystem().mkdirs(this);
		} catch (IOException e) {
			bResult = false;
		}
		return bResult;
	}

	public URI toURI() {
		return super.toUri();
	}

	public boolean exists() {
		boolean bExists = false;
		try {
			bExists = DFSManager.getInstance().getFileSystem().exists(this);
		} catch (IOException e) {
			bExists = false;
		}
		return bExists;
	}

	public long lastModified() {
		long lastModified = 0;
		try {
			FileStatus fs = DFSManager.getInstance().getFileSystem()
					.getFileStatus(this);
			lastModified = fs.getModificationTime();
		} catch (IOException e) {
			// Returns -1 on failure; otherwise the value is the file system's modification time.
			lastModified = -1;
		}
		return lastModified;
	}

	@Override
	public String getParentPath() {
		return getParent().toUri().toString();
	}

	@Override
	public boolean renameTo(IFile file) {
		try{
			// The target must be a DistFile, and any rename error is reported as false.
			DistFile newFile = (DistFile)file;
			return DFSManager.getInstance().getFileSystem().rename(this, newFile);
		} catch (IOException e){
			return false;
		}
	}
}
