package com.hp.amgr.io;

import java.io.IOException;

/**
 * Encodes values as one line of tokens separated by single spaces.
 * Within a string, '%', space, tab, CR and LF are written as %25, %20, %09, %0D and %0A;
 * a null string is written as "*".
 */
public class RuffianOutput
{
    StringBuilder myLine = new StringBuilder();

    public RuffianOutput() { }

    void writeToken(String token) {
        // The space goes only between tokens. An empty string still adds a token, giving two
        // spaces in a row.
        if (myLine.length() > 0)
            myLine.append(' ');
        myLine.append(token);
    }

    /** Appends a string, or "*" for null. */
    public void writeString(String s) throws IOException {
        if (s == null) {
            // A string "*" is written the same way, and readString returns "*" for both.
            writeToken("*");
            return;
        }
        // Example: "a b%" is written as "a%20b%25".
        StringBuilder buf = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '%': buf.append("%25"); break;
            case ' ': buf.append("%20"); break;
            case '\t': buf.append("%09"); break;
            case '\r': buf.append("%0D"); break;
            case '\n': buf.append("%0A"); break;
            default: buf.append(c);
            }
        }
        writeToken(buf.toString());
    }

    public void writeInt(int i) throws IOException { writeToken(Integer.toString(i)); }

    public void writeLong(long l) { writeToken(Long.toString(l)); }

    public void writeBoolean(boolean b) { writeToken(b ? "true" : "false"); }

    /** @return the encoded line */
    public String toString() { return myLine.toString(); }
}
