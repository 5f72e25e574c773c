/*
 * Runs the server as a child JVM and checks its exit codes, its listeners and the admin API.
 * java() builds the command from this JVM's java.home, security properties file and class path,
 * merges stderr into the log and starts the child; startServer runs Cmdline through it. freePort
 * supplies ports, and awaitListener polls until a port accepts, completing a handshake for SSL
 * factories. WorkloadApiTest reuses java and freePort.
 */
package com.hp.amgr.ui.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.amgr.core.api.AdVseApi;
import com.hp.amgr.core.api.AmAdminApi;
import com.hp.amgr.io.CtxRmiClientSocketFactory;
import com.hp.amgr.io.SecureSocketLayerUtil;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

/**
 * Starts the server as its user does, in a child JVM, since the code calls System.exit.
 */
public class ServerStartTest {

    /** A child JVM on the test's class path running mainClass, its output to log. */
    public static Process java(File log, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java",
            "-Djava.security.properties=" + System.getProperty("java.security.properties"),
            "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        // Redirecting to a file truncates it, so each start begins its log empty.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
    }

    static Process startServer(File log, String... args) throws Exception {
        return java(log, Cmdline.class.getName(), args);
    }

    public static int freePort() throws Exception {
        // Port 0 makes the OS choose a port; the socket closes before returning, so the child can
        // bind it.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** Waits for a listener; an SSL one is probed with a completed handshake. */
    static void awaitListener(SocketFactory factory, int port) throws Exception {
        // Up to 300 tries at 200 ms, about 60 s. A failed connect or handshake retries, and
        // success returns at once.
        for (int i = 0; i < 300; i++) {
            try (Socket s = factory.createSocket("127.0.0.1", port)) {
                if (s instanceof SSLSocket) ((SSLSocket) s).startHandshake();
                return;
            }
            catch (Exception e) { Thread.sleep(200); }
        }
        throw new AssertionError("nothing listens on " + port);
    }

    @Test
    public void usageExitsZeroAndUnknownOptionOrMissingValueOne() throws Exception {
        File log = File.createTempFile("usage", ".log");
        Process p = startServer(log, "-usage");
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("-nosim"));
        // The log is reused: each start truncates it, so the message check further down sees only
        // the -port run.
        p = startServer(log, "-bogus");
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
        p = startServer(log, "-port");
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("error: option -port needs a value"));
    }

    @Test
    public void serverStartsAndAnswersAdminApi() throws Exception {
        int port = freePort(), sslport = freePort(), apiport = freePort();
        File log = File.createTempFile("server", ".log");
        Process p = startServer(log, "-port", "" + port, "-sslport", "" + sslport,
            "-apiport", "" + apiport, "-nosim", "-novse");
        try {
            SocketFactory plain = SocketFactory.getDefault();
            // The plain factory only connects, so sslport passes once it accepts TCP; only the UI
            // channel on 9145 is probed with a full TLS handshake.
            awaitListener(plain, port);
            awaitListener(plain, sslport);
            awaitListener(plain, apiport);
            awaitListener(SecureSocketLayerUtil.getSSLContextForUI("changeit").getSocketFactory(), 9145);
            // The server writes its options into the global properties file, including the API
            // port it was given and nosim.
            String global = new String(Files.readAllBytes(new File("/var/opt/amgr/properties/global").toPath()));
            assertTrue(global.contains("core.api.port=" + apiport));
            assertTrue(global.contains("nosim=true"));

            Registry registry = LocateRegistry.getRegistry("localhost", apiport,
                CtxRmiClientSocketFactory.makeAdRmiClientSocketFactory());
            AmAdminApi admin = (AmAdminApi) registry.lookup("AmAdminApi");
            assertEquals("3.1.00.01.%20080131_210000", admin.getVersion());
            admin.setLogLevel("FINE");
            assertEquals("FINE", admin.getLogLevel());
            admin.addHost("adminhost.example.test");
            AdVseApi vse = (AdVseApi) registry.lookup("AdVseApi");
            vse.getProcmapInterval("adminhost.example.test"); // AdUnknownHostException unless added
            admin.stat();
            admin.dump();
            File rules = new File("/var/opt/amgr/logs/amrules");
            // Deleting first makes the exists check prove that dumpRules wrote the file.
            rules.delete();
            admin.dumpRules();
            assertTrue(rules.exists());
            // A clean stop ends the process with exit code 0 within 30 s.
            admin.stopServer();
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue());
        } finally {
            // Kills the child if any step failed; after a clean exit it has no effect.
            p.destroyForcibly();
        }
    }
}
