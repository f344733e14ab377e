package com.telrinia.utils.data.persistent;

import com.telrinia.utils.data.persistent.dfs.DFSManager;
import com.telrinia.utils.data.persistent.dfs.DistFile;
import com.telrinia.utils.data.persistent.fs.LocalFile;
import com.telrinia.utils.data.persistent.fs.LocalFileManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Manager of the Persistent Files.
 * Issues all the function calls to the proper specific file system wrappers depending
 * on a file access uri;
 * For example, if a file access uri starts with "hdfs", the DFSManager is being used
 */
public class FileManager implements IFileManager
{
    /**
     * The static singleton instance.
     */
    private static FileManager instance = null;

    /**
     * The configuration properties for this IFileManager instance.
     */
    private Properties properties = null;

    /**
     * Returns the singleton instance of this IFileManager.
     * If it has not been initialized yet, a new instance is created and returned.
     * @return the singleton IFileManager
     */
    public static FileManager getInstance() {
        // Created lazily on the first call; every later call returns that same instance.
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    /**
     * Protected constructor to allow this to be a singleton, but extendable
     */
    protected FileManager()
    {
    }

    /**
     * Returns a new File with the given file path
     * @param path the path of the file
     * @return a File for reading and writing
     */
    @Override
    public IFile createFile(String path) {
        // Only the text of the path picks the backing manager; see getMgr(String).
        IFileManager mgr = getMgr(path);
        return mgr.createFile(path);
    }

    /**
     * Creates a file located at file URI
     * @param path - file system path in the form of URI
     * @return IFile for the ICollectionFile to work with
     */
    public IFile createFile(URI path)
    {
        // A null URI is rejected here because path.toString() below would fail before getMgr could
        // report it.
        if (path == null) {
            throw new RuntimeException("Empty path specified");
        }
        IFileManager mgr = getMgr(path.toString());
        return mgr.createFile(path);
        
    }

    /**
     * Returns a new File with a parent file and child name
     * @param f possibly null file specification
     * @param name the filename relative to the possibly null directory specification
     * @return the created file
     */
    public IFile createFile(IFile f, String name)
    {
        // Routing follows the runtime type of the parent. A null parent throws RuntimeException
        // from getMgr.
        IFileManager mgr = getMgr(f);
        return mgr.createFile(f, name);
    }

    /**
     * Deletes through the manager that matches the file's type. An unsupported IFile type throws
     * before anything is deleted.
     */
    public void deleteDir(IFile file) throws IOException {
        IFileManager mgr = getMgr(file);
        mgr.deleteDir(file);
    }
    /**
     * opens a stream that can be used to read the specified IFile
     * @param f - IFile input to Constructor
     * @return the input stream for the given input file
     * @throws IOException
     */
    public InputStream getInputStream(IFile f) throws IOException
    {
        IFileManager mgr = getMgr(f);
        return mgr.getInputStream(f);
    }

    /**
     * opens a stream that can be used to write the specified IFile
     * @param f - IFile input to Constructor
     * @return the output stream for the given file
     * @throws IOException
     */
    public OutputStream getOutputStream(IFile f) throws IOException
    {
        IFileManager mgr = getMgr(f);
        return mgr.getOutputStream(f);
    }

    /**
     * Lists all the members of a directory
     * @param f - input to the Constructor
     * @return the set of files relative to the passed path.
     */
    public IFile[] listFiles(IFile f) throws IOException
    {
        IFileManager mgr = getMgr(f);
        return mgr.listFiles(f);
    }

    /**
     * Lists all the members of a directory
     * @param f - input to the Constructor
     * @param recursive if true get all the leaf files from all the directories
     * @return the set of files relative to the passed path.
     */
    public IFile[] listFiles(IFile f, boolean recursive) throws IOException
    {
        IFileManager mgr = getMgr(f);
        return mgr.listFiles(f, recursive);
    }

    /**
     * Lists all the members of a directory matching a pattern.
     * @param f - input to the Constructor
     * @param pattern to use for the files to be returned
     * @param recursive if true get all the leaf files from all the directories
     * @return the set of files matching that pattern relative to the passed path.
     */
    public IFile[] listFiles(IFile f, Pattern pattern, boolean recursive) throws IOException
    {
        IFileManager mgr = getMgr(f);
        return mgr.listFiles(f, pattern, recursive);
    }

    /**
     * Lists all the members of a directory matching a pattern.
     * @param f - input to the Constructor
     * @param pattern to use for the files to be returned
     * @return the set of files matching that pattern relative to the passed path.
     */
    public IFile[] listFiles(IFile f, Pattern pattern) throws IOException
    {
        IFileManager mgr = getMgr(f);
        return mgr.listFiles(f, pattern);
    }

    /**
     * Retrieve an IFile from a native file
     * @param file - native file to be converted to one of the IFile objects
     * @return corresponding IFile object
     */
	@Override
    public IFile createIFile(File file) {
        // A native file is always wrapped as a local file; no hdfs routing happens here.
        return LocalFileManager.getInstance().createIFile(file);
    }

    /**
     * Returns a Manager for a given IFile path
     * @param path - input path
     * @return DFSManager in case the path is a distributed file system path , LocalFileManager otherwise
     */
    private IFileManager getMgr(String path)
    {
        IFileManager mgr = null;
        // Null and empty paths fail fast with an unchecked exception instead of falling through to
        // the local manager.
        if (path == null || path.isEmpty()) {
            throw new RuntimeException("Empty path specified");
        }
        if (path.startsWith("hdfs")) {
            mgr = DFSManager.getInstance();
        } else {
            mgr = LocalFileManager.getInstance();
        }
        return mgr;
    }

    /**
     * Returns a Manager for a given file
     * @param file - IFile descriptor
     * @return DFSManager in case the file is a distributed file , LocalFileManager otherwise
     */
    private IFileManager getMgr(IFile file)
    {
        IFileManager mgr = null;
        if (file == null) {
            throw new RuntimeException("Empty file specification");
        }
        // LocalFile is tested first. Subclasses of LocalFile or DistFile match their parent's
        // branch.
        if (file instanceof LocalFile) {
            mgr = LocalFileManager.getInstance();
        } else if (file instanceof DistFile) {
            mgr = DFSManager.getInstance();
        } else {
            // Any other IFile implementation is rejected, so a new file type needs its own branch
            // here.
            throw new RuntimeException("Unsupported type of IFile");
        }
        return mgr;
    }

    /**
     * Initializes the FileManager with the given properties (configuration params).
     *
     */
    public void init(Properties props) {
        properties = props;
        // Only the DFS manager receives the configuration; the local manager is not configured
        // here.
        DFSManager.getInstance().init(props);
    }
    
}
