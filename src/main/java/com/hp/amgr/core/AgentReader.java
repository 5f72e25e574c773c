/*
 * Parses one line-oriented agent report from an input stream into the shared data model, and then
 * hands the host to the subclass's reply. Each line is split into tokens, and its first token is a
 * key that decides how the rest of the line is read. A HEAD line must come first, because it finds
 * or creates the Host that later lines write to. START and END lines bracket process and package
 * sections, tracked by a Scope value, and keys such as PATH or FILE are accepted only inside the
 * matching section. Reading stops at EOD or at end of stream; the read is then recorded on the
 * host, package details are requested and reply is called.
 */
package com.hp.amgr.core;

import com.hp.amgr.Constants;
import com.hp.amgr.io.RuffianInput;
import com.hp.amgr.util.OsVersionUtil;
import com.hp.amgr.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.net.ssl.SSLException;

/**
 * Provides reading of agent data, shared code used to process agent requests from the
 * receive thread. This is a shared class that does not allocate and thread but provides
 * low level reading functions shared from requests that come in on a port and are
 * picked up by the many worker threads of the receive thread.
 */

public abstract class AgentReader extends Worker
{
    //================================================================
    // data
    //================================================================

    /** state for reporting errors */
    String
        hostname = null;

    /** state for reporting errors */
    int
        lineno = 0;

    /** state for reporting errors */
    String
        line = null;

    //================================================================
    // constants
    //================================================================

    int
        agentVersionMin = 0,
        agentVersionMax = 0;

    /**
     * Names the open section; it is none between an END and the next START, so sections cannot
     * nest.
     */
    private static enum Scope
        { none, process, packageSummary, packageDetail };

    //================================================================
    // code - messages
    //================================================================

    /** generic warnings with line identification */

    private void warn(String str)
    {
        // Only logs, tagged with the current host, line number and line text; parsing continues
        // with the next line.
        logger.warning(str + " (" + hostname + "," + lineno + ") " + line);
    }

    /** generic error with line identification (resets message) */

    private void err(String str) throws AmExceptionBadMessage
    {
        // Unlike warn, this aborts the whole message: the thrown exception passes through the
        // per-line catch, which terminates the host's message, and is rethrown to the caller.
        logger.severe(str + " (" + hostname + "," + lineno + ") " + line);

        AmExceptionBadMessage e =
            new AmExceptionBadMessage(str + " (" + hostname + "," + lineno + ") " + line);

        throw e;
    }

    //================================================================
    // code - AgentReader
    //================================================================

    public AgentReader(String name)
    {
        super(name);

        // A constant that is not numeric leaves its bound at 0; a max of 0 then rejects every
        // agent version above 0 at HEAD. If the constants were 2 and 4, versions 2, 3 and 4 would
        // pass.
        try { agentVersionMin = Integer.parseInt(Constants.AMMINPROTOVERSION); }
        catch (NumberFormatException ex) { agentVersionMin = 0; logger.severe("bad min protocol version:" + Constants.AMMINPROTOVERSION); }

        try { agentVersionMax = Integer.parseInt(Constants.AMPROTOVERSION); }
        catch (NumberFormatException ex) { agentVersionMax = 0; logger.severe("bad max protocol version:" + Constants.AMPROTOVERSION); }
    }

    /**
     * polymorphic reply
     **/
    public abstract void reply(Host host, Package [] packages_requested);

    /**
     * read and process message
     **/
    protected void read(InputStream is, OutputStream os)
        throws AmException, SSLException, IOException
    {
        // With no sender name the HEAD name check is skipped and version errors read "from null";
        // with no debug writer, lines are not echoed.
        read(is, os, null, null);
    }

