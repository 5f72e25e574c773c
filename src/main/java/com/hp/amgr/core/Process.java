/*
 * Holds what was observed about one process on one host (ids, owner, path, command line, ports and
 * resource figures) and answers regex and equality questions that rules ask about it. Fields are
 * filled through the add* setters, which intern strings; CPU figures are divided by the host's
 * processor count, looked up through Data. The identity key is built from the host key and pid and
 * cached on the first getUkey call. A process is tied to a running application only through
 * rAppKey, and unassociateApp also asks that application, found through Data, to drop this
 * process.
 */
package com.hp.amgr.core;

import com.hp.amgr.util.Ukey;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Represents a process.
    Process is always executed on a host, its instance thus has a <I>hostKey</I> member.
    It may also be associated with a RunningApplication (<I>rAppKey</I> member).
*/

public class Process extends Collected implements Remotable {
    private static final String UKEYPREFIX = "pr:";

  static Logger logger = Logger.getLogger("am.process");

    Long id;

    /**
     * Sentinels for values not yet reported: startTime sits at the latest possible time and every
     * numeric id at -1.
     */
    long startTime = Long.MAX_VALUE;
    int pid = -1;
    int ppid = -1;
    int uid = -1;
    int gid = -1;
    int sid = -1;
    String user = null;
    String group = null;
    String path = null;
    String basename = null;
    String cmdline = null;
    String cwd = null;
    String cterm =null;

    Set ports = null;

    boolean system = false;
    Ukey hostKey = null;
    Ukey rAppKey = null;
    /**
     * Once set, associateApp may replace an existing rAppKey without tripping its assertion.
     */
    boolean matchedByAgent = false;

    Resources resources = null;

    Process parent = null;
    Vector children = null;

    public String getFingerprint() {
	return "{pid=" + pid + " path=" + path + "}";
    }

    /**
     * Compares keys with equals, unlike sameHost(Process), which compares references; a null
     * hostKey, as the protected constructor leaves it, throws NullPointerException here.
     */
    public boolean sameHost(Ukey key) {
	return hostKey.equals(key);
    }
    
    /**
     * With assertions on, a second association fails unless the agent matched the process first;
     * with assertions off the key is simply overwritten.
     */
    public void associateApp(RunningApplication a) {
	if ((!matchedByAgent) && (rAppKey != null))
	    assert false : "process already associated with an application";
	rAppKey = a.getUkey();
    }

    public void associateAppUkey(String runAppKey) {
	assert rAppKey == null : "process already associated with an application";
	// The wildcard "*" leaves the process unassociated rather than building a key from it.
	if (!runAppKey.equals("*"))
	    rAppKey = Ukey.make(runAppKey);
    }

    public void unassociateApp() {
	assert rAppKey != null : "process not associated with an application";
	// The application is looked up before rAppKey is cleared, since the lookup needs the key; if
	// Data no longer has it, only the key is cleared.
	RunningApplication rApp = Data.getData().getRunningApplication(rAppKey);
	if (rApp != null)
	    rApp.unassociateProcess(this);
	rAppKey = null;
    }
    
    public void setMatchedByAgent() {
	matchedByAgent = true;
    }

    public boolean wasMatchedByAgent() {
	return matchedByAgent;
    }
    
    public boolean sameApplication(String rAppUkey) {
	if (rAppKey == null) return false;
	return rAppKey.matches(rAppUkey);
    }

    public Ukey getRAppKey() {
	return rAppKey;
    }

    public long getStartTime() {
	return startTime;
    }

    public void setStartTime(long l) {
	startTime = l;
    }

    private void setId(Long i) { id = i; }

    private Long getId() { return id; }

    /**
     * Returns whether the process's full path name matches the given pattern.
     * @param s regular expression
     */
    public boolean matchesPath(String s) {
	// A null or empty pattern, or an unknown path, gives false without compiling anything.
	if ((s == null) || (s.length() <= 0) || (path == null))
	    return false;
	    
	// The pattern is compiled on every call, and find matches anywhere in the path, so "sshd"
	// matches "/usr/sbin/sshd" unless anchored; an invalid regex throws PatternSyntaxException.
	Pattern p = Pattern.compile(s);
	Matcher m = p.matcher(path);
	boolean b = m.find();
	if (b) {
	    	if (logger.isLoggable(Level.FINER))
 	   		logger.finer("Process.matchesPath() process: " + this + " s: " + s);
	    return true;
	}
	return false;
    }

    /** same as matchesCmdline(String) */
    public boolean matchesArg(String s) {
	return matchesCmdline(s);
    }

