/*
 * Maps the IFile abstraction onto java.io.File through one lazily created shared instance. Every
 * operation casts its IFile argument to File or LocalFile, so callers must pass LocalFile objects.
 * Single files are created, opened for reading or writing, or deleted recursively. Non-recursive
 * listings come straight from File.listFiles. Recursive listings first validate the starting
 * directory and then walk the tree, and only the pattern variant sorts its result.
 */
package com.telrinia.utils.data.persistent.fs;

import com.telrinia.utils.data.persistent.IFile;
import com.telrinia.utils.data.persistent.IFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements functionality of IFileManager for local files.
 */
public class LocalFileManager implements IFileManager {
	
	private static LocalFileManager instance = null;
	
	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static LocalFileManager getInstance() {
		if (instance == null) {
			instance = new LocalFileManager();
		}
		return instance;
	}
	
	/**
	 * The properties are ignored, and no setup is needed before the other methods are used.
	 */
	public void init(Properties props) {
	}

	public IFile createFile(String path) {
		return new LocalFile(path);
	}
	public IFile createFile(URI path) {
		return new LocalFile(path);
	}
	public IFile createFile(IFile f, String name) {
		return new LocalFile((File)f, name);
	}

	public void deleteDir(IFile file)	{
		if (file.isDirectory())	{
			deleteFileDir((File)file);
		}
		else {
			File f = (File)file;
			f.delete();
		}
	}
	/**
	 * The walk is depth-first, so a directory's children are deleted before the directory itself,
	 * because File.delete does not remove a non-empty directory.
	 */
	private void deleteFileDir(File file) {
		if (file.isDirectory()) {
			//delete the directory contents first
			for(File f : file.listFiles()) {
				deleteFileDir(f);
			}
		}
		file.delete();  
	}
	
	public InputStream getInputStream(IFile f) throws IOException {
		File file = (File)f;
		return new FileInputStream(file);
	}

	/**
	 * Only streams from getInputStream work here, since the cast needs a FileInputStream. The
	 * channel position is an absolute byte offset from the start of the file.
	 */
	public void seek(InputStream in, int position) throws IOException {
		((FileInputStream)in).getChannel().position(position);
	}

	public OutputStream getOutputStream(IFile f) throws IOException {
		String localPath = f.getPath();
		if (localPath.startsWith("file:")) {
			// The scheme prefix is stripped so that File gets a plain path: "file:/tmp/a" has ':'
			// at index 4, so the substring from index 5 gives "/tmp/a".
			localPath = localPath.substring(localPath.indexOf(':')+1, localPath.length());
		}
		File file = new File(localPath);
		return new FileOutputStream(file);
	}
	
	/**
	 * Lists the files in the directory pointed to by the given IFile.
	 * @param f - the IFile which represents a directory.
	 * @return the list of IFile objects for files in the directory.
	 */
	public IFile[] listFiles(IFile f) throws IOException  {
		return listFiles(f, false);
	}
	/**
	 * The recursive result holds directories as well as files, in walk order and unsorted. The
	 * non-recursive result holds only the immediate children.
	 */
	public IFile[] listFiles(IFile f, boolean bRecursive) throws IOException  {
		LocalFile file = (LocalFile)f;
		File[] res = null;

		if (bRecursive == true) {
			List<File> resList = getFileListing(file);
			res = resList.toArray(new File[]{});
		}
		else {
			res = file.listFiles();
		}
		IFile[] ifileList = new LocalFile[res.length];
		for (int i = 0; i < res.length; i++) {
			ifileList[i] = new LocalFile(res[i].getParentFile(), res[i].getName());
		}
		return ifileList;
	}
	private LocalFile createLocalFile(File f) {
		return new LocalFile(f.getAbsolutePath());
	}

	public IFile createIFile(File file) {
		return new LocalFile(file.getAbsolutePath());
	}

