/*
 * Serves DataInterfaceThick from the Data singleton on the stub channel and calls it as a UI
 * client would. The test starts the channel, connects over TLS with the UI context, and wraps the
 * socket in object streams carrying Hessian calls. call() writes one request, reads one reply and
 * returns the result or throws the server's exception. finally closes the client socket, stops the
 * channel and closes its channels so port 9145 is released.
 */
package com.hp.amgr.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.hp.amgr.core.Data;
import com.hp.amgr.core.DataInterfaceThick;
import com.hp.amgr.core.Host;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import org.junit.Test;

/**
 * The data interface served to a local UI over the loopback stub channel (port 9145).
 * Needs the machine prepared by stubs/setup.sh.
 */
public class StubChannelTest {

    /**
     * Set by the test before call is used.
     */
    HessianOutputHelper out;
    HessianInputHelper in;

    /**
     * Each argument goes as a Java object. flush pushes the call out before the blocking reply
     * read. A reply that peeks 'J' carries a Java exception, which is rethrown; otherwise the
     * result is read and the reply completed.
     */
    Object call(String method, Object... args) throws Throwable {
        out.startCall(method);
        for (Object a : args) {
            out.writeJavaObject(a);
        }
        out.completeCall();
        out.flush();
        in.readReplyWithVersion();
        if (in.getPeek() == 'J') {
            throw in.readJavaException();
        }
        Object result = in.readJavaObject();
        in.completeReply();
        return result;
    }

    @Test
    public void dataCallsAnsweredAndUnknownMethodRefused() throws Throwable {
        DataInterfaceThick data = Data.getData();
        // Added so that getHost_string has a known host to return.
        data.findaddHost("amgrtest-stub", Host.AgentSource.MANUAL);
        StubChannel stub = new StubChannel(DataInterfaceThick.class, data);
        stub.start();
        // a client that leaves before its handshake does not stop the channel
        new Socket("127.0.0.1", 9145).close();
        SSLSocket sock = (SSLSocket) SecureSocketLayerUtil.getSSLContextForUI("changeit")
            .getSocketFactory().createSocket("127.0.0.1", 9145);
        try {
            // Flushing the stream header before building the input side matters: the
            // ObjectInputStream constructor blocks until the peer's header arrives, so both ends
            // could otherwise wait for each other.
            ObjectOutputStream o_out = new ObjectOutputStream(sock.getOutputStream());
            o_out.flush();
            out = new HessianOutputHelper(o_out);
            in = new HessianInputHelper(new ObjectInputStream(sock.getInputStream()));

            // The reply equals the count read directly from the same Data object.
            assertEquals(data.getHostCount(), call("getHostCount"));
            assertEquals("amgrtest-stub", ((Host) call("getHost_string", "amgrtest-stub")).getName());
            try {
                call("amgrtestNoSuchMethod");
                fail("unknown method answered");
            } catch (IOException expected) {
                // the server drops the channel
            }
        } finally {
            sock.close();
            stub.adviseStop();
            stub.myChannels.close();
        }
    }
}
