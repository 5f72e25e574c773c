/*
 * Round-trips values through RuffianOutput and RuffianInput and checks the defaulting readers. The
 * writer produces one line; the reader parses its fields in order, failing with EOFException past
 * the end and IOException on a field that does not parse.
 */
package com.hp.amgr.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

public class RuffianTest {

    @Test
    public void roundTripOfEveryType() throws IOException {
        RuffianOutput out = new RuffianOutput();
        // Space, percent, tab and CR/LF survive the encoding; the check below shows that CR and LF
        // never appear raw in the line.
        out.writeString("a b%c\td\r\ne");
        // A null string reads back as "*".
        out.writeString(null);
        out.writeInt(-42);
        out.writeLong(1234567890123L);
        out.writeBoolean(true);
        out.writeBoolean(false);
        // Fields are untyped: a value written as a string is read back with readDouble.
        out.writeString("2.5");
        String line = out.toString();
        assertFalse(line.contains("\n") || line.contains("\r"));

        RuffianInput in = new RuffianInput(line);
        assertEquals("a b%c\td\r\ne", in.readString());
        assertEquals("*", in.readString());
        assertEquals(-42, in.readInt());
        assertEquals(1234567890123L, in.readLong());
        assertTrue(in.readBoolean());
        assertFalse(in.readBoolean());
        assertEquals(2.5, in.readDouble(), 0);
        try {
            in.readString();
            fail("read past the end");
        } catch (EOFException expected) {
        }
    }

    @Test
    public void defaultsOnShortLineAndStar() throws IOException {
        // Traced: "*" gives readInt's default -1, "x" gives readLong's default 9, "7" is read as
        // 7, and past the end readLong and readDouble return their defaults 3 and 0.5.
        RuffianInput in = new RuffianInput("* x 7");
        assertEquals(-1, in.readInt(-1));
        assertEquals(9L, in.readLong(9));
        assertEquals(7, in.readInt(0));
        assertEquals(3L, in.readLong(3));
        assertEquals(0.5, in.readDouble(0.5), 0);
        try {
            // Without a default, a field that is not a number throws IOException.
            new RuffianInput("x").readInt();
            fail("x is no int");
        } catch (IOException expected) {
        }
    }
}
