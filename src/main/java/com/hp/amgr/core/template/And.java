package com.hp.amgr.core.template;

import com.hp.amgr.io.RuffianOutput;
import com.hp.amgr.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A pattern containing one or more subpatterns which are connected by AND.
 * The binding power of an AND pattern is the sum of binding powers of its sub
 * patterns, plus one. The binding power of an AND pattern is 0 (defined as "no match")
 * if one of its sub patterns can't bind to the target (i.e. a process or file)
 */
public class And extends Expr {

    final static String PREFIX = "An";

    /**
     * Creates a pattern without sub pattern.
     */
    public And() {
        super();
    }

    protected And(Vector<Pattern> l) {
        super(l);
    }

    /**
     * Returns a string representation of the pattern.
     */
    public String toString() {
        return "and={ " + listString() + " }";
    }

	/**
	 * Returns the binding power of this pattern. The binding power of an AND
	 * pattern is the sum of binding powers of its sub patterns plus one, or 0 if any of
	 * its sub patterns can't bind to the process.
	 * @param p the process to be matched
	 * @return the binding power of this pattern
	 */
	public long calcBinding(com.hp.amgr.core.Process p) {
		// Running total of sub pattern bindings; any non-positive sub binding short-circuits to 0,
		// so one failing sub pattern makes the whole AND fail. Example: sub bindings 1, 3 and 1
		// give 5 + 1 = 6.
		long n = 0;
		for (int i = 0; i < list.size(); i++) {
			long b = list.get(i).calcBinding(p);
			if (b <= 0) return 0;
			else n += b;
		}
		// With no sub patterns the loop never runs and an empty AND returns 1, so it binds to
		// every process.
		return n + 1; // binding is sum of binding of subpatterns; add one cuz binding must be greater then zero
	}

    /**
     * Returns the non-empty match values of all binding sub patterns,
     * separated by a period.
     */
    public String getParmedValues(com.hp.amgr.core.Process p) {
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            Pattern pattern = list.get(i);
            // Only sub patterns that bind contribute a value, and empty values are dropped so no
            // doubled periods appear. Example: "a", "" and "b.c" join to "a.b.c".
            if (pattern.calcBinding(p) > 0) {
                String s = pattern.getParmedValues(p);
                if (!s.equals("")) values.add(s);
            }
        }
        return Util.concatenate(values, SEPARATOR);
    }

    /**
     * Each binding sub pattern, in list order, gets to replace placeholders in the name left by
     * the previous one, so earlier sub patterns fill the lowest-numbered placeholders first.
     */
    public String getApplicationName(com.hp.amgr.core.Process p, String name) {
        for (Pattern pattern : list) {
            if (pattern.calcBinding(p) > 0) name = pattern.getApplicationName(p, name);
        }
        return name;
    }

    /**
     * Appends the contents of this pattern in HTML notation to the given PrintWriter.
     */
    public void write(PrintWriter pw, int level) {
        pw.println("<and>");
        writeList(pw, level + 1);
        pw.println("</and>");
    }

    public String getType() {
        return "And";
    }

    @Override
    public void encodePrefix(RuffianOutput outH) {
        // Write failures are swallowed, so a failed prefix write goes unnoticed here.
        try {
            outH.writeString(PREFIX);
        } catch (IOException e) {
        }
    }

}
