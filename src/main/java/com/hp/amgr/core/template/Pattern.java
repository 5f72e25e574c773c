package com.hp.amgr.core.template;

import com.hp.amgr.io.RuffianInput;
import com.hp.amgr.io.RuffianOutput;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.logging.Logger;

/**
 * Abstract class for nodes of the template tree.
 */
abstract public class Pattern implements Serializable {

    /**
     * Separator used when joining match values.
     */
    final static String SEPARATOR = ".";

    /* the logger for debug output */
	static Logger logger = Logger.getLogger("am.template");


    /**
     * Returns true if the given pattern is different than this pattern.
     */
    abstract public boolean different(Pattern pattern);
    
    
    /**
     * Returns a string representation of the pattern.
     */
    abstract public String toString();


	/**
	 * Returns the binding power of this pattern.
	 * This is the main part of the pattern matching.
	 * @param p the process to be matched
	 * @return the binding power of this pattern
	 */
    abstract public long calcBinding(com.hp.amgr.core.Process p);

    /**
     * Checks whether the pattern contains valid regular expression(s)
     */
    abstract public void check(String msg);

    /**
     * Appends the contents of this pattern in HTML notation to the given PrintWriter.
     */
    abstract public void write(PrintWriter pw, int level);

    /**
     * Returns the height of the template tree of which this pattern is a node.
     */
    abstract public int height();

    abstract public String getType();

    /**
     * Returns the name of the application specified for a program which matches this pattern.
     * The name is the concatenation of the appName and the match value of the pattern, with all
     * appName wildcards instantiated by the components of the match value.
     * @param p the currently examined process
     * @param name the name defined for the application, without replacement of wildcards by match values
     */
    public String getApplicationName(com.hp.amgr.core.Process p, String name) {
        // By default the name comes back unchanged; only Terms and expressions substitute
        // placeholders.
        return name;
    }


	/**
	 * Returns the match value of this pattern.
	 * It contains the content of the parenthesis patterns enclosed by this pattern.
	 * The content of parenthesis patterns is contenated into a long string
	 * by a given separator.
	 * The result depends on the particular pattern implementation, e.g. order or
	 * nested patterns, and this is the match value of the pattern.
	 * @param p the process which is matched against the pattern
	 * @return the match value
	 */
	abstract public String getParmedValues(com.hp.amgr.core.Process p);


    protected void checkXml(String s, String msg) {
        // Only the exact string "/" is flagged; the problem is logged and nothing is thrown.
        if (s.equals("/")) {
            logger.severe(msg + " has bad xml " + s + " template: " + this);
        }
    }


    /**
     * Encodes the type prefix of this pattern in a <code>RuffianOutput</code> object.
     */
    abstract public void encodePrefix(RuffianOutput outH);


    /**
     * The encoded form begins with the prefix from encodePrefix; expressions follow it with a
     * child count and their children.
     */
    abstract public void encode(RuffianOutput outH);


    /**
     * Reads a pattern written by encode, choosing its class by the type prefix.
     */
    public static Pattern decode(RuffianInput inH) throws IOException {
        String prefix = inH.readString();
        if (prefix.equals(And.PREFIX) || prefix.equals(Or.PREFIX)) {
            Expr expr = prefix.equals(And.PREFIX) ? new And() : new Or();
            int n = inH.readInt();
            for (int i = 0; i < n; i++) {
                expr.addPattern(decode(inH));
            }
            return expr;
        }
        if (prefix.equals(Empty.PREFIX)) return Empty.INSTANCE;
        String regex = inH.readString();
        if (prefix.equals(Path.PREFIX)) return new Path(regex);
        if (prefix.equals(User.PREFIX)) return new User(regex);
        if (prefix.equals(Group.PREFIX)) return new Group(regex);
        if (prefix.equals(Cmdline.PREFIX)) return new Cmdline(regex);
        if (prefix.equals(Env.PREFIX)) return new Env(inH.readString(), regex);
        throw new IOException("unknown pattern type " + prefix);
    }


    abstract public int getMaxDepth();
}
