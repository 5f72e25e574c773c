/*
 * Runs commands on a remote system over SSH as root and doubles as a command-line tool for
 * managing an agent there. invokeRemoteSsh gets a session from getSshSession, connects it, opens
 * an exec channel wired to the caller's stdin, stdout and stderr streams, and calls the doAction
 * hook. It then waits for the channel to close, returns the exit status and disconnects both
 * channel and session. start takes a subcommand in args[0] and a host name in args[1]. Most
 * subcommands run an agent_config command remotely, print the outcome through printResult, and
 * exit with the remote status, with 2 on an exception, or with 3 on bad arguments.
 */
package com.hp.amgr.io;

import com.hp.amgr.core.Host;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.logging.Logger;

public class AmgrRemoteExec {

	static Logger logger = Logger.getLogger("SshExec");

	/* 
	 * timeout in milliseconds for connect and command execution on server system,
	 *   0 turns off timeout
	 */
    int myTimeoutMilli = 0;

    /**
     * The timeout is given in seconds and stored in milliseconds, so 20 becomes 20000 ms. The same
     * value bounds both the session connect and the channel connect, and 0 means no limit.
     */
    public AmgrRemoteExec(int timeout_s) 
    {
        myTimeoutMilli = timeout_s * 1000;
    }

    /**
     * A null session from SimSshWrapper means the target has not been set up for this host, and it
     * is reported as a GeneralSecurityException. An IOException from the wrapper is replaced by a
     * fixed credential message.
     */
    public static Session getSshSession(String system_name, String user_name) 
        throws IOException, GeneralSecurityException
    {
		Session result = null;
		try {
			result = SimSshWrapper.getSshSession(system_name, user_name);
		} catch (IOException credentialErr) {
			throw new IOException("Cannot obtain HP SIM CMS root credential");
		}
		if (result == null) {
			throw new GeneralSecurityException ("mxagentconfig has not yet been run against system " + system_name + ".");
		}
		return result;
	}


    /*
     * Message of the throwable, or its string form when the message is empty
     */
    public static String getDetailMsg(Throwable th)
    {
        // For example, a NullPointerException created without a message yields its class name,
        // "java.lang.NullPointerException".
        String msg = th.getLocalizedMessage();
        if (msg == null || msg.length() == 0) {
            msg = th.toString();
        }
        return msg;
    }

    /**
     * This hook runs after the channel is connected and before the wait for the channel to close.
     * A RuntimeException it returns is thrown only when the remote exit status is 0. This
     * implementation returns null, so nothing is deferred.
     */
    RuntimeException doAction(String system_name, 
    		Channel ch,
    		InputStream in, 
    		OutputStream out, 
    		OutputStream err) 
    throws IOException, GeneralSecurityException
    {
        return null;
    }

