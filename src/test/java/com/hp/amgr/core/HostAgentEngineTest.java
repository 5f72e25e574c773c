package com.hp.amgr.core;

import static org.junit.Assert.assertEquals;

import com.hp.amgr.io.AgentStatusRetriever;
import com.hp.amgr.io.AmgrRemoteExec;
import com.hp.amgr.io.AmgrRemoteExecTest;
import com.hp.amgr.io.SimSslUtil;

import java.security.KeyStore;

import org.junit.Test;

/**
 * The agent monitor's state engine over SSH against this machine's agent_config (sshd running,
 * machine prepared by stubs/setup.sh).
 */
public class HostAgentEngineTest {

    @Test
    public void queryAndCertificateExchangeLeadToPendingUp() throws Exception {
        String name = SimSslUtil.getCmsName();
        String[] forget = {"remove", name};
        AmgrRemoteExec.start(forget);
        Host host = Data.getData().findaddHost(name, Host.AgentSource.MANUAL);
        host.setQueryPendingState();
        try {
            host.stateEngine(false);
            assertEquals(Host.HostState.PENDINGUP.getLabel(), host.getHostStateString());
            // the agent now names this server, and this server trusts the agent
            AgentStatusRetriever asr = new AgentStatusRetriever(15);
            asr.retrieveAgentStatus(name);
            assertEquals(name, asr.getReportedServerName());
            KeyStore ks = AmgrRemoteExecTest.trusted();
            assertEquals(ks.getCertificate("agent"), ks.getCertificate(name));
        } finally {
            AmgrRemoteExec.start(forget);
            AmgrRemoteExecTest.untrust(name);
        }
    }
}
