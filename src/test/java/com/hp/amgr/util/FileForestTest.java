/*
 * Checks FileForest matching and the decoding of a truncated encoding. Files are added by path,
 * match tests a path against the forest, and encode and decode go through the Ruffian line format.
 */
package com.hp.amgr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.amgr.io.RuffianInput;
import com.hp.amgr.io.RuffianOutput;

import org.junit.Test;

/**
 * The file forest that package rules match process paths against.
 */
public class FileForestTest {

    @Test
    public void emptyForestAndEmptyPathsMatchNothing() {
        FileForest ff = new FileForest();
        assertEquals(0, ff.getFiles().length);
        ff.addFile("/usr/bin/true");
        assertTrue(ff.match("/usr/bin/true"));
        // Neither the empty path nor the root matches, even with a file added.
        assertFalse(ff.match(""));
        assertFalse(ff.match("/"));
    }

    @Test
    public void truncatedEncodingDecodesThePartRead() {
        FileForest ff = new FileForest();
        ff.addFile("/usr/bin/true");
        ff.addFile("/usr/lib/libc.so");
        RuffianOutput out = new RuffianOutput();
        ff.encode(out);
        String s = out.toString();
        // the stream ends where the children of usr would begin
        FileForest back = FileForest.decode(new RuffianInput(s.substring(0, s.indexOf(" usr 2") + 6)));
        // The decoded part holds usr itself, so /usr matches but nothing below it does.
        assertTrue(back.match("/usr"));
        assertFalse(back.match("/usr/bin/true"));
    }
}
