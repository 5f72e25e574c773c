package com.hp.amgr.io;

import com.hp.amgr.core.Agent;

import java.io.FileNotFoundException;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.snia.wbem.cim.CIMDataType;
import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMNameSpace;
import org.snia.wbem.cim.CIMValue;
import org.snia.wbem.client.CIMClient;
import org.snia.wbemcfg.GlobalConfig;

public class AgentConnection {

	static Logger logger = Logger.getLogger("am.wbem"); 

	public static final String agentNameSpace = "root/cimv2";
	public static final String agentClassName = "AmgrAgentProviderClass";

	private static final int PORT = 5988;
	private static final int PORT_SSL = 5989;	
	CIMClient myAgent;
	String wbemHostName = null;
	int timeoutMilli;
	/**
	 * Referencing the class here forces it to load before the static block names it by string to
	 * the WBEM config.
	 */
	static Class dependClass = SimWbemTrustManager.class; // to insure class loading
	static {
		//set the trust manager class used by WBEM.
		GlobalConfig.setTrustManager("com.hp.amgr.io.SimWbemTrustManager");
		try {
			// A failure here is only logged, so the class still loads and later SSL connects may
			// fail instead.
			SimSslUtil.setUpGlobalSslProperties();
			Class.forName("org.snia.wbemcmd.xml.JSSESocketProvider");
		} catch (Exception e1) {
			logger.warning(e1.toString());
			logger.warning("Cannot create WBEM SSL context for WBEM user logon.");
		}
	}

	/**
	 * create agent-based connection to the WBEM host
	 */
	public AgentConnection(int t) {
		myAgent = null;
		timeoutMilli = t;
	}

	/**
	 * Is the connection logically closed?
	 * @return true == is closed
	 */
	public boolean isClosed() {
		return null == myAgent;
	}

	/**
	 * Extracts the user name following "Rejected user " in the message of a
	 * CIM_ERR_FAILED or CIM_ERR_ACCESS_DENIED exception.
	 * @param input_exception The exception from the WBEM operation.
	 * @return the user name that caused the failure, or null
	 */
	public String getNotAuthorizedUserName(Exception input_exception) {
		// Only CIM_ERR_FAILED and CIM_ERR_ACCESS_DENIED messages are searched; any other
		// exception, or a message without the marker, yields null.
		if (input_exception instanceof CIMException) {
			final String pattern = "Rejected user ";
			int pat_len = pattern.length();
			CIMException e = (CIMException)input_exception;
			String id = e.getID();
			if (0 == id.compareTo("CIM_ERR_FAILED")
					|| 0 == id.compareTo("CIM_ERR_ACCESS_DENIED")) {
				String msg = e.getMessage();
				int start_pos = msg.indexOf(pattern);
				if (start_pos >= 0) {
					String user_name_and_more = msg.substring(start_pos + pat_len);
					int end_pos = user_name_and_more.indexOf(' ');
					// The name runs to the next space or to the end of the message, e.g. "Rejected
					// user bob on host" gives "bob".
					String user_name = (end_pos < 0) ? user_name_and_more : user_name_and_more.substring(0, end_pos);
					return user_name;
				}
			}
		}
		return null;
	}

	/** are all possible work-arounds exhausted?
	 *	@param input_exception the exception to check
	 *	@return is this a permanent failure, or are there possible work-arounds
	 */
	public boolean isPermanentFailure(Exception input_exception) {
		// These are the same two IDs the user-name parser accepts, so a rejected logon is treated
		// as worth retrying with other credentials.
		if (input_exception instanceof CIMException) {
			CIMException e = (CIMException)input_exception;
			String id = e.getID();
			// These failures are not permanent.
			if (0 == id.compareTo("CIM_ERR_FAILED")
					|| 0 == id.compareTo("CIM_ERR_ACCESS_DENIED")) {
				return false;
			}
		}
		if (input_exception instanceof FileNotFoundException) {
			return false;
		}
		return true;
	}

