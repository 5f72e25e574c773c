/*
 * Serves agent reports on the SSL agent port, reusing all reading and replying from AgentServer.
 * The constructor calls the named parent constructor, so the plain port setup is skipped; it then
 * turns encryption on and takes the port from core.agent.port.ssl. Its fields hide the parent's
 * fields of the same names.
 */
package com.hp.amgr.core;

import java.net.ServerSocket;
import java.util.logging.Logger;

/**
 * Provides the agentserver worker that reads agent messages
 * arriving on the SSL agent port.
 */

public class AgentServerSSL extends AgentServer
{
    //================================================================
    // data
    //================================================================

    Logger
        logger = Logger.getLogger("am.agentserver");

    Properties
        properties = null;

    final int
        CHUNKSIZE = 10;

    ServerSocket
        serverSocket = null;

    //================================================================
    // code - object
    //================================================================

    public AgentServerSSL()
    {
        super("agentserverssl");

        setEncrypted(true);

        properties = Properties.getProperties();

        String port = properties.getProperty("core.agent.port.ssl");

        logger.info("agent server ssl at port " + port);

        setPort(port);
    }
}
