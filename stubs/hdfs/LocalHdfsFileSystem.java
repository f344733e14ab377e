/*
 * Stand-in for an HDFS cluster, which can't be had here: Hadoop's raw local file system answering
 * under the hdfs scheme, keeping its files under a local folder. A path hdfs://HOST:PORT/a/b is
 * the file a/b of that folder, and the files it lists come back as hdfs:// paths, as a cluster
 * lists them. Selected in the Hadoop configuration that DFSManager reads (hadoop_site_xml):
 *   fs.hdfs.impl               hdfs.LocalHdfsFileSystem
 *   fs.hdfs.standin.dir        the local folder (by default hdfs-standin in the temporary folder)
 */
package hdfs;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;

public class LocalHdfsFileSystem extends RawLocalFileSystem {

    private URI uri;
    private File root;

    @Override
    public void initialize(URI name, Configuration conf) throws IOException {
        super.initialize(name, conf);
        uri = URI.create("hdfs://" + name.getAuthority() + "/");
        // The host and port name no server in this stub: every authority maps to the same local
        // folder.
        root = new File(conf.get("fs.hdfs.standin.dir", new File(System.getProperty("java.io.tmpdir"), "hdfs-standin").getPath()));
        setWorkingDirectory(new Path(uri));
    }

    @Override
    public URI getUri() {
        return uri != null ? uri : super.getUri();
    }

    @Override
    public String getScheme() {
        return "hdfs";
    }

    /** The local file of an hdfs path: the same path under the folder. */
    @Override
    public File pathToFile(Path path) {
        return new File(root, super.pathToFile(path).getPath());
    }

    /** The status of a file, under its hdfs path rather than its local one. */
    @Override
    public FileStatus getFileStatus(Path f) throws IOException {
        FileStatus status = super.getFileStatus(f);
        status.setPath(makeQualified(f));
        return status;
    }
}
