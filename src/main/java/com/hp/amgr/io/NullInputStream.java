package com.hp.amgr.io;

import java.io.InputStream;

/**
 * An input stream that is always at its end.
 */
public class NullInputStream extends InputStream
{
    public NullInputStream() { }
    @Override
    public int read() { return -1; }
}
