package com.hp.amgr.core.template;

import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.io.RuffianOutput;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A pattern which matches the full path of the executable file of a process.
 */
public class Path extends Term {

    final static String PREFIX = "Pa";

    /**
     * Creates a pattern defined by the given regular expression.
     */
    public Path(String s) {
        setRegex(s);
    }

    /**
     * Returns a string representation of the pattern.
     */
    public String toString() {
        return "path=/" + regex + "/";
    }

	/**
	 * Returns the binding power of this pattern, i.e.
	 * 1 if this pattern's path matches the other path (of the process), 0 otherwise
	 * @param p the process to be matched
	 * @return the binding power of this pattern
	 */
	public long calcBinding(com.hp.amgr.core.Process p) {
		// Binding is 1 or 0, so a Path contributes exactly 1 to an enclosing AND sum.
		if (p.matchesPath(regex)) return 1;
		else return 0;
	}

    /**
     * Returns the target string of the pattern in order to match against a process.
     * The target is dependant on the class of the chile pattern.
     */
    protected String getTarget(com.hp.amgr.core.Process p) {
        // Groups for match values and name placeholders are taken from the full executable path.
        return p.getPath();
    }

    /**
     * Appends the contents of this pattern in HTML notation to the given PrintWriter.
     */
    public void write(PrintWriter pw, int level) {
        pw.println("<path>" + HtmlUtil.escapeXML(regex) + "</path>");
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
        return "Path";
    }
}
