package com.hp.amgr.core.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.amgr.agentstub.AgentStub;
import com.hp.amgr.io.CtxRmiClientSocketFactory;
import com.hp.amgr.io.SimSslUtil;
import com.hp.amgr.ui.cli.Cmdline;
import com.hp.amgr.ui.cli.ServerStartTest;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The workload API through the RMI registry of a started server (a child JVM, since the code
 * calls System.exit) that has read the agent stand-in's sample message, with two templates
 * matching its two processes, and whose agent is the stand-in's provider.
 */
public class WorkloadApiTest {

  /**
   * Where the two test templates are written; the server reads templates from here after it starts
   * listening.
   */
  static final String LOCAL = "/var/opt/amgr/templates/local/";
  /**
   * A workload's file here is named by its title, not its id, e.g. "AmgrTest WL" for id
   * amgrtest-wl; the title is the second argument of workloadDefine.
   */
  static final String WORKLOADS = "/var/opt/amgr/server/workloads/";
  /** the server stores its options here; put back afterwards */
  static final String SAMPLED = "ra:te:sampled:1.0:ho:localhost:sampled";
  /**
   * Id of the app from the written shell template; it has the same form as SAMPLED, with name and
   * version taken from that template.
   */
  static final String SHELL = "ra:te:amgrtestshell:1.0:ho:localhost:amgrtestshell";
  static final String[] LOCALHOST = {"localhost"};

  /**
   * Both are child processes; stopServer and startServer replace server during the resurrection
   * test.
   */
  static Process provider, server;
  /**
   * port takes the agent messages; apiport serves the RMI registry. Both are picked again on every
   * startServer.
   */
  static int port, apiport;
  /**
   * Each start truncates these files, so provider output read from offset 0 holds only this run's
   * calls.
   */
  static File providerOut = new File("target/amgrtest-provider.out");
  static File serverOut = new File("target/amgrtest-server.out");
  /**
   * Reassigned by every startServer, so after a restart the tests talk to the new server.
   */
  static AdVseApi api;

