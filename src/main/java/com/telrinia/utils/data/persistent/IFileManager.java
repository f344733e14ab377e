package com.telrinia.utils.data.persistent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Interface for the File Manager.
 * Allows for list, read, write and other file operations on a file system.
 */
public interface IFileManager
{
    /**
     * Returns a new IFile with the given file path
     * @param path the path of the file
     * @return a IFile for reading or writing
     */
    public IFile createFile(String path);
    /**
     * Returns a new IFile with the given file URI
     * @param path the URI of the file
     * @return a IFile for reading or writing
     */
    public IFile createFile(URI path);
    /**
     * Returns a new File with a parent file and child name
     * @param f possibly null file specification
     * @param name the filename relative to the possibly null directory specification
     * @return the created file
     */
    public IFile createFile(IFile f, String name);

    /**
     * opens a stream that can be used to write the specified IFile
     * @param f - IFile input to Constructor.  Must not be a directory
     * @return the output stream for the given file
     * @throws IOException
     */
    public OutputStream getOutputStream(IFile f) throws IOException;
    /**
     * opens a stream that can be used to read the specified IFile
     * @param f - IFile input to Constructor.  Must not be a directory
     * @return the input stream for the given input file
     * @throws IOException
     */
    public InputStream getInputStream(IFile f) throws IOException;
    /**
     * Lists all the members of a directory
     * @param f - IFile input to Constructor.  Must be a directory
     * @return the set of files relative to the passed directory.
     */
    public IFile[] listFiles(IFile f) throws IOException;
    /**
     * Lists all the members of a directory
     * @param f - IFile input to Constructor.  Must be a directory
     * @param recursive if true get all the leaf files from all the directories
     * @return the set of files relative to the passed directory.
     */
    public IFile[] listFiles(IFile f, boolean recursive) throws IOException;
    /**
     * Lists all the members of a directory that matches a pattern.
     * @param f - IFile input to Constructor.  Must be a directory
     * @param pattern to use for the files to be returned
     * @return the set of files that match that pattern relative to the passed directory.
     */
    public IFile[] listFiles(IFile f, Pattern pattern) throws IOException;
    /**
     * Lists all the members of a directory that match a pattern.
     * @param f - IFile input to Constructor.  Must be a directory
     * @param pattern to use for the files to be returned
     * @param recursive if true get all the leaf files from all the directories
     * @return the set of files that match that pattern relative to the passed directory.
     */
    public IFile[] listFiles(IFile f, Pattern pattern, boolean recursive) throws IOException;

    /**
     * Wraps a java.io.File as an IFile. The other operations take only IFile, so a plain File
     * enters through here.
     */
    public IFile createIFile(File file);

    /**
     * Takes the directory as an IFile, like listFiles.
     */
    public void deleteDir(IFile file) throws IOException;

    /**
     * Initializes the FileManager with the given properties (configuration params). 
     */
    public void init(Properties props);

    /**
     * Moves the given input stream, opened by this manager, to a position in its file.
     * @param in the input stream
     * @param position the position to seek to
     */
    public void seek(InputStream in, int position) throws IOException;
}
