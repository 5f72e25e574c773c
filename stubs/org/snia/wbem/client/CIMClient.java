/*
 * Stand-in for the CIM client library's CIMClient (no registry serves that library).
 * invokeMethod makes one HTTP(S) POST to <namespace URL>/cimom whose text body is
 *     NAMESPACE <namespace>
 *     CLASS <class>
 *     METHOD <method>
 *     PARAM <name> <value>        (one line per in-parameter, in order)
 * with every field URL-encoded (UTF-8). The server answers 200 with one line, either
 *     RETURN <value>
 *     ERROR <ID> <message>
 * A user/password logon goes in a Basic Authorization header; a 401 answer is
 * CIM_ERR_ACCESS_DENIED. Transport failures come back as CIMCLIENT_ERR_* IDs.
 */
package org.snia.wbem.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMNameSpace;
import org.snia.wbem.cim.CIMObjectPath;
import org.snia.wbem.cim.CIMProperty;
import org.snia.wbem.cim.CIMValue;
import org.snia.wbemcmd.xml.JSSESocketProvider;

/**
 * A client of one CIM server, calling methods over HTTP or HTTPS.
 */
public class CIMClient {

	CIMNameSpace nameSpace;
	SSLSocketFactory socketFactory = null;
	String authorization = null;
	int timeoutMilli = 0;

	/**
	 * A client that logs on over https with the key and trust of the given context.
	 * @param ns the server URL and namespace
	 * @param ctx the SSL context
	 */
	public CIMClient(CIMNameSpace ns, SSLContext ctx) {
		nameSpace = ns;
		socketFactory = ctx.getSocketFactory();
	}

	/**
	 * A client that logs on with a user and password; over https the server is checked by the
	 * trust manager that GlobalConfig names.
	 * @param ns the server URL and namespace
	 * @param user the user
	 * @param password the password
	 * @param protocol the protocol version (only one is spoken)
	 * @throws CIMException when the trust manager can't be made
	 */
	public CIMClient(CIMNameSpace ns, String user, String password, int protocol) throws CIMException {
		nameSpace = ns;
		authorization = "Basic " + Base64.getEncoder().encodeToString(
			(user + ":" + password).getBytes(StandardCharsets.UTF_8));
		if (ns.getHostURL().startsWith("https:")) {
			socketFactory = JSSESocketProvider.getSocketFactory();
		}
	}

	/**
	 * @param milli the connect and read timeout in milliseconds, 0 for none
	 */
	public void setTimeout(int milli) {
		timeoutMilli = milli;
	}

	/**
	 * Calls a method of a class on the server.
	 * @param path the class and its namespace
	 * @param method the method name
	 * @param in the in-parameters, CIMProperty each, sent in order
	 * @param out out-parameters (none are returned)
	 * @return the value the method returned
	 * @throws CIMException with the server's ID, or a CIMCLIENT_ERR_* ID when the call fails
	 */
	public CIMValue invokeMethod(CIMObjectPath path, String method, Vector in, Vector out) throws CIMException {
		// This client sends the call as plain text lines, unlike the CIM client library's
		// CIMClient, which sends CIM-XML to the server.
		StringBuilder body = new StringBuilder();
		body.append("NAMESPACE ").append(encode(path.getNameSpace())).append('\n');
		body.append("CLASS ").append(encode(path.getObjectName())).append('\n');
		body.append("METHOD ").append(encode(method)).append('\n');
		for (int i = 0; i < in.size(); i++) {
			CIMProperty prop = (CIMProperty) in.elementAt(i);
			body.append("PARAM ").append(encode(prop.getName())).append(' ')
				.append(encode(String.valueOf(prop.getValue().getValue()))).append('\n');
		}

		String answer;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(nameSpace.getHostURL() + "/cimom").openConnection();
			if (conn instanceof HttpsURLConnection) {
				HttpsURLConnection sconn = (HttpsURLConnection) conn;
				sconn.setSSLSocketFactory(socketFactory);
				// the trust manager judges the server's certificate; its name is not checked
				sconn.setHostnameVerifier((host, session) -> true);
			}
			conn.setConnectTimeout(timeoutMilli);
			conn.setReadTimeout(timeoutMilli);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			if (authorization != null) {
				conn.setRequestProperty("Authorization", authorization);
			}
			OutputStream os = conn.getOutputStream();
			os.write(body.toString().getBytes(StandardCharsets.UTF_8));
			os.close();

			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new CIMException("CIM_ERR_ACCESS_DENIED", "logon refused by " + nameSpace.getHostURL());
			}
			if (code != HttpURLConnection.HTTP_OK) {
				throw new CIMException("CIMCLIENT_ERR_HTTP_ERROR", "HTTP " + code + " " + conn.getResponseMessage());
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
			answer = br.readLine();
			br.close();
		} catch (SocketTimeoutException e) {
			throw new CIMException("CIMCLIENT_ERR_TIMED_OUT", e);
		} catch (SSLException e) {
			throw new CIMException("CIMCLIENT_ERR_SSL_HANDSHAKE_FAILED", e);
		} catch (IOException e) {
			throw new CIMException("CIMCLIENT_ERR_CONNECTION_FAILED", e);
		}

		String[] fields = answer == null ? new String[0] : answer.split(" ", 3);
		if (fields.length == 2 && fields[0].equals("RETURN")) {
			return new CIMValue(decode(fields[1]), null);
		}
		if (fields.length == 3 && fields[0].equals("ERROR")) {
			throw new CIMException(decode(fields[1]), decode(fields[2]));
		}
		throw new CIMException("CIMCLIENT_ERR_HTTP_ERROR", "bad answer: " + answer);
	}

	/**
	 * Ends the use of the client; each call has its own HTTP exchange, so nothing stays open.
	 */
	public void close() {
	}

	static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