  /**
   * Probes with a plain TCP connect; a refused connection or any other failure counts as not
   * listening.
   */
  static boolean listening(int port) {
    try (Socket s = new Socket("127.0.0.1", port)) {
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Polls up to 600 times at 200 ms, about 120 s, then asserts once more so that a timeout fails
   * with the port in the message.
   */
  static void await(int port, boolean listens) throws Exception {
    for (int i = 0; i < 600 && listening(port) != listens; i++)
      Thread.sleep(200);
    assertEquals("port " + port + " listening", listens, listening(port));
  }

  /**
   * Starts the server and sends it the sample message until both apps run (its templates are
   * read just after it starts listening).
   */
  static void startServer() throws Exception {
    // Fresh ports on each start, so a restarted server does not depend on the old process having
    // released its ports.
    port = ServerStartTest.freePort();
    apiport = ServerStartTest.freePort();
    server = ServerStartTest.java(serverOut, Cmdline.class.getName(), "-port", "" + port, "-apiport", "" + apiport,
        "-nossl", "-nosim", "-novse");
    // The registry is looked up only after the agent port listens, using the client socket factory
    // that the API sockets need.
    await(port, true);
    api = (AdVseApi) LocateRegistry.getRegistry("localhost", apiport,
        CtxRmiClientSocketFactory.makeAdRmiClientSocketFactory()).lookup("AdVseApi");
    // At most 50 sends 200 ms apart; if the two apps never appear the loop still ends, and the
    // tests then fail on their own assertions.
    int i = 0;
    do {
      AgentStub.main(new String[] {"send", "localhost", "" + port, "stubs/agent/sample.msg"});
      Thread.sleep(200);
    } while (ids(api.hostGetApps("localhost")).size() < 2 && ++i < 50);
  }

  /**
   * destroy asks the JVM to exit and waitFor gives it up to 30 s; destroyForcibly then makes sure
   * it is gone and does nothing if it already exited.
   */
  static void stopServer() throws Exception {
    server.destroy();
    server.waitFor(30, TimeUnit.SECONDS);
    server.destroyForcibly();
  }

  @BeforeClass
  public static void setUp() throws Exception {
    // REPLACE_EXISTING lets a file left behind by an aborted run be overwritten instead of failing
    // setUp.
    Files.copy(Paths.get("stubs/agent/sample.atd"), Paths.get(LOCAL + "amgrtest-sampled.atd"),
        StandardCopyOption.REPLACE_EXISTING);
    // A second template, so the host reports exactly two apps, SAMPLED and SHELL, which is what
    // both() expects.
    Files.write(Paths.get(LOCAL + "amgrtest-shell.atd"), ("<applications><application>"
        + "<name>amgrtestshell</name><title>Shell</title><version>1.0</version>"
        + "<process-scan><path>/usr/bin/bash$</path></process-scan>"
        + "</application></applications>\n").getBytes());
    // Waits until nothing holds 5989, so the new provider can bind; the second await confirms that
    // it did.
    await(5989, false);
    provider = ServerStartTest.java(providerOut, AgentStub.class.getName(), "provider");
    await(5989, true);
    // The server starts last because its agent calls go to the provider started above.
    startServer();
  }

  @AfterClass
  public static void tearDown() throws Exception {
    // Either process is null if setUp failed before starting it.
    if (server != null)
      stopServer();
    if (provider != null)
      provider.destroyForcibly().waitFor();
    // File.delete just returns false for a missing file, so workloads that the tests already
    // deleted do not break teardown.
    for (String f : new String[] {LOCAL + "amgrtest-sampled.atd", LOCAL + "amgrtest-shell.atd",
        WORKLOADS + "AmgrTest WL", WORKLOADS + "AmgrTest Map", WORKLOADS + "AmgrTest Res",
        WORKLOADS + "AmgrTest Dup", WORKLOADS + "AmgrTest List",
        WORKLOADS + "AmgrTest Two"})
      new File(f).delete();
  }

  /**
   * A null array gives an empty set. The set ignores order and duplicates, which is why the
   * two-host test counts with length instead.
   */
  static Set<String> ids(AdApplication[] apps) {
    Set<String> s = new HashSet<String>();
    for (int i = 0; apps != null && i < apps.length; i++)
      s.add(apps[i].getId());
    return s;
  }

  /**
   * A null answer from the server is treated as no workloads.
   */
  static List<String> workloads() throws Exception {
    String[] ids = api.getWorkloads();
    return Arrays.asList(ids == null ? new String[0] : ids);
  }

  static Set<String> both() {
    return new HashSet<String>(Arrays.asList(SAMPLED, SHELL));
  }

  /** Waits a little for the provider to print the text after the first bytes of its output. */
  static boolean providerSaw(long from, String text) throws Exception {
    for (int i = 0; i < 25; i++) {
      if (new String(Files.readAllBytes(providerOut.toPath())).substring((int) from).contains(text))
        return true;
      Thread.sleep(200);
    }
    return false;
  }

  @Test
  public void hostAndApplicationQueries() throws Exception {
    // Asking for live and projectable apps together returns the same two ids as the plain query.
    assertEquals(both(), ids(api.hostGetApps("localhost")));
    assertEquals(both(), ids(api.hostGetApps("localhost",
        AdVseApiConstants.TYPE_LIVE | AdVseApiConstants.TYPE_PROJECTABLE)));
    // Name, version and title come from the sample template copied in setUp.
    AdApplication app = api.appGetInfo(SAMPLED);
    assertEquals("sampled", app.getName());
    assertEquals("1.0", app.getVersion());
    assertEquals("Sample daemon", app.getTitle());
    assertFalse(app.isDead());
  }

  @Test
  public void workloadDefinedSetStartedStoppedDeleted() throws Exception {
    String wl = "amgrtest-wl";
    // Defining and setting hosts and apps leaves the workload stopped until workloadStart.
    api.workloadDefine(wl, "AmgrTest WL", "amgrtest.prm");
    api.workloadSetHosts(wl, LOCALHOST);
    api.workloadSetApps(wl, new String[] {SAMPLED, SHELL});
    assertFalse(api.workloadIsStarted(wl));
    api.workloadStart(wl);
    assertTrue(api.workloadIsStarted(wl));
    // Starting sends defineWorkload to the provider, with the procmap resolved under the procmaps
    // directory, mapping 0 by default and matchableLength 2 for the two apps.
    assertTrue(providerSaw(0, "defineWorkload(procmap=/var/opt/amgr/procmaps/amgrtest.prm, id=amgrtest-wl,"
        + " mapping=0, matchableLength=2"));
    assertArrayEquals(LOCALHOST, api.workloadGetHosts(wl));
    assertEquals(both(), ids(api.workloadGetApps(wl)));
    assertEquals(both(), ids(api.workloadGetApps(wl, "localhost")));
    assertTrue(new File(WORKLOADS + "AmgrTest WL").exists());

    // The singular setters replace the lists, so after setApp(SHELL) only SHELL is left.
    api.workloadSetHost(wl, "localhost");
    api.workloadSetApp(wl, SHELL);
    assertEquals(Set.of(SHELL), ids(api.workloadGetApps(wl)));
    // Stopping sends stopWorkload to the provider.
    api.workloadStop(wl);
    assertFalse(api.workloadIsStarted(wl));
    assertTrue(providerSaw(0, "stopWorkload(workloadId=amgrtest-wl,"));
    api.workloadDelete(wl);
    assertFalse(workloads().contains(wl));
  }

  @Test
  public void workloadOverTwoHostsHoldsEachApplicationOnce() throws Exception {
    // A second host is made known by resending the sample message with the standalone localhost
    // token replaced by this machine's CMS name.
    String vm = SimSslUtil.getCmsName();
    String vmSampled = SAMPLED.replace(":localhost:", ":" + vm + ":");
    File msg = new File("target/amgrtest-vm.msg");
    Files.write(msg.toPath(), new String(Files.readAllBytes(Paths.get("stubs/agent/sample.msg")))
        .replace(" localhost ", " " + vm + " ").getBytes());
    AgentStub.main(new String[] {"send", "localhost", "" + port, msg.getPath()});
    String wl = "amgrtest-two";
    api.workloadDefine(wl, "AmgrTest Two", "amgrtest.prm");
    try {
      api.workloadSetHosts(wl, new String[] {"localhost", vm});
      api.workloadSetApps(wl, new String[] {SAMPLED, vmSampled});
      api.workloadStart(wl);
      // Counts entries rather than distinct ids, so each app of each host must appear exactly
      // once: 2 for the two hosts.
      assertEquals(2, api.workloadGetApps(wl).length);
      // another name of a known host
      assertEquals(Set.of(SAMPLED), ids(api.workloadGetApps(wl, "localhost.amgrtest")));
    } finally {
      // Deleting in finally keeps a failed assertion from leaving the workload defined for later
      // tests.
      api.workloadDelete(wl);
    }
  }

  @Test
  public void workloadAndApplicationMapping() throws Exception {
    String wl = "amgrtest-map";
    api.workloadDefine(wl, "AmgrTest Map", "amgrtest.prm");
    // The mapping given with the apps is stored on the workload; setting a single app with another
    // flag overwrites it, as the next assertion shows.
    api.workloadSetApps(wl, new String[] {SAMPLED}, AdVseApiConstants.PROJ_IGNOREVERSION);
    assertEquals(AdVseApiConstants.PROJ_IGNOREVERSION, api.workloadGetMapping(wl));
    api.workloadSetApp(wl, SHELL, AdVseApiConstants.PROJ_IGNOREIMMUTABLE);
    assertEquals(AdVseApiConstants.PROJ_IGNOREIMMUTABLE, api.workloadGetMapping(wl));
    // With mapping 0 only SHELL maps, because setApp left SHELL as the workload's only app.
    assertEquals(Set.of(SHELL), ids(api.workloadMap(wl, LOCALHOST, 0)));
    assertEquals(Set.of(SAMPLED), ids(api.appMap(SAMPLED, LOCALHOST, AdVseApiConstants.PROJ_IGNOREVERSION)));
    api.workloadDelete(wl);
  }

  @Test
  public void procmapInterval() throws Exception {
    // The interval round-trips unchanged through the server for the host.
    api.setProcmapInterval("localhost", 120);
    assertEquals(120, api.getProcmapInterval("localhost"));
  }

  @Test
  public void versionAndLists() throws Exception {
    // Exact string compare; ServerStartTest expects the same value from the admin API.
    assertEquals("3.1.00.01.%20080131_210000", api.getAdVersion());
    assertTrue(Arrays.asList(api.getHosts()).contains("localhost"));
    api.workloadDefine("amgrtest-list", "AmgrTest List", "amgrtest.prm");
    assertTrue(workloads().contains("amgrtest-list"));
    api.workloadDelete("amgrtest-list");
  }

  @Test
  public void apiSocketsNegotiateCurrentTls() throws Exception {
    // The RMI client factory yields an SSLSocket; getSession runs the handshake, so the asserted
    // protocol is the one actually negotiated.
    try (SSLSocket s = (SSLSocket) CtxRmiClientSocketFactory.makeAdRmiClientSocketFactory()
        .createSocket("localhost", apiport)) {
      assertEquals("TLSv1.3", s.getSession().getProtocol());
    }
  }

  /**
   * Like Runnable but allowed to throw checked exceptions, so the lambdas can make remote calls.
   */
  interface Call {
    void run() throws Exception;
  }

  /**
   * The AssertionError from fail is not an AdException and passes through. Other exceptions
   * propagate too, and the class must match exactly, so a subclass fails the test.
   */
  static void refused(Class<? extends AdException> expected, Call call) throws Exception {
    try {
      call.run();
      fail(expected.getSimpleName() + " expected");
    } catch (AdException e) {
      assertEquals(expected, e.getClass());
    }
  }

  @Test
  public void errorsReachTheClientAsTheirExceptions() throws Exception {
    String wl = "amgrtest-dup";
    // Defined first so that the duplicate and per-workload refusals have an existing workload to
    // act on.
    api.workloadDefine(wl, "AmgrTest Dup", "amgrtest.prm");
    try {
      refused(AdDupWorkloadException.class, () -> api.workloadDefine(wl, "AmgrTest Dup", "amgrtest.prm"));
      // A procmap path that climbs out of the procmap directory is refused at definition.
      refused(AdBadProcmapException.class, () -> api.workloadDefine("amgrtest-bad", "AmgrTest Bad", "../x.prm"));
      refused(AdUnknownWorkloadException.class, () -> api.workloadStart("amgrtest-none"));
      refused(AdUnknownHostException.class, () -> api.workloadSetHost(wl, "amgrtest-nohost"));
      refused(AdUnknownHostException.class, () -> api.hostGetApps("amgrtest-nohost"));
      // A list holding one known and one unknown app is refused as a whole; the final check shows
      // that SAMPLED was not kept either.
      refused(AdUnknownAppException.class, () -> api.workloadSetApps(wl, new String[] {SAMPLED, "ra:amgrtest-none"}));
      refused(AdUnknownAppException.class, () -> api.appGetInfo("ra:amgrtest-none"));
      // Mapping 4 and, below, app type 8 and a negative interval are refused with their own
      // exception types.
      refused(AdBadMappingException.class, () -> api.workloadSetApp(wl, SAMPLED, 4));
      refused(AdBadIntervalException.class, () -> api.setProcmapInterval("localhost", -1));
      refused(AdBadAppTypeException.class, () -> api.hostGetApps("localhost", 8));
      // None of the refused calls left apps on the workload.
      assertEquals(0, api.workloadGetApps(wl).length);
    } finally {
      api.workloadDelete(wl);
    }
  }

  @Test
  public void startedWorkloadIsResurrectedByTheNextServer() throws Exception {
    String wl = "amgrtest-res";
    // Its own procmap name makes the provider line after the restart distinguishable from earlier
    // defines.
    api.workloadDefine(wl, "AmgrTest Res", "amgrtest-res.prm");
    api.workloadSetHost(wl, "localhost");
    api.workloadSetApps(wl, new String[] {SAMPLED, SHELL});
    api.workloadStart(wl);
    // The server is stopped while the workload is still started, so the next server has to restore
    // it from its file.
    stopServer();
    // The provider keeps running across the restart; its output length marks where the new
    // server's calls begin.
    long seen = providerOut.length();
    startServer();
    // Polls up to 50 times at 200 ms until the workload is back.
    for (int i = 0; i < 50 && !workloads().contains(wl); i++)
      Thread.sleep(200); // resurrected as the server's last start step
    assertTrue(api.workloadIsStarted(wl));
    assertArrayEquals(LOCALHOST, api.workloadGetHosts(wl));
    assertEquals(both(), ids(api.workloadGetApps(wl)));
    assertTrue(providerSaw(seen, "defineWorkload(procmap=/var/opt/amgr/procmaps/amgrtest-res.prm,"
        + " id=amgrtest-res, mapping=0, matchableLength=2"));
    api.workloadDelete(wl);
    // Deleting the workload also removes its file.
    assertFalse(new File(WORKLOADS + "AmgrTest Res").exists());
  }
}
