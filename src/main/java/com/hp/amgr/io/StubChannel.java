/*
 * A loopback-only SSL server accepts clients on Constants.PORTREMOTING and gives each accepted
 * socket its own daemon StubSubChannel thread. That thread reads Hessian-encoded calls, finds the
 * method in the MetaData built from the api class, invokes it reflectively on the service object
 * and writes back the result or the exception. All sub-channels share one MetaData and one service
 * object, so the service is called from several threads at once. Each loop runs until its stopFlag
 * is set through adviseStop, which is checked only between accepts or between calls.
 */
package com.hp.amgr.io;

import com.caucho.hessian.client.HessianRuntimeException;
import com.hp.amgr.Constants;
import com.hp.amgr.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * Initiate subchannel over which the local client can perform RPC calls 
 */
public class StubChannel extends Thread {
    
    /**
     * Serves one client over one socket, strictly one request and then its reply, until the stream
     * fails or a stop is advised.
     */
    static class StubSubChannel extends Thread {
        /**
         * Sits below the output buffer, so the difference in getMeasure around a call in
         * dispatchCall counts bytes the buffer passed on for that reply.
         */
        MeasuredOutputStream mOut;
        
        HessianInputHelper hIn;
        HessianOutputHelper hOut;
        
        MetaData myMetaData;
        Object myServiceObject;
        int myIteration;
        
        /**
         * Volatile so that adviseStop, called from another thread, is seen by the run loop; a
         * thread blocked reading the next call does not notice it until that read returns.
         */
        volatile boolean stopFlag
        = false;
        
        /**
         * Runs on the accepting thread in StubChannel.run, and the ObjectInputStream constructor
         * waits for the peer's header, so a client that never sends one holds up accepting other
         * clients.
         */
        public StubSubChannel(MetaData metadata, Object service, Socket sock, int id) throws IOException {
            super("Stubsub-" + id);
            logger.info("sub create");
            setDaemon(true);
            
            InputStream in = sock.getInputStream();
            OutputStream out = sock.getOutputStream();
            
            // install big buffers to reduce overhead associated with
            // synchronous read and write system calls.
            // while performing RPC, we will not have multiple writers nor multiple readers.
            MeasuredOutputStream m_out = new MeasuredOutputStream(out);
            BufferedOutputStream b_out = new BufferedOutputStream(m_out, 1*8192);
            BufferedInputStream b_in = new BufferedInputStream(in, 1*8192);
            
            // send our stream header first; the ObjectInputStream
            // constructor blocks on the socket till the peer's header is read
            ObjectOutputStream o_out = new ObjectOutputStream(b_out);
            // Without this flush the header would stay in the 8192-byte buffer, and two peers
            // doing the same would each wait for the other's header.
            o_out.flush();
            ObjectInputStream o_in = new ObjectInputStream(b_in);
            
            HessianInputHelper h_in = new HessianInputHelper(o_in);
            HessianOutputHelper h_out = new HessianOutputHelper(o_out);
            
            hIn = h_in;
            hOut = h_out;
            mOut = m_out;
            myMetaData = metadata;
            myServiceObject = service;
        }
        
        public void adviseStop() {
            logger.info("sub advise stop");
            stopFlag = true;
        }
        
        /**
         * Reads one whole call before invoking: the version, the method name and one object per
         * parameter of the local Method. The reply is then started with the same version. A
         * failing invocation is sent back as an exception and returns normally, so the loop in run
         * goes on. A failed write of the result is rethrown and ends the sub-channel.
         */
        void dispatchCall() throws Exception {
            int version = hIn.readCallWithVersion();
            
            String mangled_method_name = hIn.readMethod();
            Method m = myMetaData.findMethod(mangled_method_name);
            if (m == null) {
                // Thrown before any reply is started, so it reaches run and closes this
                // sub-channel.
                throw new HessianRuntimeException("unknown method");
            }
            long start = System.currentTimeMillis();
            long mstart = mOut.getMeasure();
            
            Class[] arg_types = m.getParameterTypes();
            Object[] call_args = new Object[arg_types.length];
            // The argument count comes from the local signature, not from the wire; a client
            // sending a different count makes later reads misalign or fail.
            for(int i=0; i < call_args.length; i++) {
                call_args[i] = hIn.readJavaObject();
            }
            
            hIn.completeCall();

            ++myIteration;
            
            hOut.resetChannelCache();
            hOut.startReplyWithVersion(version);
            
            Object result = null;
            try {
                result = m.invoke(myServiceObject, call_args);
            }
            catch(Throwable ex) {
                Throwable cause = ex;
                if (ex instanceof InvocationTargetException) {
                    cause = ((InvocationTargetException) ex)
                    .getTargetException();
                }
                // need to transmit this condition
                // so the client knows the call didn't really go
                long end = System.currentTimeMillis();
                logger.warning(cause.toString() + " : " + Util.fmtStackTrace(cause));
                logger.warning("sub dispatch call method=" + mangled_method_name
                    + " took " + (end - start) + "ms");
                hOut.writeJavaException(cause);
                hOut.completeReply();
                hOut.flush();
                return;
            }
            try {
                hOut.writeJavaObject(result);
            }
            catch(IOException ex) {
                // the stream can't be trusted any more; let the caller reset the channel
                logger.warning("error writing result: "
                    + ex.toString() + " : " + Util.fmtStackTrace(ex));
                throw ex;
            }
            hOut.completeReply();
            hOut.flush();
        
            long end = System.currentTimeMillis();
            long mend = mOut.getMeasure();
            if (logger.isLoggable(Level.FINE)) {
            	logger.fine("sub" + "call"
            			+ " method=" + mangled_method_name
            			+ (" " + (end - start) + "ms")
            			+ (" " + (mend-mstart) + "b")
            			);
            }
            // Example: a reply of 15000 bytes exceeds the 12000-byte limit and is logged, but only
            // when FINE logging is on.
            if ((mend - mstart) > THRESHHOLD) {
            	if (logger.isLoggable(Level.FINE)) {
            		logger.fine("porky object went over the wire "
            				+ mangled_method_name
            				+ " " + (mend-mstart) + "b");
            	}
            }
        }
        
