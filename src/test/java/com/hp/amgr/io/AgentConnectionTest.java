/*
 * Checks how agent calls over WBEM map to Agent.Status, using an in-process provider from
 * AgentStub.serve, and checks the WBEM trust manager's setting. AgentConnection is driven over
 * plain http on 5988, and Agent.sendAgentWbem over https on 5989 with the agent key. Each provider
 * test stops its server in finally, so the port is free for the next test, and then calls once
 * more with nothing listening to check the failure status. The last test points
 * SimWbemTrustManager at a temporary settings file and checks one untrusted chain under two
 * settings.
 */
package com.hp.amgr.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.hp.amgr.agentstub.AgentStub;
import com.hp.amgr.core.Agent;
import com.hp.amgr.core.Data;
import com.hp.amgr.core.Host;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.junit.Test;

/**
 * Replies to the agent over WBEM: AgentConnection and Agent against the agent stand-in's provider
 * on 5988 and 5989, and the trust in the provider's certificate.
 */
public class AgentConnectionTest {

  @Test
  public void invokeMapsAnswersAndFailures() throws Exception {
    // A null context gives plain http.
    HttpServer provider = AgentStub.serve(5988, null);
    AgentConnection ac = new AgentConnection(5000);
    try {
      ac.connect("localhost", false, new String[] {"amgrtest"}, new String[] {"secret"});
      // The provider answers RETURN 0 for any method in its list, which maps to Ok; an unknown
      // method gets CIM_ERR_METHOD_NOT_FOUND, which maps to BadProvider.
      assertEquals(Agent.Status.Ok, ac.invoke("setProcessInterval", new String[] {"interval"}, new String[] {"300"}));
      assertEquals(Agent.Status.BadProvider, ac.invoke("amgrtestNoSuchMethod", null, null));
    } finally {
      provider.stop(0);
    }
    // connection refused
    assertEquals(Agent.Status.BadWbem, ac.invoke("setPackageInterval", new String[] {"interval"}, new String[] {"300"}));
  }

  @Test
  public void agentCommandStatusIsTheProvidersAnswer() throws Exception {
    // findaddHost returns the host if the Data singleton already has it, otherwise adds it as
    // MANUAL.
    Agent agent = Data.getData().findaddHost("localhost", Host.AgentSource.MANUAL).getAgent();
    HttpServer https = AgentStub.serve(5989, AgentStub.agentContext());
    try {
      assertEquals(Agent.Status.Ok, agent.sendAgentWbem("setProcessInterval", new String[] {"interval"}, new String[] {"300"}));
      assertEquals(Agent.Status.BadProvider, agent.sendAgentWbem("amgrtestNoSuchMethod", null, null));
    } finally {
      https.stop(0);
    }
    // no provider to connect to
    assertEquals(Agent.Status.Exception, agent.sendAgentWbem("setPackageInterval", new String[] {"interval"}, new String[] {"300"}));
  }

  @Test
  public void wbemServerChainIsVerifiedUnlessTheSettingTurnsItOff() throws Exception {
    // The cms certificate is read from the server's own key store with its password.
    KeyStore ks = KeyStore.getInstance("JKS");
    try (FileInputStream in = new FileInputStream(SimSslUtil.getAdKeyStorePath())) {
      ks.load(in, SimSslUtil.getAdKeyStorePassword().toCharArray());
    }
    // this server's own certificate, which the systems-management trust store does not hold
    X509Certificate[] chain = {(X509Certificate) ks.getCertificate("cms")};
    SimWbemTrustManager tm = new SimWbemTrustManager();
    File settings = File.createTempFile("amgrtest", ".props");
    // Redirects the settings path to a temp file, so the test controls RequireCertificates without
    // touching the real configuration.
    tm.simGlobalConfigFilePath = settings.getPath();
    try {
      // Without a RequireCertificates line the chain is verified and rejected.
      Files.write(settings.toPath(), "OtherSetting=2\n".getBytes());
      try {
        tm.checkServerTrusted(chain, "RSA");
        fail("untrusted chain accepted without a RequireCertificates setting");
      } catch (CertificateException expected) {
      }
      // With RequireCertificates=false the same untrusted chain is accepted.
      Files.write(settings.toPath(), "RequireCertificates=false\n".getBytes());
      tm.checkServerTrusted(chain, "RSA");
    } finally {
      settings.delete();
    }
  }
}
