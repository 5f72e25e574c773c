package com.hp.amgr.core.template;

import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.io.RuffianOutput;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A pattern which matches the command line of a process. The command
 * line is the command time that was used to start the process, including
 * all parameters
 */
public class Cmdline extends Term {

    final static String PREFIX = "Cm";

    /**
     * Creates a pattern defined by the given regular expression.
     */
    public Cmdline(String s) {
        setRegex(s);
    }

    /**
     * Returns a string representation of the pattern.
     */
    public String toString() {
        return "cmdline=/" + regex + "/";
    }

	/**
	 * Returns the binding power of this pattern. The binding power of a Cmdline pattern is 1
	 * if its command line matches the one of this pattern, 0 otherwise.
	 * @param p the process to be matched
	 * @return the binding power of this pattern
	 */
	public long calcBinding(com.hp.amgr.core.Process p) {
		// Binding is 1 or 0, so a Cmdline contributes exactly 1 to an enclosing AND sum.
		if (p.matchesCmdline(regex)) return 1;
		else return 0;
	}

    /**
     * Returns the target string of the pattern in order to match against a process.
     * The target is dependant on the class of the chile pattern.
     */
    protected String getTarget(com.hp.amgr.core.Process p) {
        // Groups for match values and name placeholders are taken from the full command line,
        // parameters included.
        return p.getCmdline();
    }

    /**
     * Appends the contents of this pattern in HTML notation to the given PrintWriter.
     */
    public void write(PrintWriter pw, int level) {
        pw.println("<cmdline>" + HtmlUtil.escapeXML(regex) + "</cmdline>");
    }

    @Override
    public void encodePrefix(RuffianOutput outH) {
        try {
            outH.writeString(PREFIX);
        } catch (IOException e) {
        }
    }

    @Override
    public String getType() {
        return "Cmdline";
    }
}