        public void run() {
            logger.info("sub run");
            try {
                while (! stopFlag) {
                    dispatchCall();
                }
            }
            catch(Throwable ex) {
                // just about anything goes up here to cause this condition
                logger.warning("caught transport exception; reset stub channel: "
                    + ex.toString() + " : " + Util.fmtStackTrace(ex));
            }
            finally {
                // If hIn.close throws, hOut.close is skipped and only the warning is logged.
                try {
                    hIn.close();
                    hOut.close();
                }
                catch(IOException ex) {
                    logger.warning("sub channel closing failed");
                }
            }
        }
    }
    
    static final String myName = "am.stubchannel";

    /**
     * 12*1000 gives 12000 bytes, compared against the bytes written for a single reply.
     */
    static final int THRESHHOLD = 12*1000; // 12k
    
    static Logger logger = Logger.getLogger(myName);
    
    SSLServerSocket myChannels;
    MetaData myMeta;
    Object mySvc;
    
    volatile boolean stopFlag
        = false;
    
    /**
     * Binds the server socket at once with a backlog of 50, so construction fails if the port is
     * taken; the socket stays open until run ends.
     */
    public StubChannel(Class api, Object service) throws IOException, GeneralSecurityException {
        logger.info("create");
        MetaData metadata = new MetaData(api);
        // listen on the loopback address only
        byte[] loop_addr = {127, 0, 0, 1};
        InetAddress loopback = InetAddress.getByAddress(loop_addr);
        SSLContext myctx = SecureSocketLayerUtil.getSSLContextForUI("changeit");
        SSLServerSocketFactory fact = myctx.getServerSocketFactory();
        myChannels = (SSLServerSocket) fact.createServerSocket(Constants.PORTREMOTING, 50, loopback);
        myMeta = metadata;
        mySvc = service;
    }
    
    /**
     * Ids start at 0 and grow only when a sub-channel is started, so failed clients use up no id.
     * An IOException drops just that client, while any other Throwable, including one from accept,
     * ends the loop and closes the server socket.
     */
    public void run() {
        try {
            int id = 0;
            while (! stopFlag) {
                SSLSocket sock = SecureSocketLayerUtil.accept(myChannels);
                try {
                    // Turn off nagle
                    sock.setTcpNoDelay(true);
                    // request periodic keep alive at the tcp level
                    sock.setKeepAlive(true);
                    // Forcing the handshake here makes a bad client fail inside this try, where it
                    // is dropped, instead of inside the sub-channel.
                    sock.startHandshake();
                    StubSubChannel sub = new StubSubChannel(myMeta, mySvc, sock, id);
                    sub.start();
                    ++id;
                }
                catch(IOException ex) {
                    // a client that fails its handshake or stream header is dropped; the
                    // channel goes on serving the others
                    logger.warning("stub channel client dropped: " + ex);
                    try {
                        sock.close();
                    }
                    catch(IOException ex2) {
                        logger.warning("stub channel client closing failed");
                    }
                }
            }
        }
        catch(Throwable ex) {
            // just about anything goes up here to cause this condition
            logger.severe("Stub channel shutting down: " + ex.getStackTrace()[0]);
        }
        finally {
            try {
                myChannels.close();
            }
            catch(IOException ex) {
                logger.warning("stub channel closing failed");
            }
        }
    }
    
    /**
     * Only sets the flag; run sees it after the next accept returns, and running sub-channels are
     * not told to stop.
     */
    public void adviseStop() {
        logger.info("advise stop");
        stopFlag = true;
    }
    
}
