package com.hp.amgr.core.template;

import com.hp.amgr.io.RuffianOutput;
import com.hp.amgr.util.Util;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Subclasses of Term are the leaf nodes of the template tree, representing single
 * properties of a process.
 */
abstract public class Term extends Pattern {

    /**
     * Upper limit on the length of a regex, enforced only by validate(), not by setRegex.
     */
    protected static final int MAX_LENGTH = 256;

    protected boolean valid = true;
	String regex = null;
	java.util.regex.Pattern pattern = null;


    /**
     * Returns all parenthesis-elements of the target evaluated against the given parsed process.
     * Elements are separated by a period.
     */
    public String getParmedValues(com.hp.amgr.core.Process p) {
        String s = "";
        if (calcBinding(p) > 0) {
            // Groups come from the compiled pattern, so the regex must have been set through
            // setRegex; a null pattern here would fail.
            List<String> groups = Util.findGroups(pattern, getTarget(p));
            s = Util.concatenate(groups, SEPARATOR);
        }
        return s;
    }

    /**
     * Returns the string to be matched against the regular expression, i.e.
     * the target of the comparison.
     * This is dependant on the specific implementation of the sub class.
     */
    protected abstract String getTarget(com.hp.amgr.core.Process p);


    /**
     * Returns the name of the application specified for a program which matches this pattern.
     * The name is the concatenation of the appName and the match value of the pattern, with all
     * appName wildcards instantiated by the components of the match value.
     * @param p the currently examined process
     * @param name the name defined for the application, without replacement of wildcards by match values
     */
    public String getApplicationName(com.hp.amgr.core.Process p, String name) {
        if (calcBinding(p) > 0) {
            // The regex is recompiled here instead of using the cached pattern.
            Matcher m = java.util.regex.Pattern.compile(regex).matcher(getTarget(p));
            if (m.find()) {
                // Each group fills the lowest remaining placeholder number. Example: name "%1-%2"
                // with groups "x" and "y" becomes "x-y".
                for (int i = 1; i <= m.groupCount(); i++) {
                    // Replace the lowest-numbered remaining placeholder with the current group.
                    int index = Util.getMinimalPlaceHolder(name);
                    // A group that took no part in the match fills its placeholder with nothing.
                    if (index != -1)
                        name = name.replaceAll("%" + index,
                            Matcher.quoteReplacement(m.group(i) == null ? "" : m.group(i)));
                }
            }
        }
        return name;
    }


	public boolean different(Pattern pattern) {
		if (!(pattern instanceof Term)) return true;
		else
			return ! this.regex.equals(((Term )pattern).regex);
	}

	public String toString() {
		return "user=/" + regex + "/";
	}

	public void check(String msg) {
		checkXml(regex, msg);
	}

	public int height() {
		return 1;
	}

	/**
	 * Returns the regular expression of this pattern as a String
	 */
	public String getRegex() {
		return regex;
	}

	/**
	 * Sets the regular expression of this pattern. The given regular
	 * expression is stored as String as well as compiled into an
	 * j2se2 regular expression pattern.
	 * @param regex a string containing the regular expression
	 */
	public void setRegex(String regex) {
		this.regex = regex;
		// Compiling here throws PatternSyntaxException for an invalid regex; validate() reports
		// the same problem as a message.
		if (regex == null) pattern = null;
		else pattern = java.util.regex.Pattern.compile(regex);
	}

	/**
	 * Encodes this pattern in a <code>RuffianOutput</code> object.
	 */
	public void encode(RuffianOutput outH) {
		encodePrefix(outH);
		try {
			outH.writeString(regex);
		} 
		catch (IOException e) {
		}
	}

	public boolean isValid() {
		return this.valid;
	}

	public String validate() {
		String errorMsg = null;
		if (regex == null || regex.equals("") ) errorMsg = "Rule can't be empty.";
		else if (regex.length() > MAX_LENGTH) errorMsg = "Rule can't be longer than " + Term.MAX_LENGTH + "characters.";
		else {
			try {
				// Compiled only to test it; the result is discarded and the stored pattern is
				// unchanged.
				java.util.regex.Pattern.compile(regex);
			} catch (Exception e) {
				errorMsg = "Invalid regular expression.";
			}
		}
		// valid records the result of the last validate call only.
		valid = (errorMsg == null);
		return errorMsg;
	}

    @Override
    public int getMaxDepth() {
        return 1;
    }
}
