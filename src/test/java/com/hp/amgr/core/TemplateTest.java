/*
 * Tests user templates both through files in the local template folder and through the Data
 * interface, plus platform matching. write and application put a one-application .atd file on
 * disk, TemplateReader.workTimer loads, reloads or drops such files, and text renders a template
 * through TemplateFile.write so two templates can be compared as strings. Tests clean up by
 * deleting their file and then reloading or validating, so Data forgets the template before the
 * next test.
 */
package com.hp.amgr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.amgr.core.template.And;
import com.hp.amgr.core.template.Env;
import com.hp.amgr.core.template.Path;
import com.hp.amgr.util.Ukey;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

/**
 * Templates: user template files loaded by the template reader, edits through the data
 * interface, platform wildcards.
 */
public class TemplateTest {

  static final String SEP = File.separator;
  /**
   * Shared with RunningApplicationTest, which writes its own template files here.
   */
  static final String LOCAL = "/var/opt/amgr" + SEP + "templates" + SEP + "local";

  /**
   * Creates the folder first and sets the file's modified time only after writing; giving each
   * later write a later time is what lets the reader see the change.
   */
  static void write(File f, String text, long modified) throws IOException {
    new File(LOCAL).mkdirs();
    try (FileWriter w = new FileWriter(f)) {
      w.write(text);
    }
    f.setLastModified(modified);
  }

  static String application(String name, String title, String path) {
    // ostype, osversion and arch are left empty; callers can replace an attribute, as
    // RunningApplicationTest does with ostype="".
    return "<applications>\n<application ostype=\"\" osversion=\"\" arch=\"\">\n<name>" + name
        + "</name>\n<title>" + title + "</title>\n<version>1.0</version>\n"
        + "<process-scan><path>" + path + "</path></process-scan>\n</application>\n</applications>\n";
  }

  static boolean hasEvent(EventType.Type type, String info) {
    DataInterfaceThick data = Data.getData();
    Ukey[] keys = data.getEventKeys();
    // Scans every event in Data; keys may be null, and an event may be missing by the time it is
    // fetched, hence both null checks.
    for (int i = 0; keys != null && i < keys.length; i++) {
      Event e = data.getEvent(keys[i]);
      if (e != null && e.getEventType().getType() == type && info.equals(e.getInfo()))
        return true;
    }
    return false;
  }

