/*
 * Decodes a line of space-separated tokens, reading them in order through a cursor that each read
 * moves forward. Typed reads throw an IOException when no token is left or the token does not
 * parse. The forms with a default turn that exception into the default value.
 */
package com.hp.amgr.io;

import java.io.EOFException;
import java.io.IOException;

/**
 * Decodes one line written by RuffianOutput, token by token.
 * The forms with a default give it back when no token is left, the token is "*"
 * or it does not parse, as older agents send fewer trailing fields.
 */
public class RuffianInput
{
    String[] myTokens;
    int myNext;

    public RuffianInput(String line) {
        // An empty line yields no tokens at all; the -1 limit keeps trailing empty tokens, so "a "
        // splits into "a" and "".
        myTokens = line.length() == 0 ? new String[0] : line.split(" ", -1);
    }

    String nextToken() throws EOFException {
        if (myNext >= myTokens.length)
            throw new EOFException("no token left");
        return myTokens[myNext++];
    }

    /** @return the next token decoded; "*" comes back as "*" */
    public String readString() throws IOException {
        String token = nextToken();
        // A token without '%' holds no escapes and is returned as it stands.
        if (token.indexOf('%') < 0)
            return token;
        StringBuilder buf = new StringBuilder(token.length());
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            // An escape needs two more characters after '%', so a '%' among the last two
            // characters of a token is kept literally, as in "a%4".
            if (c == '%' && i + 2 < token.length()) {
                try {
                    // The two hex digits become one char: "%20" gives a space; i += 2 then skips
                    // them.
                    buf.append((char) Integer.parseInt(token.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException e) {
                    throw new IOException("bad escape in " + token);
                }
            }
            buf.append(c);
        }
        return buf.toString();
    }

    public int readInt() throws IOException {
        String token = nextToken();
        try { return Integer.parseInt(token); }
        catch (NumberFormatException e) { throw new IOException("not an int: " + token); }
    }

    public long readLong() throws IOException {
        String token = nextToken();
        try { return Long.parseLong(token); }
        catch (NumberFormatException e) { throw new IOException("not a long: " + token); }
    }

    public double readDouble() throws IOException {
        String token = nextToken();
        try { return Double.parseDouble(token); }
        catch (NumberFormatException e) { throw new IOException("not a double: " + token); }
    }

    public boolean readBoolean() throws IOException {
        String token = nextToken();
        if ("true".equals(token))
            return true;
        if ("false".equals(token))
            return false;
        throw new IOException("not a boolean: " + token);
    }

    /**
     * A token that exists but fails to parse is still consumed, so the next read starts after it.
     */
    public int readInt(int dflt) {
        try { return readInt(); }
        catch (IOException e) { return dflt; }
    }

    public long readLong(long dflt) {
        try { return readLong(); }
        catch (IOException e) { return dflt; }
    }

    public double readDouble(double dflt) {
        try { return readDouble(); }
        catch (IOException e) { return dflt; }
    }
}
