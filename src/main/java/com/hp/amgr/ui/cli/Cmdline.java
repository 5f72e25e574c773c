/*
 * Turns command-line options into server properties, a logging level and a list of manual hosts,
 * then starts the server and keeps the main thread alive. start walks the arguments in order:
 * value-taking options read the next argument through value, and setProperty echoes each setting
 * before storing it in the shared Properties object. Options -check, -usage and unknown options
 * end the process during parsing, so later arguments are never read. After parsing, start writes
 * the version file, sets up logging, registers the hosts with the data layer and runs the
 * controller.
 */
package com.hp.amgr.ui.cli;

import com.hp.amgr.Constants;
import com.hp.amgr.core.Controller;
import com.hp.amgr.core.Data;
import com.hp.amgr.core.DataInterfaceThick;
import com.hp.amgr.core.Host;
import com.hp.amgr.core.Properties;
import com.hp.amgr.util.FixSim;
import com.hp.amgr.util.Logging;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Command-line entry point for the AM server.
 *
 */
public class Cmdline extends FixSim {

	/**
	 * Accepted Java version prefixes, matched with startsWith, so a runtime reporting "1.6.0_20"
	 * passes on the "1.6" entry.
	 */
	static final String[] JVERSIONS = { "1.5", "1.6" };

	private static String LSEPARATOR = System.getProperty("line.separator");
	private static String FSEPARATOR = System.getProperty("file.separator");

	
	/**
	 * A missing or unreadable file prints the exception and ends the process with status 1.
	 */
	static void doFile(String filename) {
		System.out.println("reading " + filename);
		try {
			FileReader fr = new FileReader(filename);
			BufferedReader br = new BufferedReader(fr);
			String command = null;
			while ((command = br.readLine()) != null) {
				String[] tokens = command.split("\\s");
				if (tokens.length < 1) {
				}
			}
			br.close();
		} catch (FileNotFoundException e) {
			System.err.println("error: caught " + e);
			e.printStackTrace(System.err);
			System.exit(1);
		} catch (IOException e) {
			System.err.println("error: caught " + e);
			e.printStackTrace(System.err);
			System.exit(1);
		}
	}

	private static void usage() {
		String s = "";
		s += LSEPARATOR;
		s += "   options:" + LSEPARATOR;
		s += "      -admport p       set admin server port to p" + LSEPARATOR;
		s += "      -apiport p       set api port to p" + LSEPARATOR;
		s += "      -check           check the environment for running server" + LSEPARATOR;
		s += "      -host h          add host h to hosts list" + LSEPARATOR;
		s += "      -loglevel lev    set logging level to lev" + LSEPARATOR;
		s += "      -port p          set agent server port to p" + LSEPARATOR;
		s += "      -nosim           don't start the SIM reader" + LSEPARATOR;
		s += "      -nossl           don't start the SSL agent server" + LSEPARATOR;
		s += "      -sslport p       set agent server SSL port to p" + LSEPARATOR;
		s += "      -usage           show usage" + LSEPARATOR;
		s += "      -novse           don't start the VSE reader" + LSEPARATOR;
		s += LSEPARATOR;
		s += "   loglevel:" + LSEPARATOR;
		s += "      SEVERE WARNING INFO CONFIG FINE FINER FINEST" + LSEPARATOR;
		System.out.println(s);
	}

	/**
	 * Echoes the assignment so every option that sets a property is visible on the console.
	 */
	private static void setProperty(String name, String value) {
		System.out.println("set " + name + "=" + value);
		Properties.getProperties().setProperty(name, value);
	}

	private static void setProperty(String name, int value) {
		System.out.println("set " + name + "=" + value);
		Properties.getProperties().setProperty(name, value);
	}

	/**
	 * Prints the version and also writes it into a file under the "dataroot" property; if the file
	 * cannot be opened the process exits with status 1.
	 */
	static void printVersion() {
		System.out.println("AM server " + Constants.AMVERSION);
		String dataRoot = Properties.getProperties().getProperty("dataroot");
		String fileName = dataRoot + FSEPARATOR + "/server.version";
		try {
			FileOutputStream os = new FileOutputStream(fileName);
			PrintStream out = new PrintStream(os);
			out.println(Constants.AMVERSION);
			out.close();
		} catch (FileNotFoundException e) {
			System.err.println("error: failed to write veriosn file " + fileName + ": " + e);
			System.exit(1);
		}
	}
	
