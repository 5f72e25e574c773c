package com.hp.amgr.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Forwards every write to the wrapped stream and counts the bytes written.
 */
public class MeasuredOutputStream extends FilterOutputStream
{
    long myMeasure;
    public MeasuredOutputStream(OutputStream out) {
        super(out);
    }
    @Override
    public void write(int b) throws IOException { out.write(b); ++myMeasure; }
    @Override
    public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); myMeasure += len; }
    /** @return the number of bytes written so far */
    public long getMeasure() { return myMeasure; }
}
