package com.hp.amgr.core;

import com.hp.amgr.io.AdRmiServer;
import com.hp.amgr.io.SimSslUtil;
import com.hp.amgr.io.StubChannel;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Controller that starts the server threads according to options and properties.
*/
public class Controller {
    Properties properties = Properties.getProperties();

    protected static Controller singleton = null;

    static Logger logger = Logger.getLogger("am.controller");

    public static Controller getController() { return singleton; }

    /**
     * Runs once from the static initializer, so every caller of getController shares this
     * instance.
     */
    private Controller() { threads = new Vector<Thread>(); }
    static { singleton = new Controller(); }

    private boolean started = false; // true once the controller has started
    /**
     * Threads collected here are handed to the ThreadWatcher in run0.
     */
    Vector threads = null; // Vector of all threads for this controller

    /** Add a thread to the list for this controller */
    private void addThreads(Thread t) { if (t!=null) threads.add(t); }

    /** Delay a little bit during controller start-up. */
    private void loiter() { try { Thread.sleep(200); } catch (InterruptedException e) {} }

    /**
    * Return false if the timebomb has expired.
    */
    private boolean timebombOk() {
	long timebomb = 0;
	if (properties.haveProperty("timebomb") ) {
	    // The property is seconds since the epoch; 1000 becomes 1000000 ms for Date. Zero disables
	    // the check.
	    timebomb = properties.getPropertyInt("timebomb");
	    if (timebomb==0) return true;
	    Date now = new Date();
	    Date later = new Date(timebomb*1000);
	    if (now.after(later)) {
	        logger.severe("timebomb has expired");
	        return false;
	    } else {
	        logger.warning("timebomb set to expire on " + later);
	    }
	}
	return true;
    }

    /*
     * Use the default run() as server mode
     */
    public Thread run() {
	return runServer();
    }

    public synchronized Thread runServer() {
        // A second start exits the process rather than starting duplicate servers.
        if (started) { logger.severe("controller already started"); System.exit(1); }
        started = true;

	if ( !timebombOk() ) { System.exit(1); }
	logger.info("starting in server mode");

	try {
	    // SSL properties are set before any server starts so the RMI and agent servers see them;
	    // failure exits.
	    SimSslUtil.setUpGlobalSslProperties();
	}
	catch (IOException e1) {
	    logger.log(Level.SEVERE,"Cannot establish HP SIM SSL credentials",e1);
	    System.exit(1);
	}

	// Allow client connections via RMI
	AdRmiServer my_rmi_server = new AdRmiServer();
	try {
	    // A failed RMI start is logged but not fatal; start-up continues without client
	    // connections.
	    my_rmi_server.start();
	} catch (Exception e) {
	    logger.log(Level.SEVERE,"Cannot start RMI server",e);
	}

	// The "nossl" property skips the SSL agent server, so its thread is not watched.
	if (properties.haveProperty("nossl")) {
	     logger.warning("skipping SSL agent server");
	} else {
	    AgentServerSSL agentServerSSL = new AgentServerSSL();
	    loiter();
	    agentServerSSL.run();
	    addThreads(agentServerSSL.getThread());
	}
	return run0();
    }

    /**
    * Start the remaining service threads and return the thread watcher's thread.
    */
    private Thread run0() {

	AgentServer agentServer = new AgentServer();
	loiter();
	agentServer.run();
	addThreads(agentServer.getThread());

	// The GcEr thread runs only when the "gc" property is present.
	if (properties.haveProperty("gc")) {
	    GcEr gcer = new GcEr();
	    loiter();
	    gcer.run();
	    addThreads(gcer.getThread());
	}

	Stater stater = new Stater();
	loiter();
	stater.run();
	addThreads(stater.getThread());

// Expose the data instance through the stub channel service.
        StubChannel stub = null;
        try {
            // Data.getData picks the client or server implementation on first use; failure here
            // exits.
            stub = new StubChannel(DataInterfaceThick.class, Data.getData());
	} catch (Exception e) {
	    logger.log(Level.SEVERE,"Cannot start the stub channel service",e);
	    System.exit(1);
	}
        if (stub != null) {
            stub.start();
        }

	// The "nosim" property skips the SIM reader, so its thread is not watched.
	if (properties.haveProperty("nosim")) {
	    logger.warning("skipping SimReader");
	} else {
	    SimReader simReader = SimReader.getInstance();
	    loiter();
	    simReader.run();
	    addThreads(simReader.getThread());
	}

	// The "novse" property skips the VSE reader, so its thread is not watched.
	if (properties.haveProperty("novse")) {
	    logger.warning("skipping VseReader");
	} else {
	    VseReader vseReader = new VseReader();
	    loiter();
	    vseReader.run();
	    addThreads(vseReader.getThread());
	}
 	TemplateReader templateReader = new TemplateReader();
	loiter();
	templateReader.run();
	addThreads(templateReader.getThread());

	AgentMonitor amSlow1 = new AgentMonitor("slow1");
	loiter();
	amSlow1.run();
	addThreads(amSlow1.getThread());

	// Created last so it receives every thread added above.
	ThreadWatcher threadWatcher = new ThreadWatcher(threads);
	loiter();
	threadWatcher.run();

	properties.log();
        // Workloads are restored before associations are completed; both run after all threads
        // have started.
        Data.getData().resurrectWorkloads();
        Data.getData().completeWorkloadAssociations();

	return threadWatcher.getThread();
     }
}
