package com.hp.amgr.core;

import com.hp.amgr.core.template.Pattern;
import com.hp.amgr.util.Ukey;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * An application template read from a template file: the matchable counterpart of TemplateRules,
 * as Package is of PackageRules. It adds the title, description, inherited names, platform and
 * the user flag to the rules.
 */
public class Template extends Entity implements Matchable {
  static Logger logger = Logger.getLogger("am.template");

  TemplateRules templateRules = null;
  String title = null;
  String description = null;
  Vector<String> inherits = new Vector<String>();
  String ostype = null;
  String osversion = null;
  String arch = null;
  boolean user = false;

  /**
   * Order follows the hashtable's enumeration.
   */
  public static Template[] toArray(Hashtable h) {
    // Every value must be a Template, otherwise the cast throws ClassCastException.
    Template[] a = new Template[h.size()];
    Enumeration e = h.elements();
    int i = 0;
    while (e.hasMoreElements())
      a[i++] = (Template) e.nextElement();
    return a;
  }

  /**
   * Empty template stamped with the given modification time, usually that of its file.
   */
  public Template(long mtime) {
    super(mtime);
    templateRules = new TemplateRules();
    // The rules carry the same modification time as the template.
    templateRules.setMtime(mtime);
  }

  /**
   * Null, empty or "*" for ostype, osversion or arch means any value.
   */
  public void setPlatform(String ostype, String osversion, String arch) {
    this.ostype = ostype;
    this.osversion = osversion;
    this.arch = arch;
  }

  /**
   * Each of the template's platform fields acts as a pattern: null, empty or "*" matches any
   * value of the platform, otherwise it must equal the platform's field.
   */
  public boolean matches(Platform platform) {
    return matches(ostype, platform.getOstype()) && matches(osversion, platform.getOsversion())
        && matches(arch, platform.getArch());
  }

  private static boolean matches(String pattern, String value) {
    // A wildcard matches a null platform value too. A concrete pattern such as "Linux" never
    // equals a null value.
    if (pattern == null || pattern.length() == 0 || pattern.equals("*"))
      return true;
    return pattern.equals(value);
  }

  public void setPatterns(Pattern p) {
    templateRules.setPatterns(p);
  }

  /**
   * Names the rules as well, since their key is built from the name.
   */
  public void setName(String n) {
    super.setName(n);
    templateRules.setName(n);
  }

  public void setTitle(String s) {
    title = s;
  }

  /**
   * Each further description is appended on a new line.
   */
  public void addDescription(String s) {
    // Example: "a" then "b" gives "a\nb".
    if (description == null)
      description = s;
    else
      description = description + "\n" + s;
  }

  public void setVersion(String v) throws AmExceptionIdentityChange {
    templateRules.setVersion(v);
  }

  public void addInherits(String s) {
    inherits.add(s);
  }

  public String[] getInherits() {
    // A copy, so callers cannot change the inherited names.
    return inherits.toArray(new String[inherits.size()]);
  }

  /**
   * @return false, leaving the scope unchanged, for a value that names no scope
   */
  public boolean setUserScope(String s) {
    return templateRules.setUserScope(s);
  }

  /**
   * @return false, leaving the scope unchanged, for a value that names no scope
   */
  public boolean setPidScope(String s) {
    return templateRules.setPidScope(s);
  }

  public void setPidTree(boolean b) {
    templateRules.setPidTree(b);
  }

  /**
   * True for templates of the user template directory.
   */
  public void setUser(boolean b) {
    user = b;
  }

  public Ukey getUkey() {
    // Identity, binding and version all come from the rules.
    return templateRules.getUkey();
  }

  public long calcBinding(Process p) {
    return templateRules.calcBinding(p);
  }

  public boolean isPidSensitive() {
    return templateRules.isPidSensitive();
  }

  public boolean isUserSensitive() {
    return templateRules.isUserSensitive();
  }

  public boolean isSessionSensitive() {
    return templateRules.isSessionSensitive();
  }

  public boolean isProjectable() {
    return templateRules.isProjectable();
  }

  public TemplateRules getRules() {
    return templateRules;
  }

  public String getVersion() {
    return templateRules.getVersion();
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public String getOstype() {
    return ostype;
  }

  public String getOsversion() {
    return osversion;
  }

  public String getArch() {
    return arch;
  }

  public String getFingerprint() {
    return "{name=" + getName() + " ver=" + getVersion() + " ostype=" + ostype + " osversion="
        + osversion + " arch=" + arch + " user=" + user + "}";
  }

  public boolean matches(Matchable m, int tags) {
    return MatchableUtil.matches(this, m, tags);
  }

  /**
   * Looked up first by the key and then by the filename; only "true" counts as visible.
   */
  public boolean isVisible() {
    Visibilities visibilities = Visibilities.getVisibilities();
    // The key entry takes precedence. A key entry of "false" hides the template even when the
    // filename entry says "true".
    String v = visibilities.getVisibility(getUkey().toString());
    if (v == null)
      v = visibilities.getVisibility(getFilename());
    // With no entry at all, the template is not visible.
    return v != null && v.equals("true");
  }

  public void setVisible(boolean visible) {
    // Written only under the key, which from then on takes precedence over any filename entry.
    Visibilities.getVisibilities().setVisibility(getUkey().toString(), visible);
  }

  public String toString() {
    return "template " + super.toString() + " title=" + title + " version=" + getVersion()
        + " ostype=" + ostype + " osversion=" + osversion + " arch=" + arch + " user=" + user
        + templateRules.getRulesString();
  }

  public void dump() {
    System.out.println(toString());
  }

  public void dumpRules(PrintWriter pw) {
    String s = templateRules.encode();
    pw.println("template name=" + getName() + " version=" + getVersion() + " encode=" + s);
  }

  /**
   * Encodes the rules and decodes them again, to check that the encoding reads back.
   */
  public void checkRules() {
    String s = templateRules.encode();
    // The decoded result is not used. Only what decode throws reaches the caller.
    TemplateRules.decode(s);
  }
}
