/*
 * Checks the TestJoins program end to end: it writes conversion and log-event records into two bag
 * files, runs the program in a child JVM, and compares the printed lines that start with "adv"
 * against the joins this data should give.
 */
package com.telrinia.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.telrinia.utils.TestJoins.Conversion;
import com.telrinia.utils.TestJoins.LogEvent;
import com.telrinia.utils.TestJoins.Record;
import com.telrinia.utils.data.persistent.BagFile;
import com.telrinia.utils.data.persistent.FileManager;
import com.telrinia.utils.data.persistent.Writer;

public class TestJoinsTest {

    /**
     * Each adv4 user adds one conversion and one log event, which makes the logs bag large enough
     * for the size check below.
     */
    static final int USERS = 6000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Any directory left at the URI is deleted first, so old records do not mix with the new ones;
     * the comparator is cast unchecked to Record's type, and the writer is closed after the last
     * append.
     */
    static void write(String uri, java.util.Comparator<?> c, List<Record> records) throws Exception {
        File dir = new File(new URI(uri));
        if (dir.exists()) FileManager.getInstance().deleteDir(FileManager.getInstance().createFile(dir.getPath()));
        BagFile<Record> bag = new BagFile<Record>(new URI(uri), (java.util.Comparator<Record>) c);
        Writer<Record> w = bag.getWriter();
        for (Record r : records) w.append(r);
        w.close();
    }

    /**
     * Sums file lengths under dir, descending into subdirectories.
     */
    static long size(File dir) {
        long size = 0;
        for (File f : dir.listFiles()) size += f.isDirectory() ? size(f) : f.length();
        return size;
    }

    @Test
    public void programPrintsTheJoinsOfMultiBlockBagsAndEnds() throws Exception {
        List<Record> convs = new ArrayList<Record>();
        List<Record> logs = new ArrayList<Record>();
        convs.add(new Conversion("adv1", "u1", 5000, "buy"));
        convs.add(new Conversion("adv1", "u2", 3000, "signup"));
        convs.add(new Conversion("adv2", "u1", 100, "buy"));
        logs.add(new LogEvent("adv1", "u1", "spring", "imp", 1000));
        logs.add(new LogEvent("adv1", "u1", "summer", "click", 2000));
        logs.add(new LogEvent("adv1", "u1", "autumn", "imp", 9000));
        logs.add(new LogEvent("adv1", "u2", "spring", "imp", 4000));
        logs.add(new LogEvent("adv2", "u1", "winter", "imp", 50));
        logs.add(new LogEvent("adv3", "u9", "winter", "imp", 10));
        for (int i = 0; i < USERS; i++) {
            convs.add(new Conversion("adv4", "user" + i, 7000 + i, "buy"));
            logs.add(new LogEvent("adv4", "user" + i, "fall", "click", 6000 + i));
        }
        // The Conversion and LogEvent instances serve only as comparators for their bags; only the
        // output file lives in the rule's temporary folder.
        write("file:/tmp/convs/", new Conversion(), convs);
        write("file:/tmp/logs/", new LogEvent(), logs);
        // Fails early if the logs bag is not over 2 * 0x10000 bytes, the size this test counts as
        // more than one block, so a small file cannot pass by accident.
        assertTrue("more than one block", size(new File("/tmp/logs")) > 2 * 0x10000);

        // the program as a user runs it, in a JVM of its own
        File output = tmp.newFile("output.txt");
        // The child gets the same java binary and class path as the test, and stderr is merged
        // into output.txt so that everything it prints can be filtered below.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), TestJoins.class.getName())
                .redirectErrorStream(true).redirectOutput(output).start();
        // The 60 second wait and the forced destroy keep a hung program from holding up the build;
        // the ended check runs before exitValue, which would throw for a process still running.
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue("the program ends", ended);
        assertEquals(0, p.exitValue());
        List<String> joined = new ArrayList<String>();
        for (String line : Files.readAllLines(output.toPath())) {
            if (line.startsWith("adv")) joined.add(line);
        }

        // Expected joins are adv1 u1 spring and summer, adv2 u1, and one per adv4 user. adv1 u1
        // autumn (9000 after 5000), adv1 u2 (4000 after 3000) and adv3, which has no conversion,
        // give no line.
        assertEquals(USERS + 3, joined.size());
        assertEquals(java.util.Arrays.asList(
                "adv1\tu1\tspring\timp\t1000\t5000\t0\tbuy",
                "adv1\tu1\tsummer\tclick\t2000\t5000\t0\tbuy",
                "adv2\tu1\twinter\timp\t50\t100\t0\tbuy"), joined.subList(0, 3));
        // The first adv4 line pairs user0's log at 6000 with its conversion at 7000.
        assertEquals("adv4\tuser0\tfall\tclick\t6000\t7000\t0\tbuy", joined.get(3));
    }
}