	/** Make the actual connection using the given SSL context.
	 * @param host_name The WBEM host.
	 * @param ctx The SSL context.
	 * @throws Exception 
	 */
	public void connect(String host_name, SSLContext ctx) throws Exception {

		wbemHostName = host_name;
		String host_url = "https://" + host_name + ":" + PORT_SSL;
		CIMNameSpace cl_ns = new org.snia.wbem.cim.CIMNameSpace(host_url, agentNameSpace);
		logger.info("WBEM connection to "+host_name+" with SSL context" );
		
		// use SSL setting 
		try {
			CIMClient my_agent = new CIMClient(cl_ns, ctx);
			if (timeoutMilli > 0) {
				my_agent.setTimeout(timeoutMilli);
			}
			// myAgent is set before the probe because invokeWithObjectResult calls through it; on
			// failure close() resets it to null.
			myAgent = my_agent;

			String k [] = new String[0];
			String v [] = new String[0];
			// The "wbemAlive" call with no arguments proves the logon really works, since creating
			// the client alone does not contact the host.
			this.invokeWithObjectResult("wbemAlive", k, v);
			return;
		} catch (Exception e) {
			logger.info("WBEM SSL context logon failed " + e );
			close();
			throw e;
		}
	}

	/** Make the actual connection using the alternate WBEM SSL context.
	 * @param host_name The WBEM host.
	 * @throws Exception 
	 */
	public void connect(String host_name) throws Exception {
		javax.net.ssl.SSLContext ctx = SimSslUtil.getWbemAltSslContext();
		connect (host_name, ctx);
	}
	
	/** Make the actual connection, trying each logon user in turn.
	 * @param host_name The WBEM host.
	 * @param use_ssl Is SSL desired?
	 * @param login_names The logon user names.
	 * @param login_passwords The passwords matching login_names.
	 * @throws Exception 
	 */
	public void connect(String host_name, boolean use_ssl, String[] login_names, String[] login_passwords) throws Exception {

		// clear the global SSL key store and trust store settings
		java.util.Properties props = System.getProperties();
		// These global SSL properties are removed so that user/password logons do not pick up a
		// key store or trust store left by other code.
		props.remove("javax.net.ssl.keyStore");
		props.remove("javax.net.ssl.keyStorePassword");
		props.remove("javax.net.ssl.trustStore");
		props.remove("javax.net.ssl.trustStorePassword");

		wbemHostName = host_name;
		String host_url = (use_ssl ? "https://" : "http://") + host_name + ":" + (use_ssl ? PORT_SSL : PORT);
		CIMNameSpace cl_ns = new org.snia.wbem.cim.CIMNameSpace(host_url, agentNameSpace);
		logger.info("WBEM connection to "+host_name+" usessl="+use_ssl );
		Exception saved_ex = null;

		// Users are tried in order and the first that passes the probe wins; login_passwords must
		// be at least as long as login_names.
		for (int i = 0; i < login_names.length; i++) {
			// use SSL setting 
			try {
				CIMClient my_agent = new CIMClient(cl_ns,
						login_names [i],
						login_passwords [i],
						2);
				if (timeoutMilli > 0) {
					my_agent.setTimeout(timeoutMilli);
				}
				myAgent = my_agent;

				String k [] = new String[0];
				String v [] = new String[0];
				this.invokeWithObjectResult("wbemAlive", k, v);
				return;
			} catch (Exception e) {
				saved_ex = e;
				logger.info("WBEM user logon "+login_names [i]+" failed " + e );
				close();
			}
		}

		// Only the last failure is rethrown; an empty name list gives IllegalArgumentException.
		if (saved_ex != null) {
			throw saved_ex;
		} else {
			throw new IllegalArgumentException("no logon users specified");
		}
	}

	/**
	 * Invoke a method on the agent provider class.
	 */
	public Object invokeWithObjectResult(String command, String [] in_names, String [] in_values) throws Exception {
		final String cms_host_name = AgentExchangeCert.getCmsName();
		java.util.Vector inCIMparms  = new java.util.Vector();
		java.util.Vector outCIMparms  = new java.util.Vector();

		org.snia.wbem.cim.CIMObjectPath current_path = new org.snia.wbem.cim.CIMObjectPath(agentClassName);
		current_path.setNameSpace(agentNameSpace);

		// Every argument, including CmsHostName, is sent with the same predefined type 9;
		// in_values must match in_names in length.
		CIMDataType type = CIMDataType.getPredefinedType(9);
		if (in_names != null) {
			for (int i = 0; i < in_names.length; i++) {
				CIMValue value = new CIMValue(in_values[i], type);
				org.snia.wbem.cim.CIMProperty prop = new org.snia.wbem.cim.CIMProperty(in_names[i], value);
				inCIMparms.addElement(prop);
			}
		}
		// CmsHostName is always appended last, even when in_names is null.
		inCIMparms.addElement(new org.snia.wbem.cim.CIMProperty
				("CmsHostName", new CIMValue(cms_host_name, type))
		);

		// Throws NullPointerException if called while the connection is closed.
		CIMValue ret_value = myAgent.invokeMethod(current_path, command, inCIMparms, outCIMparms);
		Object ret = ret_value.getValue();
		return ret;
	}

