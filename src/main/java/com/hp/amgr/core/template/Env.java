package com.hp.amgr.core.template;

import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.io.RuffianOutput;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A pattern which matches the environment variables of a process.
 */
public class Env extends Term {

    final static String PREFIX = "En";

    String variable = null;

    /**
     * Creates a pattern which will match environment variables according to the given variable and
     * regular expression.
     */
    public Env(String v, String p) {
        // regex is assigned directly rather than through setRegex, so the compiled pattern stays
        // null and the regex is not compiled here.
        super();
        this.variable = v;
        this.regex = p;
    }

    /**
     * Returns a string representation of the pattern.
     */
    public String toString() {
        return "env=/" + variable + "/" + regex + "/";
    }

	/**
	 * Returns the binding power of this pattern. The binding power of a Env pattern is 1
	 * if the process's environment matches the pattern, 0 otherwise.
	 * @param p the process to be matched
	 * @return the binding power of this pattern
	 */
	public long calcBinding(com.hp.amgr.core.Process p) {
		if (p.matchesEnv(variable, regex)) return 1;
		else return 0;
	}

    /**
     * Returns nothing since this is not possible.
     */
    protected String getTarget(com.hp.amgr.core.Process p) {
		// TODO interface doesn't match intent -- think about it!
        assert false : "Env.getTarget() not implemented";
        // Returns an empty string when assertions are disabled, so group extraction for an Env
        // yields no values.
        return "";
    }

    /**
     * Appends the contents of this pattern in HTML notation to the given PrintWriter.
     */
    public void write(PrintWriter pw, int level) {
        pw.println("<env>" + HtmlUtil.escapeXML(variable + " " + regex) + "</env>");
    }

    public String getEnv() {
        return variable;
    }

    public void setEnv(String env) {
        this.variable = env;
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
        // Order matters: the regex is written first, then the variable name.
        super.encode(outH);
        try {
            outH.writeString(variable);
        } catch (IOException e) {
        }
    }

    @Override
    public String validate() {
        String errorMsg = super.validate();
        // The name check runs after the Term checks; its message is placed before the regex
        // message, and valid reflects both.
        if (variable == null || variable.equals("")) {
            if (errorMsg == null) errorMsg = "Env name can't be empty.";
            else errorMsg = "Env name can't be empty. " + errorMsg;
        } else if (variable.length() > MAX_LENGTH) {
            if (errorMsg == null) errorMsg = "Env name can't be longer than 256characters.";
            else errorMsg = "Env name can't be longer than 256characters. " + errorMsg;
        }
        valid = (errorMsg == null);
        return errorMsg;
    }

    @Override
    public String getType() {
        return "Env";
    }
}