	/**
	 * Always ends the process: status 0 when the running Java version matches a JVERSIONS prefix,
	 * otherwise status 1, so -check stops option parsing.
	 */
	static void checkRuntime() {
		printVersion();
		int nErrors = 0;
		String jversion = System.getProperty("java.version");
		boolean ok = false;
		String allowed = "";
		// The allowed list holds only the entries tried before a match, but it is printed only
		// when nothing matched, and then it names every entry, e.g. "1.5, 1.6".
		for (int i = 0; i < JVERSIONS.length; i++) {
			if (jversion.startsWith(JVERSIONS[i])) {
				ok = true;
				break;
			}
			// Adds a comma before each entry except the first.
			if (i > 0) {
				allowed += ", ";
			}
			allowed += JVERSIONS[i];
		}
		if (!ok) {
			System.err.println("error: java version " + jversion + " does not match " + allowed);
			nErrors++;
		}
		if (nErrors > 0) {
			System.err.println("check failed");
			System.exit(1);
		} else
			System.exit(0);
	}
	
	/**
	 * The value of the option before it; a missing value exits with status 1, as an unknown option
	 * does.
	 */
	private static String value(String[] args, int i) {
		if (i >= args.length) {
			System.err.println("error: option " + args[i - 1] + " needs a value");
			System.exit(1);
		}
		return args[i];
	}

	public static void start(String[] args) {
		Vector<String> hosts = new Vector<String>();
		Level level = null;
		// With args "-port 8080 -nossl", i=0 matches -port, ++i makes i=1 so value returns "8080",
		// and the loop step moves i to 2 for -nossl.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-host")) {
				// The pre-increment consumes the value, so args[i] in the next message is the host
				// name, not the option.
				hosts.add(value(args, ++i));
				System.out.println("adding host " + args[i]);
			} else if (args[i].equals("-loglevel")) {
				// An unrecognized level name makes Level.parse throw IllegalArgumentException,
				// which propagates out of start.
				level = Level.parse(value(args, ++i));
				System.out.println("setting logging level to " + args[i]);
			} else if (args[i].equals("-port")) {
				// A non-numeric port makes Integer.parseInt throw NumberFormatException out of
				// start.
				int port = Integer.parseInt(value(args, ++i));
				setProperty("core.agent.port", port);
			} else if (args[i].equals("-nosoap")) {
				setProperty("nosoap", "true");
			} else if (args[i].equals("-nossl")) {
				setProperty("nossl", "true");
			} else if (args[i].equals("-sslport")) {
				int port = Integer.parseInt(value(args, ++i));
				setProperty("core.agent.port.ssl", port);
			} else if (args[i].equals("-admport")) {
				int port = Integer.parseInt(value(args, ++i));
				setProperty("core.admin.port", port);
			} else if (args[i].equals("-apiport")) {
				int port = Integer.parseInt(value(args, ++i));
				setProperty("core.api.port", port);
			} else if (args[i].equals("-nosim")) {
				setProperty("nosim", "true");
			} else if (args[i].equals("-novse")) {
				setProperty("novse", "true");
			} else if (args[i].equals("-verify")) {
				setProperty("am.verification", "1");
			} else if (args[i].equals("-check")) {
				checkRuntime();
			} else if (args[i].equals("-usage") || args[i].equals("-u")	|| args[i].equals("-help") || args[i].equals("-h")) {
				usage();
				System.exit(0);
			} else {
				System.err.println("error: unknown option: " + args[i]);
				System.exit(1);
			}
		}

		// The level is applied only after initServer, so a -loglevel value replaces whatever level
		// initialization sets.
		printVersion();
		Logging.setConsole(false);
		Logging.initServer("server");
		if (level != null) {
			Logging.setLevel(level);
		}
		
		DataInterfaceThick data = Data.getData();

		// Manual hosts are added before the controller runs, tagged with the MANUAL agent source.
		if (hosts.size() > 0) {
			for (int i = 0; i < hosts.size(); i++)
				data.findaddHost(hosts.get(i), Host.AgentSource.MANUAL);
			Controller.getController().run();
		} else {
			Controller.getController().run();
		}
			
		// Keeps the main thread from returning; interruptions are ignored and the loop never ends.
		while (true) {
			try {
				Thread.sleep(100000);
			} catch (InterruptedException e) {
			}
		}	
	}

	/**
	 * Main method for the command line interface.
	 */
	public static void main(String[] args) throws Exception {
		// All work, including every exit path, happens in start.
		start(args);
	}
			
}
