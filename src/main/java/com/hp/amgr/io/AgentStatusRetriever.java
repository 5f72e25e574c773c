package com.hp.amgr.io;

import com.hp.amgr.core.Agent;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Logger;

/**
 * Ssh out agent status.
 */
public class AgentStatusRetriever {
	static Logger logger = Logger.getLogger("am.ssh"); 

	/** Timeout value in milliseconds */
	protected int myTimeoutMilli = 0;
	static final String serverNamePrefix = "server.name=";
	/** keep track of server name */
	protected String reportedServerName = "";

	/**
	 * @param timeout_s Timeout value in seconds.
	 */
	public AgentStatusRetriever(int timeout_s) {
		// Seconds are converted to milliseconds for the JSch connect calls, e.g. 30 becomes 30000.
		myTimeoutMilli = timeout_s * 1000;
	}
	
	/**
	 * Called only after retrieveAgentStatus
	 * @return most recent reported server name
	 */
	public String getReportedServerName() {
		return reportedServerName;
	}

	/**
	 * Easy method for status of remote.
	 * @param system_name The name the target system.
	 * @return The agent status. 
	 * Also records the server name reported by the agent.
	 */
	public Agent.Status retrieveAgentStatus(String system_name) throws IOException {
		Agent.Status status = Agent.Status.Unknown;
		final String cmd = "/opt/amgr/bin/agent_config -c";
		// Cleared on every call so a failed query never leaves a stale server name.
		reportedServerName = "";
		Session session = SimSshWrapper.getSshSession(system_name, "root");
		if (null == session) {
			return Agent.Status.NoLogin;
		}
		InputStream in = null;
		InputStreamReader isr = null;
		BufferedReader  br = null;
		Channel channel = null;
		try {
			session.connect(myTimeoutMilli);
		} catch (JSchException e3) {
			String msg = e3.getMessage();
			if (msg.startsWith("timeout:")) {
				status = Agent.Status.Timedout;
			} else if (msg.startsWith("UnknownHostKey:")) {
				status = Agent.Status.NoLogin;
			} else {
				status = Agent.Status.NoContact;
			}
			logger.info(msg);
			return status; 
		}
		try {
			try {
				channel = session.openChannel("exec");
				((ChannelExec)channel).setCommand(cmd);
				channel.setInputStream(new NullInputStream());
				channel.setExtOutputStream(new NullOutputStream());
				in = channel.getInputStream();
				channel.connect(myTimeoutMilli);
			} catch (JSchException e4) {
				String msg = e4.getMessage();
				if (msg.startsWith("channel is not opened.")) {
					status = Agent.Status.Timedout;
				} else {
					status = Agent.Status.NoContact;
				}
				logger.info(msg);
				return status; 
			}
			isr = new InputStreamReader(in);
			br = new BufferedReader(isr);
			int lineno = 0;
			String line = null;
			// Every line is checked and the last matching status line wins; the server.name line
			// does not change the status.
			while ((line=br.readLine()) != null) {
				lineno++;
				logger.info("["+lineno+"]"+line);
				if (line.startsWith("Agent not installed")
						) {
					status = Agent.Status.NotInstalled;
				} else if (line.startsWith("Agent not running")
						) {
					status = Agent.Status.NotRunning;
				} else if (line.startsWith("No agent certificate")
						) {
					status = Agent.Status.NoCert;
				} else if (line.startsWith("No known connection")
						) {
					status = Agent.Status.NoKnownConnection;
				} else if (line.startsWith("Disconnected")
						) {
					status = Agent.Status.Disconnected;
				} else if (line.startsWith("Connected")
						) {
					status = Agent.Status.Connected;
				} else if (line.startsWith(serverNamePrefix)
						) {
					reportedServerName = line.substring(serverNamePrefix.length());
				}
				continue;
			}
			// wait for channel to end so that data needed for return code can be drained.
			SimSshWrapper.waitForChannelClose(channel, 0L);
			int code = channel.getExitStatus();
			// Any non-zero exit overrides what the output reported and is read as the agent not
			// being installed.
			if (code != 0) {
				logger.info("agent status query returned code="+code);
				status = Agent.Status.NotInstalled;
			}
		} catch(IOException e5) {
			String msg = e5.getMessage();
			logger.info(msg);
			status = Agent.Status.NoContact;
		} finally{
			if (channel != null) {
				channel.disconnect();
			}
			if (session != null) {
				session.disconnect();
			}
		}
		return status;
	}//end of retrieveAgentStatus method

}// end of AgentStatusRetriever class
