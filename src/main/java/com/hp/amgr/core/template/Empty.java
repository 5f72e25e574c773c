package com.hp.amgr.core.template;

import com.hp.amgr.io.RuffianOutput;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.PrintWriter;

/**
 * A pattern matching nothing.
 * This is a singleton class, since two or more empty patterns doen't make much sense
 */
public class Empty extends Pattern {

    /**
     * Single shared instance; the constructor is private and readResolve maps deserialized copies
     * back to it, so identity comparison in different() holds.
     */
    public static final Empty INSTANCE = new Empty();

    final static String PREFIX = "Em";


    private Empty() {
    }

	/**
	 * Returns always 0 -- the binding power of an Empty pattern is always 0.
	 * @param p the process to be matched
	 * @return 0
	 */
	public long calcBinding(com.hp.amgr.core.Process p) {
		// Returning 0 makes any AND containing Empty fail, and an OR ignores it.
		return 0;
	}

    /**
     * Always returns an empty String since nothing can be matched.
     */
    public String getParmedValues(com.hp.amgr.core.Process p) {
        return "";
    }

    /**
     * Does nothing since there is no regex to check
     */
    public void check(String msg) {
    }

    /**
     * Return true if the given pattern is not this empty pattern.
     */
    public boolean different(Pattern pattern) {
        // Identity comparison relies on Empty being a singleton.
        return pattern != this;
    }

    /**
     * Always returns 1 since the empty pattern cannot have sub patterns.
     */
    public int height() {
        return 1;
    }

    /**
     * Returns a string representation of the pattern.
     */
    public String toString() {
        return "empty";
    }

    /**
     * Keeps deserialization from creating a second Empty, which would make different() report a
     * difference between two empty patterns.
     */
    private Object readResolve() throws ObjectStreamException {
        return INSTANCE;
    }

    /**
     * Writes nothing, since an empty pattern has no contents.
     */
    public void write(PrintWriter pw, int level) {
    }

    @Override
    public void encodePrefix(RuffianOutput outH) {
        try {
            outH.writeString(PREFIX);
        } catch (IOException e) {
        }
    }

    @Override
    public void encode(RuffianOutput outH) {
        // Only the prefix is written; there is no regex or sub pattern count to follow it.
        encodePrefix(outH);
    }

    @Override
    public String getType() {
        return "Empty";
    }

    @Override
    public int getMaxDepth() {
        // Depth 0 so an Empty leaf adds nothing to the maximum depth of an expression.
        return 0;
    }


}
