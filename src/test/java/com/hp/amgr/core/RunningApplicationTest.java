/*
 * Builds agent messages holding chosen process paths, feeds them to AgentReader, and checks which
 * running applications Data keeps for the host while user templates are in force. Each test writes
 * an .atd file into the local template folder and calls TemplateReader.workTimer to load it. In
 * finally it deletes the file and calls workTimer again, so the template is dropped before the
 * next test runs. Start and stop events are found by looking up the events attached to an
 * application's key.
 */
package com.hp.amgr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hp.amgr.util.Ukey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;

/**
 * Application discovery: agent messages whose processes a user template matches start and stop
 * running applications.
 */
public class RunningApplicationTest {

  static final String HOST = "amgrtest-rapp";
  /**
   * Incremented before each message is built, so the first message carries 1 and every later
   * message a higher value.
   */
  static int seqno = 0;

  /** An agent message from HOST with one process per path; "" for no process. */
  static void send(String... paths) throws Exception {
    // Uses no package lines, so only process-based templates can match.
    send(HOST, "", paths);
  }

  /** An agent message from host with one process per path and the package lines given. */
  static void send(String host, String packages, String[] paths) throws Exception {
    StringBuilder sb = new StringBuilder();
    sb.append("HEAD 6 " + System.currentTimeMillis() / 1000 + " " + ++seqno + " " + host
        + " 10.11.12.13 Linux x86_64 5.15 pc 2 4096000 wbem\n");
    for (int i = 0; i < paths.length; i++) {
      // An empty path skips its process but keeps its index, so pids stay tied to position: in
      // send("", "/usr/bin/amgrtest-other") the other process still gets pid 4001 + 1 = 4002, just
      // as in the earlier messages.
      if (paths[i].length() == 0)
        continue;
      sb.append("START PROCESS 1700000000 * " + (4001 + i) + " 1 500 tester 500 tester 4001 0 *\n");
      sb.append("PATH " + paths[i] + "\n");
      sb.append("UTIL 2.0 1.0 1.0 10 20 30 0 0 100 200 300 400\n");
      sb.append("END PROCESS\n");
    }
    // Package text goes after the processes and before EOD; callers must end it with a newline.
    sb.append(packages + "EOD\n");
    // A no-op reply, because these tests inspect only Data.
    AgentReader reader = new AgentReader("amgrtest") {
      public void reply(Host host, Package[] packages) {
      }
    };
    reader.read(new ByteArrayInputStream(sb.toString().getBytes()), new ByteArrayOutputStream());
  }

  static boolean hasEvent(Ukey eventable, EventType.Type type) {
    DataInterfaceThick data = Data.getData();
    Ukey[] keys = data.getEventerEventKeys(eventable);
    // getEventerEventKeys may return null when the key has no events, hence the null guard in the
    // loop condition.
    for (int i = 0; keys != null && i < keys.length; i++)
      if (data.getEvent(keys[i]).getEventType().getType() == type)
        return true;
    return false;
  }

