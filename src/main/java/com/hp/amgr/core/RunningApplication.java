package com.hp.amgr.core;

import com.hp.amgr.util.Ukey;

import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An application instance running on a host: the processes a template or package matched there.
 * The per-host "debris" and "system" applications are internal ones, with no matchable.
 */
public class RunningApplication extends LocatedApplication implements Matchable, Remotable {
  static Logger logger = Logger.getLogger("am.rapp");

  private static final String UKEYPREFIX = "ra:";

  boolean internal = false;
  boolean dead = false;
  long stopTime = 0;
  String user = null;
  int session = -1;
  String parmedValues = null;
  Hashtable<Ukey,Process> processes = new Hashtable<Ukey,Process>();
  Resources resources = new Resources();
  RealInterval dataset = new RealInterval();

  /**
   * Order follows the vector.
   */
  public static RunningApplication[] toArray(Vector<RunningApplication> v) {
    // Vector methods lock the vector itself, so holding that lock keeps size and the gets
    // consistent while other threads add or remove.
    synchronized (v) {
      RunningApplication[] a = new RunningApplication[v.size()];
      for (int i = 0; i < v.size(); i++)
        a[i] = v.get(i);
      return a;
    }
  }

  /**
   * Internal application of a host, such as "debris" or "system": no matchable and no events.
   * The host need not be in Data yet.
   */
  public RunningApplication(String name, Host host, long ctime) {
    super(name, host.getUkey(), ctime);
    // Set before registering, because the key is built on the first getUkey call and depends on
    // this flag.
    internal = true;
    Data.getData().addRunningApplication(this);
    Data.getData().addEventable(this);
  }

  /**
   * Application started by process p, which it records; raises APPLICATION_START. A template
   * application is named by its rules after the process and keeps the values its patterns
   * capture.
   */
  public RunningApplication(Matchable m, Host host, long startTime, Process p) {
    super(m, host.getUkey(), startTime);
    MatchableRules rules = m.getRules();
    if (rules instanceof TemplateRules) {
      TemplateRules templateRules = (TemplateRules) rules;
      // The name is set before registering, because getUkey caches a key that includes the name.
      // Registering first could fix a key without the instance name.
      setName(templateRules.getApplicationName(p));
      if (templateRules.getPatterns() != null)
        parmedValues = templateRules.getPatterns().getParmedValues(p);
    } else {
      setName(m.getName());
    }
    user = p.getUser();
    session = p.getSession();
    processes.put(p.getUkey(), p);
    Data.getData().addRunningApplication(this);
    Data.getData().addEventable(this);
    // Raised only after the application is in Data.
    Event.create(EventType.Type.APPLICATION_START, this, host);
    logger.info("application " + getName() + " started on " + host.getName());
  }

  /**
   * Built from the matchable's key, the host and the instance name, so the same instance gets
   * the same key again, also after a restart of the server.
   */
  public Ukey getUkey() {
    // Cached on first use, so a later setName does not change the key. Example: internal "debris"
    // on host key "h7" gives "ra:debris:h7".
    if (ukey == null) {
      if (internal)
        ukey = new Ukey(UKEYPREFIX + getName() + ":" + hostKey);
      else
        ukey = new Ukey(UKEYPREFIX + matchable.getUkey() + ":" + hostKey + ":" + getName());
    }
    return ukey;
  }

  public boolean belongs(Ukey key) {
    // Only the prefix is tested, not whether such an application exists.
    return key.startsWith(UKEYPREFIX);
  }

  public boolean equals(Object o) {
    if (!(o instanceof RunningApplication))
      return false;
    // Equality goes by key. A dead instance and a later live one with the same matchable, host and
    // name are therefore equal.
    return getUkey().equals(((RunningApplication) o).getUkey());
  }

  public int hashCode() {
    return getUkey().hashCode();
  }

  public void associateProcess(Process p) {
    processes.put(p.getUkey(), p);
  }

  public void unassociateProcess(Process p) {
    processes.remove(p.getUkey());
  }

  public int getProcessCount() {
    return processes.size();
  }

  public Ukey[] getProcessKeys() {
    return Ukey.toArray(processes);
  }

  public Process getProcess(Ukey ukey) {
    return processes.get(ukey);
  }

