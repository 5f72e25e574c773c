package com.hp.amgr.core;

import com.hp.amgr.io.AgentConnection;
import com.hp.amgr.io.AgentExchangeCert;
import com.hp.amgr.io.AgentStatusRetriever;
import com.hp.amgr.io.AmgrRemoteExec;
import com.hp.amgr.io.SimPasswordRetriever;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

//======================================================================
/**
 *  Host is an Entity representing a managed system, with its
 *  processes, packages and applications.
 */
public class Host extends Entity implements Eventable, Remotable

//======================================================================
{
    private static final String UKEYPREFIX = "ho:";
    static final String PROTOCOL = "wbem";
    static Logger logger = Logger.getLogger("am.host");

    //------------------------------------------------------------------
    //  Common attributes
    //------------------------------------------------------------------
    transient Agent agent = null;

    // my interaction with the agent

    //------------------------------------------------------------------
    //  Process and Package temporary workings
    //------------------------------------------------------------------
    // packages
    transient List<Package> packagesOld = new Vector<Package>();
    transient List<Package> packagesSame = new Vector<Package>();
    transient List<Package> packagesNew = new Vector<Package>();
    transient Map<Package,Long> packagesNewInstallTime = new Hashtable<Package,Long>();

    // processes
    transient List<Process> processesOld = new Vector<Process>();
    transient List<Process> processesSame = new Vector<Process>();
    transient List<Process> processesNew = new Vector<Process>();

    //------------------------------------------------------------------
    //  Host relationships and collaborators
    //------------------------------------------------------------------
    transient Map<Ukey,Ukey> iApps = new Hashtable<Ukey,Ukey>();
    // keys to iApps
    int installedApplicationCount = -1;

    transient Map<Ukey,Ukey> rApps = new Hashtable<Ukey,Ukey>();
    // keys to rApps
    int runningApplicationCount = -1;
    transient RunningApplication debrisApp = null;
    transient RunningApplication systemApp = null;

    // Collaborators. Keep track of logged in users for fast user
    // count, and special applications for debris and system processes
    transient Hashtable<String,String> users = new Hashtable<String,String>();
    int userCount = -1;

    int processCount = 0;
    int debrisCount = 0;
    int systemCount = 0;

    //------------------------------------------------------------------
    //  candidate binding comparator
    //------------------------------------------------------------------
    static transient CandidateComparator candidateComparator = new CandidateComparator();

    //------------------------------------------------------------------
    //  State
    //------------------------------------------------------------------
    HostState hostState = HostState.UNK;

    //------------------------------------------------------------------
    //  WBEM connection state
    //------------------------------------------------------------------
    WbemState wbemState = WbemState.UNK;

    //------------------------------------------------------------------
    //  GUI control attribute
    //  Is this host clickable/selectable in the GUI.
    //------------------------------------------------------------------
    boolean enableVisible = true;

    //------------------------------------------------------------------
    //  HP SIM integration - enabled can be in one of three possible states
    //------------------------------------------------------------------
    public enum SimHostDataAttr
    {
	IGNORE(""),
	TRUE("true"),
	FALSE("false");

	private String value = null;
	SimHostDataAttr(String value) { this.value = value; }
	public String getValue() { return this.value; }
    };
    SimHostDataAttr simHostDataAttr = SimHostDataAttr.IGNORE;

    //------------------------------------------------------------------
    //  Reason for why the State is not Up.
    //------------------------------------------------------------------
    int myStateReasonCode = 0;

    //------------------------------------------------------------------
    //  Data attributes - are the attributes in context?
    //------------------------------------------------------------------
    private enum Context
    {
	open,
	closed
    };
    Context context = Context.closed;

    //------------------------------------------------------------------
    //  Agent attributes
    //------------------------------------------------------------------
    public enum AgentState
    {
	UNK("Unknown"),
	OFF("Off"),
	KNOWN("Known"),
	OPEN("Open"),
	CONNECTED("Connected");

	private String label;
	AgentState(String label) { this.label = label; }
	public String getLabel() { return this.label; }
    };
    private AgentState agentState = AgentState.UNK;

    public AgentState getAgentState()
    {
	return agentState;
    }

    public String getAgentStateString()
    {
	return agentState.getLabel();
    }

    public enum AgentSource
    {
	UNK("Unknown"),
	SIM("SIM"),
	AGENT("Agent"),
	MANUAL("Manual");

	private String label;
	AgentSource(String label) { this.label = label; }
	public String getLabel() { return this.label; }
    };
    private AgentSource agentSource = AgentSource.UNK;

    public AgentSource getAgentSource()
    {
	return agentSource;
    }

    public void setAgentSource(AgentSource source)
    {
	agentSource = source;
    }

    public String getAgentSourceString()
    {
	return agentSource.getLabel();
    }

    // am I (processing) a host message
    private boolean inMessage = false;

    public boolean isInMessage()
    {
	return inMessage;
    }

    // seen a package or process this message
    private boolean processSeen = false;
    private boolean packageSeen = false;

    // time the message was started
    long messageStartTime = 0;

    // time the host was last matched
    long matchTime = 0;

    // time the host last had a package modification
    long packageModTime = 0;

    // agent version
    int agentVersion = 0;

    //------------------------------------------------------------------
    //  Platform and system information
    //------------------------------------------------------------------
    // IP address of the host
    String ip = null;

    // Host type, default is Server
    String hostType = "Server";

    // System model
    String model = null;

    // Current CPU statistics
    int nProcessors = -1;

    List processorFreqs = null;

    // CPU stats
    double cpuPct = -1.0;
    double cpuUserPct = -1.0;
    double cpuSysPct = -1.0;
    double cpuNicePct = -1.0;

    // Current memory statistics
    long totalVirtMem = -1;
    long totalRealMem = -1;
    long activeVirtMem = -1;
    long activeRealMem = -1;
    // physical memory
    long physMem = -1;

    // Rates
    long ratePageIn = -1;
    long ratePageOut = -1;
    long ratePgSwapIn = -1;
    long ratePgSwapOut = -1;
    long rateSysCalls = -1;

    // Platform
    Platform platform = null;

    // Instance Capacity
    Icap icap = null;

    //------------------------------------------------------------------
    // Agent read statistics - rate, size, interarrival
    //------------------------------------------------------------------
    transient RealInterval readInterval = new RealInterval();
    long readCount = 0;
    long readProcCount = 0;
    long readPackCount = 0;
    long readTotalSize = 0;
    long readAvgSize = 0;
    long readInterarrival = 0;

    // sequence number of last Agent message
    long seqno = 0;

    // status of Package warm up
    boolean packageWarmup = false;

    // package statistics
    int pendingCount = 0;
    int completeCount = 0;
    int packageCount = 0;

    // procmap check interval
    int procmapInterval = 0;

    // last time we ran ACL push
    transient long lastWbemAclPushMilli = 0;

    //------------------------------------------------------------------
    //  Host: connect using WBEM
    //  Throws: IOException if serious connection problem
    //------------------------------------------------------------------
    public AgentConnection connectWbemProvider()
	throws IOException
    {
	Exception saved_exception = null;
	try {
	    Properties properties = Properties.getProperties();
	    final int wbem_timeout_milli = properties.getPropertyInt("core.WbemReadTimeoutMilli");
	    String host_name = getName();

	    SimPasswordRetriever spr = new SimPasswordRetriever(Host.PROTOCOL, host_name);
	    spr.performRetrieval();

	    String[] user_list = spr.getUsername();
	    String[] pass_list = spr.getPassword();

	    spr.destroyHandler();

	    String[] one_user = new String[1];
	    String[] one_pass = new String[1];

	    AgentConnection ac_user = new AgentConnection(wbem_timeout_milli);
	    AgentConnection ac_cert = new AgentConnection(wbem_timeout_milli);

	    // iterate twice, doing a sweep of HPSIM read/operator users
	    int recovery = 1;
	    // At most two sweeps run: the certificate connection first, then each recorded
	    // user/password pair in order; the first success returns that connection and sets
	    // wbemState OK.
	    while (recovery >= 0) {
		ArrayList<String> logon_users = new ArrayList<String>(); 

		// first use special users
		try {
		    ac_cert.connect(host_name);
		    wbemState = WbemState.OK;
		    return ac_cert;
		} catch (Exception e1) {
		    saved_exception = e1;

		    // A permanent failure on the certificate connection skips the user sweep and any ACL
		    // push entirely.
		    if (ac_cert.isPermanentFailure(e1)) {
			break;
		    }

		    String username = ac_cert.getNotAuthorizedUserName(e1);
		    if (username != null) {
			logon_users.add(username);
		    }
		}

		// recycle the one_user/one_pass arrays across the
		// connection attempts
		int indx = 0;
		// Indexes pass_list by the same position, so the retriever must return equally long user
		// and password arrays or this throws ArrayIndexOutOfBoundsException.
		while (indx < user_list.length) {
		    one_user[0] = user_list[indx];
		    one_pass[0] = pass_list[indx];
		    try {
			ac_user.connect(host_name, true, one_user, one_pass);
			wbemState = WbemState.OK;
			return ac_user;
		    }
		    catch (Exception e2) {
			if (ac_user.isPermanentFailure(e2)) {
			    // no ACL push after a permanent failure
			    recovery = 0;
			    break;
			}

			String username = ac_user.getNotAuthorizedUserName(e2);
			if (username != null) {
			    logon_users.add(username);
			}
		    }
		    indx++;
		}

		if (recovery == 1) {
		    long curtime = System.currentTimeMillis();

		    boolean perform_push = false;
		    synchronized (this) {
			// ACL pushes are throttled to one per 180000 ms (6 * 30 * 1000, three minutes); the
			// timestamp is read and taken under the host lock so only one of concurrent connects
			// pushes.
			// A push happens only when at least one rejected user name was collected this pass;
			// with none, the loop falls through to the final break and reports the logon failure.
			perform_push = (curtime >= (lastWbemAclPushMilli + (6 * 30 * 1000)))
			    && logon_users.size() > 0;
			if (perform_push)
			    lastWbemAclPushMilli = curtime;
		    }
		    if (perform_push) {
			int code = 0;
			try {
			    int timeout = 15;
			    AmgrRemoteExec ssh_exec = new AmgrRemoteExec(timeout);
			    code = ssh_exec.pushWbemAccessList(this, logon_users);
			} catch (Exception e2) {
			    String message = "WBEM acl push fails for system " +
				host_name + " : " + e2.toString();
			    logger.info(message);
			    throw new IOException(message); // not WBEM exception, ssh exception
			}
			if (code != 0) {
			    String message = "WBEM acl push for system " +
				host_name + "failed with status code " + code;
			    logger.info(message);
			    throw new IOException(message); // not WBEM exception, ssh exception
			}
			// execute ssh and try again
			recovery--;
			continue;
		    }
		}
		break;
	    }

	    String message = "WBEM logon fails for system " + host_name +
		" with " + user_list.length + " HPSIM recorded users";

	    // saved_exception is set by any certificate-connect failure, so after at least one attempt
	    // the caller sees a RuntimeException wrapping it rather than the IOException below.
	    if (saved_exception != null) {
		logger.warning("WBEM exception:" + saved_exception.toString());
		throw new RuntimeException(message, saved_exception);
	    }
	    throw new IOException(message);
	} catch (IOException e) {
	    wbemState = WbemState.ABN;
	    throw e;
	} catch (RuntimeException e) {
	    wbemState = WbemState.ABN;
	    throw e;
	}
    }
    //------------------------------------------------------------------
    //  SIM Change the host status for SIM host data collection
    //------------------------------------------------------------------

    //------------------------------------------------------------------
    //  getSimHostDataAttr()
    //  The attributes for what's been sent to the SIM engine
    //------------------------------------------------------------------
    public SimHostDataAttr getSimHostDataAttr()
    {
	return simHostDataAttr;
    }

    //------------------------------------------------------------------
    //  calculate what should be in SIM
    //------------------------------------------------------------------
    public SimHostDataAttr getNewSimHostDataAttr()
    {
	// UNK and NEW map to IGNORE, UP to TRUE; every other state, including WBEMWARN-independent raw
	// states like TIMEDOUT, maps to FALSE.
	switch (hostState) {
	case UNK :
	case NEW :
	    return SimHostDataAttr.IGNORE;
	case UP :
	    return SimHostDataAttr.TRUE;
	}
	return SimHostDataAttr.FALSE;
    }

    //------------------------------------------------------------------
    //  updateSimHostDataAttr()
    //------------------------------------------------------------------
    public void updateSimHostDataAttr()
    {
	SimHostDataAttr oldSimHostDataAttr = simHostDataAttr;
	SimHostDataAttr newSimHostDataAttr = getNewSimHostDataAttr();

	// Transitions IGNORE to FALSE and FALSE to IGNORE are recorded locally without contacting SIM;
	// every other change goes through SimCommunicator and is rolled back if that call fails.
	if (newSimHostDataAttr != oldSimHostDataAttr) {
	    // as a performance improvement, if we're only ignoring nodes
	    // and now realize they're actually not there, skip the sim call
	    if ((oldSimHostDataAttr == SimHostDataAttr.IGNORE) &&
		(newSimHostDataAttr == SimHostDataAttr.FALSE)) {
		simHostDataAttr = newSimHostDataAttr;

	    } else if ((oldSimHostDataAttr == SimHostDataAttr.FALSE) &&
		       (newSimHostDataAttr == SimHostDataAttr.IGNORE)) {
                // drop back to ignore silently, skipping the sim call
		simHostDataAttr = newSimHostDataAttr;

            } else {
		// Get the SIM handler
		SimCommunicator simComInstance = SimCommunicator.getSimCommunicator();
		if (simComInstance != null) {
		    // The new value is set before the SIM call because updateHostDataAttr reads it from
		    // this host; on failure the old value is restored so the next update retries.
		    simHostDataAttr = newSimHostDataAttr;

		    // call updateHostDataAttr in all known cases
		    boolean result = simComInstance.updateHostDataAttr(this);
		    if (result == false) {
			// restore old value if the SIM call failed
			simHostDataAttr = oldSimHostDataAttr;
			logger.warning("SIM node marking failed for " + getName());
		    }
		} else {
		    // No SIM instance
		    logger.warning("no SimCommunicator");
		}
	    }
	}
    }
    //------------------------------------------------------------------
    //  Eventable interface. Return the last time an Entity reported
    //  state data. This is when the last message was started.
    //------------------------------------------------------------------
    public long getLastTime()
    {
	return messageStartTime;
    }

    //------------------------------------------------------------------
    //  Belongs. Not implemented.
    //------------------------------------------------------------------
    public boolean belongs(Ukey uk)
    {
	assert false : "implement me";
	return false;
    }

    //------------------------------------------------------------------
    //  Class Candidate
    //  Class Candidate is a designator for a matchable/process
    //  match, together with the binding weight
    //------------------------------------------------------------------
    static class Candidate
    {
	Process process;
	Matchable matchable;
	long binding;

	Candidate(Process process, Matchable matchable, long binding)
	{
	    this.process = process;
	    this.matchable = matchable;
	    this.binding = binding;
	}

	public String getFingerprint()
	{
	    return "{candidate binding=" + binding + 
		" process=" + process.getFingerprint() +
		" matchable=" + matchable.getFingerprint() + "}";
	}
    }

    //------------------------------------------------------------------
    //  Class CandidateComparator
    //  Sorts candidates by binding, largest first
    //------------------------------------------------------------------
    static class CandidateComparator implements Comparator
    {
	public int compare(Object o1, Object o2)
	{
	    Candidate c1 = (Candidate)o1;
	    Candidate c2 = (Candidate)o2;
	    if (c1.binding > c2.binding) {
		return -1;
	    }
	    if (c1.binding < c2.binding) {
		return 1;
	    }
	    return 0;
	}
    }

    //------------------------------------------------------------------
    //  findaddCandidate() - always returns null
    //------------------------------------------------------------------
    private Candidate findaddCandidate(Process proc, Matchable m, long binding)
    {
	return null ;
    }


    //------------------------------------------------------------------
    //  The host state machine
    //------------------------------------------------------------------
    public enum HostState
    {
	// WBEM problems
	WBEMWARN("Wbem Warning"),

	UNK("Unknown"),
	NEW("New"),
	INSTALLED("Installed"),
	PENDINGUP("Pending up"),
	UP("Up"),
	NOTOURAGENT("Not our agent"),
	OFF("Off"),
	PENDINGQUERY("Pending agent query"),
	PENDINGCERTIFY("Pending certificates"),
	PENDINGSTART("Pending startup"),
	NOCONNECT("No connection"),
	NOTINSTALLED("Not installed"),
	TIMEDOUT("Timedout");

	private String label;
	HostState(String label) { this.label = label; }
	public String getLabel() { return this.label; }
    };

    // Wbem state
    public enum WbemState
    {
	UNK("Unknown"),
	OK("OK"),
	ABN("Abnormal");

	private String label;
	WbemState(String label) { this.label = label; }
	public String getLabel() { return this.label; }
    };

    // return hostState as a full success condition
    public synchronized HostState getHostState()
    {
	// the host state is returned only if WBEM state is OK
	if (wbemState == WbemState.OK) {
	    return hostState;
	}
	return HostState.WBEMWARN;
    }

    // return rawHostState, even if wbem error condition exists
    public synchronized String getHostStateString()
    {
	return hostState.getLabel();
    }

    public synchronized boolean isConnected()
    {
	return (hostState == HostState.UP) ? true : false;
    }

    // This is a code corresponding to the reason the host is not
    // connected; zero unless the state is NOCONNECT
    public synchronized int getStateReasonCode()
    {
	return (hostState == HostState.NOCONNECT) ? myStateReasonCode : 0;
    }

    //------------------------------------------------------------------
    //  Return true if we deem the host to be visible in the GUI
    //------------------------------------------------------------------
    public synchronized boolean isVisible()
    {
	if (!enableVisible) {
	    return false;
	}
	switch (hostState) {
	case UP :
	case TIMEDOUT :
	    return true;
	}
	return false;
    }

    //------------------------------------------------------------------
    //  Used to GUI - sets whether the Entity is clickable
    //------------------------------------------------------------------
    public void setEnableVisible(boolean enableVisible) {
	this.enableVisible = enableVisible;
    }

    //------------------------------------------------------------------
    //  Was this host enabled?
    //------------------------------------------------------------------
    public boolean isEnableVisible() {
	return enableVisible;
    }

    //------------------------------------------------------------------
    //  Host: read from the Agent
    //------------------------------------------------------------------
    public void messageStart()
    {
	// messageStart and messageEnd must pair: start rotates last message's same lists into old,
	// addProcess/addPackage move survivors back, and messageEnd treats what remains in old as
	// gone.
	assert !inMessage : "trying to double enter a message from " + getName();

	// we are now in processing mode
	inMessage = true;

	if (logger.isLoggable(Level.FINE)) {
	    logger.fine("match: host: msgs top" + counts());
	}

	// move same objects to old list
	packagesOld.addAll(packagesSame);
	packagesSame.clear();
	packageSeen = false;

	// move objects to old list (synchronized)
	synchronized (processesOld) {
	    processesOld.addAll(processesSame);
	    processesSame.clear();
	    processesNew.clear();
	    processSeen = false;
	    // Until messageEnd, processCount starts from the carried-over processes and grows as new
	    // ones are added.
	    processCount = processesOld.size();
	}
	if (logger.isLoggable(Level.FINE)) {
	    logger.fine("match: host: msgs bot" + counts());
	}

	// time the message start
	messageStartTime = System.currentTimeMillis();
    }

    //------------------------------------------------------------------
    //  Host: allocate a process
    //------------------------------------------------------------------
    Process addProcess(int pid, String rAppUkey)
    {
	assert( Data.isServer() ) : "addProcess called from outside of sever";

	processSeen = true;

	synchronized (processesOld) {
	    // look for an old instance
	    for (int i = 0 ; i < processesOld.size() ; i++) {
		Process process = processesOld.get(i);
		if (process.hasPid(pid)) {
		    // matchedByAgent case. If the running application has
		    // changed from the previous message, re-associate the
		    // process and add it to the new process list.
		    if (!rAppUkey.equals("*") && !process.sameApplication(rAppUkey)) {
			process.unassociateApp();
			// associate with the new app key
			process.associateAppUkey(rAppUkey);
			// mark that this process was matched by agent.
			process.setMatchedByAgent();
			logger.info("process " + pid + " was matched by agent to rApp " + rAppUkey);
			// add to our new process list
			processesNew.add(process);
			return process;
		    }
		    // move to the same process list
		    processesOld.remove(i);
		    processesSame.add(process);
		    return process;
		}
	    }

	    // new instance
	    Process process = new Process(pid, this);

	    // Matched by agent. (Note the "*" is passed by the agent.)
	    if (!rAppUkey.equals("*")) {
		// associate with the new app key
		process.associateAppUkey(rAppUkey);
		// mark that this process was matched by agent
		process.setMatchedByAgent();
		logger.info("process " + pid + " was matched by agent to rApp " + rAppUkey);
	    }

	    processesNew.add(process);
	    processCount++;
	    return process;
	}
    }

    //------------------------------------------------------------------
    //  Host: allocate a package
    //------------------------------------------------------------------
    public void addPackage(Package p, long installTime)
    {
	packageSeen = true;

	// scan packages from last time
	for (int i = 0 ; i < packagesOld.size() ; i++) {
	    Package pkg = packagesOld.get(i);
	    // Matches by identity, so the caller must pass the same Package instance each message for
	    // it to count as unchanged.
	    if (pkg == p) {
		// move to the same package list
		packagesOld.remove(i);
		packagesSame.add(pkg);
		return;
	    }
	}

	// new instance
	packagesNew.add(p);
	// The install time is kept beside the new package until messageEnd consumes and clears it.
	packagesNewInstallTime.put(p, new Long(installTime));

	if (logger.isLoggable(Level.FINE)) {
	    logger.fine("match: host: add pkg " + p.getName() +
			" to host " + getName());
	}
    }

    //------------------------------------------------------------------
    //  Host: read completed
    //------------------------------------------------------------------
    public void messageEnd(long messageTime)
    {
	DataInterfaceThick data = Data.getData();

	try {
	    assert inMessage : "trying to double enter a message";
	    long messageEndTime = System.currentTimeMillis();
	    if (logger.isLoggable(Level.FINE)) {
		logger.fine("match: host: msge top" + counts() +
			    " took " + (messageEndTime-messageStartTime) + "ms");
	    }

	    // process the packages
	    if (packageSeen) {

		// process old packages - a previously seen package that is now not present
		for (int i = 0 ; i < packagesOld.size() ; i++) {
		    Package pkg = packagesOld.get(i);

		    if (pkg.isApplication()) {
			if (logger.isLoggable(Level.FINE)) {
			    logger.fine("match: host: del package " +
					pkg.getName() + " isapp");
			}

			// we can be losing a package we had not seen before
			AbstractApplication aApp = data.findAbstractApplication(pkg);
			if (aApp != null) {
			    InstalledApplication iApp = aApp.findInstalledApplication(pkg, this);
			    if (iApp != null) {
				data.delInstalledApplication(iApp);
				aApp.delInstalledApplication(iApp);
				delInstalledApplication(iApp);
				Event.create(EventType.Type.APPLICATION_UNINSTALL,
					     aApp, this);
				packageModTime = messageEndTime;
			    } else {
				logger.warning("missing iapp for " +
					       "deleted package " +
					       pkg.getName());
			    }
			} else {
			    logger.warning("missing aapp for " +
					   "deleted package " +
					   pkg.getName());
			}
		    }
		}

		// process new packages
		for (int i = 0 ; i < packagesNew.size() ; i++) {
		    Package pkg = packagesNew.get(i);
		    Long itime = packagesNewInstallTime.get(pkg);
		    
		    if (pkg.isApplication()) {
			if (logger.isLoggable(Level.FINE)) {
			    logger.fine("match: host: new pkg " +
					pkg.getName() + " isapp");
			}
			// generate an install event only if installed after startup
			AbstractApplication aApp = data.findaddAbstractApplication(pkg);
			InstalledApplication iApp =
			    aApp.findaddInstalledApplication(pkg, this, itime);
			addInstalledApplication(iApp);
			// Install events are raised only for installs after server start, so packages found on
			// the first scan are not reported as newly installed.
			if (iApp.getInstallTime() > Data.getData().getStartTime()) {
			    Event.create(EventType.Type.APPLICATION_INSTALL,
					 aApp, this);
			}
			packageModTime = messageEndTime;
		    }
		}
       
		// After this, same holds the full current package set and old/new are empty, ready for the
		// next messageStart.
		packagesOld.clear();
		packagesSame.addAll(packagesNew);
		packagesNew.clear();
		packagesNewInstallTime.clear();

		// accumulate package info
		accumulatePackages();
	    }

	    // processes were seen/not seen in this message
	    if (processSeen) {

		// lock the process arrays
		synchronized (processesOld) {
		    // lock the templates while matching
		    synchronized (data.getSyncTemplates()) {

			// compute matchablesModified flag
			boolean matchablesModified = false;
			// Same processes are rematched only when templates changed or a package changed since
			// the last match; otherwise their existing associations stand.
			if (data.templatesModified(matchTime)) {
			    matchablesModified = true;
			    if (logger.isLoggable(Level.FINE)) {
				logger.fine("template change has modified matchables");
			    }
			}
			if (packageModTime > matchTime) {
			    matchablesModified = true;
			    if (logger.isLoggable(Level.FINE)) {
				logger.fine("new package has modified matchables");
			    }
			}

			// scan the old processes - remove them
			for (int i = 0 ; i < processesOld.size() ; i++) {
			    Process proc = processesOld.get(i);
			    proc.unassociateApp();
			    // processCount is decremented for vanished processes and then recomputed from
			    // processesSame below.
			    processCount--;
			}

			// get the list of templates only once to save time.
			Template[] templates = data.getTemplates(platform);

			// scan the same processes
			for (int i = 0 ; i < processesSame.size() ; i++) {
			    Process proc = processesSame.get(i);

			    // may have changed
			    if (matchablesModified) {
				proc.unassociateApp();
				matchProcess(proc, templates);
			    }
			}

			// scan the new processes
			for (int i = 0 ; i < processesNew.size() ; i++) {
			    Process proc = processesNew.get(i);
			    matchProcess(proc, templates);
			}
		    }

		    // accumulate process info
		    accumulateApps(messageTime);

		    // update process lists
		    processesOld.clear();
		    // New processes join same only after matching, so the next message sees them as
		    // carried over.
		    processesSame.addAll(processesNew);
		    processesNew.clear();

		    processCount = processesSame.size();
		    // count distinct users
		    users.clear();
		    userCount = users.size();
		    for (int i = 0 ; i < processesSame.size() ; i++) {
			Process proc = processesSame.get(i);
			users.put(proc.getUser(), proc.getUser());
			userCount = users.size();	
		    }

		    // matchTime is set after matching so a later package change (packageModTime >
		    // matchTime) triggers a rematch.
		    matchTime = messageEndTime;
		}
	    }

	    if (logger.isLoggable(Level.FINE)) {
		logger.fine("match: host: msge bot" + counts());
	    }
	} catch (Exception e) {
	    logger.log(Level.SEVERE, "match: host: msge " + getName() + " failed", e);
	}
	messageTerminate();
    }

    //------------------------------------------------------------------
    //  Host: processing terminated abruptly, without a messageEnd
    //------------------------------------------------------------------
    public void messageTerminate()
    {
	// no more processing of this host for this message
	inMessage = false;
    }

    //------------------------------------------------------------------
    //  Count stats methods
    //------------------------------------------------------------------
    private String counts()
    {
	String s = "";
	s += countsPr();
	s += countsPa();
	return s;
    }
	
    private String countsPr()
    {
	String s = "";
	s += " pr=" + processSeen;
	synchronized (processesOld) {
	    s += " oldPr=" + processesOld.size();
	    s += " samePr=" + processesSame.size();
	    s += " newPr=" + processesNew.size();
	}
	return s;
    }
	
    private String countsPa()
    {
	String s = "";
	s += " pa=" + packageSeen;
	s += " oldPa=" + packagesOld.size();
	s += " samePa=" + packagesSame.size();
	s += " newPa=" + packagesNew.size();
	return s;
    }

    //------------------------------------------------------------------
    //  Host: accessor return process count
    //------------------------------------------------------------------
    public int getProcessCount()
    {
	synchronized (this) {
	    return processCount;
	}
    }

    //------------------------------------------------------------------
    // Returns the number of processes matched to a template or installed
    // package.
    //------------------------------------------------------------------
    public int getMatchedCount()
    {
	// Example: 120 processes with 30 system and 10 debris gives 80 matched.
	return getProcessCount() - getSystemCount() - getDebrisCount();
    }

    //------------------------------------------------------------------
    //  Host: accessor return agent version
    //------------------------------------------------------------------
    public int getAgentVersion()
    {
	return agentVersion;
    }

    //------------------------------------------------------------------
    //  Host: detect this host?
    //------------------------------------------------------------------
    boolean detect = true;
    public boolean detect()
    {
	return detect;
    }
    public void setDetect(boolean detect)
    {
	this.detect = detect;
    }

    //------------------------------------------------------------------
    //  Host: installed application relationship to AbstractApplications
    //------------------------------------------------------------------
    private Map getIApps() { return iApps; }
    private void setIApps(Map m) { this.iApps = m; }

    //------------------------------------------------------------------
    //  Host: accessor return installed application count
    //------------------------------------------------------------------
    public int getInstalledApplicationCount()
    {
	synchronized (this) {
	    return installedApplicationCount;
	}
    }

    //------------------------------------------------------------------
    //  Host: accessor return array of installed application keys
    //------------------------------------------------------------------
    public Ukey[] getInstalledApplicationKeys()
    {
	assert (Data.isServer()) : "getInstalledApplicationKeys not running in server";

	synchronized (iApps) {
	    return Ukey.toArray(iApps);
	}
    }

    //------------------------------------------------------------------
    //  Host: installed application management
    //------------------------------------------------------------------
    public void addInstalledApplication(InstalledApplication iApp)
    {
	synchronized (iApps) {
	    if (iApps.containsKey(iApp.getUkey())) {
		return;
	    }
	    iApps.put(iApp.getUkey(), iApp.getUkey());
	    installedApplicationCount = iApps.size();
	}
	if (logger.isLoggable(Level.FINE)) {
	    logger.fine("match: host: add iapp " + iApp.getName() +
			" from host " + getName());
	}
    }

    public void delInstalledApplication(InstalledApplication iApp)
    {
	synchronized(iApps) {
	    if (iApps.containsKey(iApp.getUkey())) {
		iApps.remove(iApp.getUkey());
		installedApplicationCount = iApps.size();
	    } else {
		logger.warning("match: host: delete missing iapp " + iApp.getName() +
			       " from host " + getName());
	    }
	}
    }

    //------------------------------------------------------------------
    //  Host: running application relationship to RunningApplications (actual matches)
    //------------------------------------------------------------------
    private Map getRApps() { return rApps; }
    private void setRApps(Map m) { this.rApps = m; }

    //------------------------------------------------------------------
    //  Host: accessor return runningApplication count
    //------------------------------------------------------------------
    public int getRunningApplicationCount()
    {
	synchronized (this) {
	    return runningApplicationCount;
	}
    }

    //------------------------------------------------------------------
    //  Host: accessor return array of running applications
    //------------------------------------------------------------------
    public RunningApplication[] getRunningApplications()
    {
	RunningApplication[] a;
	DataInterfaceThick data = Data.getData();
	synchronized (rApps) {
	    a = new RunningApplication[rApps.size()];
	    int n = 0;
	    Iterator iter = rApps.keySet().iterator();
	    while (iter.hasNext()) {
		Ukey rAppKey = (Ukey) iter.next();
		a[n++] = data.getRunningApplication(rAppKey);
	    }
	}
	return a;
    }

    public Ukey[] getRunningApplicationKeys()
    {
	assert (Data.isServer()) : "getRunningApplicationKeys not running in server";

	synchronized (rApps) {
	    return Ukey.toArray(rApps);
	}
    }

    //------------------------------------------------------------------
    //  Host: running application management
    //------------------------------------------------------------------
    public void addRunningApplication(RunningApplication rApp)
    {
	synchronized (rApps) {
	    if (rApps.containsKey(rApp.getUkey())) {
		return;
	    }
	    rApps.put(rApp.getUkey(), rApp.getUkey());
	    runningApplicationCount = rApps.size();
	}
	if (logger.isLoggable(Level.FINE)) {
	    logger.fine("match: host: add rapp " + rApp.getFingerprint() +
			" from host " + getFingerprint());
	}
    }

    public void delRunningApplication(RunningApplication rApp)
    {
	synchronized(rApps) {
	    if (rApps.containsKey(rApp.getUkey())) {
		rApps.remove(rApp.getUkey());
		runningApplicationCount = rApps.size();
	    } else {
		logger.warning("match: host: delete missing rapp " +
			       rApp.getFingerprint() +
			       " from host " + getFingerprint());
	    }
	}
    }

    //------------------------------------------------------------------
    //  Host: debrisApp management
    //------------------------------------------------------------------
    public int getDebrisCount()
    {
	return debrisCount;
    }

    //------------------------------------------------------------------
    //  Host: systemApp management
    //------------------------------------------------------------------
    public int getSystemCount()
    {
	return systemCount;
    }

    //------------------------------------------------------------------
    //  Host: accessor return array of debris keys
    //------------------------------------------------------------------
    public Ukey[] getDebrisKeys()
    {
	assert Data.isServer() : "Host.getDebrisKeys not in server";
	return debrisApp.getProcessKeys();
    }

    public Process getDebris(Ukey debrisKey)
    {
	assert Data.isServer() : "Host.getDebris not in server";
	return debrisApp.getProcess(debrisKey);
    }

    //------------------------------------------------------------------
    //  Host: set host type
    //------------------------------------------------------------------
    public void setHostType(String hostType)
    {
	this.hostType = hostType;
    }

    public String getHostType()
    {
	return hostType;
    }

    //------------------------------------------------------------------
    //  Host: package warmup
    //------------------------------------------------------------------
    public void setPackageWarmup(boolean done)
    {
	packageWarmup = done;
    }

    public boolean isPackageWarmedUp()
    {
	return packageWarmup;
    }

    //------------------------------------------------------------------
    //  Host: sequence numbers
    //------------------------------------------------------------------
    public long getSeqno()
    {
	return seqno;
    }
    public void setSeqno(long s)
    {
	seqno = s;
    }

    //------------------------------------------------------------------
    //  Host: accessor return user count
    //------------------------------------------------------------------
    public int getUserCount()
    {
	return userCount;
    }

    //------------------------------------------------------------------
    //  Host: add incoming agent data rates
    //  Updates the agent interarrival, agent
    //  read count, agent readTotalSize and average read size
    //------------------------------------------------------------------
    public void addRead(long time, int size, long newseqno, int version)
    {
	assert( Data.isServer() ) : "host addRead called outside of server";

	synchronized (this) {
	    readInterval.addTime(System.currentTimeMillis());
	    readInterval.addMeasurement(Metric.Type.Incoming, size);

	    readCount = readInterval.size();

	    // update cumulative read size
	    readTotalSize = calcReadTotalSize();

	    // update average read size
	    readAvgSize = calcReadAvgSize();

	    // update interarrival time
	    readInterarrival = calcReadInterarrival();
	}

	// set host state and agent state to live
	agentState = AgentState.CONNECTED;
	// HOST_UP is raised only on the transition into UP, not on every read.
	if (hostState != HostState.UP) {
	    Event.create(EventType.Type.HOST_UP, this);
	}
	// An agent version of 0 means no version seen yet, so the first read never raises
	// AGENT_CHANGE.
	if ((agentVersion != 0) && (version != agentVersion)) {
	    Event.create(EventType.Type.AGENT_CHANGE, this);
	}
	agentVersion = version;
	hostState = HostState.UP;

	// sequence number logic
	boolean resendWorkload = false;
	// A sequence number of 0 or less is ignored and leaves seqno unchanged.
	if (newseqno > 0) {
	    if (seqno > 0) {
		// A lower number means the agent restarted; a gap (e.g. seqno 5, new 8) only reports a
		// drop. A duplicate (new equal to seqno) also reports a drop.
		if (newseqno < seqno) {
		    String s = "expecting " + (seqno + 1) + ", got " + newseqno;
		    Event.create(EventType.Type.AGENT_BACK, this, s);
		    logger.warning(s + " from " + getName());
		    resendWorkload = true;
		} else if (newseqno != seqno + 1) {
		    String s = "expecting " + (seqno + 1) + ", got " + newseqno;
		    Event.create(EventType.Type.AGENT_DROP, this, s);
		    logger.warning(s + " from " + getName());
		}
	    } else if (seqno == 0) {
		resendWorkload = true;
	    }

	    // process data from agent
	    if (resendWorkload) {
		// The agent needs to resend process list so we can match anything that has changed.
		agent.sendAgent("resendProcesses", new String[0], new String[0]);
		// re-project workloads
		VseWorkload[] workloads = Data.getData().getVseWorkloads();
		if (workloads != null) {
		    for ( int i = 0; i < workloads.length; i++) {
			if (workloads[i].hasHost(this)) {
			    workloads[i].project(this);
			}
		    }
		}
	    }
	    seqno = newseqno;
	}
    }

    //------------------------------------------------------------------
    //  Host: accessor return message count
    //------------------------------------------------------------------
    public long getReadCount()
    {
	return readCount;
    }

    //------------------------------------------------------------------
    //  Host: has any read been seen
    //------------------------------------------------------------------
    public synchronized boolean agentHasSpoken()
    {
	return (readCount > 0) ? true : false;
    }

    //------------------------------------------------------------------
    //  Host: rate reporting: read total size (i.e. all data was read)
    //------------------------------------------------------------------
    public synchronized long getReadTotalSize()
    {
	return readTotalSize;
    }

    private synchronized long calcReadTotalSize()
    {
	long sum = 0;

	for (int i = 0 ; i < readInterval.size() ; i++) {
	    // sum of the bytes read
	    sum += readInterval.getMeasurement(Metric.Type.Incoming, i);
	}

	return sum;
    }

    //------------------------------------------------------------------
    //  Host: average read size 
    //------------------------------------------------------------------
    public long getReadAvgSize()
    {
	return readAvgSize;
    }

    private long calcReadAvgSize()
    {
	if (readInterval.size() > 0) {
	    // Example: 3 reads totalling 3000 bytes give an average of 1000; integer division
	    // truncates.
	    return readTotalSize / readInterval.size();
	} else {
	    return 0;
	}
    }

    //------------------------------------------------------------------
    //  Host: interarrival time reporting
    //------------------------------------------------------------------
    public long getReadInterarrival()
    {
      return readInterarrival;
    }

    private long calcReadInterarrival()
    {
	// Needs two timestamps for one interval; example times 0, 10000, 25000 give deltas 10000 and
	// 15000, average 12500 ms.
	if (readInterval.size() > 1) {
	    long deltaSum = 0;
	    long deltaCount = 0;

	    for (int i = 1 ; i < readInterval.size() ; i ++) {
		deltaCount++;
		deltaSum += readInterval.getTime(i) - readInterval.getTime(i - 1);
	    }

	    if (deltaCount > 0) {
		return deltaSum / deltaCount;
	    } else {
		return 0;
	    }
	} else {
	    return 0;
	}
    }

    //------------------------------------------------------------------
    //  Host: maximum frequency
    //------------------------------------------------------------------
    public long getFrequency()
    {
	// Returns the larger of the package and process polling intervals; 0 means both are 0, which
	// stateEngine treats as timeouts disabled.
	assert Data.isServer() : "host addRead called outside of server";

	long n = 0;
	long max = 0;

	n = getPackageInterval();
	if (n > max) {
	    max = n;
	}

	n = getProcessInterval();
	if (n > max) {
	    max = n;
	}

	return max;
    }

    //------------------------------------------------------------------
    //  Host: frequency map accessors
    //------------------------------------------------------------------
    public void addFreq(String freq)
    {
	processorFreqs.add(freq);
    }

    private void setProcessorFreqs(List f)
    {
	processorFreqs = f;
    }

    private List getProcessorFreqs()
    {
	return processorFreqs;
    }

    //------------------------------------------------------------------
    //  Constructor. Needs a name and at least a platform
    //------------------------------------------------------------------
    private void init()
    {
	icap = new Icap();
	processorFreqs = new Vector();
	platform = Platform.getNullPlatform();
    }

    public Host(String s, Platform p, AgentSource source)
    {
	init();
	assert s != null : "name is null in constructor";
	name = s;
	if (p != null) {
	    platform = p;
	}

	agent = new Agent(this);
	agentSource = source;
	if (agentSource == AgentSource.SIM) {
	    hostState = HostState.NEW;
	} else if (agentSource == AgentSource.AGENT) {
	    if (hostState != HostState.UP) {
		Event.create(EventType.Type.HOST_UP, this);
	    }
	    hostState = HostState.UP;
	}

        debrisApp = new RunningApplication("debris", this, ctime);
        systemApp = new RunningApplication("system", this, ctime);

	Data.getData().addHost(this);
	Data.getData().addEventable(this);
	Event.create(EventType.Type.HOST_NEW, this);
	// associate workloads and hosts now that this host is known
	Data.getData().completeWorkloadAssociations();
    }

    protected Host()
    {
	// create the agent control only
	agent = new Agent(this);
    }

    //------------------------------------------------------------------
    //  array of hosts
    //------------------------------------------------------------------
    public static Host[] toArray(Vector v)
    {
	Host[] a = new Host[v.size()];
	for (int i = 0 ; i < v.size() ; i++) {
	    a[i] = (Host)v.get(i);
	}
	return a;
    }
    public static Host[] toArray(Hashtable h)
    {
	Host[] a = new Host[h.size()];
	int i =0;
	for (Enumeration e = h.elements() ; e.hasMoreElements() ;) {
	    a[i++] = (Host)e.nextElement();
	}
	return a;
    }

    //------------------------------------------------------------------
    //  match the host against address resolution info
    //------------------------------------------------------------------
    public boolean matchInetAddresses(InetAddress[] addrs)
    {
	// empty list can not match
	if ((addrs == null) || (addrs.length == 0)) {
	    return false;
	}

	String ip_name = getIP();
	if (ip_name != null) {

	    for (int indx = addrs.length ; --indx >= 0 ;) {
		InetAddress cur_addr = addrs[indx];
		if (ip_name.equals(cur_addr.getHostAddress())) {
		    return true;
		}
	    }
	}
	return false;
    }

    //------------------------------------------------------------------
    //  is the given short name the first label (or whole) of our name
    //------------------------------------------------------------------
    public boolean sameShortName(String shortname)
    {
	String my_name = getName();
	// Reference equality first covers both names being null; otherwise "web" matches "web" and
	// "web.example" but not "webserver".
	if (my_name == shortname) return true;
	if (shortname == null) return false;
	if (my_name == null) return false;

	int dot_pos = my_name.indexOf('.');
	// The dot test uses the first dot in our name, so the short name must cover exactly the first
	// label.
	if (my_name.startsWith(shortname)) {
	    int shortlen = shortname.length();
	    if ((dot_pos == shortlen) || (shortlen == my_name.length())) {
		return true;
	    }
	}
	return false;
    }

    //------------------------------------------------------------------
    //  equality test. by name.
    //------------------------------------------------------------------
    public boolean sameAs(Host h)
    {
	assert name != null : "name is null in sameAs";
	assert h != null : "host argument is null";
	if (name.equals(h.name)) {
	    return true;
	}
	return false;
    }

    //------------------------------------------------------------------
    //  toString
    //------------------------------------------------------------------
    public String toString()
    {
	String s = super.toString();
	s += " ip=" + ip;
	s += " " + platform.toString();
	s += " type=" + hostType;
	return s;
    }

    //------------------------------------------------------------------
    //  Accessors
    //------------------------------------------------------------------
    public String getIP()
    {
	return ip;
    }

    public String getModel()
    {
	return model;
    }

    //------------------------------------------------------------------
    //  return:
    //     the host cpu utilization
    //------------------------------------------------------------------
    public double getCpuPct()
    {
	return cpuPct;
    }
    
    public double getCpuUserPct()
    {
	return cpuUserPct;
    }
    
    public double getCpuSysPct()
    {
	return cpuSysPct;
    }
    
    public double getCpuNicePct()
    {
	return cpuNicePct;
    }
    
    public void setCpuPct(double pct)
    {
	cpuPct = pct;
    }

    public void setCpuUserPct(double pct)
    {
	cpuUserPct = pct;
    }

    public void setCpuSysPct(double pct)
    {
	cpuSysPct = pct;
    }

    public void setCpuNicePct(double pct)
    {
	cpuNicePct = pct;
    }

    //------------------------------------------------------------------
    //  return:
    //     the host real memory utilization
    //     the host virt memory utilization
    //------------------------------------------------------------------
    public double getRealMemPct()
    {
	// Guards against division by zero; an active value of 0 also short-circuits to 0.0. Negative
	// unset values (-1) are not guarded.
	if (totalRealMem == 0 || activeRealMem == 0) {
	    return 0.0 ;
	}

	double trm = (double)totalRealMem * 1.0;
	double arm = (double)activeRealMem * 1.0;
	double pct = (arm / trm) * 100.0;
	return pct;
    }

    public double getVirtMemPct()
    {
	if (totalVirtMem == 0 || activeVirtMem == 0) {
	    return 0.0 ;
	}

	double tvm = (double)totalVirtMem * 1.0;
	double avm = (double)activeVirtMem * 1.0;
	double pct = (avm / tvm) * 100.0;
	return pct;
    }

    //------------------------------------------------------------------
    //  return:
    //     the host clock speed
    //------------------------------------------------------------------
    public double getClock()
    {
	double freq = 0.0;
	for (int i  = 0 ; i < processorFreqs.size() ; i++) {
	    try {
		// Each entry is parsed and scaled by 1,000,000 (e.g. "1.5" becomes 1500000.0); only the
		// last entry's value is returned, and an unparsable last entry yields 0.0.
		freq = (Double.parseDouble((String)processorFreqs.get(i)) * 1000.0) * 1000.0;
	    } catch (Exception e) {
		freq = 0.0;
		logger.warning("Problem parsing processor frequency, setting to zero in getClock");
	    }
	}
	return freq;
    }

    public void clearFreq()
    {
	processorFreqs.clear();
    }
    
    //------------------------------------------------------------------
    //  return:
    //     the number of host processors
    //------------------------------------------------------------------
    public int getProcessors()
    {
	return nProcessors;
    }
    
    //------------------------------------------------------------------
    //  return:
    //     the physical host memory
    //     the real host memory
    //     the actual host memory (utilized)
    //     the virtual host memory
    //     the actual host virt memory (utilized)
    //------------------------------------------------------------------
    public long getRealMem()
    {
	return totalRealMem;
    }
    
    public long getPhysMem()
    {
	return physMem;
    }

    public long getActiveRealMem()
    {
	return activeRealMem;
    }

     public long getVirtMem()
    {
	return totalVirtMem;
    }
    
    public long getActiveVirtMem()
    {
	return activeVirtMem;
    }

    //------------------------------------------------------------------
    //  Host rates methods
    //------------------------------------------------------------------
    public void setRatePageIn(long rate)
    {
	ratePageIn = rate;
    }

    public void setRatePageOut(long rate)
    {
	ratePageOut = rate;
    }

    public void setRatePgSwapIn(long rate)
    {
	ratePgSwapIn = rate;
    }

    public void setRatePgSwapOut(long rate)
    {
	ratePgSwapOut = rate;
    }

    public long getRatePageIn()
    {
	return ratePageIn;
    }

    public long getRatePageOut()
    {
	return ratePageOut;
    }

    public long getRatePgSwapIn()
    {
	return ratePgSwapIn;
    }

    public long getRatePgSwapOut()
    {
	return ratePgSwapOut;
    }

    public void setRateSysCalls(long rate)
    {
	rateSysCalls = rate;
    }

    public long getRateSysCalls()
    {
	return rateSysCalls;
    }

    //------------------------------------------------------------------
    //  Platform methods
    //------------------------------------------------------------------
    public String getOstype()
    {
	return platform.getOstype();
    }
    public String getOsversion()
    {
	return platform.getOsversion();
    }
    public String getArch()
    {
	return platform.getArch();
    }

    public Platform getPlatform()
    {
	return platform;
    }

    //------------------------------------------------------------------
    //  getNameUnique
    //  Format ostype, osversion and arch into a name suffix
    //------------------------------------------------------------------
    public String getNameUnique()
    {
	String unique = "";
	if (getOstype() != null) {
	    unique = " for " +  getOstype();
	}
	if (getOsversion() != null) {
	    unique += ", " + getOsversion();
	}
	if (getArch() != null) {
	    unique += ", " + getArch();
	}
	return unique;
    }

    //------------------------------------------------------------------
    //  Host: ICAP methods
    //------------------------------------------------------------------
    public Icap getIcap()
    {
	return icap;
    }

    private void setIcap(Icap ic)
    {
	icap = ic;
    }

    //------------------------------------------------------------------
    //  Host: setPlatform may only replace the null platform or
    //  an equivalent one
    //------------------------------------------------------------------
    public void setPlatform(Platform p) throws AmExceptionIdentityChange
    {
	if (platform != null) {
	    // The null platform may be replaced by anything; any other current platform may only be
	    // replaced by an equivalent one, else an identity-change exception.
	    if (platform != Platform.getNullPlatform() && !platform.sameAs(p)) {
		throw new AmExceptionIdentityChange(this);
	    }
	}
	platform = p;
    }

    //------------------------------------------------------------------
    //  Get
    //------------------------------------------------------------------
    public long getDelta()
    {
	return 0;
    }

    //------------------------------------------------------------------
    //  Set
    //------------------------------------------------------------------
    public void setIp(String s)
    {
	ip = s;
    }

    public void setModel(String s) throws AmExceptionIdentityChange
    {
	// Once set, the model may not change to a different value; setting it to the same value again
	// is allowed.
	if (model != null && !model.equals(s)) {
	    throw new AmExceptionIdentityChange(this);
	}
	model = s;
    }

    public void setNprocessors(int num) throws AmExceptionIdentityChange
    {
	nProcessors = num;
    }
    
    // memory
    public void setTotalVirtMem(long mem) throws AmExceptionIdentityChange
    {
	totalVirtMem = mem;
    }

    public void setTotalRealMem(long mem) throws AmExceptionIdentityChange
    {
	totalRealMem = mem;
    }

    public void setActiveVirtMem(long mem) throws AmExceptionIdentityChange
    {
	activeVirtMem = mem;
    }

    public void setActiveRealMem(long mem) throws AmExceptionIdentityChange
    {
	activeRealMem = mem;
    }

    public void setPhysMem(long mem) throws AmExceptionIdentityChange
    {
	physMem = mem;
    }

    //------------------------------------------------------------------
    //  Checks
    //------------------------------------------------------------------
    public boolean sameName(String name)
    {
	if (this.name.equals(name)) {
	    return true;
	}
	return false;
    }

    //------------------------------------------------------------------
    //  Dump this in all of its glory
    //------------------------------------------------------------------
    public synchronized void dump()
    {
	logger.info("host " + toString());
    }

    //------------------------------------------------------------------
    //  makeUkey when host does not yet exist
    //------------------------------------------------------------------
    static public Ukey makeUkey(String dns_name)
    {
	return new Ukey(UKEYPREFIX + dns_name);
    }
    public Ukey getUkey()
    {
	// The key is built lazily from the name, so the name must be set before the first call.
	if (ukey == null) {
	    ukey = new Ukey(UKEYPREFIX + name);
	}
	return ukey;
    }

    //------------------------------------------------------------------
    //  Host exported attributes - Polling intervals
    //------------------------------------------------------------------
    public long getProcessInterval()
    {
	return Properties.getProperties().getPropertyInt("agent.interval.process");
    }

    public void setProcessInterval(long l)
    {
    }

    public long getPackageInterval()
    {
	return Properties.getProperties().getPropertyInt("agent.interval.package");
    }

    public void setPackageInterval(long l)
    {
    }

    public long getDiscInterval()
    {
	return 0;
    }

    public long getNetInterval()
    {
	return 0;
    }

    public boolean isWarm()
    {
	if (!Data.getData().isWarm()) {
	    return false;
	}
	return true;
    }

    //======================================================================
    //  State engine for transitioning the hostState on "timed" external
    //  transitions. The engine runs until no further transition applies
    //  or the loop limit is hit.
    //  Note that the state is HostState, not AgentState.
    //======================================================================

    //------------------------------------------------------------------
    //  State engine: sleep for a specified duration
    //  Returns true if the state has not changed meanwhile.
    //------------------------------------------------------------------
    protected boolean doSleep(long pause_milli, HostState old_st)
    {
	try {
	    Thread.sleep(pause_milli);
	} catch (InterruptedException e) {
	    // waking up early is harmless
	}

	// Compares against the raw host state, as tryStateTransition does.
	return old_st == hostState;
    }

    //------------------------------------------------------------------
    //  State engine: transition and prenotify
    //------------------------------------------------------------------
    public synchronized void setQueryPendingState()
    {
	hostState = HostState.PENDINGQUERY;
    }

    //------------------------------------------------------------------
    //  State engine: exchange certificates with agent
    //------------------------------------------------------------------
    protected HostState doAgentExchangeCert()
    {
	String host_name = getName();

	Agent.Status status = Agent.Status.Unknown;

	AgentExchangeCert aec =
	    new AgentExchangeCert(15);
	try {
	    status = aec.exchangeCertificate(getName());
	    logger.info("engine " + host_name + " exchange got " + status);
	} catch (Exception e) {
	    logger.warning("engine " + host_name +
			  " simssh failure, exception: " + e);
	} finally {
	    // Deciding in finally means an exception during exchange leaves status Unknown and yields
	    // NOCONNECT.
	    switch (status) {
	    case Ok:
		// we successfully exchanged cert,
		// proceed to try and contact the agent
		return HostState.PENDINGSTART;
	    case Failed:
	    case Timedout:
	    case Unknown:
	    case Exception:
	    case NoLogin:
		break;
	    case NotInstalled:
		return HostState.NOTINSTALLED;
	    default:
		logger.severe("unknown AgentExchangeCert status " + status);
		assert false : "unknown AgentExchangeCert status " + status;
		break;
	    }
	}
	return HostState.NOCONNECT;
    }

    //------------------------------------------------------------------
    //  State engine: status query to agent
    //------------------------------------------------------------------
    protected HostState doAgentStatusQuery()
    {
	Agent.Status status = Agent.Status.Unknown;
	String cms_name = AgentExchangeCert.getCmsName();
	String system_name = getName();

	try {
	    AgentStatusRetriever asr =
		new AgentStatusRetriever(15);
	    status = asr.retrieveAgentStatus(system_name);

	    logger.info("engine " + system_name + " got agent status " + status);

	    String agent_cms_name = asr.getReportedServerName();
	    switch (status) {
	    case Connected :
	    case NoCert :
	    case NoKnownConnection :
	    case NotRunning :
		// The agent is present on the system.
		//
		if (agent_cms_name.compareTo(cms_name) != 0 &&
		    agent_cms_name.length() != 0) {
		    return HostState.NOTOURAGENT;
		} else {
		    // The agent is associated with our CMS. Now
		    // exchange certificates with the agent
		    return doAgentExchangeCert();
		}
	    case NoContact :
	    case NoLogin :
	    case Timedout :
	    case Unknown :
		// The agent on remote machine could not be contacted.
		return HostState.NOCONNECT;

	    case Disconnected :
		return HostState.OFF;

	    case NotInstalled :
		return HostState.NOTINSTALLED;

	    default :
		assert false : "unknown AgentStatusRetriever status " + status;
		return HostState.NOCONNECT;
	    }
	} catch (Exception e) {
	    logger.warning("engine " + system_name +
			  " simssh failure, exception: " + e);
	    return HostState.NOCONNECT;
	}
    }

    //------------------------------------------------------------------
    //  State engine: start agent
    //------------------------------------------------------------------
    protected HostState doAgentStart()
    {
	AgentConnection ac = null;
	String host_name = getName();

	try {
	    ac = connectWbemProvider();
	    String parmNames[] = {"server", "port"};
	    String parmValues[] = new String[2];
	    String cms = Properties.getProperties().getProperty("core.hostname");
	    String cmsPort = Properties.getProperties().getProperty("core.agent.port.ssl");
	    parmValues[0] = cms;
	    parmValues[1] = cmsPort;
	    // connect is invoked only after a successful start; either failing gives its status to the
	    // switch below.
	    Agent.Status status = ac.invoke("start", null, null);
	    if (status == Agent.Status.Ok) {
		status = ac.invoke("connect", parmNames, parmValues);
	    }
	    logger.info(" engine " + host_name + " invoke got " + status);

	    switch (status) {
	    case Ok:
		return HostState.PENDINGUP;
	    case Timedout:
	    case Unknown:
	    case Exception:
	    case NoCert:
	    case Other:
	    case BadWbem:
	    case BadProvider:
		return HostState.NOCONNECT;
	    default:
		logger.severe("unknown AgentConnection " + host_name +
			      " status " + status);
		assert false : "unknown AgentConnection status " + status;
		break;
	    } 
	} catch (Exception e) {
	    logger.warning("WBEM communication problem, caught " + e);
	} finally {
	    // The connection is always closed on exit, whatever status or exception occurred.
	    if ( ac != null && !ac.isClosed()) {
		try {
		    ac.close();
		    ac = null;
		} catch (Exception ignore) {
		}
	    }
	}
	return HostState.NOCONNECT ;
    }

    //------------------------------------------------------------------
    //  State transition:
    //------------------------------------------------------------------
    protected boolean tryStateTransition(HostState old_st, HostState new_st)
    {
	if (old_st == new_st) {
	    return false;
	}

	// perform state machine;
	// if state is already where we found it, allow transition
	synchronized (this) {
	    HostState current_st = hostState;
	    if (current_st != old_st) {
		// abort; someone else transitioned us out of the state
		// we think we were in
		return false;
	    }
	    hostState = new_st;
	}

	// reset timeout counter
	if (new_st == HostState.PENDINGUP) {
	    // Entering PENDINGUP restarts the timeout clock that the UP/PENDINGUP case compares
	    // against.
	    setMtime(System.currentTimeMillis());
	}

	return true;
    }

    //------------------------------------------------------------------
    //  State engine: main engine code
    //------------------------------------------------------------------
    public void stateEngine(boolean fast)
    {
	int n = 0;
	HostState proposed_state = HostState.UNK;
	String host_name = getName();

	try {
	    Properties properties = Properties.getProperties();

	    for (;;) {

		// The engine runs at most 7 iterations per call to bound chains of transitions.
		if (++n >= 8) {
		    logger.warning("engine " + host_name + " hit loop limit; exiting");
		    return;
		}

		// the state from prior to entering this iteration,
		// used to detect concurrent updates
		HostState old_state = hostState;

		logger.info(Thread.currentThread().getName() + " engine " + host_name +
			    " [" + n + "]" + " hostState " + old_state);

		switch (old_state) {
		case UNK :
		case NEW :
		    // discovery occurs only if the DynamicDiscovery property is on
		    if (properties.isOn("core.DynamicDiscovery") == false) {
			return;
		    }

		    // brief sleep
		    if (doSleep(1000, old_state) == false) {
			return;
		    }

		    // look for the agent and see which CMS it is connected to
		    proposed_state = doAgentStatusQuery();
		    if (tryStateTransition(old_state, proposed_state)) {
			continue;
		    }
		    return;

		case PENDINGQUERY :
		    // brief sleep
		    if (doSleep(1000, old_state) == false) {
			return;
		    }

		    // check in -- AND ACT ON IT!
		    proposed_state = doAgentStatusQuery();
		    if (tryStateTransition(old_state, proposed_state)) {
			continue;
		    }
		    return;

		case PENDINGCERTIFY:
		    // brief sleep
		    if (doSleep(1000, old_state) == false) {
			return;
		    }

		    // send out a certificate exchange request
		    proposed_state = doAgentExchangeCert();
		    if (tryStateTransition(old_state, proposed_state)) {
			continue;
		    }
		    return;

		case INSTALLED:
		    // brief sleep
		    if (doSleep(1000, old_state) == false) {
			return;
		    }

		    // query the agent status
		    proposed_state = doAgentStatusQuery();
		    if (tryStateTransition(old_state, proposed_state)) {
			continue;
		    }
		    return;

		case PENDINGSTART:
		    // start the agent without waiting
		    proposed_state = doAgentStart();
		    if (tryStateTransition(old_state, proposed_state)) {
			continue;
		    }
		    return;

		case UP:
		case PENDINGUP:
		    long freqsec = 0;
		    long lastmsg = 0;
		    synchronized (this) {
			freqsec = getFrequency();
			lastmsg = getMtime();
		    }
		    long curtime = System.currentTimeMillis();
		    if (freqsec == 0) {
			// turned it off
			return;
		    }
		    long factor = properties.getPropertyInt("agent.timeout.factor");
		    // Example: factor 3, interval 60 s, last message 200 s ago gives 180 - 200 = -20 left,
		    // so the host times out.
		    long deltasec = (curtime - lastmsg) / 1000;
		    long leftsec = (factor * freqsec) - deltasec;

		    // if we haven't timed out, we're done
		    if (leftsec > 0) {
			logger.info("engine " + host_name + " delta=" + deltasec + " factor=" + factor + " left=" + leftsec);
			return;
		    }

		    // time has expired; time out
		    proposed_state = HostState.TIMEDOUT;
		    if (tryStateTransition(old_state, proposed_state)) {
			// report the timeout only when leaving UP
			if (old_state == HostState.UP) {
			    Event.create(EventType.Type.AGENT_TIMEOUT, this);
			}
			logger.warning("engine " + host_name + " timed out with leftSec = " + leftsec + ", freqSec = " + freqsec);
			continue;
		    }
		    return;

		case TIMEDOUT:
		    // We are waiting for it to come back.
		    if (n > 2) {
			return;
		    }

		    if (doSleep(5000, old_state) == false) {
			return;
		    }

		    proposed_state = doAgentStatusQuery();
		    // A still-unreachable host stays TIMEDOUT rather than moving to NOCONNECT.
		    if (proposed_state == HostState.NOCONNECT) {
			return;
		    }
		    if (tryStateTransition(old_state, proposed_state)) {
			continue;
		    }
		    return;

		case NOCONNECT:
		    // skip retry if we don't want a lather of discoveries
		    if (n > 1) {
			return;
		    }

		    // query again if enabled
		    if (properties.isOn("core.RetryDiscovery") == false) {
			return;
		    }

		    // brief sleep
		    if (doSleep(1000, old_state) == false) {
			return;
		    }

		    // retry look for the agent
		    proposed_state = doAgentStatusQuery();
		    if (tryStateTransition(old_state, proposed_state)) {
			continue;
		    }
		    return;

		case NOTINSTALLED:
		case NOTOURAGENT:
		case OFF:
		    return;

		default:
		    assert false : "unknown HostState state " + hostState;
		    return;
		}
	    }
	} finally {
	    logger.info("engine " + host_name + " exit state=" + getHostState());
	}
    }

    //------------------------------------------------------------------
    // stat method for debugging
    //------------------------------------------------------------------
    public void stat()
    {
	String s = "";
	s += " hst=" + hostState;
	s += " aso=" + agentSource;
	s += " ach=" + agent.getChannelType();
	synchronized (processesOld) {
	    s += " prO=" + processesOld.size();
	    s += " prS=" + processesSame.size();
	    s += " prN=" + processesNew.size();
	}
	s += " paO=" + packagesOld.size();
	s += " paS=" + packagesSame.size();
	s += " paN=" + packagesNew.size();
	s += " apI=" + iApps.size();
	s += " apR=" + rApps.size();
	s += " de=" + debrisApp.getProcessCount();
	s += " sy=" + systemApp.getProcessCount();
	logger.info(getName() + s);
    }

    //------------------------------------------------------------------
    // match the process to a running application, template or package;
    // unmatched processes become debris
    //------------------------------------------------------------------
    public void matchProcess(Process proc, Template[] templates) 
    {
	DataInterfaceThick data = Data.getData();

	if (logger.isLoggable(Level.FINE)) {
	    logger.fine("match: host: match " + proc.getFingerprint());
	}

	// If matched by agent, then the rAppUkey was initialized in the process object
	// and we will already have the correct association.
	if (proc.wasMatchedByAgent()) {
	    Ukey rAppKey = proc.getRAppKey();
	    // this should NEVER be null since we just received it.
	    assert rAppKey != null  : "logic error. " + proc.getFingerprint() + " has matchedByAgent but contains null rAppKey.";

	    RunningApplication rApp = data.getRunningApplication(rAppKey);
	    // the rApp should already exist before the process gets to the host.
	    assert rApp != null : "Unable to find Running Application for process " + proc.getFingerprint() + " in Data. Server is out of sync with agent " + getName();

	    proc.associateApp(rApp);
	    rApp.associateProcess(proc);
	    return;
	}

	// check to see if the process is a system process
	if (proc.isSystem()) {
	    if (logger.isLoggable(Level.FINE)) {
		logger.fine("match: host: sysproc " + proc.getFingerprint());
	    }
	    proc.associateApp(systemApp);
	    systemApp.associateProcess(proc);
	    return;
	}

	// check to see which rapps match.
	Hashtable<Matchable,Matchable> seen = new Hashtable<Matchable,Matchable>();
	Vector<Candidate> candidates = new Vector<Candidate>();

	{
	    // check for matches of the process against any of the known
	    // running applications. Their matchables are recorded as seen
	    // so they are not evaluated again below.
	    //
	    // This is performance critical. The inner loop binding calculation
	    // is called *many* times.
	    Iterator iter = rApps.keySet().iterator();
	    while (iter.hasNext()) {
		Ukey rAppKey = (Ukey)iter.next();
		RunningApplication rApp = data.getRunningApplication(rAppKey);
		long binding = rApp.calcBinding(proc);
		if (binding > 0) {
		    // winner!
		    candidates.add(new Candidate(proc, rApp, binding));
		    seen.put(rApp.getMatchable(), rApp.getMatchable());
		    if (logger.isLoggable(Level.FINE)) {
			logger.fine("match: host: candidate rApp=" +
				    rApp.getFingerprint());
		    }
		}
	    }
	}

	for (int i = 0 ; i < templates.length ; i++) {
	    // if this template is already seen, don't reevaluate.
	    if (!seen.containsKey(templates[i])) {
		long binding = templates[i].calcBinding(proc);
		if (binding > 0) {
		    candidates.add(new Candidate(proc, templates[i], binding));
		    if (logger.isLoggable(Level.FINE)) {
			logger.fine("match: host: candidate templ=" +
				    templates[i].getName());
		    }
		}
	    }
	}
	for (int i = 0 ; i < packagesOld.size() ; i++) {
	    Package pkg = packagesOld.get(i);
	    if (pkg.isMatchable() && !seen.containsKey(pkg)) {
		long binding = pkg.calcBinding(proc);
		if (binding > 0) {
		    candidates.add(new Candidate(proc, pkg, binding));
		    if (logger.isLoggable(Level.FINE)) {
			logger.fine("match: host: candidate old pkg=" +
				    pkg.getName());
		    }
		}
	    }
	}
	for (int i = 0 ; i < packagesSame.size() ; i++) {
	    Package pkg = packagesSame.get(i);
	    if (pkg.isMatchable() && !seen.containsKey(pkg)) {
		long binding = pkg.calcBinding(proc);
		if (binding > 0) {
		    candidates.add(new Candidate(proc, pkg, binding));
		    if (logger.isLoggable(Level.FINE)) {
			logger.fine("match: host: candidate same pkg=" +
				    pkg.getName());
		    }
		}
	    }
	}
	for (int i = 0 ; i < packagesNew.size() ; i++) {
	    Package pkg = packagesNew.get(i);
	    if (pkg.isMatchable() && !seen.containsKey(pkg)) {
		long binding = pkg.calcBinding(proc);
		if (binding > 0) {
		    candidates.add(new Candidate(proc, pkg, binding));
		    if (logger.isLoggable(Level.FINE)) {
			logger.fine("match: host: candidate new pkg=" +
				    pkg.getName());
		    }
		}
	    }
	}

	// how many candidates?
	if (logger.isLoggable(Level.FINE)) {
	    logger.fine("match: host: candidates: " + candidates.size());
	}

	// what to do?
	if (candidates.size() == 0) {
	    // debris
	    if (logger.isLoggable(Level.FINE)) {
		logger.fine("match: host: debris " + proc.getFingerprint());
	    }
	    proc.associateApp(debrisApp);
	    debrisApp.associateProcess(proc);
	} else {
	    // Sort largest binding first; the largest binding is taken
	    // as the best match.
	    if (candidates.size() > 1) {
		// Highest binding wins; ties keep insertion order since Collections.sort is stable, so
		// running applications beat templates, which beat packages.
		Collections.sort(candidates, candidateComparator);
	    }

	    // take first of sorted list
	    Candidate cand = candidates.get(0);
	    Process candProc = cand.process;
	    Matchable candMatch = cand.matchable;
	    if (logger.isLoggable(Level.FINE)) {
		logger.fine("match: host: matches " +
			    candProc.getFingerprint() +
			    " to " + cand.getFingerprint());
	    }

	    // emit warning comparing winner against top contenders
	    for (int i = 1 ; i < candidates.size() && candidates.get(i).binding >= cand.binding ; i++) {
		logger.warning("match: host: tie " + (candidates.get(i)).getFingerprint() + " with " + cand.getFingerprint());
	    }

	    // what are we seeing?
	    if (candMatch instanceof RunningApplication) {
		RunningApplication rApp = (RunningApplication)candMatch;

		// do association
		proc.associateApp(rApp);
		rApp.associateProcess(proc);

	    } else if (candMatch instanceof Template ||
		       candMatch instanceof Package) {
		// a template or package started the process
		AbstractApplication aApp = data.findaddAbstractApplication(candMatch);

		// A template or package winner creates a new running application started at the process's
		// start time and registers it on this host.
		RunningApplication rApp =
		    new RunningApplication(candMatch, this, candProc.getStartTime(), candProc);

		// complete the attachment
		candProc.associateApp(rApp);

		aApp.addRunningApplication(rApp);

		addRunningApplication(rApp);

		// rApp is added, force generation of new workload relationships
		Data.getData().completeWorkloadAssociations();
	    } else {
		assert false : "unknown candidate matchable " + candMatch;
	    }
	}
    }

    //------------------------------------------------------------------
    // check each running application of the host for stop,
    // and accumulate its statistics
    //------------------------------------------------------------------
    public void accumulateApps(long messageTime)
    {
	// check for stop on each process application set for the host.
	DataInterfaceThick data = Data.getData();
	if (logger.isLoggable(Level.INFO)) {
	    logger.info("accumulateapps");
	}
	Iterator iter = rApps.keySet().iterator();
	while (iter.hasNext()) {
	    Ukey key = (Ukey)iter.next();
	    RunningApplication rApp = data.getRunningApplication(key);
	    // A stopped application is removed from its abstract application but still accumulated
	    // once and left in rApps here.
	    boolean dead = rApp.checkStopped(messageTime);
	    if (dead) {
		// Figure out which Abstract Application will be the parent.
		// And tell the Abstract Application to get rid of the rApp.
		AbstractApplication aApp = data.findAbstractApplication(rApp.getMatchable());
		if( aApp != null ) {
			aApp.delRunningApplication(rApp);
		}
		else {
			assert false : "AbstractApplication is null!";
		}
	    }
	    rApp.accumulate();
	}

	// Debris and system counts are refreshed only here, after process matching.
	debrisCount = debrisApp.getProcessCount();
	systemCount = systemApp.getProcessCount();
    }

    public void accumulatePackages()
    {
	pendingCount = 0;
	completeCount = 0;
	synchronized (packagesSame) {
	    packageCount = packagesSame.size();

	    for (int i = 0 ; i < packagesSame.size() ; i++) {
		Package pkg = packagesSame.get(i);
		if (pkg.isPending()) {
		    pendingCount++;
		}
		if (pkg.isComplete()) {
		    completeCount++;
		}
	    }
	}
    }

    public int getPendingCount()
    {
	return pendingCount;
    }

    public int getCompleteCount()
    {
	return completeCount;
    }

    public int getPackageCount()
    {
	return packageCount;
    }

    public String getFingerprint()
    {
	String s = "{";
	s += getName();
	s += " hostState=" + hostState;
	s += " agentChannel=" + agent.getChannelType();
	s += " agentSource=" + agentSource;
	s += "}";
	return s;
    }

    //------------------------------------------------------------------
    //  Host yardstick - dead for the purposes of queries
    //------------------------------------------------------------------
    public boolean isDead()
    {
	// Every state but UP counts as dead, including PENDINGUP and TIMEDOUT.
	if (hostState == HostState.UP) {
	    return false;
	}
	return true;
    }

    //------------------------------------------------------------------
    //  Host projection: the running applications of this host that
    //  match the signature of the given application
    //------------------------------------------------------------------
    public RunningApplication[] getProjection(RunningApplication fromApp, int mapping)
    {
	Vector<RunningApplication> vector = new Vector<RunningApplication>();
	Iterator iter = rApps.keySet().iterator();
	while (iter.hasNext()) {
	    Ukey rAppKey = (Ukey)iter.next();
	    RunningApplication rApp = Data.getData().getRunningApplication(rAppKey);
	    if (rApp.matchesSignature(fromApp, mapping)) {
		if (!vector.contains(rApp)) {
		    vector.add(rApp);
		}
	    }
	}
	return RunningApplication.toArray(vector);
    }

    //------------------------------------------------------------------
    //  Host exported attributes - Polling intervals
    //------------------------------------------------------------------
    public int getProcmapInterval()
    {
	return procmapInterval;
    }

    public void setProcmapInterval(int interval)
    {
	procmapInterval = interval;
    }

    //------------------------------------------------------------------
    //  Host: agent accessors - get utility class for host to agent
    //------------------------------------------------------------------
    public Agent getAgent()
    {
	return agent;
    }

    public void setAgentChannel(String type)
    {
	agent.setAgentChannelType(type);
    }

    //------------------------------------------------------------------
    //  getWbemStatus
    //------------------------------------------------------------------
    public String getWBEMStatus()
    {
	return wbemState.getLabel();
    }

}
//======================================================================