  static String text(Template t) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    TemplateFile.write(pw, t);
    pw.flush();
    return sw.toString();
  }

  @Test
  public void readerLoadsChangedAndBrokenUserFiles() throws Exception {
    DataInterfaceThick data = Data.getData();
    File f = new File(LOCAL + SEP + "amgrtestreader.atd");
    // The key is "te:" plus the template name, with the version written by application.
    Ukey key = new Ukey("te:AmgrTest Reader", "1.0");
    TemplateReader reader = new TemplateReader();
    long now = System.currentTimeMillis();
    try {
      // Modified times of ten seconds and five seconds before now, then now, so each write is
      // newer than the one the reader last saw.
      write(f, application("AmgrTest Reader", "first", "/usr/bin/amgrtestreader"), now - 10000);
      reader.workTimer();
      assertEquals("first", data.getTemplate(key).getTitle());

      write(f, application("AmgrTest Reader", "second", "/usr/bin/amgrtestreader"), now - 5000);
      reader.workTimer();
      assertEquals("second", data.getTemplate(key).getTitle());
      assertTrue(hasEvent(EventType.Type.TEMPLATE_UPDATE, "AmgrTest Reader"));

      // Truncated XML: the file is listed among the error files, while the previously loaded
      // "second" template stays in force.
      write(f, "<applications><application><name>AmgrTest Reader", now);
      reader.workTimer();
      TemplateFile[] errors = data.getErrorTemplateFiles();
      boolean found = false;
      for (int i = 0; i < errors.length; i++)
        found |= errors[i].getName().equals(f.getPath());
      assertTrue(found);
      assertEquals("second", data.getTemplate(key).getTitle());
    } finally {
      f.delete();
      reader.workTimer();
    }
    // Once the file is deleted and the folder reloaded, the template is gone and a remove event
    // names it.
    assertNull(data.getTemplate(key));
    assertTrue(hasEvent(EventType.Type.TEMPLATE_REMOVE, "AmgrTest Reader"));
  }

  static Template template(String version, String title) throws Exception {
    Template t = new Template(System.currentTimeMillis());
    t.setName("AmgrTest Edit");
    t.setVersion(version);
    t.setTitle(title);
    // The angle brackets must survive writing and rereading for the text comparisons below to
    // match.
    t.addDescription("edited <by> the test");
    t.setPlatform("Linux", null, null);
    t.setPidScope("one");
    t.setPatterns(new Path("^/usr/bin/amgrtestedit$"));
    return t;
  }

  static TemplateFile reread(File f) {
    TemplateFile tf = new TemplateFile(f.getPath());
    tf.refresh();
    return tf;
  }

  @Test
  public void userTemplatesAddedUpdatedAndDeletedInTheirFile() throws Exception {
    DataInterfaceThick data = Data.getData();
    // Data keeps the user template "AmgrTest Edit" in this file; its name is the template name
    // without the space.
    File f = new File(LOCAL + SEP + "AmgrTestEdit.atd");
    new File(LOCAL).mkdirs();
    try {
      Template one = template("1", "one");
      data.addUserTemplate(one);
      assertEquals(text(one), text(reread(f).getTemplate(one.getUkey())));

      Template two = template("1", "two");
      // Same name and version "1", so the update replaces template one; three has version "2",
      // giving two templates in the file.
      data.updateUserTemplate(two);
      Template three = template("2", "three");
      data.addUserTemplate(three);
      TemplateFile tf = reread(f);
      assertEquals(2, tf.getTemplateCount());
      assertEquals(text(two), text(tf.getTemplate(two.getUkey())));
      assertEquals(text(three), text(tf.getTemplate(three.getUkey())));
      try {
        // Name and version "2" are already taken, so adding must throw AmExceptionDuplicateEntity.
        data.addUserTemplate(template("2", "again"));
        fail("duplicate template added");
      } catch (AmExceptionDuplicateEntity e) {
      }

      data.deleteUserTemplate(two);
      assertNotNull(reread(f).getTemplate(three.getUkey()));
      assertEquals(1, reread(f).getTemplateCount());
      data.deleteUserTemplate(three);
      // Deleting the last template in the file removes the file itself.
      assertFalse(f.exists());
    } finally {
      f.delete();
      // Runs even when an assertion fails, so Data drops the templates whose file was just
      // deleted.
      data.validateUserTemplateFiles();
    }
  }

  @Test
  public void rulesReadBackWithTheirPatterns() throws Exception {
    Template t = template("1", "env");
    And and = new And();
    and.addPattern(new Path("^/usr/bin/amgrtestedit$"));
    and.addPattern(new Env("HOME", "^/root$"));
    t.setPatterns(and);
    // Encodes the rules and decodes them again; toString comparison checks that both patterns are
    // kept and stay in order.
    TemplateRules back = TemplateRules.decode(t.templateRules.encode());
    assertEquals(and.toString(), back.getPatterns().toString());
  }

  @Test
  public void platformWildcards() {
    Template t = new Template(0);
    // "*" for the OS version and "" for the architecture; the Linux platform matches, the HP-UX
    // one does not because its OS type differs.
    t.setPlatform("Linux", "*", "");
    DataInterfaceThick data = Data.getData();
    assertTrue(t.matches(data.findaddPlatform("Linux", "5.15", "x86_64")));
    assertFalse(t.matches(data.findaddPlatform("HP-UX", "B.11.31", "ia64")));
  }
}
