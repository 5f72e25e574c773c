/*
 * Serves agent reports on the plain agent port: each accepted socket is checked against per-host
 * throttling and then parsed by the inherited read. After a report is parsed, reply opens a WBEM
 * connection to the host, sends the process and package intervals, and asks for details of any
 * requested packages. The protected constructor reads the backlog, the read timeout and the debug
 * directory from properties. The public one builds on it and then sets plain transport and the
 * agent port. Errors from one connection are logged by type and not passed on.
 */
package com.hp.amgr.core;

import com.hp.amgr.io.AgentConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

/**
 * Provides the agentserver worker that reads agent messages arriving
 * on the agent port and replies to the agents.
 */

public class AgentServer extends AgentReader
{
    //================================================================
    // data
    //================================================================

    String SEPARATOR = System.getProperty("file.separator");

    /**
     * Hides any inherited logger in this class's code; methods inherited from AgentReader keep
     * logging through the superclass field.
     */
    Logger logger = Logger.getLogger("am.agentserver");

    Properties properties = null;

    String debugRoot = null;

    final int
        CHUNKSIZE = 10;

    ServerSocket
        serverSocket = null;

    //================================================================
    // code - object
    //================================================================

    /**
     * overridable constructor
     **/
    protected AgentServer(String name)
    {
        super(name);

        properties = Properties.getProperties();

        String backlog = properties.getProperty("core.backlog");
        // Passes the backlog as the raw property string.
        setBacklog(backlog);

        // socket read timeout
        int socket_read_timeout_sec = properties.getPropertyInt("core.socketReadTimeoutSec");
        // The read timeout in seconds is handed to setInterval.
        setInterval(socket_read_timeout_sec);

        debugRoot = Properties.getProperties().getProperty("dataroot")+SEPARATOR+"/agentdebug";
    }

    public AgentServer()
    {
        // Runs the shared setup under the name agentserver before choosing plain transport and the
        // port.
        this("agentserver");

        setEncrypted(false);

        properties = Properties.getProperties();
        String port = properties.getProperty("core.agent.port");

        logger.info("agent server at port " + port);

        setPort(port);
    }

    //================================================================
    // code - main agentserver threading
    //================================================================

    @Override
    public void workMessage(Socket sock)
    {
        // getHostName may perform a reverse lookup; the result keys throttling and is compared in
        // read with the host name inside HEAD.
        String ip = sock.getInetAddress().getHostName();
        File file = null;
        FileOutputStream fos = null;
        PrintWriter debugout = null;

        try
        {
            logger.info("message from "+ip);

            // A throttled host's socket is never read, and nothing is sent back.
            if (HostInputStats.acceptInput(ip))
            {
                read(sock.getInputStream(), sock.getOutputStream(), debugout, ip);
            }
            else
            {
                logger.warning("throttling input from host "+ip);
            }
        }
        catch (AmExceptionBadMessage ex)
        {
            logger.warning("bad message from "+ip+": "+ex.getMessage());
        }
        catch (SSLException ex)
        {
            logger.warning("ssl exception "+ex+" from "+ip);
        }
        catch (IOException ex)
        {
            logger.severe("io exception "+ex+" from "+ip);
        }
        catch (Exception ex)
        {
            logger.severe("exception "+ex+" from "+ip+" at "+ex.getStackTrace()[0]);
        }
        finally
        {
            // Closes the debug writer and stream if set; close errors are ignored.
            try
            {
                if (debugout != null)
                {
                    debugout.close();
                    debugout = null;
                }
                if (fos != null)
                {
                    fos.close();
                    fos = null;
                }
            }
            catch (Exception ex) {}
        }
    }

    // -------------------------------------------------------
    // code - main agentserver polymorphing
    // -------------------------------------------------------

    /**
     * polymorphic reply
     **/
    @Override
    public void reply(Host host, Package []packages_requested)
    {
        // The thread is renamed with the host's name while replying and restored in finally, even
        // on failure.
        String oldname = Thread.currentThread().getName();

        AgentConnection ac = null;

        try
        {
            Thread.currentThread().setName(oldname + " host = " + host.getName());

            ac = host.connectWbemProvider();

            Properties properties = Properties.getProperties();

            // Intervals are passed through as property strings, without parsing.
            String ival_proc = properties.getProperty("agent.interval.process");

            ac.invoke("setProcessInterval",
                new String []{"interval"},
                new String []{ival_proc});

            String ival_pack = properties.getProperty("agent.interval.package");

            ac.invoke("setPackageInterval",
                new String []{"interval"},
                new String []{ival_pack});

            // Requested package names are joined with a trailing space each; packages a and b
            // become "a b ".
            if (packages_requested != null && packages_requested.length >= 1)
            {
                StringBuffer strbuf = new StringBuffer();

                for (int i = 0; i < packages_requested.length; i++)
                {
                    strbuf.append(packages_requested[i].getName());
                    strbuf.append(" ");
                }

                String [] names = new String[]
                {
                    "packages"
                };

                String [] values = new String[]
                {
                    strbuf.toString()
                };

                ac.invoke("getPackageDetails",names,values);
            }

            // Nulled after closing so that the finally block does not close it a second time.
            ac.close();
            ac = null;
        }
        catch (Exception ioe)
        {
            // Any WBEM failure is only logged; the report is already stored, and read still closes
            // the host's message after reply.
            logger.warning("WBEM communication problem, caught "+ioe+" on "+host.getName());
        }
        finally
        {
            try { if (ac != null) ac.close(); } catch (Exception ex) {}

            Thread.currentThread().setName(oldname);
        }
    }
}