	public IFile[] listFiles(IFile f, Pattern pattern) throws IOException {
		return listFiles(f, pattern, false);
	}

	/**
	 * Without recursion the filter is applied to every child name, directories included. With
	 * recursion every directory is descended but only regular files that match are returned,
	 * sorted by path.
	 */
	public IFile[] listFiles(IFile f,Pattern pattern, boolean recursive) throws IOException {
		LocalFile file = (LocalFile)f;
		FilenameFilter filter = new LocalFileFilter(pattern);
		File[] res = null;
		if (recursive == false) {
			res = file.listFiles(filter);
		}
		else {
			List<File> resList = getFileListing(file, filter);
			res = resList.toArray(new File[]{});
		}
	IFile[] ifileList = new LocalFile[res.length];
		for (int i = 0; i < res.length; i++) {
			ifileList[i] = createLocalFile(res[i]);
		}
		return ifileList;
	}
	
	private class LocalFileFilter implements FilenameFilter {
		Pattern pattern = null;
		LocalFileFilter(Pattern p) {
			pattern = p;
		}
		
        public boolean accept(File file, String s) {
			Matcher m = pattern.matcher(s);
			// matches() needs the whole name to fit the pattern: "a.*" accepts "abc", but "b" does
			// not.
			return m.matches();
        }
    }
	
	private List<File> getFileListing( LocalFile aStartingDir ) throws FileNotFoundException {
		validateDirectory(aStartingDir);
		return getFileListingNoSort(aStartingDir);
	}

	private List<File> getFileListing( LocalFile aStartingDir, FilenameFilter filter ) throws FileNotFoundException {
		validateDirectory(aStartingDir);
		List<File> result = getFileListingNoSort(aStartingDir, filter);
		// File compares by pathname, so entries come out in lexicographic path order.
		Collections.sort(result);
		return result;
	}

	private List<File>getFileListingNoSort(File aStartingDir) throws FileNotFoundException {
		List<File> result = new ArrayList<File>();
		File[] filesAndDirs = aStartingDir.listFiles();
		List<File> filesDirs = Arrays.asList(filesAndDirs);
		for(File file : filesDirs) {
	    	result.add(file); //always add, even if directory
	        // Anything that is not a regular file is treated as a directory and descended into.
	        if ( ! file.isFile() ) {
	          //must be a directory
	          //recursive call!
	        	List<File> deeperList = getFileListingNoSort(file);
	        	result.addAll(deeperList);
	        }
		}
		return result;
	}

	private List<File>getFileListingNoSort(File aStartingDir, FilenameFilter filter) throws FileNotFoundException {
		List<File> result = new ArrayList<File>();
		File[] filesAndDirs = aStartingDir.listFiles();
		List<File> filesDirs = Arrays.asList(filesAndDirs);
		for(File file : filesDirs) {
			if ( ! file.isFile() ) {
				//recursive call!
			    List<File> deeperList = getFileListingNoSort(file, filter);
			    result.addAll(deeperList);
			}
			else {
				if (filter.accept(file.getParentFile(), file.getName())) {
					result.add(file);
				}
			}
		}
		return result;
	}

	/**
	 * Only the starting directory is checked. A null argument, a non-directory or an unreadable
	 * directory raises IllegalArgumentException, while a path that does not exist raises
	 * FileNotFoundException.
	 */
	private static void validateDirectory (File aDirectory) throws FileNotFoundException {
		if (aDirectory == null) {
			throw new IllegalArgumentException("Directory should not be null.");
		}
		if (!aDirectory.exists()) {
			throw new FileNotFoundException("Directory does not exist: " + aDirectory);
		}
		if (!aDirectory.isDirectory()) {
			throw new IllegalArgumentException("Is not a directory: " + aDirectory);
		}
		if (!aDirectory.canRead()) {
			throw new IllegalArgumentException("Directory cannot be read: " + aDirectory);
		}
	}
	
}
