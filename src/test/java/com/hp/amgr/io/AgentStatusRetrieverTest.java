package com.hp.amgr.io;

import static org.junit.Assert.assertEquals;

import com.hp.amgr.core.Agent;

import java.io.File;

import org.junit.Test;

/**
 * Agent status over SSH: this machine's agent_config answers (sshd running, machine prepared
 * by stubs/setup.sh).
 */
public class AgentStatusRetrieverTest {

    @Test
    public void statusLineAndMissingKnownHostMapped() throws Exception {
        AgentStatusRetriever asr = new AgentStatusRetriever(15);
        File stopped = new File("/var/opt/amgr/agent/stopped");
        // createNewFile gives false when the marker already exists. Only a marker this test made
        // is removed, so an existing one stays.
        boolean made = stopped.createNewFile();
        try {
            assertEquals(Agent.Status.NotRunning, asr.retrieveAgentStatus(SimSslUtil.getCmsName()));
        } finally {
            if (made) {
                stopped.delete();
            }
        }
        // no known host key: SimSshWrapper gives no session
        assertEquals(Agent.Status.NoLogin, asr.retrieveAgentStatus("nosuchhost.invalid"));
    }
}
