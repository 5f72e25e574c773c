/*
 * Feeds whole agent messages to AgentReader, one from a sample file and others built as strings,
 * then checks what the shared Data store holds and what the reader hands to reply. The reader is
 * an anonymous subclass whose reply override only copies its arguments into static fields, so each
 * test can inspect them after reading. Anything the reader writes back is collected in a throwaway
 * buffer and ignored.
 */
package com.hp.amgr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.amgr.io.RuffianInput;
import com.hp.amgr.io.RuffianOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * Agent intake: the agent stand-in's sample message is recorded, bad messages are refused.
 */
public class AgentReaderTest {

  /**
   * Holds the host and packages passed to the most recent reply call; they are reset only when a
   * later read replies again.
   */
  static Host replied = null;
  static Package[] requested = null;

  /**
   * Reads one complete message through a recording reader; exceptions from reading, such as
   * AmExceptionBadMessage, reach the caller.
   */
  static void read(InputStream in) throws Exception {
    AgentReader reader = new AgentReader("amgrtest") {
      public void reply(Host host, Package[] packages) {
        replied = host;
        requested = packages;
      }
    };
    reader.read(in, new ByteArrayOutputStream());
  }

  static void read(String message) throws Exception {
    // getBytes uses the platform default charset, which is fine for the plain ASCII messages built
    // here.
    read(new ByteArrayInputStream(message.getBytes()));
  }

  @Test
  public void sampleMessageRecordsHostProcessesAndPackage() throws Exception {
    DataInterfaceThick data = Data.getData();
    // A path relative to the working directory, so this test must run from the project root.
    read(new FileInputStream("stubs/agent/sample.msg"));
    Host host = data.getHost("localhost");
    // assertSame checks that reply received the very Host object stored in Data, not an equal
    // copy.
    assertSame(host, replied);
    assertEquals("aarch64", host.getPlatform().getArch());
    // Encodes the platform to text and decodes it again; sameAs must hold after the round trip.
    RuffianOutput platform = new RuffianOutput();
    host.getPlatform().encode(platform);
    assertTrue(host.getPlatform().sameAs(Platform.decode(new RuffianInput(platform.toString()))));
    assertEquals(2, host.getProcessCount());
    assertEquals(1, host.getPackageCount());
    Package pkg = data.findPackage("sampled", "1.0-1", host.getPlatform());
    assertEquals("Sample daemon", pkg.getTitle());
    assertEquals("Serves the sample protocol on port 7070 (100% made up)", pkg.getDescription());
  }

  @Test
  public void badMessagesAreRefused() throws Exception {
    // Deliberately lacks the "HEAD n" prefix so each case can put its own protocol version in
    // front; version 5 is refused, version 6 is accepted.
    String head = " 1700000000 1 amgrtest-bad 10.11.12.14 Linux x86_64 5.15 pc 1 4096000 wbem\n";
    try {
      read("HEAD 5" + head + "EOD\n");
      fail("bad protocol version read");
    } catch (AmExceptionBadMessage e) {
    }
    // A refused version leaves no host behind in Data.
    assertNull(Data.getData().getHost("amgrtest-bad"));

    try {
      // This header is accepted, so the host is recorded, but the reader stops at START BOGUS
      // before it keeps the process block that follows.
      read("HEAD 6" + head + "START BOGUS\nSTART PROCESS 1700000000 * 4001 1 500 tester 500 tester 4001 0 *\n"
          + "PATH /usr/bin/amgrtest-bad\nEND PROCESS\nEOD\n");
      fail("unknown START type read");
    } catch (AmExceptionBadMessage e) {
    }
    assertEquals(0, Data.getData().getHost("amgrtest-bad").getProcessCount());
  }

  @Test
  public void suseVersionKeptAndTenPackagesAskedFor() throws Exception {
    // The OS version field is percent-encoded (%20 for each space); the reader stores it
    // shortened, as asserted below.
    StringBuilder sb = new StringBuilder("HEAD 6 1700000000 1 amgrtest-sles 10.11.12.15 Linux ia64"
        + " SUSE%20Linux%20Enterprise%20Server%2010%20(ia64) pc 1 4096000 wbem\n");
    // Twelve incomplete package summaries, yet reply asks for only ten of them, so the reader caps
    // a single request at ten.
    for (int i = 0; i < 12; i++)
      sb.append("START PACKAGESUMMARY amgrtest-pkg" + i + " 1.0 * * * 1700000000 NOTCOMPLETE NOTPATCH\n"
          + "END PACKAGESUMMARY\n");
    read(sb.append("EOD\n").toString());
    assertEquals("SLES 10", Data.getData().getHost("amgrtest-sles").getPlatform().getOsversion());
    assertEquals(10, requested.length);
  }
}
