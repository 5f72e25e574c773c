package com.hp.amgr.io;

import com.hp.amgr.util.PlatformSettings;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * SSH sessions to managed systems with the systems-management server's key and known hosts,
 * both kept in config/sshtools under its config root.
 */
public class SimSshWrapper {

    static Logger logger = Logger.getLogger("am.ssh");

    static final int SSH_PORT = 22;

    static String getSshDir() {
        char sep = File.separatorChar;
        // The trailing separator lets callers append a file name directly.
        return PlatformSettings.getPlatformSettings().getSimConfigRoot()
            + sep + "config" + sep + "sshtools" + sep;
    }

    /**
     * An unconnected session for user@system with strict host key checking.
     * @return the session, or null when the system is not in the known hosts
     * @throws IOException when the SSH key cannot be read
     */
    public static Session getSshSession(String system, String user) throws IOException {
        String dir = getSshDir();
        JSch jsch = new JSch();
        try {
            jsch.addIdentity(dir + "id_rsa");
            jsch.setKnownHosts(dir + "known_hosts");
            // A null key type asks for keys of any type. Checking here means an unknown host gives
            // null instead of a session that would fail on connect.
            HostKey[] keys = jsch.getHostKeyRepository().getHostKey(system, null);
            if (keys == null || keys.length == 0) {
                logger.info(system + " is not in the known hosts");
                return null;
            }
            Session session = jsch.getSession(user, system, SSH_PORT);
            // With "yes", connecting refuses a host whose key is missing from, or differs from,
            // known_hosts, and no key is ever added.
            session.setConfig("StrictHostKeyChecking", "yes");
            return session;
        }
        catch (JSchException e) {
            // JSch failures become IOException so callers handle one exception type, with the
            // cause kept.
            throw new IOException("cannot set up SSH to " + system + ": " + e.getMessage(), e);
        }
    }

    /**
     * Wait until the channel is closed.
     * @param timeoutMilli longest wait, 0 meaning no limit
     */
    public static void waitForChannelClose(Channel channel, long timeoutMilli) {
        long end = System.currentTimeMillis() + timeoutMilli;
        while (! channel.isClosed()) {
            // Returns without saying whether the channel closed, so the caller must check isClosed
            // itself. The wait can run up to one 20 ms poll past the limit.
            if (timeoutMilli > 0 && System.currentTimeMillis() >= end) {
                return;
            }
            try {
                Thread.sleep(20);
            }
            catch (InterruptedException e) {
                // An interrupt ends the wait early, just as a timeout does.
                return;
            }
        }
    }
}
