package com.telrinia.utils.data.persistent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * The IFileManager interface is a wrapper around all the I/O operations
 * like reading, writing, listing files and directories etc to a distributed
 * file system like HDFS.
 *
 */

public interface IFileManager {
  /**
   * Builds an IFile handle from a path string. The overloads below take a URI, or an IFile and a
   * name, instead.
   */
  public IFile createFile(String path);

  public IFile createFile(URI uri);

  /**
   * Builds an IFile from an existing IFile and a name. Which part of the result comes from each
   * argument is left to the implementation.
   */
  public IFile createFile(IFile p,String name);

  /**
   * Deletes the specified files or directory.
   */
  void deleteDir(IFile theDir) throws IOException ;

  /**
   * Opens an InputStream for the specified input path.
   * @param p the specified path.
   * @return an instance of InputStream.
   * @throws IOException if there are problems creating the inputstream.
   */
  InputStream getInputStream(IFile p) throws IOException; 
  
  /**
   * Opens an OutputStream for the specified output path.
   * @param p - path of file into which the data needs to be written.
   * @return - An instance of OutputStream.
   * @throws IOException - if there are problems opening up the OutputStream.
   */
  OutputStream getOutputStream(IFile p) throws IOException;
  
  /**
   * Returns a list of all the files within the specified directory.
   * @param dir - the specified directory.
   * @return - the list of all the files within the specified directory.
   */
  IFile[] listFiles(IFile dir) throws IOException;
  
  /**
   * Returns a list of all the files within the specified directory. If 
   * bRecursive is set to true, then the result includes all the files and 
   * sub-files within the specified dir.
   * @param dir - the specified directory.
   * @param bRecursive - true => gets a recursive listing. false => gets only 
   * the listing under the immediate subdirectory.
   * @return - the list of all the files and sub-directories for the 
   * specified directory.
   * @throws IOException in case of errors.
   */
  IFile[] listFiles(IFile dir, boolean bRecursive) throws IOException;
  
  /**
   * Returns a list of all the files within the specified directory that 
   * matches the pattern p.
   * @param dir - the specified directory.
   * @param p - Pattern for matching the file names.
   * @return - the list of all the files that match the pattern.
   * @throws IOException in case of errors.
   */
  IFile[] listFiles(IFile dir,Pattern p) throws IOException;

  /**
   * 
   * @param dir - the specified directory.
   * @param p - Pattern for matching the file names.
   * @param bRecursive - true => gets a recursive listing. false => gets only the listing under
   *  the immediate subdirectory.
   * @return - the list of all the files that match the pattern.
   * @throws IOException in case of errors.
   */
  IFile[] listFiles(IFile dir,Pattern p,boolean bRecursive) throws IOException;

  /**
   * Creates a IFile corresponding to the specified java.io.File
   * @param fd - the java.io.File
   * @return - created IFile.
   */
  IFile createIFile(File fd);

  /**
   * Passes settings to the implementation as Properties. The interface defines no keys and no
   * order in which init must be called.
   */
  public void  init(Properties props);

  /**
   * Moves the read position of a stream this manager opened. Because position is an int, an offset
   * past Integer.MAX_VALUE (2,147,483,647 bytes, about 2 GiB) cannot be requested.
   */
  void seek(InputStream in, int position) throws IOException;

}