    /**
     * 
     * @param target_host
     * @param users
     * @return int
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public int pushWbemAccessList(
            Host target_host,
            ArrayList<String> users)
        throws IOException, GeneralSecurityException
    {
       /*
        * Derivation of string list into input stream
        */
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // Each user becomes one newline-terminated line of the remote command's stdin. Each char
        // is written as its low byte, so "ab" becomes 0x61 0x62 0x0A, and an empty list sends an
        // empty stdin.
        for (String s : users) {
            
            int len = s.length();
            for (int indx = 0; indx < len; ++indx) {
                bo.write(s.charAt(indx));
            }
            bo.write('\n');
        }
        ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray());
        String system_name = target_host.getName();
        String cmd = "/opt/amgr/bin/agent_config -pushWbemAccessList";
        // The return value is the remote exit status, with stdout and stderr given to
        // NullOutputStream instances.
        int code = invokeRemoteSsh(system_name, cmd, bi, new NullOutputStream(), new NullOutputStream());
        return code;
    }
    
    /**
     * 
     * @param system_name
     * @param cmd
     * @return int
     * @throws IOException
     * @throws GeneralSecurityException
     */
    int invokeRemoteSsh(
            String system_name, 
            String cmd,
            InputStream in,
            OutputStream out,
            OutputStream err)
        throws IOException, GeneralSecurityException
    {
        Session session = getSshSession(system_name, "root");
        Channel channel = null;
        
        try {
            // JSch messages beginning with "timeout:" become a distinct timed-out error, and every
            // other connect failure becomes a generic log-in error.
            session.connect(myTimeoutMilli);
        } catch (JSchException e) {
            String msg = e.getMessage();
            if (msg.startsWith("timeout:")) {
                throw new IOException("Remote log-in request timed out.");
            }
            else {
                throw new IOException("Cannot log in system " + system_name + " remotely.");
            }
        }
        try {
            // Open session channel
            try {
                // Streams are attached only when non-null. They must be set before
                // channel.connect, because the channel starts pumping data once connected.
                channel = session.openChannel("exec");
                    ((ChannelExec)channel).setCommand(cmd);
                if (in != null) {
                    channel.setInputStream(in);
                }
                if (out != null) {
                    channel.setOutputStream(out);
                }
                if (err != null) {
                    channel.setExtOutputStream(err);
                }
                // A failure whose message starts with "channel is not opened." is reported as a
                // command timeout. Any other channel failure is reported as a log-in failure.
                channel.connect(myTimeoutMilli);
            }
            catch (JSchException e) {
                String msg = e.getMessage();
                if (msg.startsWith("channel is not opened.")) {
                    throw new IOException("Remote command timed out.");
                }
                else {
                    throw new IOException("Cannot log in system " + system_name + " remotely.");
                }
            }
            // Give command a chance to finish
            RuntimeException deferred_exception = doAction(system_name, channel, in, out, err);
            // JSch reports exit status -1 until the channel has closed, so the wait must come
            // before getExitStatus.
            SimSshWrapper.waitForChannelClose(channel, 0L);
            int code = channel.getExitStatus();
            // A nonzero exit code takes precedence and is returned, even when doAction deferred an
            // exception.
            if (code == 0 && deferred_exception != null) {
                throw deferred_exception;
            }
            return code;
        }
        finally {
            // This runs on every path, including connect failures. The channel is still null if
            // openChannel threw, so it is checked before disconnecting, and the session is
            // disconnected after the channel.
            if (channel != null ) {
                channel.disconnect();
            }
            if (session != null) {
                session.disconnect();
            }
        }
    }

    /**
     * Convenience routine for printing command result
     * @param action_name
     * @param stderr_rec
     * @param code
     * @param hostname
     */
    public void printResult(String action_name, ByteArrayOutputStream stderr_rec, int code, String hostname) {
        // Exit codes map to messages: 0 prints nothing, and 1 prints a specific message for an
        // expired root password or a "not found." error, otherwise the raw stderr. Codes 2, 3 and
        // 4 print stderr followed by a fixed line. Any other code prints stderr and the numeric
        // status, so code 5 with empty stderr prints "<action> failed with status code 5 on
        // <host>."
        String err_str = stderr_rec.toString();
        switch (code) {
        case 0: break;
        case 1: 
            // Special case
            if (err_str.indexOf("Your password has expired") >= 0) {
                System.out.println("The password for User \"root\" has expired on " + hostname + ".");
            }
            else if (err_str.indexOf("not found.") >= 0) {
                System.out.println("Application Discovery agent is not installed on " + hostname + ".");
            }
            else if (err_str.length() > 0) {
                System.out.print(err_str);
            }
            break;
        case 2: 
            if (err_str.length() > 0) {
                System.out.print(err_str);
            }
            System.out.println(action_name + " failed on " + hostname + ".");
            break;
        case 3: 
            if (err_str.length() > 0) {
                System.out.print(err_str);
            }
            System.out.println(action_name + " command was not recognized on " + hostname + ".");
            break;
        case 4: 
            if (err_str.length() > 0) {
                System.out.print(err_str);
            }
            System.out.println("Agent certificate is missing on " + hostname + ".");
            break;
        // When stderr from code 127 lacks "not found.", control falls through to the default
        // branch, which prints the generic status-code message.
        case 127: 
            if (err_str.indexOf("not found.") >= 0) {
                System.out.println("Application Discovery agent is not installed on " + hostname + ".");
                break;
            }
            // Else fall through
        default: 
            if (err_str.length() > 0) {
                System.out.print(err_str);
            }
            System.out.println(action_name + " failed with status code " + code + " on " + hostname + ".");
            break;
        }

    }
    
    public static void start(String[] args) {
        int code = 0;
        // Closing this wrapper only flushes System.out, so the console stays usable whatever
        // closes the stream after the remote command.
        OutputStream console_out = new DecoupledOutputStream(System.out);
        // Remote stderr collects here so printResult and the check branch can search it for known
        // texts.
        ByteArrayOutputStream stderr_rec = new ByteArrayOutputStream();
        // Too few arguments exit with 3, the same code as an unrecognized subcommand.
        if (args.length < 2) System.exit(3);
        String hostname = args[1];
        
        // Each branch also demands an exact argument count, so "check host extra" falls through to
        // the final exit 3.
        if ("add".compareTo(args[0]) == 0 && args.length == 2) {
            AgentExchangeCert my_exch = new AgentExchangeCert(20);
            try {
                code = my_exch.exchangeCertificateIntCode(hostname, stderr_rec);
                my_exch.printResult("Certificate exchange", stderr_rec, code, hostname);
                if (code != 0) {
                    // A nonzero remote status becomes this process's exit code.
                    System.exit(code);
                }
            }
            catch (Exception e) {
                System.out.println("Certificate exchange failed with message: " + e.toString());
                System.exit(2);
            }
        }
        else if ("exchangefile".compareTo(args[0]) == 0 && args.length == 3) {
            // This branch runs no remote command. It reads a local certificate file named by
            // args[2], adds it to the agent trust store for the host, and always closes the file
            // afterwards.
            FileInputStream certfd = null;

            try {
                certfd = new FileInputStream(args[2]);
            } catch (Exception e) { 
                System.out.println("Cannot read certificate file " + args[2]);
                System.exit(2);
            }
            
            try {
                SecureSocketLayerUtil.addStreamCertToAgentTrustStore(hostname, certfd);
            }
            catch (Exception e) {
                System.out.println(getDetailMsg(e));
                System.exit(2);
            }
            finally {
                try {
                    if (certfd != null) certfd.close();
                }
                catch (Exception e) { }
            }
        }
        else if ("check".compareTo(args[0]) == 0 && args.length == 2) {
            AmgrRemoteExec exec = new AmgrRemoteExec(20);
            try {
                code = exec.invokeRemoteSsh(hostname, "/opt/amgr/bin/agent_config -c", new NullInputStream(), console_out, stderr_rec);
                // A "not found." message under codes 1 or 127 prints a short notice and returns
                // without System.exit, so the process ends with status 0.
                if (code == 1 || code == 127) {
                    String err_str = stderr_rec.toString();
                    int pos = err_str.indexOf("not found.");
                    if (pos >= 0) {
                        System.out.println("Agent not installed");
                        return;
                    }
                }
                exec.printResult("Agent status check", stderr_rec, code, hostname);
                if (code != 0) {
                    System.exit(code);
                }
            }
            catch (Exception e) {
                System.out.println("Agent status check failed with message: " + getDetailMsg(e));
                System.exit(2);
            }
        }
        else if ("remove".compareTo(args[0]) == 0 && args.length == 2) {
            AmgrRemoteExec exec = new AmgrRemoteExec(20);
            try {
                code = exec.invokeRemoteSsh(hostname, "/opt/amgr/bin/agent_config -r", new NullInputStream(), console_out, stderr_rec);
                exec.printResult("Agent trusted certificate removal", stderr_rec, code, hostname);
                if (code != 0) {
                    System.exit(code);
                }
            }
            catch (Exception e) {
                System.out.println("Agent trusted certificate removal failed with message: " + getDetailMsg(e));
                System.exit(2);
            }
        }
        else if ("start".compareTo(args[0]) == 0 && args.length == 2) {
            AmgrRemoteExec exec = new AmgrRemoteExec(20);
            try {
                code = exec.invokeRemoteSsh(hostname, "/opt/amgr/bin/agent_config -start", new NullInputStream(), console_out, stderr_rec);
                exec.printResult("Agent start", stderr_rec, code, hostname);
                if (code != 0) {
                    System.exit(code);
                }
            }
            catch (Exception e) {
                System.out.println("Agent start command failed with message: " + getDetailMsg(e));
                System.exit(2);
            }
        }
        else if ("stop".compareTo(args[0]) == 0 && args.length == 2) {
            AmgrRemoteExec exec = new AmgrRemoteExec(20);
            try {
                code = exec.invokeRemoteSsh(hostname, "/opt/amgr/bin/agent_config -stop", new NullInputStream(), console_out, stderr_rec);
                exec.printResult("Agent stop", stderr_rec, code, hostname);
                if (code != 0) {
                    System.exit(code);
                }
            }
            catch (Exception e) {
                System.out.println("Agent stop command failed with message: " + getDetailMsg(e));
                System.exit(2);
            }
        }
        else System.exit(3);
    }
    
    /**
     * @param args
     */
    public static void main(String[] args)
    {
        start(args);
    }

}
