/*
 * Writes Hessian output that can carry Java-serialized objects and exceptions, each after a
 * one-byte 'j' or 'J' tag that HessianInputHelper checks. Tags and objects both go through the
 * ObjectOutputStream given to the constructor. reset clears that stream's cache of already-written
 * objects, so later writes send full copies instead of back-references. The call and reply headers
 * write a letter, then a 16-bit version, high byte first.
 */
package com.hp.amgr.io;

import com.caucho.hessian.io.HessianOutput;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class HessianOutputHelper extends HessianOutput
{
    ObjectOutputStream myOut;
    public HessianOutputHelper(ObjectOutputStream out) {
        super(out);
        myOut = out;
    }
    
    public void idleHeartBeat() throws IOException
    {
        // Resetting writes a reset marker and drops object back-references, and the flush sends it
        // at once, keeping an idle link active.
        myOut.reset();
        myOut.flush();
    }
    
    public void resetChannelCache() throws IOException
    {
        myOut.reset();
    }
    
    /**
     * Writes a Java object to the stream.
     */
    public void writeJavaObject(Object obj)
        throws IOException
    {
        // The tag goes out first through the same stream as the object, so the reader can peek the
        // tag and then call readObject.
        super.os.write('j');
        myOut.writeObject(obj);
    }
    
    /**
     * Writes a Java exception to the stream.
     */
    public void writeJavaException(Throwable obj)
        throws IOException
    {
        super.os.write('J');
        myOut.writeObject(obj);
    }

    public void flush() throws IOException
    {
        super.os.flush();
    }
    public void close() throws IOException
    {
        super.os.close();
    }

    public void startCallWithVersion(int version)
        throws IOException
    {
        OutputStream out = super.os;
        out.write('c');
        // For a version of 0x0102 the bytes are 'c', 0x01, 0x02. Only the low 16 bits of version
        // are written.
        out.write(version >> 8 & 0xff);
        out.write(version & 0xff);
    }

    public void startReplyWithVersion(int version)
        throws IOException
    {
        OutputStream out = super.os;
        out.write('r');
        out.write(version >> 8 & 0xff);
        out.write(version & 0xff);
    }

}
