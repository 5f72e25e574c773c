package com.hp.amgr.core.template;

import com.hp.amgr.io.RuffianOutput;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * A pattern containing one or more subpatterns which are connected by OR.
 * The association is defined by taking the sub pattern with the highest binding power.
 * The binding power of an OR pattern is the binding power of its sub pattern
 * with the highest binding power, plus one.
 */
public class Or extends Expr {

    final static String PREFIX = "Or";

    /**
     * Creates an Or pattern without sub pattern.
     */
    public Or() {
        super();
    }

    protected Or(Vector<Pattern> l) {
        super(l);
    }

    /**
     * Returns a string representation of the pattern.
     */
    public String toString() {
        return "or={ " + listString() + " }";
    }

	/**
	 * Returns the binding power of this pattern.
	 * It is defined by taking the sub pattern with the highest binding power,
	 * plus one.
	 * @param p the process to be matched
	 * @return the binding power of this pattern
	 */
	public long calcBinding(com.hp.amgr.core.Process p) {
		long n = 0;
		for (int i = 0; i < list.size(); i++) {
			long b = list.get(i).calcBinding(p);
			// The check b > 0 is implied by b > n with n starting at 0; only the maximum positive
			// binding is kept.
			if (b > n && b > 0) n = b;
		}
		// No positive sub binding, including an empty list, means the OR does not match.
		if (n <= 0) return 0;
		else return n + 1; // binding is maximum of binding of subpatterns; add one cuz binding must be greater then zero
	}

    /**
     * Returns the match value of the sub pattern that contains the well-binding match
     */
    public String getParmedValues(com.hp.amgr.core.Process p) {
        String s = "";
        // Subtracting 1 recovers the best sub binding. Example: bindings 1 and 4 give 5, so
        // maxBinding is 4.
        long maxBinding = calcBinding(p) - 1L;
        if (maxBinding <= 0) return s;
        for (Pattern pattern : list) {
            // On ties, the first sub pattern in list order supplies the value.
            if (pattern.calcBinding(p) == maxBinding) {
                s = pattern.getParmedValues(p);
                break;
            }
        }
        return s;
    }

    @Override
    public String getApplicationName(com.hp.amgr.core.Process p, String name) {
        // Same best-match choice as getParmedValues, so name and values come from the same sub
        // pattern.
        long maxBinding = calcBinding(p) - 1L;
        if (maxBinding <= 0) return name;
        for (Pattern pattern : list) {
            if (pattern.calcBinding(p) == maxBinding) {
                name = pattern.getApplicationName(p, name);
                break;
            }
        }
        return name;
    }

    /**
     * Appends the contents of this pattern in HTML notation to the given PrintWriter.
     */
    public void write(PrintWriter pw, int level) {
        pw.println("<or>");
        writeList(pw, level + 1);
        pw.println("</or>");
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
        return "Or";
    }
}
