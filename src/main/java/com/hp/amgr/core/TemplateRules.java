/*
 * Holds a named, versioned rule set that decides how running processes are grouped into
 * application instances and how strongly a process binds to an application. The pid and user
 * scopes decide two things: the qualifiers added to instance names in getApplicationName, and
 * which candidate running applications calcBinding rejects a process from. Matching the process
 * itself is delegated to the Pattern tree. The rules are serialised two ways: as XML elements
 * through write, and as a field stream through encode and decode, which must read fields in
 * exactly the order encode writes them.
 */
package com.hp.amgr.core;

import com.hp.amgr.core.template.Pattern;
import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.io.RuffianInput;
import com.hp.amgr.io.RuffianOutput;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TemplateRules extends Entity implements MatchableRules {
  static Logger logger = Logger.getLogger("am.template");

  /**
   * Put in front of the name in getUkey to form this rule set's key.
   */
  private static final String UKEYPREFIX = "te:";

  /**
   * Starts null; once it holds a non-empty value, setVersion refuses any different value.
   */
  String version = null;

  /**
   * Each constant has a label, an optional alternate label accepted by matches, and a description;
   * SESSION has no alternate, so it uses the two-argument constructor.
   */
  public enum PidScope {
    ONE("one", "1", "Each unique pid is a separate application instance"), SESSION("session",
        "All pids in a session tree make one application instance"), ANY("any", "all",
          "All pids make one application instance");

    private String label;
    private String altLabel;
    private String description;

    private PidScope(String l, String d) {
      label = l;
      altLabel = null;
      description = d;
    }

    private PidScope(String l, String l2, String d) {
      label = l;
      altLabel = l2;
      description = d;
    }

    public String getLabel() {
      return label;
    }

    public String getDescription() {
      return description;
    }

    /**
     * Case-insensitive test against the label or the alternate, so "ALL" matches ANY and "1"
     * matches ONE; a null s throws NullPointerException from equalsIgnoreCase.
     */
    public boolean matches(String s) {
      return s.equalsIgnoreCase(label) || (altLabel != null && s.equalsIgnoreCase(altLabel));
    }
  }

  /**
   * With the default ANY, every pid falls into one instance until a scope is set.
   */
  PidScope pidScope = PidScope.ANY;

  /**
   * Same shape as PidScope, but both constants carry an alternate label.
   */
  public enum UserScope {
    ONE("one", "1", "Eacn unique user is a separate application instance"), ANY("any", "all",
          "All users make one application instance");

    private String label;
    private String altLabel;
    private String description;

    private UserScope(String l, String d) {
      label = l;
      altLabel = null;
      description = d;
    }

    private UserScope(String l, String l2, String d) {
      label = l;
      altLabel = l2;
      description = d;
    }

    public String getLabel() {
      return label;
    }

    public String getDescription() {
      return description;
    }

    public boolean matches(String s) {
      return s.equalsIgnoreCase(label) || (altLabel != null && s.equalsIgnoreCase(altLabel));
    }

  }

  UserScope userScope = UserScope.ANY;

  /**
   * When true, calcBinding returns 256 at once for a process whose parent pid already belongs to
   * the candidate application.
   */
  boolean pidTree = false;

  /**
   * Root of the pattern tree; getApplicationName and the candidate branch of calcBinding call it
   * without a null check, so they need it set.
   */
  Pattern patterns = null;

  public TemplateRules() {
  }

  public TemplateRules(String n) {
    super(n);
  }


  public boolean isPidTree() {
    return pidTree;
  }


  public void setPidTree(boolean pidTree) {
    this.pidTree = pidTree;
  }


  public String getVersion() {
    return version;
  }

  /**
   * Raises an identity change only when the current version is non-empty and differs from v:
   * current "2" with v "3" throws, current "" with v "3" sets it, and repeating "2" is allowed;
   * non-null values are interned.
   */
  public void setVersion(String v) throws AmExceptionIdentityChange {
    if (version != null && !version.equals("") && !version.equals(v)) {
      throw new AmExceptionIdentityChange(this);
    }
    if (v == null) {
      version = null;
    } else {
      version = v.intern();
    }
  }

  /**
   * Sets the version with neither the identity check nor interning.
   */
  void editVersion(String v) {
    version = v;
  }

  /**
   * Scopes print as enum constant names, e.g. "web 2 us=ANY ps=ONE"; used in log lines.
   */
  public String getFingerprint() {
    return getName() + " " + getVersion() + " us=" + userScope + " ps=" + pidScope;
  }


  /**
   * Drops the version and pattern tree; the name and the scope settings are kept.
   */
  public void trash() {
    version = null;
    patterns = null;
  }



  /**
   * Every part begins with a space, so the result starts with " pidScope=".
   */
  public String getRulesString() {
    String s = "";
    s += " pidScope=" + getPidScopeName();
    s += " userScope=" + getUserScopeName();
    if (patterns != null) {
      s += " patterns= " + patterns.toString();
    }
    return s;
  }


  public Pattern getPatterns() {
    return patterns;
  }

  public void setPatterns(Pattern p) {
    patterns = p;
  }


  public PidScope getPidScope() {
    return pidScope;
  }


  public String getPidScopeName() {
    return pidScope.getLabel();
  }

  /**
   * Counts the constants, then fills the labels in declaration order: {"one", "session", "any"}.
   */
  public static String[] getPidScopeNames() {
    int i = 0;
    int size = 0;

    for (PidScope ps : PidScope.values()) {
      size++;
    }

    String[] s = new String[size];
    i = 0;
    for (PidScope ps : PidScope.values()) {
      s[i++] = ps.getLabel();
    }
    return s;
  }


  /**
   * Descriptions come in the same order as getPidScopeNames, so the same index refers to the same
   * scope.
   */
  public static String[] getPidScopeDescs() {
    int i = 0;
    int size = 0;

    for (PidScope ps : PidScope.values()) {
      size++;
    }

    String[] s = new String[size];
    i = 0;
    for (PidScope ps : PidScope.values()) {
      s[i++] = ps.getDescription();
    }
    return s;
  }

  public void setPidScope(PidScope ps) {
    pidScope = ps;
  }


  /**
   * Takes the first constant whose matches accepts s; an unknown label leaves the scope unchanged
   * and returns false.
   */
  public boolean setPidScope(String s) {
    for (PidScope ps : PidScope.values()) {
      if (ps.matches(s)) {
        pidScope = ps;
        return true;
      }
    }
    return false;
  }


  public UserScope getUserScope() {
    return userScope;
  }


  public String getUserScopeName() {
    return userScope.getLabel();
  }

  /**
   * Labels in declaration order: {"one", "any"}; getUserScopeDescs below uses the same order.
   */
  public static String[] getUserScopeNames() {
    int i = 0;
    int size = 0;

    for (UserScope us : UserScope.values()) {
      size++;
    }

    String[] s = new String[size];
    i = 0;
    for (UserScope us : UserScope.values()) {
      s[i++] = us.getLabel();
    }
    return s;
  }

  public static String[] getUserScopeDescs() {
    int i = 0;
    int size = 0;

    for (UserScope us : UserScope.values()) {
      size++;
    }

    String[] s = new String[size];
    i = 0;
    for (UserScope us : UserScope.values()) {
      s[i++] = us.getDescription();
    }
    return s;
  }

  public void setUserScope(UserScope us) {
    userScope = us;
  }

  /**
   * As with setPidScope(String), an unrecognised label keeps the current scope and returns false.
   */
  public boolean setUserScope(String s) {
    for (UserScope us : UserScope.values()) {
      if (us.matches(s)) {
        userScope = us;
        return true;
      }
    }
    return false;
  }


  /**
   * Builds a base name from the rule name plus scope qualifiers, then lets the pattern tree finish
   * it; e.g. name "web", SESSION scope, user scope ONE, session 7, user root gives "web session=7
   * user=root" before patterns adds its part.
   */
  public String getApplicationName(Process process) {
    String appName = name;

    if (pidScope == PidScope.ONE) {
      appName += " pid=" + process.getPid();
    } else if (pidScope == PidScope.SESSION) {
      appName += " session=" + process.getSession();
    }

    if (userScope == UserScope.ONE) {
      appName += " user=" + process.getUser();
    }

    return patterns.getApplicationName(process, appName);
  }

  /**
   * Scores the process without checking any candidate application.
   */
  public long calcBinding(Process process) {
    return calcBinding(process, null);
  }

  /**
   * if rApp is null, then calculate the matching regardless if the rapp matches. if rApp non null,
   * then return 0 if process won't join it
   */

  public long calcBinding(Process process, RunningApplication rApp) {
    // With no candidate, the scope, parent and parameter checks are all skipped and only the
    // pattern score is returned.
    if (rApp == null) {
      if (logger.isLoggable(Level.FINE)) {
        logger.fine("match: template: " + getFingerprint() + " process: "
            + process.getFingerprint() + " rapp=null");
      }
    } else {
      if (logger.isLoggable(Level.FINE)) {
        logger.fine("match: template: " + getFingerprint() + " process: "
            + process.getFingerprint() + " rapp: " + rApp.getFingerprint() + " pcount="
            + rApp.getProcessCount());
      }

      // User scope ONE rejects the process, returning 0, when the candidate does not match its
      // user.
      switch (userScope) {
        case ANY:
          break;
        case ONE:
          if (!rApp.matchesUser(process.getUser())) {
            if (logger.isLoggable(Level.FINE)) {
              logger.fine("match: userscope==one ejects " + process.getFingerprint() + " from "
                  + rApp.getFingerprint());
            }
            return 0;
          }
          break;
      }

      // Pid scope ONE rejects the process as soon as the candidate holds any process; SESSION
      // rejects it when the session differs; ANY never rejects.
      switch (pidScope) {
        case ANY:
          break;
        case ONE:
          if (rApp.getProcessCount() > 0) {
            if (logger.isLoggable(Level.FINE)) {
              logger.fine("match: pidscope==one ejects " + process.getFingerprint() + " from name="
                  + rApp.getName() + " rapp fingerprint=" + rApp.getFingerprint());
            }
            return 0;
          }
          break;
        case SESSION:
          if (!rApp.matchesSession(process.getSession())) {
            if (logger.isLoggable(Level.FINE)) {
              logger.fine("match: pidscope==session ejects " + process.getFingerprint() + " from "
                  + rApp.getFingerprint());
            }
            return 0;
          }
          break;
      }


      // The parent shortcut returns 256 without scoring patterns; that equals a pattern score of 1
      // after the shift below.
      if (pidTree) {
        if ( rApp.hasProcess(process.getPpid())) {
          return 256;
        }
      }

      // The process's parameter values must agree with the candidate's, or the binding is 0.
      String parmedValues = patterns.getParmedValues(process);
      logger.info("parmedValues=" + parmedValues + " process=" + process.getFingerprint()
          + " rapp=" + rApp.getFingerprint());
      if (!rApp.matchParmedValues(parmedValues)) {
        if (logger.isLoggable(Level.FINE)) {
          logger.fine("match: parmedvalues ejects " + process.getFingerprint() + " from name="
              + rApp.getName() + " rapp fingerprint=" + rApp.getFingerprint());
        }
        return 0;
      }
    }

    // Without patterns the score stays 0; otherwise it is shifted left 8 bits, so a score of 3
    // becomes 768.
    long n = 0;
    if (patterns != null) {
      n = patterns.calcBinding(process);
    }


    if (logger.isLoggable(Level.FINE)) {
      logger.fine("match: binding=" + n + " template: " + getFingerprint() + " process: "
          + process.getFingerprint());
    }
    // reserve 1 byte for pid_tree +256
    return n << 8;
  }


  /**
   * The key is built on the first call and cached, so later version changes do not alter it; a
   * null version becomes an empty string.
   */
  public Ukey getUkey() {
    String v = version;

    if (ukey == null) {
      ukey = new Ukey(UKEYPREFIX + getName(), (v != null ? v : ""));
    }

    return ukey;
  }

  public void dump() {
  }


  /**
   * True for user scope ONE, the only scope other than ANY.
   */
  public boolean isUserSensitive() {
    if (userScope != UserScope.ANY)
      return true;

    return false;
  }


  public boolean isPidSensitive() {
    if (pidScope == PidScope.ONE)
      return true;

    return false;
  }

  public boolean isSessionSensitive() {
    if (pidScope == PidScope.SESSION)
      return true;

    return false;
  }

  /**
   * Only pid scope ANY counts as projectable; ONE and SESSION do not.
   */
  public boolean isProjectable() {
    if (pidScope != PidScope.ANY)
      return false;

    return true;
  }


  public void check(String msg) {
    if (patterns != null)
      patterns.check(msg);
  }


  /**
   * Escapes the content with HtmlUtil.escapeXML; the tag name is written as given.
   */
  public void writeElement(PrintWriter out, String t, String s) {
    out.println("<" + t + ">" + HtmlUtil.escapeXML(s) + "</" + t + ">");
  }


  /**
   * Version is left out when null; pidtree is always written; patterns are wrapped in
   * process-scan, starting at depth 0.
   */
  public void write(PrintWriter pw) {
    if (version != null) {
      writeElement(pw, "version", version);
    }
    writeElement(pw, "pid-scope", getPidScopeName());
    writeElement(pw, "user-scope", getUserScopeName());

    writeElement(pw, "pidtree", isPidTree() ? "true" : "false");

    if (patterns != null) {
      pw.println("<process-scan>");
      patterns.write(pw, 0);
      pw.println("</process-scan>");
    }
  }

  public String encode() {
    RuffianOutput outH = new RuffianOutput();
    encode(outH);
    return outH.toString();
  }


  /**
   * Field order: format marker "6", mtime, name, version, key string, pid label, user label,
   * pidTree, then a presence flag followed by the patterns; an IOException is logged and output
   * stops where it failed.
   */
  private void encode(RuffianOutput outH) {
    try {
      outH.writeString("6");
      outH.writeLong(getMtime());

      outH.writeString(getName());
      outH.writeString(version);
      outH.writeString(getUkey().toString());

      outH.writeString(pidScope.getLabel());
      outH.writeString(userScope.getLabel());
      outH.writeBoolean(pidTree);

      if (patterns == null) {
        outH.writeBoolean(false);
      } else {
        outH.writeBoolean(true);
        patterns.encode(outH);
      }

    } catch (IOException e) {
      logger.warning("error encoding " + getName() + " : " + e);
    }
  }


  public static TemplateRules decode(String s) {
    RuffianInput inH = new RuffianInput(s);
    return decode(inH);
  }



  /**
   * Reads in encode's order; the format marker and the key string are read and discarded, and the
   * key is rebuilt lazily by getUkey. On an IOException the partly filled object is still
   * returned.
   */
  private static TemplateRules decode(RuffianInput inH) {
    TemplateRules templateRules = new TemplateRules();

    try {
      inH.readString();
      templateRules.setMtime(inH.readLong());

      templateRules.setName(inH.readString());

      // A freshly built object has a null version, so the identity check passes; the catch only
      // satisfies the checked exception.
      try {
        templateRules.setVersion(inH.readString()); // normal not
                                                    // set version; so
                                                    // deal with it
                                                    // here.
      } catch (AmExceptionIdentityChange e) {
      }

      inH.readString();


      // An unrecognised label leaves the default ANY, since the string setters return false.
      templateRules.setPidScope(inH.readString());
      templateRules.setUserScope(inH.readString());
      templateRules.setPidTree(inH.readBoolean());

      if (inH.readBoolean()) {
        templateRules.setPatterns(Pattern.decode(inH));
      }

    } catch (IOException e) {
      logger.warning("error decoding TemplateRules: " + e);
    }
    return templateRules;
  }

  /**
   * Compares only mtime, name and version, logging each one that differs; scopes, pidTree and
   * patterns are not compared.
   */
  public boolean deepCompare(TemplateRules tr) {
    boolean same = true;

    if (getMtime() != tr.getMtime()) {
      same = false;
      logger.warning("different mtimes: " + this + " " + tr);
    }

    if (getName() != tr.getName()) {
      same = false;
      logger.warning("different names: " + this + " " + tr);
    }

    if (version != tr.version) {
      same = false;
      logger.warning("different version: " + this + " " + tr);
    }

    return same;
  }


  /**
   * 0 when there are no patterns, otherwise the tree's deepest level.
   */
  public int getDepth() {
    if (patterns == null)
      return 0;

    return patterns.getMaxDepth();
  }
}
