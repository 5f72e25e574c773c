package com.hp.amgr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.amgr.agentstub.AgentStub;
import com.hp.amgr.io.AgentStatusRetriever;
import com.hp.amgr.io.AmgrRemoteExec;
import com.hp.amgr.io.AmgrRemoteExecTest;
import com.hp.amgr.io.SimSslUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.KeyStore;

import org.junit.Test;

/**
 * The agent monitor's state engine over SSH against this machine's agent_config (sshd running,
 * machine prepared by stubs/setup.sh) and over WBEM against the agent stand-in's provider.
 */
public class HostAgentEngineTest {

    @Test
    public void queryCertificateExchangeAndAgentStartLeadToPendingUp() throws Exception {
        String name = SimSslUtil.getCmsName();
        // Removing this server's name before and after the test gives each run the same starting
        // point.
        String[] forget = {"remove", name};
        AmgrRemoteExec.start(forget);
        Host host = Data.getData().findaddHost(name, Host.AgentSource.MANUAL);
        host.setQueryPendingState();
        HttpServer https = AgentStub.serve(5989, AgentStub.agentContext());
        PrintStream out = System.out;
        ByteArrayOutputStream calls = new ByteArrayOutputStream();
        System.setOut(new PrintStream(calls, true));
        try {
            host.stateEngine(false);
            // Restored before the asserts so later output reaches the console. Restoring again in
            // finally is harmless.
            System.setOut(out);
            assertEquals(Host.HostState.PENDINGUP.getLabel(), host.getHostStateString());
            // the agent was started and told to connect to this server's SSL agent port
            assertTrue(calls.toString(), calls.toString().contains(": start("));
            assertTrue(calls.toString(), calls.toString().contains(": connect(server=" + name + ", port=9143,"));
            // the agent now names this server, and this server trusts the agent
            AgentStatusRetriever asr = new AgentStatusRetriever(15);
            asr.retrieveAgentStatus(name);
            assertEquals(name, asr.getReportedServerName());
            KeyStore ks = AmgrRemoteExecTest.trusted();
            // The agent's certificate is stored under this server's name as well, which is what
            // trust means here.
            assertEquals(ks.getCertificate("agent"), ks.getCertificate(name));
        } finally {
            System.setOut(out);
            https.stop(0);
            AmgrRemoteExec.start(forget);
            AmgrRemoteExecTest.untrust(name);
        }
    }
}