	/**
	 * Invoke a method on the agent provider class and map the outcome to a status.
	 */
	public Agent.Status invoke(String command, String [] inNames, String [] inValues) {
		Agent.Status status = Agent.Status.Unknown;
		AgentExchangeCert.getCmsName();
		String ret = null;
		try {
			ret = (String) invokeWithObjectResult(command, inNames, inValues);
			status = Agent.Status.Ok;
		}// end try
		catch (CIMException e) {
			if (e.getID().startsWith("CIMCLIENT_ERR_TIMED_OUT")) { 
				logger.info("WBEM TIMEOUT exception " + e + ", hostname=" + wbemHostName + " message="+e.getMessage());
				status = Agent.Status.Timedout;
			} else if (e.getID().startsWith("CIM_ERR_NOT_SUPPORTED")
					|| e.getID().startsWith("CIMCLIENT_ERR_CONNECTION_FAILED")) {
				logger.info("WBEM BADWBEM exception " + e + ", hostname=" + wbemHostName + " message="+e.getMessage());
				status = Agent.Status.BadWbem;
			} else if (e.getID().startsWith("CIM_ERR_INVALID_NAMESPACE")
					|| e.getID().startsWith("CIM_ERR_INVALID_PARAMETER")
					|| e.getID().startsWith("CIM_ERR_NOT_FOUND")
					|| e.getID().startsWith("CIM_ERR_METHOD_NOT_FOUND")
					|| e.getID().startsWith("CIM_ERR_METHOD_NOT_AVAILABLE")) {
				logger.info("WBEM BADPROVIDER exception " + e + ", hostname=" + wbemHostName + " message="+e.getMessage());
				status = Agent.Status.BadProvider;
			} else if (e.getID().startsWith("CIM_ERR_ACCESS_DENIED")) {
				logger.info("WBEM NOLOGIN exception " + e + ", hostname=" + wbemHostName + " message="+e.getMessage());
				status = Agent.Status.NoLogin;
			} else if (e.getID().startsWith("CIMCLIENT_ERR_SSL_HANDSHAKE_FAILED")
					|| e.getID().startsWith("CIMCLIENT_ERR_HTTP_ERROR")
					|| e.getMessage().indexOf("No trusted certificate found") >= 0
					) {	
				logger.info("WBEM NOCERT exception " + e + ", hostname=" + wbemHostName + " message="+e.getMessage());
				status = Agent.Status.NoCert;
			} else if (e.getID().startsWith("CIM_ERR_FAILED")) {
				logger.info("WBEM FAILED exception " + e + ", hostname=" + wbemHostName + " message="+e.getMessage());
				status = Agent.Status.Failed;
			} else {
				logger.warning("WBEM unknown exception " + e + ", hostname=" + wbemHostName + " message="+e.getMessage() + " return="+ret);
				status = Agent.Status.Other;
			}
		}// end catch
		catch (Exception e) {
			// Non-CIM exceptions, including a failed String cast of the result, all map to
			// Exception without logging.
			status = Agent.Status.Exception;
		}// end catch
		return status;
	}

	/**
	 * Close the connection.
	 * @return true if an open connection was closed
	 */
	public boolean close() {
		try {
			CIMClient agent = myAgent;
			if (null == agent) {
				return false;
			}
			agent.close();
			// myAgent is cleared only after a successful close; if close throws, the connection
			// still reads as open.
			myAgent = null;
		} catch (Exception e) {
			logger.info("WBEM closing connection failed with " + e);
			return false;
		}// end catch
		return true;
	}// end close

}// end AgentConnection
