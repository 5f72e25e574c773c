package com.hp.amgr.io;

import com.hp.amgr.core.Agent;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.logging.Logger;

public class AgentExchangeCert extends AmgrRemoteExec {

	static Logger logger = Logger.getLogger("exch"); 
	static String cmsName = SimSslUtil.getCmsName();

	public static String getCmsName() {
		return cmsName;
	}

	/**
	 * @param timeout_s Timeout value in seconds.
	 */
	public AgentExchangeCert(int timeout_s) {
		super (timeout_s);
	}

	/**
	 * Is there anything left?
	 * @return true is there is no output.
	 * @throws IOException from input stream
	 */
	protected boolean isEOF(InputStream in) throws IOException {
		// Marking before the read lets reset push the byte back, so the caller still sees the full
		// certificate; the stream must support mark.
		in.mark(2);
		int v = in.read();
		if (v == -1) {
			return true;
		}
		// It was not EOF.  Restore the position.
		in.reset();
		return false;
	}

	/**
	 * Easy method for exchange of agent certificate.
	 * @param system_name The name the target system.
	 */
	public Agent.Status exchangeCertificate(String system_name) throws IOException {
		Agent.Status status = Agent.Status.Unknown;
		final String cmd = "/opt/amgr/bin/agent_config -a";
		// A null session means no SSH session could be set up for root, reported as a logon
		// failure.
		Session session = SimSshWrapper.getSshSession(system_name, "root");
		if (session == null) {
			return Agent.Status.NoLogin;
		}
		ByteArrayInputStream bin = getCertInput();

		Channel channel = null;
		InputStream in2;
		try {
			session.connect(myTimeoutMilli);
			in2 = null;
		} catch (JSchException e3) {
			String msg = e3.getMessage();
			logger.info(msg);
			// JSch timeout messages start with "timeout:"; any other connect error is treated as a
			// logon failure.
			if (msg.startsWith("timeout:")) {
				status = Agent.Status.Timedout;
			} else {
				status = Agent.Status.NoLogin;
			}// end if
			return status;
		}// end try & catch
		try {// first try block
			try {// second try block
				channel = session.openChannel("exec");
				((ChannelExec)channel).setCommand(cmd);
				// The remote command reads the CMS host name line and certificate from stdin, as
				// built by getCertInput.
				channel.setInputStream(bin);
				channel.setExtOutputStream(new NullOutputStream());
				in2 = channel.getInputStream();
				in2 = new BufferedInputStream(in2, 1024);
				channel.connect(myTimeoutMilli);
			} catch (JSchException e4) {
				String msg = e4.getMessage();
				logger.info(msg);
				if (msg.startsWith("channel is not opened.")) {
					status = Agent.Status.Timedout;
				} else {
					status = Agent.Status.Failed;
				}// end if
				return status;
			}// end try & catch second block
			boolean is_eof = isEOF(in2);
			if (!is_eof) {
				// Anything the agent prints is taken as its certificate and added to the agent
				// trust store.
				SecureSocketLayerUtil.addStreamCertToAgentTrustStore(system_name, in2);
				// read the remaining output from the stream so nothing is pending.
				while (in2.read() >= 0) {
				}// end while
			}// end if
			// wait for the channel to close.
			SimSshWrapper.waitForChannelClose(channel, 0L);
			int code = channel.getExitStatus();
			if (code != 0) {
				logger.info("agent exchange returned code=" + code);
				// Exit codes 1 and 127 are read as the agent tool being absent.
				if (code == 1 || code == 127) {
					status = Agent.Status.NotInstalled;
				} else {
					status = Agent.Status.Failed;
				}// end if
			} else {
				// A zero exit with no output still fails because no certificate arrived.
				status = is_eof ? Agent.Status.Failed : Agent.Status.Ok;
			}// end if
		} catch (GeneralSecurityException e5) {
			logger.info(e5.getClass().getName() + ": " + e5.toString());
			status = Agent.Status.Failed;
		} finally {//first finally block
			if (in2 != null) {
				in2.close();
			}// end if
			if (channel != null) {
				channel.disconnect();
			}// end if
			if (session != null) {
				session.disconnect();
			}// end if
		}// end of try & finally
		return status;
	}// end of exchangeCertificate method

	/**
	 * (non-Javadoc)
	 * @see com.hp.amgr.io.AmgrRemoteExec#doAction(java.lang.String, com.jcraft.jsch.Channel, java.io.InputStream, java.io.OutputStream, java.io.OutputStream)
	 */
	@Override
	RuntimeException doAction(String system_name, Channel ch,
			InputStream in,
			OutputStream out,
			OutputStream err) throws IOException, GeneralSecurityException {
		// Returning an exception rather than throwing lets the caller decide how to report a
		// missing certificate; null means success.
		InputStream in2 = ch.getInputStream();
		in2 = new BufferedInputStream(in2, 1024);
		boolean is_eof = isEOF(in2);
		if (! is_eof) {
			SecureSocketLayerUtil.addStreamCertToAgentTrustStore(system_name, in2);
			// read the remaining output from the stream so nothing is pending.
			while (in2.read() >= 0) {
				// NO OP
			} // end while
		} else {
			return new RuntimeException("Did not receive an agent certificate.");
		}// end if
		return null;
	}// end of doAction method

	/**
	 * Easy method for exchange of agent certificate.
	 * @param system_name The name the target system.
	 * @param stderr_rec Error receiver stream.
	 * @return The integer return code.  Note 0 is success, non-0 is failure.
	 */
	public int exchangeCertificateIntCode(String system_name, OutputStream stderr_rec) throws IOException, GeneralSecurityException {
		final String cmd = "/opt/amgr/bin/agent_config -a";
		ByteArrayInputStream bin = getCertInput();
		int code = invokeRemoteSsh(system_name, cmd, bin, null, stderr_rec);
		return code;
	}// end exchangeCertificateIntCode method

	/**
	 * @return the certificate exchange input stream
	 */
	ByteArrayInputStream getCertInput() throws IOException {
		// The host name line is terminated with a Unix \n
		if (cmsName.length() == 0) {
			throw new IOException("CMS host name file " + SimSslUtil.getCmsNamePath() + " is not readable or does not contain a host name.");
		}
		ByteArrayOutputStream joined_stream = new ByteArrayOutputStream(2048);
		joined_stream.write(cmsName.getBytes("ISO-8859-1"));
		joined_stream.write('\n');
		// now push cms_cert.pem as well.
		FileInputStream in = null;
		final String cms_cert_path = SimSslUtil.getAdSslDirectoryPath().concat("cms_cert.pem");
		try {
			in = new FileInputStream(cms_cert_path);
			while (true) {
				int r = in.read();
				if (r == -1) break;
				joined_stream.write(r);
			}// end while
		} catch (IOException e1) {
			// The original IOException is replaced, so only the path is reported.
			throw new IOException("CMS certificate at path "+cms_cert_path+" is not readable.");
		} finally {
			if (in != null) {
				in.close();
			}// end if
		}// end try & finally
		ByteArrayInputStream bin = new ByteArrayInputStream(joined_stream.toByteArray());
		return bin;
	}// end of getCertInput method

}// end AgentExchangeCert class
