package com.hp.amgr.io;

import static org.junit.Assert.assertEquals;

import com.hp.amgr.agentstub.AgentStub;
import com.hp.amgr.core.Agent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/**
 * Replies to the agent over WBEM: AgentConnection against the agent stand-in's provider on 5988.
 */
public class AgentConnectionTest {

  @Test
  public void invokeMapsAnswersAndFailures() throws Exception {
    HttpServer provider = AgentStub.serve(5988, null);
    AgentConnection ac = new AgentConnection(5000);
    try {
      ac.connect("localhost", false, new String[] {"amgrtest"}, new String[] {"secret"});
      assertEquals(Agent.Status.Ok, ac.invoke("setProcessInterval", new String[] {"interval"}, new String[] {"300"}));
      assertEquals(Agent.Status.BadProvider, ac.invoke("amgrtestNoSuchMethod", null, null));
    } finally {
      provider.stop(0);
    }
    // connection refused
    assertEquals(Agent.Status.BadWbem, ac.invoke("setPackageInterval", new String[] {"interval"}, new String[] {"300"}));
  }
}
