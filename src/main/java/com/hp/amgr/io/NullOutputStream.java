package com.hp.amgr.io;

import java.io.OutputStream;

/**
 * An output stream that discards whatever is written to it.
 */
public class NullOutputStream extends OutputStream
{
    public NullOutputStream() { }
    @Override
    public void write(int b) { }
    @Override
    public void write(byte[] b, int off, int len) { }
}
