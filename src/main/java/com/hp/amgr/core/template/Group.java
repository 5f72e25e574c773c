package com.hp.amgr.core.template;

import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.io.RuffianOutput;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A pattern which matches the group of a process. The group is the the set of all privileges
 * that may be granted to a user belonging to the group, i.e. essentially the groupID.
 */
public class Group extends Term {

    /**
     * Two-letter type tag written first in the encoded form.
     */
    final static String PREFIX = "Gr";

    /**
     * Creates a pattern defined by the given regular expression.
     */
    public Group(String s) {
        setRegex(s);
    }

    /**
     * Checks whether the group ID of the given process conforms to the pattern.
     */
    public long calcBinding(com.hp.amgr.core.Process p) {
        if (p.matchesGroup(regex)) return 1;
        else return 0;
    }

    /**
     * Returns the target string of the pattern in order to match against a process.
     * The target is dependant on the class of the chile pattern.
     */
    protected String getTarget(com.hp.amgr.core.Process p) {
        // Group values and placeholders are drawn from the process group string.
        return p.getGroup();
    }

    /**
     * Appends the contents of this pattern in HTML notation to the given PrintWriter.
     */
    public void write(PrintWriter pw, int level) {
        pw.println("<group>" + HtmlUtil.escapeXML(regex) + "</group>");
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
        return "Group";
    }
}