  public boolean hasProcess(int pid) {
    // Hashtable iterators are fail-fast. Holding the table's own lock keeps a concurrent put or
    // remove from breaking the iteration.
    synchronized (processes) {
      for (Process p : processes.values())
        if (p.hasPid(pid))
          return true;
    }
    return false;
  }

  /**
   * Compares with the user of the process that started the application.
   */
  public boolean matchesUser(String u) {
    return user == null ? u == null : user.equals(u);
  }

  /**
   * Compares with the session of the process that started the application.
   */
  public boolean matchesSession(int i) {
    return session == i;
  }

  /**
   * Compares with the values the template's patterns captured from the starting process.
   */
  public boolean matchParmedValues(String s) {
    return parmedValues == null ? s == null : parmedValues.equals(s);
  }

  /**
   * 0 for internal and dead applications, so that a process of a stopped application starts a
   * new one with the same key.
   */
  public long calcBinding(Process proc) {
    if (internal || dead)
      return 0;
    MatchableRules rules = matchable.getRules();
    if (rules instanceof TemplateRules)
      return ((TemplateRules) rules).calcBinding(proc, this);
    return matchable.calcBinding(proc);
  }

  /**
   * A live application left with no process turns dead and raises APPLICATION_STOP.
   * @return true only when the application stopped now
   */
  public boolean checkStopped(long messageTime) {
    // The transition happens once: nothing here clears dead again.
    if (internal || dead || processes.size() > 0)
      return false;
    dead = true;
    stopTime = messageTime;
    Event.create(EventType.Type.APPLICATION_STOP, this, Data.getData().getHost(hostKey));
    logger.info("application " + getName() + " stopped on " + getHostName());
    return true;
  }

  public boolean isDead() {
    return dead;
  }

  public boolean isInternal() {
    return internal;
  }

  /**
   * @return the template or package, null for internal applications
   */
  public Matchable getRealMatchable() {
    return internal ? null : matchable;
  }

  /**
   * Adds a sample of this message's resources of the application's processes to the dataset.
   */
  public void accumulate() {
    // Cleared first so that the sample holds only the current processes.
    resources.clear();
    int n = 0;
    synchronized (processes) {
      for (Process p : processes.values()) {
        resources.accumulateResources(p);
        n++;
      }
    }
    // Stamped with the wall clock at the time of the call, not with the message time.
    dataset.addTime(System.currentTimeMillis());
    dataset.addMeasurement(Metric.Type.Processes, n);
    // CPU is stored as a whole percent, e.g. 12.6 becomes 13.
    dataset.addMeasurement(Metric.Type.CpuPct, Math.round(resources.getCpu()));
    dataset.addMeasurement(Metric.Type.Pmem, resources.getPmem());
    dataset.addMeasurement(Metric.Type.Vmem, resources.getVmem());
    if (logger.isLoggable(Level.FINE))
      logger.fine("accumulate " + getFingerprint() + " " + resources);
  }

  public RealInterval getDataset() {
    return dataset;
  }

  /**
   * Same matchable under MatchableUtil.matches with the mapping bits and the same instance name;
   * the hosts are not compared.
   */
  public boolean matchesSignature(RunningApplication from, int mapping) {
    // Internal applications never match, in either direction.
    if (internal || from.internal)
      return false;
    if (!MatchableUtil.matches(matchable, from.matchable, mapping))
      return false;
    return getName().equals(from.getName());
  }

  public String getFingerprint() {
    return "{rapp name=" + getName() + " host=" + hostKey + " processes=" + processes.size()
        + " dead=" + dead + " internal=" + internal + "}";
  }

  public boolean isPidSensitive() {
    // False when there is no matchable. The same holds for the following sensitivity checks.
    return matchable != null && matchable.isPidSensitive();
  }

  public boolean isUserSensitive() {
    return matchable != null && matchable.isUserSensitive();
  }

  public boolean isSessionSensitive() {
    return matchable != null && matchable.isSessionSensitive();
  }

  public boolean isProjectable() {
    return matchable != null && matchable.isProjectable();
  }

  public boolean matches(Matchable m, int tags) {
    return matchable != null && matchable.matches(m, tags);
  }

  public MatchableRules getRules() {
    return matchable == null ? null : matchable.getRules();
  }

  public String toString() {
    return "runapp " + super.toString() + " host=" + hostKey + " processes=" + processes.size()
        + " dead=" + dead + " stopTime=" + stopTime;
  }

  public void dump() {
    System.out.println(toString());
  }
}
