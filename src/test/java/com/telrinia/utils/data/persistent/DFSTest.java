/*
 * Runs a set file through the shared file manager using an hdfs URI. The configuration maps the
 * hdfs scheme onto a local file system class rooted in a temporary folder. The test checks that
 * files for hdfs URIs are DistFile instances and that the written block appears under the local
 * root. It also checks that a reopened set reads all 300 items in order, and that listing by
 * pattern and deleting the directory work on both sides.
 */
package com.telrinia.utils.data.persistent;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.telrinia.utils.data.persistent.dfs.DistFile;

public class DFSTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a Hadoop-style configuration XML into the temporary folder and returns its path, for
     * use as a value in the properties given to FileManager.init.
     */
    String config(String name, String properties) throws Exception {
        File f = tmp.newFile(name);
        FileWriter w = new FileWriter(f);
        w.write("<?xml version=\"1.0\"?>\n<configuration>" + properties + "</configuration>\n");
        w.close();
        return f.getPath();
    }

    static String property(String name, String value) {
        return "<property><name>" + name + "</name><value>" + value + "</value></property>";
    }

    @Test
    public void setFileThroughTheDfsManager() throws Exception {
        File root = tmp.newFolder("dfs");
        Properties props = new Properties();
        props.put("hdfsURI", "hdfs://localhost:8020/");
        props.put("hadoop_default_xml", config("core-default.xml", ""));
        // Names the implementation class for the hdfs scheme and disables Hadoop's file system
        // cache for that scheme. It also points the class at the temporary root so that files end
        // up on local disk.
        props.put("hadoop_site_xml", config("core-site.xml", property("fs.hdfs.impl", "hdfs.LocalHdfsFileSystem")
                + property("fs.hdfs.impl.disable.cache", "true") + property("fs.hdfs.standin.dir", root.getPath())));
        // FileManager is a process-wide singleton, so init must run before createFile is called
        // for the hdfs URIs below.
        FileManager.getInstance().init(props);

        URI uri = new URI("hdfs://localhost:8020/data/set");
        assertTrue(FileManager.getInstance().createFile(uri) instanceof DistFile);
        SetFile<Item> sf = new SetFile<Item>(uri, null, 512);
        Writer<Item> w = sf.getWriter();
        // 37 and 300 share no factor, so i*37 mod 300 visits each of 0 to 299 once. The 300 names
        // are therefore distinct but written out of order; for example, i=1 writes k37.
        for (int i = 0; i < 300; i++) w.append(new Item("k" + (i * 37 % 300), i));
        w.close();
        assertTrue(sf.blockFiles.get(0).getDataFile() instanceof DistFile);
        // The hdfs path /data/set/a0 appears under the local root as data/set/a0, so the local
        // folder mirrors the URI path.
        assertTrue(new File(root, "data/set/a0").isFile());
        sf.close();

        // reopened by a new SetFile, read back through the DFS block reader
        SetFile<Item> reopened = new SetFile<Item>(uri, null, 512);
        List<Item> items = new ArrayList<Item>();
        for (Item i : reopened.open()) items.add(i);
        assertEquals(300, items.size());
        // The strictly-less check also proves that the round trip produced no duplicates.
        for (int i = 1; i < items.size(); i++) assertTrue(items.get(i - 1).compareTo(items.get(i)) < 0);
        reopened.close();

        IFile dir = FileManager.getInstance().createFile("hdfs://localhost:8020/data/set");
        // Exactly one file matches the a-plus-digits pattern, while the unfiltered listing below
        // shows that the directory holds more than that one file.
        IFile[] blocks = FileManager.getInstance().listFiles(dir, Pattern.compile("a[0-9]+"));
        assertEquals(1, blocks.length);
        assertTrue(blocks[0].getPath().startsWith("hdfs://localhost:8020/data/set/"));
        assertTrue(FileManager.getInstance().listFiles(dir).length > 1);
        assertEquals(0, FileManager.getInstance().listFiles(dir, Pattern.compile("nothing"), false).length);
        // The two asserts after this line check the deletion both through IFile and on the local
        // disk.
        FileManager.getInstance().deleteDir(dir);
        assertFalse(dir.exists());
        assertFalse(new File(root, "data/set").exists());
    }
}