  @Test
  public void matchingProcessesStartAndStopOneApplication() throws Exception {
    DataInterfaceThick data = Data.getData();
    File f = new File(TemplateTest.LOCAL + File.separator + "amgrtestrapp.atd");
    TemplateReader templates = new TemplateReader();
    try {
      TemplateTest.write(f, TemplateTest.application("AmgrTest Rapp", "rapp", "^/opt/amgrtest/rappd$"),
          System.currentTimeMillis() - 1000);
      templates.workTimer();

      // One process matches the template path and one matches nothing.
      send("/opt/amgrtest/rappd", "/usr/bin/amgrtest-other");
      Host host = data.getHost(HOST);
      RunningApplication[] apps = host.getRunningApplications();
      assertEquals(1, apps.length);
      RunningApplication app = apps[0];
      assertEquals("AmgrTest Rapp", app.getName());
      assertFalse(app.isDead());
      assertTrue(hasEvent(app.getUkey(), EventType.Type.APPLICATION_START));

      // debris and system applications are kept in data but are neither visible nor the host's
      Ukey[] live = data.getLiveRunningApplicationKeys();
      int internal = 0;
      for (int i = 0; i < live.length; i++) {
        if (data.getRunningApplication(live[i]).isInternal()
            && data.getRunningApplication(live[i]).onHost(host)) {
          internal++;
          assertFalse(data.isRunAppVisible(live[i]));
        }
      }
      assertEquals(2, internal);

      // A second rappd process at index 2 (pid 4003) joins the existing application instead of
      // starting a new one, and no stop event is recorded.
      send("/opt/amgrtest/rappd", "/usr/bin/amgrtest-other", "/opt/amgrtest/rappd");
      assertEquals(1, host.getRunningApplications().length);
      assertSame(app, host.getRunningApplications()[0]);
      assertEquals(2, app.getProcessCount());
      assertFalse(hasEvent(app.getUkey(), EventType.Type.APPLICATION_STOP));

      // With no rappd process left, the application is marked dead and a stop event is recorded.
      send("", "/usr/bin/amgrtest-other");
      assertTrue(app.isDead());
      assertTrue(hasEvent(app.getUkey(), EventType.Type.APPLICATION_STOP));
    } finally {
      f.delete();
      templates.workTimer();
    }
  }

  @Test
  public void nameTakesTheMatchedGroupAndNothingForAnUnmatchedOne() throws Exception {
    File f = new File(TemplateTest.LOCAL + File.separator + "amgrtestgroup.atd");
    TemplateReader templates = new TemplateReader();
    try {
      // %1 in the name takes regex group 1; the path "groupd" leaves the optional (x) unmatched,
      // so %1 becomes empty and the name is "AmgrTest Group".
      TemplateTest.write(f, TemplateTest.application("AmgrTest Group%1", "group", "^/opt/amgrtest/group(x)?d$"),
          System.currentTimeMillis() - 1000);
      templates.workTimer();
      send("amgrtest-group", "", new String[] {"/opt/amgrtest/groupd"});
      RunningApplication[] apps = Data.getData().getHost("amgrtest-group").getRunningApplications();
      assertEquals(1, apps.length);
      assertEquals("AmgrTest Group", apps[0].getName());
    } finally {
      f.delete();
      templates.workTimer();
    }
  }

  @Test
  public void templatesOfAnotherPlatformAreSkippedAndPackagesTakeProcessesByFileName() throws Exception {
    File f = new File(TemplateTest.LOCAL + File.separator + "amgrtesthpux.atd");
    TemplateReader templates = new TemplateReader();
    try {
      // Turns the empty ostype attribute into HP-UX; the sending host reports Linux, so this
      // template is skipped and the hpuxd process starts nothing.
      TemplateTest.write(f, TemplateTest.application("AmgrTest Hpux", "hpux", "^/opt/amgrtest/hpuxd$")
          .replace("ostype=\"\"", "ostype=\"HP-UX\""), System.currentTimeMillis() - 1000);
      templates.workTimer();
      String pkg = "AmgrTestJdk 1.0 * * * 1700000000 COMPLETE NOTPATCH\n";
      // The package is sent both as a summary and in full with a FILE line. The process
      // /usr/bin/amgrtestjava lies in another directory but has the same base name, so the package
      // claims it.
      send("amgrtest-disc", "START PACKAGESUMMARY " + pkg + "END PACKAGESUMMARY\nSTART PACKAGE " + pkg
          + "FILE /usr/lib/jvm/bin/amgrtestjava\nEND PACKAGE\n",
          new String[] {"/opt/amgrtest/hpuxd", "/usr/bin/amgrtestjava"});
      RunningApplication[] apps = Data.getData().getHost("amgrtest-disc").getRunningApplications();
      assertEquals(1, apps.length);
      assertEquals("AmgrTestJdk", apps[0].getName());
      // the package's rules read back from their encoding with the file
      PackageRules back = PackageRules.decode(((Package) apps[0].getMatchable()).packageRules.encode());
      assertEquals("AmgrTestJdk", back.getName());
      assertTrue(back.fileForest.matchBasename("amgrtestjava"));
    } finally {
      f.delete();
      templates.workTimer();
    }
  }
}