    /**
     * read and process message with debug
     **/
    protected void read(InputStream is, OutputStream os, PrintWriter debugout, String sender_name)
        throws AmException, SSLException, IOException
    {
        // One data model is used for every lookup in this message: platforms, hosts, packages,
        // workloads and package requests.
        DataInterfaceThick data = Data.getData();

        // Used as the host's mtime and as the start of the elapsed time in the info log; it is
        // reset after parsing.
        long start_time = System.currentTimeMillis();

        BufferedReader br = null;
        // The catches at the end rethrow SSL, bad-message and IO errors to the caller, but any
        // other exception is only logged, so the caller does not see it.
        try
        {
            // InputStreamReader is built without a charset, so the platform default charset
            // decodes the stream.
            br = new BufferedReader(new InputStreamReader(is));

            // The reader object persists across messages, so the line count must restart here;
            // hostname and line are only overwritten as new data arrives.
            lineno = 0;

            // These counts feed only the info log after the loop.
            int
                nprocs = 0,
                npacks = 0,
                npacksums = 0;

            // Stays null until HEAD; a key that uses host before HEAD fails with a
            // NullPointerException, which ends the message.
            Host host = null;
            Package pkg_global = null;
            Process process = null;
            Scope scope = Scope.none;

            // Decides which optional tokens START PROCESS reads: above 2 a system flag, and above
            // 3 an extra token before the pid.
            int agent_version = 0;
            long all_mtime = 0;

            String all_ip = null;
            String all_os = null;
            String all_osver = null;
            String all_osarch = null;
            String all_model = null;
            int all_nprocessors = 0;
            long all_physmem = 0;

            String all_agentchannel = null;
            Platform all_platform = null;

            long seqnoI = 0;

            // bytecount adds each line's character count, without line terminators, and is passed
            // to host.addRead.
            int procescount = 0;
            int bytecount = 0;

            // The line is kept in a field so that warn, err and the catch below can quote it.
            while((line = br.readLine()) != null)
            {
                lineno++;
                bytecount += line.length();

                if (logger.isLoggable(Level.FINE))
                { logger.fine("line=" + line); }

                if (debugout != null)
                { debugout.println(line); }

                // Any failure on a line closes the host's open message before the exception leaves
                // the loop.
                try
                {
                // Each read call consumes the next token in order, so the sequence of reads below
                // must match the field order of each key's line.
                RuffianInput ruff = new RuffianInput(line);

                String key = ruff.readString();
                if (key.equals("HEAD"))
                {
                    String agent_version_str = ruff.readString();

                    // A version that is not numeric is rejected before any host state is touched.
                    try { agent_version = Integer.parseInt(agent_version_str); }
                    catch (NumberFormatException ex)
                    {
                        agent_version = 0;
                        AmExceptionBadMessage e = new AmExceptionBadMessage("bad protocol version format "+agent_version_str+" from "+sender_name);
                        throw e;
                    }

                    // Both bounds are inclusive.
                    if (agent_version < agentVersionMin || agent_version > agentVersionMax)
                    {
                        AmExceptionBadMessage e = new AmExceptionBadMessage("bad protocol version "+agent_version+" from "+sender_name+" (expecting "+agentVersionMin+"-"+agentVersionMax+")");
                        throw e;
                    }

                    // Kept until the end, where it is scaled by 1000 and passed to messageEnd.
                    all_mtime = ruff.readLong();

                    seqnoI = ruff.readLong(0);

                    // Stored in the field so that later warnings and package titles, descriptions
                    // and parents are attributed to this host.
                    hostname = ruff.readString();

                    // A mismatch with the connection's name only warns; the name inside the
                    // message is the one used.
                    if (sender_name != null && !hostname.equals(sender_name))
                    {
                        logger.warning("inner ("+hostname+") and outer ("+sender_name+") sender names not the same");
                    }

                    all_ip = ruff.readString();
                    all_os = ruff.readString();
                    all_osarch = ruff.readString();
                    // The raw OS version is passed through OsVersionUtil before it is used in the
                    // platform lookup.
                    all_osver  = OsVersionUtil.getOsVersion(ruff.readString());
                    all_model = ruff.readString();
                    all_nprocessors = ruff.readInt(-1);
                    all_physmem = ruff.readLong(-1);

                    // new field is redundant with platform name
                    all_agentchannel = ruff.readString();

                    // This platform is also used later to find or add packages from START PACKAGE
                    // lines.
                    all_platform = data.findaddPlatform(all_os, all_osver, all_osarch);

                    host = data.findaddHost(hostname, all_ip, all_platform, Host.AgentSource.AGENT);

                    // A host that is not connected when its report arrives raises an AGENT_TIMEIN
                    // event before its message is opened.
                    if (!host.isConnected())
                    {
                        Event.create(EventType.Type.AGENT_TIMEIN, host);
                    }

                    // The host's mtime is the server's receive time, not a time taken from the
                    // agent.
                    host.setMtime(start_time);
                    // Opens the host's message; it is closed by messageEnd on success or by
                    // messageTerminate in the catch below.
                    host.messageStart();

                    host.setPlatform(all_platform);
                    host.setModel(all_model);
                    host.setNprocessors(all_nprocessors);
                    host.setPhysMem(all_physmem);

                    host.setAgentChannel(all_agentchannel);
                }
                else if (key.equals("PROCFREQS"))
                {
                    int n = ruff.readInt();
                    // The frequency list is replaced, not merged: it is cleared, then n strings
                    // are read and added.
                    host.clearFreq();
                    for (int i = 0; i < n; i++)
                    { host.addFreq(ruff.readString()); }
                }
                // host dynamic attributes
                else if (key.equals("HOSTDYN"))
                {
                    // HOSTDYN sets host-wide CPU percentages, memory totals and paging and
                    // system-call rates in this fixed token order.
                    host.setCpuPct(ruff.readDouble(0));
                    host.setCpuUserPct(ruff.readDouble(0));
                    host.setCpuSysPct(ruff.readDouble(0));
                    host.setCpuNicePct(ruff.readDouble(0));
                    host.setTotalVirtMem(ruff.readLong(-1));
                    host.setTotalRealMem(ruff.readLong(-1));
                    host.setActiveVirtMem(ruff.readLong(-1));
                    host.setActiveRealMem(ruff.readLong(-1));
                    host.setRatePageIn(ruff.readLong(-1));
                    host.setRatePageOut(ruff.readLong(-1));
                    host.setRatePgSwapIn(ruff.readLong(-1));
                    host.setRatePgSwapOut(ruff.readLong(-1));
                    host.setRateSysCalls(ruff.readLong(-1));
                }
                else if (key.equals("PROCESSCOUNT"))
                {
                    procescount = ruff.readInt(0);
                }

                else if (key.equals("START"))
                {
                    // A START while another section is still open is a bad message, since sections
                    // cannot nest.
                    if (scope != Scope.none)
                    { err("START in scope"); }

                    String loc = ruff.readString();
                    if (loc.equals("PROCESS"))
                    {
                        scope = Scope.process;

                        // The start time token is scaled by 1000 before it is stored.
                        long st = ruff.readLong(0)*1000;

                        String rAppUkey;
                        // For versions above 3 the extra token is consumed so the pid and the
                        // fields after it stay aligned.
                        if (agent_version > 3)
                        { rAppUkey = ruff.readString(); rAppUkey = "*"; }
                        else
                        { rAppUkey = "*"; } // default, global scope

                        // The next token is the pid; the process is registered on the host under
                        // the key chosen above.
                        process = host.addProcess(ruff.readInt(-1), rAppUkey);

                        process.setStartTime(st);

                        process.addPpid(ruff.readInt(-1));
                        process.addUid(ruff.readInt(-1));
                        process.addUser(ruff.readString());
                        process.addGid(ruff.readInt(-1));
                        process.addGroup(ruff.readString());
                        process.addSid(ruff.readInt(-1));
                        // The controlling terminal is read as an int and stored as its decimal
                        // string.
                        process.addCterm(Integer.toString(ruff.readInt()));

                        // From version 3 on, a system flag follows: SYS marks a system process,
                        // "*" leaves it unset, and any other value aborts the message.
                        if (agent_version > 2)
                        {
                            String sys = ruff.readString();

                            if (sys.equals("SYS"))
                            { process.setSystem(true); }
                            else if (sys.equals("*"))
                            {
                                // null is valid
                            }
                            else
                            {
                                err("bad issystem field: "+sys);
                            }
                        }
                    }
                    else if (loc.equals("PACKAGE") || loc.equals("PACKAGESUMMARY"))
                    {
                        // The two forms differ only at the end: a summary links the package and
                        // the host, while a detail section later accepts FILE lines.
                        if (loc.equals("PACKAGESUMMARY"))
                        { scope = Scope.packageSummary; }
                        else
                        { scope = Scope.packageDetail; }
                        String name = ruff.readString();
                        String ver = ruff.readString();
                        // three fields not used here
                        ruff.readString();
                        ruff.readString();
                        ruff.readString();
                        long instdate = ruff.readLong(0);
                        String iscomplete = ruff.readString();
                        String ispatch = ruff.readString();

                        // A name of "*" leaves no current package, so TITLE, DESCRIPTION, VERSION,
                        // FILE and PARENT lines in this section are read but ignored.
                        if (name.equals("*"))
                        {
                            logger.fine("bad package name in "+line);
                            pkg_global = null;
                        }
                        else
                        {
                            if (logger.isLoggable(Level.FINE))
                            { logger.fine("match: ardr: read pkg name="+name+" version="+ver+" platform="+all_platform); }

                            // Packages are matched by name, version and the host's platform.
                            pkg_global = data.findaddPackage(name,ver,all_platform);

                            if (logger.isLoggable(Level.FINE))
                            { logger.fine("match: ardr: read pkg "+pkg_global.getName()+" "+scope+" complete="+iscomplete+" patch="+ispatch); }

                            // Only COMPLETE sets the flag; NOTCOMPLETE leaves it as it is, and any
                            // other value aborts the message.
                            if (iscomplete.equals("COMPLETE"))
                            { pkg_global.setComplete(true); }
                            else if (!iscomplete.equals("NOTCOMPLETE"))
                            {
                                err("bad iscomplete field: "+iscomplete);
                            }

                            // Same rule for the patch flag: PATCH sets it, NOTPATCH leaves it, and
                            // anything else is an error.
                            if (ispatch.equals("PATCH"))
                            { pkg_global.setPatch(true);}
                            else if (!ispatch.equals("NOTPATCH"))
                            {
                                err("bad ispatch field: "+ispatch);
                            }

                            // Links the package to the host in both directions, with the install
                            // date token scaled by 1000.
                            if (scope == Scope.packageSummary)
                            {
                                pkg_global.addHost(host);
                                host.addPackage(pkg_global,instdate*1000);
                            }
                        }
                    }
                    else if (loc.equals("PROCMAPERR"))
                    {
                        // PROCMAPERR does not change scope, so it is a single-line record that
                        // needs no END.
                        String workloadid = ruff.readString();
                        VseWorkload w = data.getVseWorkload(workloadid);
                        String procmaperr = ruff.readString();

                        // When the workload is known, the text becomes name(error); otherwise the
                        // raw error text is used.
                        if (w != null)
                        { procmaperr = w.getName() + "(" + procmaperr + ")"; }

                        Event.create(EventType.Type.PROCMAP_ERR, procmaperr, host);
                        logger.warning("PROCMAPERR: " + procmaperr);
                    }
                    else
                    {
                        err("unknown START type: "+loc);
                    }
                }
                else if (key.equals("END"))
                {
                    // END needs an open section, and its type must match that section's scope.
                    if (scope == Scope.none)
                    { err("END not in scope"); }

                    String loc = ruff.readString();
                    if (loc.equals("PROCESS"))
                    {
                        if (scope != Scope.process)
                        { err("END process not in process scope"); }

                        // don't count special processes
                        if (!process.isSpecial())
                        { nprocs++; }

                        // Clearing the process makes a later process-scope key without a new START
                        // fail at the scope check.
                        process = null;
                    }
                    else if (loc.equals("PACKAGE"))
                    {
                        if (scope != Scope.packageDetail)
                        { err("END package not in package scope"); }

                        npacks++;
                    }
                    else if (loc.equals("PACKAGESUMMARY"))
                    {
                        if (scope != Scope.packageSummary)
                        { err("END packagesummary not in packagesummary scope"); }
                        npacksums++;
                    }
                    else
                    {
                        err("unknown END scope "+loc);
                    }

                    // Every END that gets this far closes its section and drops the current
                    // package.
                    pkg_global = null;
                    scope = Scope.none;
                }
                else if (key.equals("EOD"))
                {
                    // Lines after EOD are not read; the post-loop steps run as at end of stream.
                    break;
                }
                else if (key.equals("PATH"))
                {
                    // Process attribute keys outside a process section abort the whole message.
                    if (scope != Scope.process)
                    { err("PATH out of scope"); }

                    process.addPath(ruff.readString());
                }
                else if (key.equals("COMMANDLINE"))
                {
                    if (scope != Scope.process)
                    { err("COMMANDLINE out of scope"); }

                    process.addCmdline(ruff.readString());
                }
                else if (key.equals("CWD"))
                {
                    if (scope != Scope.process)
                    { err("CWD out of scope"); }

                    process.addCwd(ruff.readString());
                }
                else if (key.equals("PORT"))
                {
                    if (scope != Scope.process)
                    { err("PORT out of scope"); }

                    // A TreeSet keeps the ports sorted and drops duplicates; a count comes first,
                    // then that many tokens.
                    Set<String> ports = new TreeSet<String>();

                    int count = ruff.readInt();
                    for (int ix = 0; ix < count; ix++)
                    {
                        ports.add(ruff.readString());
                    }

                    process.setPorts(ports);
                }
                else if (key.equals("UTIL"))
                {
                    if (scope != Scope.process)
                    { err("UTIL out of scope"); }

                    // The token order is CPU percentages, then resident sizes, then virtual sizes,
                    // each applied to the current process.
                    process.addCpu(ruff.readDouble(0));
                    process.addUserCpu(ruff.readDouble(0));
                    process.addSysCpu(ruff.readDouble(0));

                    process.addRssData(ruff.readLong(0));
                    process.addRssText(ruff.readLong(0));
                    process.addRssStack(ruff.readLong(0));
                    process.addRssPrivate(ruff.readLong(0));
                    process.addRssOther(ruff.readLong(0));

                    process.addVssData(ruff.readLong(0));
                    process.addVssText(ruff.readLong(0));
                    process.addVssStack(ruff.readLong(0));
                    process.addVssMmap(ruff.readLong(0));
                }
                else if (key.equals("PSETID") || key.equals("ICAP"))
                {
                    // ignored
                }
                else if (key.equals("TITLE"))
                {
                    // Package attribute keys outside a package section only warn and skip the
                    // line, unlike process keys, which abort.
                    if (scope != Scope.packageSummary && scope != Scope.packageDetail)
                    { warn("TITLE out of scope"); continue; }
                    String title = ruff.readString();
                    if (pkg_global != null && !title.equals("*"))
                    {
                        pkg_global.setTitle(title, hostname);
                    }
                }
                else if (key.equals("DESCRIPTION"))
                {
                    if (scope != Scope.packageSummary && scope != Scope.packageDetail)
                    { warn("DESCRIPTION out of scope"); continue; }
                    String description = ruff.readString();
                    if (pkg_global != null && !description.equals("*"))
                    {
                        // The description is trimmed before storing; the title is stored as read.
                        description = description.trim();
                        pkg_global.setDescription(description, hostname);
                    }
                }
                else if (key.equals("VERSION"))
                {
                    if (scope != Scope.packageSummary && scope != Scope.packageDetail)
                    { warn("VERSION out of scope"); continue; }
                    String ver = ruff.readString();
                    if (pkg_global != null && !ver.equals("*"))
                    {
                        pkg_global.setVersion(ver);
                    }
                }
                // executable and non-executable files
                else if (key.equals("FILE")||key.equals("FILENX"))
                {
                    // FILE and FILENX are accepted only in a detail section; in a summary section
                    // they are skipped with a warning.
                    if (scope != Scope.packageDetail)
                    { warn("FILE out of scope"); continue; }
                    String file = ruff.readString();

                    if (logger.isLoggable(Level.FINER))
                    { logger.finer("file:parse "+file); }

                    if (pkg_global != null && !file.equals("*"))
                    {
                        if (key.equals("FILENX"))
                        {
                            pkg_global.addFileNotexec(file);
                        }
                        else if (key.equals("FILE"))
                        {
                            pkg_global.addFileExec(file);
                        }
                        else
                        {
                            assert(false) : "FILE data problem!!!";
                        }
                    }
                }
                else if (key.equals("PARENT"))
                {
                    if (scope != Scope.packageSummary && scope != Scope.packageDetail)
                    { warn("PARENT out of scope"); continue; }

                    String pname, pver;
                    pname = ruff.readString();
                    pver = ruff.readString();

                    // Parent "*" "*" means no parent and is skipped silently; a half-empty parent
                    // or a parent with the package's own name is skipped with a warning.
                    if (pkg_global != null && (!pname.equals("*") || !pver.equals("*")))
                    {
                        if (pname.equals("*"))
                        { warn("malformed package: null parent name for "+pkg_global.getName()); continue; }
                        if (pver.equals("*"))
                        { warn("malformed package: null parent version for "+pkg_global.getName()); continue; }
                        if (pkg_global.getName().equals(pname))
                        { warn("malformed package: parent is self for "+pkg_global.getName()); continue; }

                        if (logger.isLoggable(Level.FINE))
                        { logger.fine("match: ardr: setting pkg "+pkg_global.getName()+
                            " parent to "+pname+" "+pver); }
                        pkg_global.setParent(pname, pver, hostname);
                    }
                }
                else if (key.startsWith("WORKLOADCOUNT") || key.startsWith("WORKLOAD"))
                {
                    // ignored
                }
                else
                {
                    // An unrecognized key rejects the whole message, not just the line.
                    AmExceptionBadMessage e = new AmExceptionBadMessage("unknown key: "+line);
                    throw e;
                }
                }
                catch (Exception e)
                {
                    // The exception is logged with its location, the host's message is terminated
                    // if HEAD was seen, and the same exception is rethrown.
                    logger.warning("caught "+e+" at "+Util.getLocAll(e)+" from line="+line);
                    if (host != null)
                    {
                        host.messageTerminate();
                    }
                    throw e;
                }
            }// while

            // A stream that ends without HEAD, including an empty one, is rejected here.
            if (host == null)
            {
                AmExceptionBadMessage e = new AmExceptionBadMessage("hostless message");
                throw e;
            }

            if (logger.isLoggable(Level.INFO))
            {
                long end_time = System.currentTimeMillis();
                logger.info("agentread read "+
                    "h="+hostname+" "+
                    "l="+lineno+" "+
                    "pr="+nprocs+" "+
                    "pas="+npacksums+" "+
                    "pad="+npacks+" "+
                    ((end_time-start_time)/1000)+"sec"
                );
            }

            // Reset so that addRead records the time parsing finished rather than when it began.
            start_time = System.currentTimeMillis();

            host.addRead(start_time, bytecount, seqnoI, agent_version);

            // Asks the data model for packages to request from this host, passing 10, and sends
            // them to the agent through reply.
            Package [] requests = data.getPackageRequests(host, 10);
            reply(host,requests);
            // The message is closed only after reply returns, using the agent's time from HEAD
            // scaled by 1000.
            host.messageEnd(all_mtime*1000);
        }
        catch (SSLException ex) { throw ex; }
        catch (AmExceptionBadMessage ex) { throw ex; }
        catch (IOException ex) { throw ex; }
        catch (Exception ex) { logger.severe("exception "+ex+" at "+ex.getStackTrace()[0]+" line="+line); }
    }
}
