/*
 * Exposes a Hadoop FileSystem through the IFileManager interface, so callers can create, list,
 * read, write and delete distributed files as IFile objects. One shared instance comes from
 * getInstance, and init must run before any file operation, because the file system stays null
 * until then. DistFile reaches the same file system back through getInstance().getFileSystem(), so
 * both classes share this single configured connection. The listing methods turn each FileStatus
 * into a DistFile, and the recursive variants walk the tree depth-first.
 */
package com.telrinia.utils.data.persistent.dfs;

import com.telrinia.utils.data.persistent.IFile;
import com.telrinia.utils.data.persistent.IFileManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

public class DFSManager implements IFileManager{
	private static DFSManager instance = null;
	private FileSystem hdfs = null;
	private Properties properties = null;
	
	/**
	 * Creates the instance lazily on the first call, and every later call returns that same
	 * object, which has no file system until init has run.
	 */
	public static DFSManager getInstance(){
		if (instance == null){
			instance = new DFSManager();
		}
		return instance;
	}
	
	protected DFSManager(){
		
	}
	
	public void init(Properties properties){
		try{
			Configuration hdConf = new Configuration();
			// Reads two configuration resource paths, an optional user id and password pair, and
			// the URI of the file system to connect to.
			final String hadoop_default_xml = (String)properties.get("hadoop_default_xml");
			final String hadoop_site_xml = (String)properties.get("hadoop_site_xml");
			final String hadoop_user_id = (String)properties.get("hadoop_user_id");
			final String hadoop_password = (String)properties.get("hadoop_password");
			final String hdfsURI = (String)properties.get("hdfsURI");
			
			hdConf.addResource(new Path(hadoop_default_xml));
            hdConf.addResource(new Path(hadoop_site_xml));
            // The user setting is added only when both the id and the password are present, and
            // the two are joined by a comma.
            if (hadoop_user_id != null && hadoop_password != null){
            	hdConf.set("hadoop.job.ugi",hadoop_user_id + "," + hadoop_password);
            }
			// FileSystem.get chooses the implementation from the URI scheme, and a malformed
			// hdfsURI fails here and is rethrown unchecked.
			hdfs = FileSystem.get(new URI(hdfsURI), hdConf);
			// Properties are kept only after the connection succeeds, so a failed init leaves both
			// fields unchanged.
			this.properties = properties;
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	public IFile createFile(IFile f, String name){
		// Rebuilds the parent from its path string, so any IFile can act as the parent, then
		// resolves name beneath it.
		return new DistFile(new DistFile(f.getPath()), name);
	}
	
	public IFile createFile(String path){
		return new DistFile(path);
	}

	public IFile createFile(URI path) {
		return new DistFile(path.toString());
	}

	public IFile createIFile(File file) {
		// A local java.io.File cannot be turned into a distributed file, so every call throws.
		throw new UnsupportedOperationException("This method is not supported");
	}

	public void deleteDir(IFile file) throws IOException{
		// The cast requires a DistFile, and the recursive flag removes a directory together with
		// everything under it.
		DistFile theFile = (DistFile) file;
		hdfs.delete(theFile, true);
	}
	
	public InputStream getInputStream(IFile f) throws IOException{
		Path path = new Path(f.getPath());
		FSDataInputStream fis = null;
		try{
			fis = hdfs.open(path);
		}catch(IOException e){
			// The stack trace is printed and the same exception is then rethrown to the caller.
			e.printStackTrace();
			throw e;
		}
		return fis;
	}

	public OutputStream getOutputStream(IFile f) throws IOException{
		Path path = new Path(f.getPath());
		FSDataOutputStream fos = null;
		// An existing file is opened for append and a missing one is created, so existing content
		// is never truncated here.
		if (hdfs.exists(path)){
			fos = hdfs.append(path);
		}else{
			fos = hdfs.create(path);
		}
		return fos;
	}

	public IFile[] listFiles(IFile f) throws IOException{
		return listFiles(f, false);
	}
	
	
	/**
	 * A recursive call returns the whole subtree in pre-order, while a non-recursive one lists a
	 * single level, and an empty directory yields a zero-length array.
	 */
	public IFile[] listFiles(IFile f, boolean bRecursive) throws IOException{
		DistFile dir = (DistFile) f;
		IFile[] res = new IFile[0];
		if (bRecursive){
			List<IFile> result =  getFileListingNoSort(dir);
			res = result.toArray(new IFile[0]);
		}else {
		
			FileStatus[] fStatusArr = hdfs.listStatus(dir);
			if (fStatusArr.length > 0){
				res = new IFile[fStatusArr.length]; 
				for (int i = 0; i < fStatusArr.length; i ++){
					res[i] = createDistFile(fStatusArr[i]); 
				} 
			}
		}
		return res;
	}	
	
	/**
	 * Always recursive, even though no flag is given.
	 */
	public IFile[] listFiles(IFile f, Pattern p) throws IOException{
		DistFile dir = (DistFile) f;
		DFSFileNameFilter filter = new DFSFileNameFilter(p);
		List<IFile> result =  getFileListingNoSort(dir, filter);
		return result.toArray(new IFile[0]);
	}
	
	
	public IFile[] listFiles(IFile f, Pattern p, boolean bRecursive) throws IOException{
		DistFile dir = (DistFile) f;
		IFile[] res = new IFile[0];
		// The filter is applied at every level, so a directory whose name fails the pattern is
		// neither returned nor descended into; with pattern ".*\\.txt", the entry logs/a.txt is
		// never reached because "logs" does not match.
		DFSFileNameFilter filter = new DFSFileNameFilter(p);
		if (bRecursive){
			List<IFile> result =  getFileListingNoSort(dir, filter);
			res = result.toArray(new IFile[0]);
		}else {
		
			FileStatus[] fStatusArr = hdfs.listStatus(dir, filter);
			if (fStatusArr.length > 0){
				res = new IFile[fStatusArr.length]; 
				for (int i = 0; i < fStatusArr.length; i ++){
					res[i] = createDistFile(fStatusArr[i]); 
				} 
			}
		}
		return res;
	}	
	
	/**
	 * Each entry is added before its children, and isFile goes back through the singleton, which
	 * means one extra status lookup per entry.
	 */
	private List<IFile> getFileListingNoSort(DistFile aStartingDir, DFSFileNameFilter filter) throws IOException{
		List<IFile> result = new ArrayList<IFile>();
		DistFile dfile = null;
		FileStatus[] fStatusArr = hdfs.listStatus(aStartingDir, filter);
		List<FileStatus> filesDirs = Arrays.asList(fStatusArr);
		for(FileStatus file : filesDirs){
			dfile = createDistFile(file);
			result.add(dfile);
			if (!dfile.isFile()){
				List<IFile> deeperList = getFileListingNoSort(dfile, filter);
				result.addAll(deeperList);
			}
		}
		return result;
	}
	
	private List<IFile> getFileListingNoSort(DistFile aStartingDir) throws IOException{
		List<IFile> result = new ArrayList<IFile>();
		DistFile dfile = null;
		FileStatus[] fStatusArr = hdfs.listStatus(aStartingDir);
		List<FileStatus> filesDirs = Arrays.asList(fStatusArr);
		for(FileStatus file : filesDirs){
			dfile = createDistFile(file);
			result.add(dfile);
			if (!dfile.isFile()){
				List<IFile> deeperList = getFileListingNoSort(dfile);
				result.addAll(deeperList);
			}
		}
		return result;
	}
	
	public FileSystem getFileSystem(){
		return hdfs;
	}

	private DistFile createDistFile(FileStatus fStatus){
		return new DistFile(fStatus);
	}

	private class DFSFileNameFilter implements PathFilter{
		Pattern pattern = null;
		
		DFSFileNameFilter(Pattern p){
			pattern = p;
		}
		public boolean accept(Path path) {
	        // Tests only the last path component, and matches() requires the whole name to match
	        // rather than just a substring.
	        Matcher m = pattern.matcher(path.getName());
	        return m.matches();
	    }		
		
	}
	
}
