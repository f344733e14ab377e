package com.telrinia.utils.data.persistent;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.telrinia.utils.data.persistent.dfs.DFSManager;
import com.telrinia.utils.data.persistent.dfs.DistFile;

public class DFSTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    String config(String name) throws Exception {
        File f = tmp.newFile(name);
        FileWriter w = new FileWriter(f);
        w.write("<?xml version=\"1.0\"?>\n<configuration></configuration>\n");
        w.close();
        return f.getPath();
    }

    @Test
    public void setFileThroughTheDfsManager() throws Exception {
        Properties props = new Properties();
        props.put("hdfsURI", "file:///");
        props.put("hadoop_default_xml", config("core-default.xml"));
        props.put("hadoop_site_xml", config("core-site.xml"));
        FileManager.getInstance().init(props);
        DFSManager.getInstance().getFileSystem().setWorkingDirectory(new Path(tmp.getRoot().toURI()));

        // a path starting with "hdfs" is a DFS location, here relative to the working directory
        URI uri = new URI("hdfs-data/set");
        assertTrue(FileManager.getInstance().createFile(uri) instanceof DistFile);
        SetFile<Item> sf = new SetFile<Item>(uri, null, 512);
        Writer<Item> w = sf.getWriter();
        for (int i = 0; i < 300; i++) w.append(new Item("k" + (i * 37 % 300), i));
        w.close();
        assertTrue(sf.blockFiles.get(0).getDataFile() instanceof DistFile);
        assertTrue(new File(tmp.getRoot(), "hdfs-data/set/a0").isFile());

        // read back through the DFS block reader
        List<Item> items = new ArrayList<Item>();
        for (Item i : sf.open()) items.add(i);
        assertEquals(300, items.size());
        for (int i = 1; i < items.size(); i++) assertTrue(items.get(i - 1).compareTo(items.get(i)) < 0);
        sf.close();

        IFile dir = FileManager.getInstance().createFile("hdfs-data/set");
        IFile[] blocks = FileManager.getInstance().listFiles(dir, Pattern.compile("a[0-9]+"));
        assertEquals(1, blocks.length);
        assertTrue(FileManager.getInstance().listFiles(dir).length > 1);
        FileManager.getInstance().deleteDir(dir);
        assertFalse(dir.exists());
        assertFalse(new File(tmp.getRoot(), "hdfs-data/set").exists());
    }
}
