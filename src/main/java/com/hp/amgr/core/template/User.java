package com.hp.amgr.core.template;

import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.io.RuffianOutput;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A pattern which matches the user of a process. The user is identified by his/her user ID
 */
public class User extends Term {

    final static String PREFIX = "Us";

    /**
     * Creates a pattern defined by the given regular expression.
     */
    public User(String s) {
        // Compiles the regex right away, so an invalid expression throws during construction.
        setRegex(s);
    }

    /**
     * Checks whether the user ID of the given process conforms to the pattern.
     */
    public long calcBinding(com.hp.amgr.core.Process p) {
        // Binding is 1 or 0, so a User contributes exactly 1 to an enclosing AND sum.
        if (p.matchesUser(regex)) return 1;
        else return 0;
    }

    /**
     * Returns the target string of the pattern in order to match against a process.
     * The target is dependant on the class of the child pattern.
     */
    protected String getTarget(com.hp.amgr.core.Process p) {
        // Groups for match values and name placeholders are taken from the process user string.
        return p.getUser();
    }

    /**
     * Appends the contents of this pattern in HTML notation to the given PrintWriter.
     */
    public void write(PrintWriter pw, int level) {
        pw.println("<user>" + HtmlUtil.escapeXML(regex)+ "</user>");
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
        return "User";
    }
}
