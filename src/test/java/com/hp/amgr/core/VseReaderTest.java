/*
 * Replaces /var/opt/vse/workloads with an empty folder around each test, writes workload files
 * into it, and checks what VseReader and VseCommunicator return. Before each test, layFolder
 * renames any existing folder aside and creates a fresh one. After each test, restoreFolder
 * deletes the files and the folder, renames the saved folder back, and removes the parent if this
 * test created it. Each write moves the folder's modified time one second later using a static
 * counter shared by all tests.
 */
package com.hp.amgr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VseReaderTest {

    static final File DIR = new File("/var/opt/vse/workloads");
    static final File SAVED = new File("/var/opt/vse/workloads.test-saved");
    static long stamp = System.currentTimeMillis();
    boolean parentMade;

    @Before
    public void layFolder() {
        // mkdirs returns true only when it created the directories, so the parent is removed
        // afterwards only in that case.
        parentMade = DIR.getParentFile().mkdirs();
        if (DIR.exists()) {
            // The test fails if the rename fails, so an existing workloads folder is never written
            // into.
            assertTrue(DIR.renameTo(SAVED));
        }
        assertTrue(DIR.mkdir());
    }

    @After
    public void restoreFolder() {
        File[] files = DIR.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        DIR.delete();
        if (SAVED.exists()) {
            SAVED.renameTo(DIR);
        }
        if (parentMade) {
            DIR.getParentFile().delete();
        }
    }

    private static void write(String name, String text) throws IOException {
        try (FileWriter w = new FileWriter(new File(DIR, name))) {
            w.write(text);
        }
        // file times are too coarse to tell quick changes apart: move the folder's time on
        DIR.setLastModified(stamp += 1000);
    }

    private static Vector read() {
        // As the tests show, this handle rereads the folder when its modified time has changed,
        // without needing VseReader.workTimer.
        return VseCommunicator.get_VseWorkload_handleCheck().getVSEWorkloads();
    }

    @Test
    public void readerReadsTheWorkloads() throws IOException {
        // Workload files hold key=value lines; repeated user keys are collected in order, giving
        // "[www, apache]" for the web file.
        write("db", "description=database\nuser=oracle\napplication=/u01/bin/oracle\n");
        write("web", "user=www\nuser=apache\napplication=/usr/sbin/httpd\n");
        new VseReader().workTimer();

        Vector workloads = VseCommunicator.get_VseWorkload_handle().getVSEWorkloads();
        assertEquals(2, workloads.size());
        // Each file name becomes the workload name; db comes before web.
        Workload db = (Workload) workloads.get(0);
        assertEquals("db", db.getName());
        assertEquals("database", db.get_description());
        assertEquals("[oracle]", db.get_users().toString());
        assertEquals("[/u01/bin/oracle]", db.get_paths().toString());
        Workload web = (Workload) workloads.get(1);
        assertEquals("[www, apache]", web.get_users().toString());
        assertEquals("[/usr/sbin/httpd]", web.get_paths().toString());
    }

    @Test
    public void changedFolderIsReread() throws IOException {
        write("db", "user=oracle\n");
        assertEquals(1, read().size());
        write("web", "user=www\n");
        assertEquals(2, read().size());
    }

    @Test
    public void failedReadIsRetriedAtTheSameUpdateTime() throws IOException {
        write("db", "user=oracle\n");
        File bad = new File(DIR, "web");
        Files.write(bad.toPath(), new byte[] {(byte) 0xff}); // not UTF-8: the read fails
        // Zero file times and a later folder time, so only the folder's time can signal this
        // change.
        new File(DIR, "db").setLastModified(0);
        bad.setLastModified(0);
        DIR.setLastModified(stamp += 1000);
        // The read fails on the non-UTF-8 byte and returns null.
        assertNull(read());
        Files.write(bad.toPath(), "user=www\n".getBytes());
        // The folder time is left unchanged, so the two workloads read next show that a failed
        // read does not record the update time as seen.
        bad.setLastModified(0);
        assertEquals(2, read().size());
    }

    @Test
    public void writtenWorkloadIsReadBack() throws Exception {
        Workload wkld = new Workload("batch");
        wkld.add_user("cron");
        wkld.add_path("/usr/bin/backup");
        VseCommunicator.get_VseWorkload_handleCheck().writeVSEWorkload(wkld);
        // The folder time is moved on by hand because writeVSEWorkload writes the file without
        // going through the local write helper.
        DIR.setLastModified(stamp += 1000);

        Workload back = (Workload) read().get(0);
        assertEquals("batch", back.getName());
        assertEquals("[cron]", back.get_users().toString());
        assertEquals("[/usr/bin/backup]", back.get_paths().toString());
    }

    @Test
    public void withoutTheFolderVseIsNotConfigured() {
        // The folder is still empty from layFolder, so delete removes it and VSE counts as not
        // configured.
        DIR.delete();
        assertFalse(new VseWorkloadImpl().is_VSE_configured());
    }
}
