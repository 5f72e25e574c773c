package com.hp.amgr.core;

import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.util.Ukey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * One template file (*.atd) and the templates read from it, keyed by the path string the
 * template reader builds. The file is parsed again only when its modification time changed.
 */
public class TemplateFile implements Serializable {
  static Logger logger = Logger.getLogger("am.template");

  static final String SEPARATOR = System.getProperty("file.separator");

  String name = null;
  long lastModified = 0;
  boolean error = false;
  Hashtable<Ukey,Template> templates = new Hashtable<Ukey,Template>();

  /**
   * File at the given path; nothing is read until refresh.
   */
  public TemplateFile(String path) {
    name = path;
  }

  /**
   * The user template file of the template: dataroot/templates/local/&lt;filename&gt;.atd.
   */
  public TemplateFile(Template t) {
    String root = Properties.getProperties().getProperty("dataroot") + SEPARATOR + "templates";
    // Example: dataroot "/var/am" and filename "web" give "/var/am/templates/local/web.atd".
    name = root + SEPARATOR + "local" + SEPARATOR + t.getFilename() + ".atd";
  }

  public String getName() {
    return name;
  }

  /**
   * Reads the file again if its modification time changed. On a parse error the templates read
   * before stay and the file is marked in error; a missing file leaves no templates.
   */
  public void refresh() {
    File file = new File(name);
    if (!file.exists()) {
      // Reset so that a file recreated at this path is read even if it has the old modification
      // time.
      lastModified = 0;
      error = false;
      // Installing an empty table raises TEMPLATE_REMOVE for every template held.
      install(new Hashtable<Ukey,Template>());
      return;
    }
    long modified = file.lastModified();
    // An equal modification time skips the parse. A change within the clock's granularity goes
    // unseen.
    if (modified == lastModified)
      return;
    // Recorded before parsing, so a file that fails is not parsed again on every refresh until it
    // changes.
    lastModified = modified;
    try {
      Hashtable<Ukey,Template> h = new TemplateFileParser().parse(file);
      error = false;
      install(h);
    } catch (Exception e) {
      // The parser has already raised TEMPLATE_ERROR_PARSE for a malformed file.
      logger.warning("error reading template file " + name + ": " + e);
      error = true;
    }
  }

  /**
   * @return true while the file exists
   */
  public boolean validate() {
    return new File(name).exists();
  }

  public Template[] getTemplates() {
    return Template.toArray(templates);
  }

  public Template getTemplate(Ukey ukey) {
    return templates.get(ukey);
  }

  public int getTemplateCount() {
    return templates.size();
  }

  public boolean hasError() {
    return error;
  }

  /**
   * Creates the file with the one template.
   * @throws AmExceptionDuplicateObject if the file already exists
   */
  public void create(Template t) throws AmExceptionDuplicateObject {
    if (validate())
      throw new AmExceptionDuplicateObject(name, "template file " + name + " already exists");
    Hashtable<Ukey,Template> h = new Hashtable<Ukey,Template>();
    h.put(t.getUkey(), t);
    save(h);
  }

  /**
   * Replaces the template with the same key, or adds it, and writes the file.
   */
  public void update(Template t) {
    // Works on a copy, so the held templates change only through install, after a successful
    // write.
    Hashtable<Ukey,Template> h = new Hashtable<Ukey,Template>(templates);
    h.put(t.getUkey(), t);
    save(h);
  }

  /**
   * Removes the template and writes the file, or deletes it when no template is left.
   * @throws AmExceptionMissingEntity if the file does not hold the template
   */
  public void deleteTemplate(Template t) throws AmException {
    if (!templates.containsKey(t.getUkey()))
      throw new AmExceptionMissingEntity(t, "template " + t.getUkey() + " not in " + name);
    Hashtable<Ukey,Template> h = new Hashtable<Ukey,Template>(templates);
    h.remove(t.getUkey());
    if (h.size() > 0) {
      save(h);
    } else {
      // A failed delete is only logged; the held templates are still emptied.
      if (!new File(name).delete())
        logger.warning("failed to delete template file " + name);
      // Reset so that a later file at this path is read.
      lastModified = 0;
      install(h);
    }
  }

  /**
   * Writes the templates to the file and takes them as the file's templates.
   */
  private void save(Hashtable<Ukey,Template> h) {
    File file = new File(name);
    File dir = file.getParentFile();
    // Creates the local directory on the first user template. A failed mkdirs shows up as the
    // write failing below.
    if (dir != null && !dir.exists() && !dir.mkdirs())
      logger.warning("failed to mkdir " + dir);
    // PrintWriter swallows IOExceptions, so checkError, which also flushes, is the only sign of a
    // failed write.
    try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
      pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      pw.println("<applications>");
      // Templates are written in the hashtable's enumeration order, not in insertion order.
      for (Enumeration<Template> e = h.elements(); e.hasMoreElements();)
        write(pw, e.nextElement());
      pw.println("</applications>");
      if (pw.checkError())
        throw new IOException("write error");
    } catch (IOException e) {
      logger.severe("failed to write template file " + name + ": " + e);
      // On failure the held templates stay as they were and no events are raised.
      return;
    }
    // Taking the written file's time keeps the next refresh from parsing this write again and
    // re-raising events.
    lastModified = file.lastModified();
    error = false;
    install(h);
  }

  /**
   * Writes one template in the form TemplateFileParser reads.
   */
  static void write(PrintWriter pw, Template t) {
    pw.println("<application ostype=\"" + attribute(t.getOstype()) + "\" osversion=\""
        + attribute(t.getOsversion()) + "\" arch=\"" + attribute(t.getArch()) + "\">");
    TemplateRules rules = t.getRules();
    rules.writeElement(pw, "name", t.getName());
    if (t.getTitle() != null)
      rules.writeElement(pw, "title", t.getTitle());
    if (t.getDescription() != null)
      rules.writeElement(pw, "description", t.getDescription());
    String[] inherits = t.getInherits();
    for (int i = 0; i < inherits.length; i++)
      rules.writeElement(pw, "inherits", inherits[i]);
    rules.write(pw);
    pw.println("</application>");
  }

  private static String attribute(String s) {
    // A null platform field is written as an empty attribute, which Template.matches treats as any
    // value.
    return s == null ? "" : HtmlUtil.escapeXML(s);
  }

  private static String toText(Template t) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    write(pw, t);
    pw.flush();
    return sw.toString();
  }

  /**
   * Takes the new templates and raises TEMPLATE_CREATE, TEMPLATE_UPDATE and TEMPLATE_REMOVE for
   * the templates that came, changed or went.
   */
  private void install(Hashtable<Ukey,Template> h) {
    Hashtable<Ukey,Template> old = templates;
    // Swapped in before the events are raised, so handlers see the new templates.
    templates = h;
    for (Enumeration<Template> e = h.elements(); e.hasMoreElements();) {
      Template t = e.nextElement();
      Template o = old.get(t.getUkey());
      if (o == null) {
        logger.info("template " + t.getUkey() + " created from " + name);
        Event.create(EventType.Type.TEMPLATE_CREATE, t.getName());
      } else if (!toText(o).equals(toText(t))) {
        logger.info("template " + t.getUkey() + " updated from " + name);
        Event.create(EventType.Type.TEMPLATE_UPDATE, t.getName());
      }
    }
    for (Enumeration<Template> e = old.elements(); e.hasMoreElements();) {
      Template o = e.nextElement();
      if (!h.containsKey(o.getUkey())) {
        logger.info("template " + o.getUkey() + " removed from " + name);
        Event.create(EventType.Type.TEMPLATE_REMOVE, o.getName());
      }
    }
  }
}
