/*
 * Builds a table of application templates from one XML template file by acting as its own SAX
 * handler. The constructor prepares one parser that every parse() call reuses. Each parse() call
 * installs a fresh stack and result table, lets the parser fire startElement, characters and
 * endElement, and returns the table. An application element pushes a Template, and/or push pattern
 * nodes, and every text element pushes a StringBuffer that characters() fills; the matching end
 * tag pops it and hands the trimmed text to the object now on top. Calls to parse() on one
 * instance must not overlap, since the callbacks share these fields.
 */
package com.hp.amgr.core;

import com.hp.amgr.core.template.And;
import com.hp.amgr.core.template.Cmdline;
import com.hp.amgr.core.template.Env;
import com.hp.amgr.core.template.Expr;
import com.hp.amgr.core.template.Group;
import com.hp.amgr.core.template.Or;
import com.hp.amgr.core.template.Path;
import com.hp.amgr.core.template.User;

import java.io.File;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

// -----------------------------------------------------------------------------
public class TemplateFileParser
extends DefaultHandler {
// -----------------------------------------------------------------------------
	
	// -------------------------------------------------------------------------
	static Logger logger = Logger.getLogger("am.template");
	/**
	 * Platform path separator, used to build the path under execroot in the constructor.
	 */
	static final String SEPARATOR = System.getProperty("file.separator");
	// -------------------------------------------------------------------------

	// -------------------------------------------------------------------------
	static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
	static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
	// -------------------------------------------------------------------------

	// -------------------------------------------------------------------------
	SAXParserFactory factory = null;
	/**
	 * Created once by the constructor and reused by every parse() call on this instance.
	 */
	SAXParser saxParser = null;
	/**
	 * Result of the current parse, mapping each Template's getUkey() value to the Template;
	 * replaced on each parse() and handed back to the caller.
	 */
	Hashtable templates = null; // hashtable is synchronized
	/**
	 * Open elements of the current parse, innermost on top: a Template, an and/or node, or a
	 * StringBuffer collecting text.
	 */
	Stack stack = null;
	File file = null;
	// -------------------------------------------------------------------------

	// -------------------------------------------------------------------------
	Locator locator = null;
	// -------------------------------------------------------------------------

	// -------------------------------------------------------------------------
	public TemplateFileParser () {
		Properties properties = Properties.getProperties();
		String rootName = properties.getProperty("execroot");
		String fileName = rootName + SEPARATOR + "lib" + SEPARATOR + "template.dtd";
		factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// A parser that rejects these features only produces a warning; construction goes on with
		// the factory defaults.
		try {
			// do not resolve external entities in template files
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			logger.warning("failed to disable external entities: " + e);
		}
		try {
			// Without a working parser no template can be read, so a failure here logs at severe
			// level and ends the whole process with status 1.
			saxParser = factory.newSAXParser();
			saxParser.getXMLReader();
		} catch (Exception e) {
			logger.severe("failed to initialize SAXParser: " + e);
			System.exit(1);
		}
	}
	// -------------------------------------------------------------------------

	// -------------------------------------------------------------------------
	public Hashtable parse(File file) 
	throws Exception {
		Hashtable h = null;
		try {
			this.file = file;
			// A fresh stack and table on each call, so nothing from an earlier file, even one that
			// failed half way, carries into this one.
			stack = new Stack();
			templates = new Hashtable();
			// Blocks until the document is read, calling back into this handler for each element
			// and text chunk.
			saxParser.parse(file, this);
		} catch (SAXParseException e) {
			// Covers syntax errors and the SAXParseExceptions thrown by this handler's own
			// callbacks; an event naming the file's absolute path is raised before rethrowing.
			Event.create(EventType.Type.TEMPLATE_ERROR_PARSE, file.getAbsolutePath());
			file = null;
			stack = null;
			templates = null;
			throw e;
		} catch (Exception e) {
			// Any other failure, such as a ClassCastException from an element in the wrong place
			// or a NoSuchElementException from a short env value, is only logged and then
			// rethrown.
			logger.warning("TemplateFileParser.parse() caught " + e);
			file = null;
			stack = null;
			templates = null;
			throw e;
		}
		file = null;
		stack = null;
		// The table goes to the caller and the field is cleared, so this parser keeps no reference
		// to it.
		h = templates;
		templates = null;
		return h;
	}
	// -------------------------------------------------------------------------

	// -------------------------------------------------------------------------
	@Override
	public void setDocumentLocator(Locator locator) {
		// Kept so every SAXParseException built below reports the position in the file where the
		// problem was found.
		this.locator = locator;
	}
	// -------------------------------------------------------------------------

	// -------------------------------------------------------------------------
	@Override
	public void error(SAXParseException e)
	throws SAXParseException {
		// Rethrowing turns recoverable parser errors into a failure of the whole parse, so a
		// partly valid file yields no templates.
		logger.info("error parsing " + file.getAbsolutePath() + " " + e);
		throw e;
	}
	// -------------------------------------------------------------------------

	// -------------------------------------------------------------------------
	@Override
	public void fatalError(SAXParseException e)
	throws SAXParseException {
		logger.info("error parsing " + file.getAbsolutePath() + " " + e);
		throw e;
	}
	// -------------------------------------------------------------------------

	// -------------------------------------------------------------------------
	@Override
	public void startElement(String uri, String lName, String qName, Attributes attr) 
	throws SAXParseException {
		logger.fine("xml element start " + qName);
		// Container elements push nothing; each other known element pushes exactly one object that
		// endElement pops again, so pushes and pops stay balanced for well-formed input.
		if (qName.equals("applications")) {
		} else if (qName.equals("process-scan")) {
		} else if (qName.equals("port-scan")) {
		} else if (qName.equals("application")) {
			// Each template is stamped with the file's last-modified time.
			Template template = new Template(file.lastModified());
			String ostype = attr.getValue("ostype");
			String osversion = attr.getValue("osversion");
			String arch = attr.getValue("arch");
			// getValue returns null for a missing attribute; an empty value is turned into null
			// too, so ostype="" and no ostype at all mean the same platform.
			String empty = "";
			if (empty.equals(ostype)) {
				ostype = null;
			}
			if (empty.equals(osversion)) {
				osversion = null;
			}
			if (empty.equals(arch)) {
				arch = null;
			}
			template.setPlatform(ostype, osversion, arch);
			stack.push(template);
		} else if (qName.equals("and")) {
			And and = new And();
			stack.push(and);
		} else if (qName.equals("or")) {
			Or or = new Or();
			stack.push(or);
		} else if (qName.equals("name")) {
			// Leaf elements all collect their text the same way; what the text means is decided
			// only in endElement.
			stack.push(new StringBuffer());
		} else if (qName.equals("title")) {
			stack.push(new StringBuffer());
		} else if (qName.equals("description")) {
			stack.push(new StringBuffer());
		} else if (qName.equals("version")) {
			stack.push(new StringBuffer());
		} else if (qName.equals("inherits")) {
			stack.push(new StringBuffer());
		} else if (qName.equals("user")) {
			stack.push(new StringBuffer());
		} else if (qName.equals("group")) {
			stack.push(new StringBuffer());
		} else if (qName.equals("path")) {
			stack.push(new StringBuffer());
		} else if (qName.equals("cmdline")) {
			stack.push(new StringBuffer());
		} else if (qName.equals("env")) {
			stack.push(new StringBuffer());
		} else if (qName.equals("user-scope")) {
			stack.push(new StringBuffer());
		} else if (qName.equals("pid-scope")) {
			stack.push(new StringBuffer());
		} else if (qName.equals("pidtree")) {
			stack.push(new StringBuffer());
		} else {
			// Any element outside this list stops the parse and reports its position.
			logger.info("unknown start element " + qName);
			throw new SAXParseException("unknown start element " + qName, locator);
		}
	}
	// -------------------------------------------------------------------------

	// -------------------------------------------------------------------------
	@Override
	public void endElement(String uri, String lName, String qName) 
	throws SAXParseException {
		logger.fine("xml element end " + qName);
		if (qName.equals("applications")) {
		} else if (qName.equals("process-scan")) {
		} else if (qName.equals("port-scan")) {
		} else if (qName.equals("application")) {
			// Example: <application><name> web </name></application> pushes a Template then a
			// StringBuffer, characters() appends " web ", the name end tag pops the buffer and
			// sets the name "web", and this end tag pops the Template and stores it.
			Template template = (Template)stack.pop();
			// A later template with the same key replaces the earlier one in the table.
			templates.put(template.getUkey(), template);
		} else if (qName.equals("and")) {
			And and = (And)stack.pop();
			// The popped and is attached to whatever is now on top: it becomes the template's
			// patterns or is added to an enclosing expression; if the stack is empty here, peek
			// throws EmptyStackException.
			if (stack.peek() instanceof Template) {
				Template template = (Template)stack.peek();
				template.setPatterns(and);
			} else if (stack.peek() instanceof Expr) {
				Expr expr = (Expr)stack.peek();
				expr.addPattern(and);
			} else {
				logger.info("unexpected and parent " + stack.peek().getClass().getName());
				throw new SAXParseException("unexpected and parent " + stack.peek().getClass().getName(), locator);
			}
		} else if (qName.equals("or")) {
			Or or = (Or)stack.pop();
			if (stack.peek() instanceof Template) {
				Template template = (Template)stack.peek();
				template.setPatterns(or);
			} else if (stack.peek() instanceof Expr) {
				Expr expr = (Expr)stack.peek();
				expr.addPattern(or);
			} else {
				logger.info("unexpected or parent " + stack.peek().getClass().getName());
				throw new SAXParseException("unexpected or parent " + stack.peek().getClass().getName(), locator);
			}
		} else if (qName.equals("name")) {
			StringBuffer stringBuffer = (StringBuffer)stack.pop();
			// The cast requires name to sit directly inside application; inside and/or it fails
			// with ClassCastException.
			Template template = (Template)stack.peek();
			template.setName(stringBuffer.toString().trim());
		} else if (qName.equals("title")) {
			StringBuffer stringBuffer = (StringBuffer)stack.pop();
			Template template = (Template)stack.peek();
			template.setTitle(stringBuffer.toString().trim());
		} else if (qName.equals("description")) {
			StringBuffer stringBuffer = (StringBuffer)stack.pop();
			Template template = (Template)stack.peek();
			template.addDescription(stringBuffer.toString().trim());
		} else if (qName.equals("version")) {
			StringBuffer stringBuffer = (StringBuffer)stack.pop();
			Template template = (Template)stack.peek();
			try {
				// An AmExceptionIdentityChange from setVersion is caught here and the parse
				// continues.
				template.setVersion(stringBuffer.toString().trim());
			} catch (AmExceptionIdentityChange e) {
			}
		} else if (qName.equals("inherits")) {
			StringBuffer stringBuffer = (StringBuffer)stack.pop();
			Template template = (Template)stack.peek();
			template.addInherits(stringBuffer.toString().trim());
		} else if (qName.equals("user")) {
			StringBuffer token = (StringBuffer)stack.pop();
			// User, group, path, cmdline and env share this rule: directly under application the
			// pattern is set on the template, under an expression it is added to it, anywhere else
			// the parse fails.
			if (stack.peek() instanceof Template) {
				Template template = (Template)stack.peek();
				template.setPatterns(new User(token.toString().trim()));
			} else if (stack.peek() instanceof Expr) {
				Expr expr = (Expr)stack.peek();
				expr.addPattern(new User(token.toString().trim()));
			} else {
				logger.info("user element out of context");
				throw new SAXParseException("user element out of context", locator);
			}
		} else if (qName.equals("group")) {
			StringBuffer token = (StringBuffer)stack.pop();
			if (stack.peek() instanceof Template) {
				Template template = (Template)stack.peek();
				template.setPatterns(new Group(token.toString().trim()));
			} else if (stack.peek() instanceof Expr) {
				Expr expr = (Expr)stack.peek();
				expr.addPattern(new Group(token.toString().trim()));
			} else {
				logger.info("group element out of context");
				throw new SAXParseException("group element out of context", locator);
			}
		} else if (qName.equals("path")) {
			StringBuffer regex = (StringBuffer)stack.pop();
			if (stack.peek() instanceof Template) {
				Template template = (Template)stack.peek();
				template.setPatterns(new Path(regex.toString().trim()));
			} else if (stack.peek() instanceof Expr) {
				Expr expr = (Expr)stack.peek();
				expr.addPattern(new Path(regex.toString().trim()));
			} else {
				logger.info("path element out of context");
				throw new SAXParseException("path element out of context", locator);
			}
		} else if (qName.equals("cmdline")) {
			StringBuffer regex = (StringBuffer)stack.pop();
			if (stack.peek() instanceof Template) {
				Template template = (Template)stack.peek();
				template.setPatterns(new Cmdline(regex.toString().trim()));
			} else if (stack.peek() instanceof Expr) {
				Expr expr = (Expr)stack.peek();
				expr.addPattern(new Cmdline(regex.toString().trim()));
			} else {
				logger.info("cmdline element out of context");
				throw new SAXParseException("cmdline element out of context", locator);
			}
		} else if (qName.equals("env")) {
			StringBuffer stringBuffer = (StringBuffer)stack.pop();
			// The text is split on whitespace into a variable name and a regex: " HOME  /home/.* "
			// gives HOME and /home/.*; tokens after the second are ignored.
			StringTokenizer strtok = new StringTokenizer(stringBuffer.toString().trim());
			// Fewer than two tokens makes nextToken throw NoSuchElementException, which parse()
			// logs and rethrows.
			String token = strtok.nextToken();
			String regex = strtok.nextToken();
			if (stack.peek() instanceof Template) {
				Template template = (Template)stack.peek();
				template.setPatterns(new Env(token.trim(), regex.trim()));
			} else if (stack.peek() instanceof Expr) {
				Expr expr = (Expr)stack.peek();
				expr.addPattern(new Env(token.trim(), regex.trim()));
			} else {
				logger.info("env element out of context");
				throw new SAXParseException("env element out of context", locator);
			}
		} else if (qName.equals("user-scope")) {
			StringBuffer stringBuffer = (StringBuffer)stack.pop();
			String string = stringBuffer.toString().trim();
			Template template = (Template)stack.peek();
			// The template decides which values are valid; a false return fails the parse at this
			// element.
			if (!template.setUserScope(string)) {
				throw new SAXParseException("invalid user scope value", locator);
			}
		} else if (qName.equals("pid-scope")) {
			StringBuffer stringBuffer = (StringBuffer)stack.pop();
			String string = stringBuffer.toString().trim();
			Template template = (Template)stack.peek();
			if (!template.setPidScope(string)) {
				throw new SAXParseException("invalid pid scope value", locator);
			}
		} else if (qName.equals("pidtree")) {
			StringBuffer stringBuffer = (StringBuffer)stack.pop();
			String string = stringBuffer.toString().trim();
			Template template = (Template)stack.peek();
			// Only "true" in any letter case enables it: "TRUE" gives true, while "yes" or empty
			// text gives false.
			template.setPidTree("true".equalsIgnoreCase(string));
		} else {
			logger.info("unknown end element " + qName);
			throw new SAXParseException("unknown end element " + qName, locator);
		}
	}
	// -------------------------------------------------------------------------

	// -------------------------------------------------------------------------
    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may split one element's text over several calls, so chunks are appended to the open
        // buffer rather than replacing it.
        String s = new String(ch, start, length);
        logger.fine("xml element cdata: " + s);
		// Text arriving while no buffer is on top, such as whitespace between elements, is
		// dropped.
		if (stack.size() > 0 && stack.peek() instanceof StringBuffer) {
			StringBuffer sb = (StringBuffer)stack.peek();
			sb.append(s);
		}
    }
	// -------------------------------------------------------------------------

}
// -----------------------------------------------------------------------------
