/*
 * Runs one background task per worker, either as a socket server or as a periodic timer. Callers
 * configure the port, interval, backlog, limit, name and encryption first; the setters assert that
 * no cycle has completed yet. run() then picks the mode: a positive port opens a server socket,
 * plain or TLS, and starts a SocketThread that hands each accepted connection to workMessage.
 * Otherwise a positive interval starts an IntervalThread that calls workTimer repeatedly. Both
 * threads bump the shared count and stop once it passes a nonzero limit.
 */
package com.hp.amgr.core;

import com.hp.amgr.io.AmgrTrustManager;
import com.hp.amgr.util.Timeout;
import com.hp.amgr.util.TimeoutInterface;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public class Worker {

    static final String SEPARATOR = System.getProperty("file.separator");

    private String name = null;
    private int port = 0;
    /**
     * Stored in milliseconds. It is the timer period, and in socket mode it is also both the read
     * timeout and the session timeout.
     */
    private long interval = 0;
    /**
     * Zero means run forever. Otherwise both threads run limit+1 cycles: with limit 2, count
     * reaches 3 before a loop ends.
     */
    private int limit = 0;
    /**
     * Zero or less uses the factory's default backlog.
     */
    private int backlog = 0;
    /**
     * Counts completed sessions or timer runs. run() resets it, and the setters assert it is still
     * below 1.
     */
    private long count = 0;
    private ServerSocket serverSocket = null;
    private Thread thread = null;
    Object sync = new Boolean(true);
    static Logger logger = Logger.getLogger("am.worker");
    /**
     * Read only by run(), so it must be set before run() to take effect.
     */
    private boolean encrypted = false;




    public void setEncrypted(boolean encrypted)
    {
	this.encrypted = encrypted;
	logger.info("worker "+Thread.currentThread().getName()+" encryption set to "+encrypted);
    } 


    protected Worker() {
    }

    protected Worker(String name) {
        this.name = name;
    }

    protected void setPort(int port) {
        // These checks run only when the JVM is started with assertions enabled.
        assert count < 1 : "can't set port on already connected worker";

        this.port = port;
	logger.info("worker "+Thread.currentThread().getName()+" at port "+port);

    }

    protected void setPort(String port) {
        assert count < 1 : "can't set port on already connected worker";

        // A non-numeric string throws NumberFormatException, and the port stays unchanged.
        this.port = Integer.parseInt(port);
	logger.info("worker "+Thread.currentThread().getName()+" at port "+port);

    }

    protected void setInterval(long seconds) {
        // Seconds become milliseconds, so 30 gives 30000.
        interval = seconds * 1000;

	logger.info("worker "+Thread.currentThread().getName()+" at interval "+seconds);

    }

    protected void setInterval(String seconds) {
        interval = Long.parseLong(seconds) * 1000;

	logger.info("worker "+Thread.currentThread().getName()+" at interval "+seconds);

    }

    protected void setBacklog(int backlog) {
        assert count < 1;

        this.backlog = backlog;

	logger.info("worker "+Thread.currentThread().getName()+" at backlog "+backlog);

    }

    protected void setBacklog(String backlog) {
        assert count < 1;

        this.backlog = Integer.parseInt(backlog);
    }

    protected void setLimit(int limit) {
        assert count < 1;

        this.limit = limit;
    }

    protected void setName(String name) {
        assert count < 1;

        this.name = name;
    }

    /**
     * Accept loop that serves one connection at a time. It implements TimeoutInterface so the
     * session timer can close the current socket through timeoutPopped.
     */
    class SocketThread extends Thread implements TimeoutInterface {

	Socket mySocket;
	long socketReadTimeoutMilli;
	long socketSessionTimeoutMilli;

	/**
	 * Both socket accessors lock this thread object, so the loop and a timeout callback never swap
	 * or close the socket at the same moment.
	 */
	synchronized void setSocket(Socket s) {mySocket = s;}

	synchronized void closeSocket() {
	    if (mySocket != null) {
		try {mySocket.close();}
		catch (IOException e) {}
		// Clearing the field makes a second close, one from the timer and one from the finally
		// block, do nothing.
		mySocket = null;
	    }
	}

	public void timeoutPopped() {
	    closeSocket();
	    logger.warning("Socket closed due to overly long session");
	}

        SocketThread(String name, long read_timeout_milli, long session_timeout_milli) {
            super(name);
	    socketReadTimeoutMilli = read_timeout_milli;
	    socketSessionTimeoutMilli = session_timeout_milli;
        }

        public void run() {
	    do {
		Socket socket = null;
		String senderName = null;
		InetAddress agent_addr = null;
		try {
		    long session_timeout = socketSessionTimeoutMilli;
		    socket = serverSocket.accept();
		    senderName = socket.getInetAddress().getHostName();
		    agent_addr = socket.getInetAddress();
		    setSocket(socket);
		    // The session timer is registered before the read timeout and the TLS handshake, so it
		    // covers the handshake too.
		    if (session_timeout > 0 ) 
			Timeout.timer.registerTimeout(this, session_timeout);
		    if (socketReadTimeoutMilli > 0)
			socket.setSoTimeout((int)socketReadTimeoutMilli);
		    if (socket instanceof SSLSocket) {
			SSLSocket sslsock = (SSLSocket)socket;
			sslsock.setNeedClientAuth(true);
			String[] supported_protos = sslsock.getSupportedProtocols();
			ArrayList protos = new ArrayList();
			// Only protocol names starting with TLS stay enabled, so SSL-named ones such as SSLv3
			// are dropped.
			for (int i=0; i<supported_protos.length; i++) {
			    if (supported_protos[i].startsWith("TLS"))
				protos.add(supported_protos[i]);
			}
			sslsock.setEnabledProtocols((String[])protos.toArray(new String[0]));
			String[] enabled_ciphers = sslsock.getEnabledCipherSuites();
			ArrayList outc = new ArrayList();
			for (int i=0; i<enabled_ciphers.length; i++) {
			    String cip = enabled_ciphers[i];
			    // This is a substring match, so any suite name containing ANON, DES or 40 is
			    // removed, including triple-DES suites.
			    if (cip.indexOf("ANON")>=0 || cip.indexOf("DES") >= 0 || cip.indexOf("40")>=0)
				continue;
			    outc.add(cip);
			}
			sslsock.setEnabledCipherSuites((String[])outc.toArray(new String[0]));
			// A handshake failure surfaces here as SSLHandshakeException, before workMessage sees
			// the socket.
			sslsock.startHandshake();
		    }
		    workMessage(socket);
		} catch (Throwable e) {
		    try {
			String hostname = agent_addr != null ? agent_addr.getHostName() : null;
			String hostmsg = (hostname != null) ? hostname : "unknown host";
			// SocketTimeoutException from a read timeout is an InterruptedIOException. It and
			// SSLHandshakeException must be tested before the general IOException branch, which
			// would otherwise catch them.
			if (e instanceof InterruptedIOException) {
			    logger.warning(hostmsg+" socket read timed out");
			} else if (e instanceof SSLHandshakeException) {
			    if(hostname != null) {
				// On a failed handshake, the host already known to Data under that name is put
				// into its query-pending state.
				Host h = Data.getData().getHost(hostname);
				if (h != null)
				    h.setQueryPendingState();
			    }
			    logger.warning(hostmsg+", "+e.getMessage());
			} else if (e instanceof IOException) {
			    if (senderName!=null)
				logger.severe("io exception "+e+" from "+senderName);
			    else
				logger.severe("io exception "+e+" when accepting connection.");
			} else {
			    if (e instanceof OutOfMemoryError)
				System.out.println("out of memory in SocketThread");
			    StackTraceElement[] stacktraces = e.getStackTrace();
			    // If the stack trace is empty this throws. The surrounding try swallows that, so
			    // reporting never ends the accept loop.
			    logger.severe(e+" at "+stacktraces[0]);
			    e.printStackTrace(System.err);
			}
		    } catch (Throwable ex) {}
		} finally {
		    // The session timer goes with its session, also when the session failed, so it cannot
		    // close the socket of a later one; the socket is closed and cleared so the next accept
		    // starts fresh.
		    if (socketSessionTimeoutMilli > 0)
			Timeout.timer.removeTimeout(this);
		    closeSocket();
		}
		count++;
	    } while (limit==0 || count <= limit);
        }
    }

    /**
     * Calls workTimer, counts the run, checks the limit, then sleeps for the interval. A Throwable
     * from workTimer is logged and the loop carries on.
     */
    class IntervalThread extends Thread {

        IntervalThread(String name) {
            super(name);
        }

        public void run() {
	    for (;;) {
		try {
		    workTimer();
		} catch (OutOfMemoryError e) {
		    try {
			logger.severe(e+" at "+e.getStackTrace()[0]);
			e.printStackTrace(System.err);
		    } catch (Throwable ex) {}
		    System.out.println("out of memory in IntervalThread");
		} catch (Throwable e) {
		    logger.severe(e+" at "+e.getStackTrace()[0]);
		    e.printStackTrace(System.err);
		}
		count++;
		if (limit != 0 && count > limit)
		    return;
		Worker.this.sleep(interval);
	    }
        }
    }

    /**
     * Interruption is ignored, so the sleep may end early and the next cycle starts at once.
     */
    protected void sleep(long interval) {
        try {
	    Thread.sleep(interval);
        } catch (InterruptedException e) {
	}
    }

    /**
     * A positive port takes precedence over the interval. If the setup fails, thread stays null
     * and nothing starts.
     */
    public void run() {
        count = 0;
        if (port > 0) {
            try {
		ServerSocketFactory serverSocketFactory = null;


		Properties prop = Properties.getProperties();
		if (encrypted)
		{
		    // The key store and trust store paths are built under the dataroot property.
		    String root = prop.getProperty("dataroot");
		    String keyStore = root+"/ssl/private/cms.jks";
		    String trustStore = root+"/ssl/trusted.jks";
		    String password = "changeit";


		    logger.info("ssl keyStore="+keyStore+" trustStore="+trustStore);

		    // Key managers for self provided cert . 
		    char[] keypass_array = password.toCharArray();
		    KeyStore ks = KeyStore.getInstance("JKS");
		    FileInputStream fin = new FileInputStream(keyStore);
		    try {
			ks.load(fin, keypass_array);
		    } finally {
			fin.close();
		    }
		    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		    kmf.init( ks, keypass_array );
		    KeyManager[] km = kmf.getKeyManagers();
		  
		    // Trust manager to test accepted certs
		    AmgrTrustManager am_tm = new AmgrTrustManager();
		    try {
			// A trust store that fails to load is only logged, and the context is still built with
			// this trust manager.
			am_tm.setTrustSource(trustStore, password);
		    } catch (Exception ex) {
			logger.severe("cannot load trustStore "+trustStore+": "+ex);
		    }		    
		    TrustManager[] tm = { am_tm };

		    // An unknown provider or algorithm throws a GeneralSecurityException, which is caught
		    // below.
		    SSLContext sc = SSLContext.getInstance("TLS", "SunJSSE");
		    sc.init(km, tm, null);

		    // Build the factory
		    serverSocketFactory = sc.getServerSocketFactory();
		} else
		    serverSocketFactory = ServerSocketFactory.getDefault();

                if (backlog > 0) 
                    serverSocket = serverSocketFactory.createServerSocket(port, backlog);
                else 
                    serverSocket = serverSocketFactory.createServerSocket(port);
                // The interval is passed as both the read and the session timeout, so an interval
                // of 0 disables both.
                thread = this.new SocketThread(name, interval, interval);
            } catch (BindException e) {
		logger.severe("bind exception on port "+port+", someone is using it");
            } catch (IOException e) {
		logger.severe("io exception "+e);
                e.printStackTrace(System.err);
	    } catch (GeneralSecurityException e) {
		logger.severe("GeneralSecurityException"+e);
		e.printStackTrace(System.err);
	    }
        } else if (interval > 0) {
            thread = this.new IntervalThread(name);
	}

        if (thread != null) {
            // Daemon threads do not keep the JVM alive on their own.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * These base versions only assert, so a subclass must override the method its mode calls:
     * workMessage for sockets, workTimer for intervals.
     */
    public void workMessage(Socket socket) {assert false;}
    public void workTimer() {assert false;}
    public void workPush() {assert false;}
    /**
     * Returns null if neither mode applied or if the socket setup failed.
     */
    public Thread getThread() {return thread;}


}
