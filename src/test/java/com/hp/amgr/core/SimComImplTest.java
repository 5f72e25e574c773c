/*
 * Lays node files in the SIM data root, runs SimReader and SimComImpl over them, and checks which
 * nodes become hosts in Data and how a node's aMgrData mark is rewritten. Before each test, save
 * records the bytes of the three files, or null when a file is absent, and whether the root
 * existed. After each test, restore writes those bytes back or deletes files that were absent,
 * then removes the root if the test created it. node builds one bracketed node block; the
 * single-argument node cuts a node's block back out of nodes.txt.
 */
package com.hp.amgr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.amgr.util.PlatformSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SIM reader and SIM node marking through the SIM stand-in's files in the SIM data root.
 * Needs the machine setup (the SIM key store and keyfile.3).
 */
public class SimComImplTest {

    static final File ROOT = new File(PlatformSettings.getPlatformSettings().getSimDataRoot());
    static final String[] FILES = { "nodes.txt", "events.txt", "audit.txt" };
    /**
     * One entry per FILES name, in the same order; null means the file did not exist before the
     * test.
     */
    final byte[][] saved = new byte[FILES.length][];
    boolean hadRoot;

    @Before
    public void save() throws Exception {
        hadRoot = ROOT.exists();
        for (int i = 0; i < FILES.length; i++) {
            File f = new File(ROOT, FILES[i]);
            saved[i] = f.exists() ? Files.readAllBytes(f.toPath()) : null;
        }
    }

    @After
    public void restore() throws Exception {
        for (int i = 0; i < FILES.length; i++) {
            File f = new File(ROOT, FILES[i]);
            if (saved[i] != null) Files.write(f.toPath(), saved[i]);
            else f.delete();
        }
        // File.delete removes only an empty directory, so the root stays if other files were left
        // in it.
        if (!hadRoot) ROOT.delete();
    }

    private static void layNodes(String text) throws Exception {
        ROOT.mkdirs();
        Files.write(new File(ROOT, "nodes.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** the attribute lines of a node in the nodes file */
    private static String node(String hostname) throws Exception {
        String s = new String(Files.readAllBytes(new File(ROOT, "nodes.txt").toPath()), StandardCharsets.UTF_8);
        // Finds the header line ending in "] hostname"; when the host is absent, start is -1 and
        // substring throws.
        int start = s.indexOf("] " + hostname + "\n");
        // The block ends before the next "\n[" header, or at the end of the text for the last
        // node.
        int end = s.indexOf("\n[", start);
        return s.substring(start, end < 0 ? s.length() : end);
    }

    private static String node(String collection, String hostname, String deviceType, String osName,
        String osRevision, String model, String sysDescription) {
        // Every attribute line ends in a newline, so callers can append extra attribute lines to a
        // block.
        return "[" + collection + "] " + hostname + "\nDeviceType=" + deviceType + "\nOSName=" + osName
            + "\nOSRevision=" + osRevision + "\nModel=" + model + "\nSysDescription=" + sysDescription + "\n";
    }

    @Test
    public void readerMakesHostsOfTheAcceptedNodes() throws Exception {
        // simhpux1 gets two extra attribute lines after its block; the workstation in "All
        // Clients" is the node that must be refused.
        layNodes(node("All Servers", "simhpux1", "server", "HPUX", "11.31", "ia64 hp server rx2660",
                "HP-UX simhpux1 B.11.31 U ia64") + "IPAddress=192.0.2.11\nDeviceSubType=nPar\n"
            + node("All Servers", "simlinux1", "server", "Linux", "2.6.16.46-0.12", "ia64 hp server rx6600",
                "Linux simlinux1 2.6.16.46-0.12-smp #1 SMP ia64")
            + node("All Clients", "simws1", "workstation", "Windows", "5.1", "hp xw4600",
                "Windows simws1 5.1"));
        SimReader.getInstance().workTimer();
        Host h = Data.getData().getHost("simhpux1");
        assertEquals(Host.AgentSource.SIM, h.getAgentSource());
        // The DeviceSubType value becomes the host type, while simlinux1, which has no subtype,
        // gets "Server".
        assertEquals("nPar", h.getHostType());
        assertEquals("Server", Data.getData().getHost("simlinux1").getHostType());
        assertNull(Data.getData().getHost("simws1"));
    }

    @Test
    public void filterTakesHpuxAndLinuxIa64VersionsFromEitherAttributeAndRefusesOthers() throws Exception {
        // a node without a Model and with a two-word description, printed in verify mode
        layNodes("[All Servers] simnomodel\nDeviceType=server\nOSName=HPUX\nOSRevision=11.31\n"
            + "SysDescription=HP-UX simnomodel\n"
            + node("All Servers", "simlx2", "server", "", "", "", "Linux simlx2 2.4.21-47.ELsmp #1 SMP ia64")
            + node("All Servers", "simlx3", "server", "Linux", "2.6.16.46", "ProLiant DL380", "Linux simlx3 2.6.16.46 x86_64")
            + node("All Servers", "simhpux2", "server", "HPUX", "11.0", "9000/800", "HP-UX simhpux2 B.11.00 U 9000/800")
            + node("All Servers", "simprn1", "printer", "HPUX", "11.31", "ia64", "HP-UX simprn1 B.11.31 U ia64")
            + node("All Servers", "simhpux3", "server", "", "", "", "HP-UX simhpux3 11.31 U ia64")
            + node("All Servers", "simlx4", "server", "Linux", "2.6.5-7.244", "ia64 hp server rx2620", "Linux simlx4 2.6.5-7.244")
            + node("All Servers", "simlx5", "server", "Linux", "2.4.8", "ia64 hp server rx2620", "Linux simlx5 2.4.8"));
        SimComImpl sim = new SimComImpl();
        sim.verify = true;
        sim.getSimNodes();
        // Accepted here are a node without a Model, a Linux ia64 node whose version is only in the
        // description, an HP-UX node with only a description, and simlx4 (2.6.5 with ia64 in its
        // Model).
        assertNotNull(Data.getData().getHost("simnomodel"));
        assertNotNull(Data.getData().getHost("simlx2"));
        assertNotNull(Data.getData().getHost("simhpux3"));
        assertNotNull(Data.getData().getHost("simlx4"));
        // Refused here are simlx5 (2.4.8), the x86_64 node, the HP-UX 11.0 9000/800 node and the
        // printer.
        assertNull(Data.getData().getHost("simlx5"));
        assertNull(Data.getData().getHost("simlx3"));
        assertNull(Data.getData().getHost("simhpux2"));
        assertNull(Data.getData().getHost("simprn1"));
    }

    @Test
    public void updateSimHostDataAttrMarksTheNode() throws Exception {
        layNodes(node("All Servers", "simup1", "server", "HPUX", "11.31", "ia64", "HP-UX simup1 B.11.31 U ia64")
            + "aMgrData=false\n");
        // The host is built directly rather than through Data; the update rewrites the node's
        // aMgrData line from false to true in nodes.txt.
        Host up = new Host("simup1", null, Host.AgentSource.AGENT);
        up.updateSimHostDataAttr();
        assertTrue(node("simup1").contains("\naMgrData=true"));
        assertEquals(Host.SimHostDataAttr.TRUE, up.getSimHostDataAttr());
        // a host the SIM does not know keeps its old mark, so the next update retries
        Host unknown = new Host("simup2", null, Host.AgentSource.AGENT);
        unknown.updateSimHostDataAttr();
        assertEquals(Host.SimHostDataAttr.IGNORE, unknown.getSimHostDataAttr());
    }
}
