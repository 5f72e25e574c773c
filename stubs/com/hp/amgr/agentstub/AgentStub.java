/*
 * Stand-in for the agent program on a managed host. Two uses:
 *   send HOST PORT FILE [-ssl]  sends a message file to a server's agent port, plain or over
 *                               TLS with the agent key (dataroot/ssl/agent.jks, alias agent,
 *                               password changeit), trusting the server certificates it holds.
 *   provider                    serves the agent's WBEM provider on 5988 (http) and 5989 (https,
 *                               the agent key) in the protocol of the CIM client stand-in
 *                               (org.snia.wbem.client.CIMClient): prints each call and answers
 *                               "0", or CIM_ERR_METHOD_NOT_FOUND for a method it doesn't know.
 */
package com.hp.amgr.agentstub;

import com.hp.amgr.io.SimSslUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The agent stand-in: sends message files and serves the provider.
 */
public class AgentStub {

	static Logger logger = Logger.getLogger("am.agentstub");

	/** the methods the provider answers */
	static final List<String> METHODS = Arrays.asList("wbemAlive", "start", "connect",
		"setProcessInterval", "setPackageInterval", "getPackageDetails", "defineMatchableTemplate",
		"defineMatchablePackage", "defineWorkload", "stopWorkload", "resendProcesses");

	/**
	 * @param args send HOST PORT FILE [-ssl] | provider
	 */
	public static void main(String[] args) throws Exception {
		if (args.length >= 4 && args[0].equals("send")) {
			send(args[1], Integer.parseInt(args[2]), args[3], args.length > 4 && args[4].equals("-ssl"));
		} else if (args.length == 1 && args[0].equals("provider")) {
			serve(5988, null);
			serve(5989, agentContext());
			System.out.println("provider on 5988 (http) and 5989 (https)");
		} else {
			System.err.println("usage: AgentStub send HOST PORT FILE [-ssl] | provider");
			System.exit(1);
		}
	}

	/**
	 * A TLS context with the agent key that trusts the certificates the agent key store holds.
	 */
	public static SSLContext agentContext() throws Exception {
		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		FileInputStream fin = new FileInputStream(SimSslUtil.getAdSslDirectoryPath() + "agent.jks");
		try {
			ks.load(fin, pass);
		} finally {
			fin.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, pass);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return ctx;
	}

	/**
	 * Sends a message file to an agent port and waits until the server closes the connection.
	 */
	static void send(String host, int port, String file, boolean ssl) throws Exception {
		byte[] message = Files.readAllBytes(Paths.get(file));
		Socket sock = ssl ? agentContext().getSocketFactory().createSocket(host, port) : new Socket(host, port);
		try {
			OutputStream os = sock.getOutputStream();
			os.write(message);
			os.flush();
			InputStream is = sock.getInputStream();
			while (is.read() >= 0) {
			}
		} finally {
			sock.close();
		}
		System.out.println("sent " + message.length + " bytes of " + file + " to " + host + ":" + port + (ssl ? " over TLS" : ""));
	}

	/**
	 * Serves the provider on a port, over https when a context is given.
	 * @return the running server
	 */
	public static HttpServer serve(int port, SSLContext ctx) throws IOException {
		HttpServer server;
		if (ctx == null) {
			server = HttpServer.create(new InetSocketAddress(port), 0);
		} else {
			HttpsServer https = HttpsServer.create(new InetSocketAddress(port), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ctx));
			server = https;
		}
		server.createContext("/cimom", AgentStub::call);
		server.start();
		return server;
	}

	/**
	 * Answers one method call.
	 */
	static void call(HttpExchange ex) throws IOException {
		String answer;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
			String method = null;
			StringBuilder call = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				String[] f = line.split(" ", 3);
				if (f[0].equals("METHOD")) {
					method = decode(f[1]);
				} else if (f[0].equals("PARAM")) {
					call.append(call.length() == 0 ? "" : ", ").append(decode(f[1])).append('=').append(decode(f[2]));
				}
			}
			System.out.println(ex.getLocalAddress().getPort() + ": " + method + "(" + call + ")");
			if (METHODS.contains(method)) {
				answer = "RETURN 0";
			} else {
				answer = "ERROR CIM_ERR_METHOD_NOT_FOUND " + encode("no method " + method);
			}
		} catch (Exception e) {
			logger.warning("bad call: " + e);
			answer = "ERROR CIM_ERR_FAILED " + encode(e.toString());
		}
		byte[] out = (answer + "\n").getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