    /**
     * Returns true if cmdline matches the given string (based on regex).
     * @param s regular expression
     */
    public boolean matchesCmdline(String s) {
	// Unlike matchesPath, s is not checked; an empty pattern matches any known command line
	// because find succeeds at position 0.
	if (cmdline != null) {
	    Pattern p = Pattern.compile(s);
	    Matcher m = p.matcher(cmdline);
	    if (m.find()) {
	    		if (logger.isLoggable(Level.FINER))
	    		    logger.finer("Process.matchesCmdline() process: " + this + " s: " + s);
		return true;
	    }
	}
	return false;
    }

    public boolean matchesUser(String s) {
	if (user != null)
	    return Pattern.compile(s).matcher(user).find();
	return false;
    }

    public boolean matchesGroup(String s) {
	if (group != null)
	    return Pattern.compile(s).matcher(group).find();
	return false;
    }

    /** Not implemented.
     */
    public boolean matchesEnv(String v, String p) {
	assert false : "Process.matchesEnv() not implemented";
	return false;
    }

    /**
     * Only this constructor creates Resources; the protected one leaves resources null, so the
     * resource add* setters need setResources to have run first.
     */
    public Process(int pid, Host host) {
	hostKey = host.getUkey();
	this.pid  = pid;
	resources = new Resources();
    }

    protected Process() {}

    public Ukey getHostKey() { return hostKey; }
    public int getPid() { return pid; }
    public boolean hasPid(int pid) { return this.pid == pid; }
    public int getPpid() { return ppid; }
    public int getUid() { return uid; }
    public int getGid() { return gid; }
    public int getSid() { return sid; }
    public int getSession() { return sid; }
    public boolean matchesSession(int i) { return sid==i; }

    public String getPath() { return path; }

    /**
     * Computed once and cached, so a later addPath does not change it; for "/bin/bash"
     * File.getName gives "bash".
     */
    private void begetBasename() {
	if ((basename == null) && (path != null)) {
	    File file = new File(path);
	    basename = file.getName();
	}
    }
    
    public String getPathBasename() {
	begetBasename();
	return basename;
    }

    /** "funny" names are basenames starting with "-" or ending with ":",
	e.g. -bash, -ksh, -zsh, sshd:, in.telnetd:
    */
    public boolean isPathBasenameFunny() {
	begetBasename();
	if (basename == null)
	    return false;
	if (basename.startsWith("-"))
	    return true;
	if (basename.endsWith(":"))
	    return true;
	return false;
    }

    /** getPathBasename() with a leading "-" or trailing ":" removed
     */
    public String getDefunniedPathBasename() {
	begetBasename();
	if (basename == null)
	    return null;
	// Only one mark is stripped, checking the leading "-" first: "-foo:" yields "foo:".
	if (basename.startsWith("-"))
	    return basename.substring(1);
	if (basename.endsWith(":"))
	    return basename.substring(0,basename.length()-1);
	return basename;
    }

    public String getCwd() { 
	if (cwd != null)
	    return cwd;
	// Unset string fields read back as the wildcard "*" rather than null.
	return "*";
    }

    public String getUser() { 
	if (user != null)
	    return user;
	return "*";
    }

    public String getGroup() { 
	if (group != null)
	    return group;
	return "*";
    }

    /** exec (path) */
    public String getExec() { 
	if (path != null)
	    return path;
	return "*";
    }

    public String getCmdline() {
	if (cmdline != null)
	    return cmdline;
	return "*";
    }

    public String getCterm() { 
	if (cterm != null)
	    return cterm;
	return "*";
    }

    public String getLpath() {
	return "";
    }
    public String getCpath() {
	return "";
    }

    public void addPid(int pid) { this.pid = pid; }
    public void addPpid(int ppid) { this.ppid = ppid; }
    public void addUid(int uid) { this.uid = uid; }
    public void addGid(int gid) { this.gid = gid; }
    public void addSid(int sid) { this.sid = sid; }
    
    /**
     * Interning lets these strings be compared by reference; a null argument throws
     * NullPointerException.
     */
    public void addUser(String user) { this.user = user.intern(); }
    public void addGroup(String group) { this.group  = group.intern(); }
    public void addPath(String path) { this.path = path.intern(); 
				       assert (!this.path.endsWith(" ")) : getFingerprint() + " path ends with space";
    }
    public void addCmdline(String cmdline) { this.cmdline = cmdline.intern(); }
    public void addCwd(String cwd) { this.cwd = cwd.intern();}
    public void addCterm(String cterm) { this.cterm= cterm.intern(); }

    public void setPorts(Set ports) { this.ports = ports; }

    private double normalize(double preNorm) {
	// Falls back to one CPU if reading the host's processor count throws NumberFormatException, so
	// the raw value is kept; 150.0 on a 4-processor host becomes 37.5.
	int numCpus = 1;
	try {
	    Host host = Data.getData().getHost(hostKey);
		numCpus = host.getProcessors();
	} catch (NumberFormatException e) {
	}
	double normalizedCpu = preNorm/numCpus;
	return normalizedCpu;
    }
    
