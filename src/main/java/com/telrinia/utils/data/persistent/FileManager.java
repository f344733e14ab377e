package com.telrinia.utils.data.persistent;

import com.telrinia.utils.data.persistent.dfs.DFSManager;
import com.telrinia.utils.data.persistent.dfs.DistFile;
import com.telrinia.utils.data.persistent.fs.LocalFile;
import com.telrinia.utils.data.persistent.fs.LocalFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * This class enables the access to files in a local or distributed file system.
 *
 */
public class FileManager implements IFileManager {
    private static FileManager instance = null;

    /**
     * The instance is created on the first call and reused after that.
     */
    public static FileManager getInstance() {
        if(FileManager.instance == null ) {
            FileManager.instance = new FileManager();
        }

        return FileManager.instance;
    }

    private Properties properties = null;

    protected FileManager() {
    }

    /**
     * @see com.telrinia.utils.data.persistent.IFileManager#createFile(java.lang.String)
     * @param path path to the file
     */
    public IFile createFile(String path) {
        return getMgr(path).createFile(path);
    }

    /**
     * @see com.telrinia.utils.data.persistent.IFileManager#createFile(java.net.URI) 
     * @param path path to the file
     */
    public IFile createFile(URI path) {
        // The null check comes first because toString() on a null URI would throw before getMgr
        // could reject it.
        if (path == null) throw new RuntimeException("Empty path specified");
        return getMgr(path.toString()).createFile(path);
    }

    /**
     * @see com.telrinia.utils.data.persistent.IFileManager#createFile(IFile, java.lang.String) 
     * @param f parent directory
     * @param name name of the file in the parent directory
     */
    public IFile createFile(IFile f, String name) {
        return getMgr(f).createFile(f, name);
    }

    /**
     * @see com.telrinia.utils.data.persistent.IFileManager#deleteDir(IFile)
     * @param file directory to be removed
     */
    public void deleteDir(IFile file) throws IOException {
        getMgr(file).deleteDir(file);
    }

    /**
     * @see com.telrinia.utils.data.persistent.IFileManager#getInputStream(IFile)
     * @param f file
     */
    public InputStream getInputStream(IFile f) throws IOException {
        return getMgr(f).getInputStream(f);
    }

    /**
     * @see com.telrinia.utils.data.persistent.IFileManager#getOutputStream(IFile)
     * @param f file
     */
    public OutputStream getOutputStream(IFile f) throws IOException {
        return getMgr(f).getOutputStream(f);
    }


    /**
     * @see com.telrinia.utils.data.persistent.IFileManager#listFiles(IFile)
     * @param f parent directory
     */
    public IFile[] listFiles(IFile f) throws IOException {
        return getMgr(f).listFiles(f);
    }


    /**
     * @see com.telrinia.utils.data.persistent.IFileManager#listFiles(IFile,boolean)
     * @param f parent dir
     * @param recursive set to true to list all files in all subdirectories
     * @throws IOException
     */
    public IFile[] listFiles(IFile f, boolean recursive) throws IOException {
        return getMgr(f).listFiles(f, recursive);
    }

    /**
     * Recursive function to descend into the directory tree and find
     * all the files that match the supplied pattern.
     *
     * @param f parent dir
     * @param pattern regex
     * @param recursive
     * @throws IOException
     */
    public IFile[] listFiles(IFile f, Pattern pattern, boolean recursive) throws IOException {
        return getMgr(f).listFiles(f, pattern, recursive);
    }

    /**
     * Simple listing function that lists all the files that match the pattern from this directory.
     * Does not descend into sub directories
     * @param f
     * @param pattern
     * @throws IOException
     */
    public IFile[] listFiles(IFile f, Pattern pattern) throws IOException{
        return getMgr(f).listFiles(f, pattern);
    }

    /**
     * Simple function to create IFile out of java.io.File;
     */
    public IFile createIFile(File file){
        // Always builds a local-file IFile, whatever the path looks like.
        return LocalFileManager.getInstance().createIFile(file);
    }

    /**
     * Internal function of the class
     */
    private IFileManager getMgr(String path) {
        // Only the prefix decides the backend: any path starting with "hdfs" goes to DFSManager,
        // and everything else, including relative paths, goes to LocalFileManager.
        if (path == null || path.isEmpty()) throw new RuntimeException("Empty path specified");

        return path.startsWith("hdfs") ?
                DFSManager.getInstance() :
                LocalFileManager.getInstance();
    }


     private IFileManager getMgr(IFile file) {
         if (file == null) throw new RuntimeException("Empty file specification");

         // The backend is chosen by the concrete IFile class, so a file must be handled by the
         // manager that created it. Any other IFile implementation is rejected.
         if(file instanceof LocalFile) {
             return LocalFileManager.getInstance();
         } else if( file instanceof DistFile) {
             return DFSManager.getInstance();
         } else {
             throw new RuntimeException("Unsupported type of IFile");
         }
     }


    /** 
     * Initlize the properties.
     * @param props
     */
    public void init(Properties props) {
        // The props are also passed to DFSManager, so call this before using distributed paths.
        this.properties = props;
        DFSManager.getInstance().init(props);
    }

    /**
     * Public function to enable seeking to a position in the stream.
     *
     * @param is InputStream to seek on.
     * @param position Position to seek to.
     * @throws IOException Thrown when there is a problem with seeking.
     */

    public void seek(InputStream is, int position) throws IOException {
        // Only a direct FileInputStream is seeked locally. Any other stream goes to DFSManager,
        // including a wrapper such as BufferedInputStream around a local file.
        if(is instanceof FileInputStream ) {
            LocalFileManager.getInstance().seek(is, position);
        } else {
            DFSManager.getInstance().seek(is, position);
        }
    }

}
