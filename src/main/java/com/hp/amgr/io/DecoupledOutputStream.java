/*
 * Passes writes and flushes to a wrapped stream, but close only flushes. The wrapped stream, such
 * as System.out in AmgrRemoteExec, therefore stays open when a consumer closes this one.
 */
package com.hp.amgr.io;

import java.io.IOException;
import java.io.OutputStream;

public class DecoupledOutputStream extends OutputStream
{
    OutputStream myOut;
    /**
     * This leaves myOut null, so myOut must be assigned before any write, flush or close.
     */
    public DecoupledOutputStream() { }
    public DecoupledOutputStream(OutputStream out) {
        myOut = out;
    }
    @Override
    public void close() throws IOException { myOut.flush(); }
    @Override
    public void write(int b) throws IOException { myOut.write(b); }
    @Override
    public void write(byte[] b) throws IOException { myOut.write(b); } 
    @Override
    public void write(byte[] b, int off, int len) throws IOException { myOut.write(b, off, len); } 
    @Override
    public void flush() throws IOException { myOut.flush(); }
}