    public void addCpu(double cpu)	{ resources.setCpu(normalize(cpu)); }
    public void addUserCpu(double cpu)	{ resources.setUserCpu(normalize(cpu)); }
    public void addSysCpu(double cpu)	{ resources.setSysCpu(normalize(cpu)); }
    /**
     * Nice CPU is stored as given, without the per-processor division the other CPU figures get.
     */
    public void addNiceCpu(double cpu)	{ resources.setNiceCpu(cpu); }

    public void addRssData(long rssData)	{ resources.setRssData(rssData); }
    public void addRssText(long rssText)	{ resources.setRssText(rssText); }
    public void addRssStack(long rssStack)	{ resources.setRssStack(rssStack); }
    public void addRssPrivate(long rssPrivate)	{ resources.setRssPrivate(rssPrivate); }
    public void addRssOther(long rssOther)	{ resources.setRssOther(rssOther); }

    public void addVssData(long vssData)	{ resources.setVssData(vssData); }
    public void addVssText(long vssText)	{ resources.setVssText(vssText); }
    public void addVssStack(long vssStack)	{ resources.setVssStack(vssStack); }
    public void addVssMmap(long vssMmap)	{ resources.setVssMmap(vssMmap); }

    public Resources getResources() {
	return resources;
    }

    private void setResources(Resources res) {
	resources = res;
    }

    public String toString() { 
	String s = super.toString()
	    +" pid="+pid
	    +" ppid="+ppid 
	    +" uid="+uid 
	    +" gid="+gid 
	    +" sid="+sid 
	    +" user="+user 
	    +" path="+path 
	    +" cwd="+cwd
	    +" cmdline="+cmdline
	    +" ports=";
	if (ports != null)
	    s += ports;
	return s;
    }

    public String[] getPorts() {
	if (ports == null)
	    return new String[0];
	// Every element of ports must be a String, or toArray throws ArrayStoreException.
	return (String[])ports.toArray(new String[0]);
    }
    
    public void dump() {
	System.out.println("pid "+toString());
    }
    
    
    public boolean sameHost(Process process) {
	// Reference comparison: true when both keys are the same object, including when both are null.
	if (hostKey == process.hostKey) return true;
	return false;
    }
    
    public boolean sameUser(Process process) {
	// A process with no known user matches no one, not even another process with no user.
	if (user == null) return false;
	if (process.user == null) return false;
	if (user.equals(process.user)) return true;
	return false;
    }
    
    static public void makeTree(Vector v) {
	// Only logs the count; no parent or children links are set.
	logger.fine("maketree of "+v.size());
    }
    
    static Process[] toArray(List v) {
	// Locking the list keeps size and get consistent only if writers lock the same list.
	synchronized(v) {
	    Process[] a = new Process[v.size()];
	    for (int i=0 ; i<v.size() ; i++) 
		a[i] = (Process)v.get(i);
	    return(a);
	}
    }
    
    static Process[] toArray(Map processMap) {
	synchronized(processMap) {
	    Process[] a = new Process[processMap.size()];
	    // The map is copied into a Hashtable under the lock, so element order is whatever that
	    // table yields, and a null key or value throws NullPointerException.
	    Hashtable h = new Hashtable(processMap);
	    Enumeration e = h.elements();
	    int i=0;
	    while (e.hasMoreElements()) {
		a[i++] = (Process)e.nextElement();
	    }
	    return(a);
	}
    }
    
    /** calling context is evaluation of rule for this particular process
	@param host Host where rule would match for processes
	@return false iff this process is not on that host
    */
    public boolean onHost (Host host) {
	assert host != null : "got null host in Process.onHost()";
	if (hostKey == null) return false;
	// Host keys are compared by reference, so an equal but distinct Ukey counts as a different
	// host.
	if (host.getUkey() != hostKey) return false;
	return true;
    }

    public Ukey getUkey() { 
	if (ukey == null) {
	    // The key joins the prefix, the host key's string form and the pid, so the same pid on two
	    // hosts gives two keys.
	    ukey = new Ukey(UKEYPREFIX + hostKey + ":" + pid);
	}
	return ukey; 
    }
    
    public boolean isUnix() { return true; }

    public boolean isSpecial()  {
	// isUnix always returns true here, so a parent pid of 0 always marks the process special; a
	// path of "*" does too.
	if (isUnix()) {
	    if (ppid == 0)
		return true;
	} 
	if (path != null)
	    if (path.equals("*")) 
		return true;
	return false;
    }

    /**
     * Only the key's prefix is checked, so any process key belongs, whichever host or pid it
     * names.
     */
    public boolean belongs(Ukey key) { return key.startsWith(UKEYPREFIX); }

    public void setSystem(boolean b) { system = b; }

    /** @return Whether process is likely belong to host OS
     */
    public boolean isSystem() { return system; }
}
