package com.telrinia.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.telrinia.utils.TestJoins.Conversion;
import com.telrinia.utils.TestJoins.LogEvent;
import com.telrinia.utils.TestJoins.Record;
import com.telrinia.utils.data.CrossProduct;
import com.telrinia.utils.data.persistent.BagFile;
import com.telrinia.utils.data.persistent.FileManager;
import com.telrinia.utils.data.persistent.Writer;

public class TestJoinsTest {

    static void write(String uri, java.util.Comparator<?> c, Record... records) throws Exception {
        File dir = new File(new URI(uri));
        if (dir.exists()) FileManager.getInstance().deleteDir(FileManager.getInstance().createFile(dir.getPath()));
        BagFile<Record> bag = new BagFile<Record>(new URI(uri), (java.util.Comparator<Record>) c);
        Writer<Record> w = bag.getWriter();
        for (Record r : records) w.append(r);
        w.close();
    }

    @Test
    public void joinsConversionsToEarlierLogEvents() throws Exception {
        write("file:/tmp/convs/", new Conversion(),
                new Conversion("adv1", "u1", 5000, "buy"),
                new Conversion("adv1", "u2", 3000, "signup"),
                new Conversion("adv2", "u1", 100, "buy"));
        write("file:/tmp/logs/", new LogEvent(),
                new LogEvent("adv1", "u1", "spring", "imp", 1000),
                new LogEvent("adv1", "u1", "summer", "click", 2000),
                new LogEvent("adv1", "u1", "autumn", "imp", 9000),
                new LogEvent("adv1", "u2", "spring", "imp", 4000),
                new LogEvent("adv2", "u1", "winter", "imp", 50),
                new LogEvent("adv3", "u9", "winter", "imp", 10));

        // the program itself, as its main runs it
        TestJoins.main(new String[0]);

        // the same join, checking the records it gives
        TestJoins tj = new TestJoins();
        CrossProduct<Record> cp = new CrossProduct<Record>(
                new BagFile<Record>(new URI("file:/tmp/convs/"), new Conversion()).open(),
                new BagFile<Record>(new URI("file:/tmp/logs/"), new LogEvent()).open(),
                tj.new CombineRecords(), null);
        cp.setConstraint(tj.new VTCConstraint());
        List<String> joined = new ArrayList<String>();
        for (Record r : cp) joined.add(r.toString());
        assertEquals(java.util.Arrays.asList(
                "adv1\tu1\tspring\timp\t1000\t5000\t0\tbuy",
                "adv1\tu1\tsummer\tclick\t2000\t5000\t0\tbuy",
                "adv2\tu1\twinter\timp\t50\t100\t0\tbuy"), joined);
    }
}
