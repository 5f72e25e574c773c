package com.hp.amgr.io;

import com.hp.amgr.util.PlatformSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Retrieves the logon credentials the systems-management server keeps for a protocol and host:
 * the file config/credentials under its config root, one "protocol host user password" a line.
 */
public class SimPasswordRetriever {

    static Logger logger = Logger.getLogger("am.credentials");

    String myProtocol;
    String myHost;
    String[] myUsers = new String[0];
    String[] myPasswords = new String[0];

    /**
     * @param protocol protocol the credentials are for, e.g. wbem
     * @param host host the credentials are for
     */
    public SimPasswordRetriever(String protocol, String host) {
        myProtocol = protocol;
        myHost = host;
    }

    /**
     * Read the users and passwords recorded for the protocol and host; none when unreadable.
     */
    public void performRetrieval() {
        char sep = File.separatorChar;
        String path = PlatformSettings.getPlatformSettings().getSimConfigRoot()
            + sep + "config" + sep + "credentials";
        ArrayList<String> users = new ArrayList<String>();
        ArrayList<String> passwords = new ArrayList<String>();
        try {
            BufferedReader in = new BufferedReader(new FileReader(path));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    // The limit of 4 keeps a password with spaces whole: "wbem host admin my pass"
                    // gives user "admin" and password "my pass". Trimming first stops leading
                    // blanks from making an empty first field.
                    String[] f = line.trim().split("\\s+", 4);
                    // Lines with fewer than four fields are skipped. The protocol must match
                    // exactly, but the host ignores case. Each matching line adds one user, so the
                    // user and its password share an index.
                    if (f.length == 4 && f[0].equals(myProtocol) && f[1].equalsIgnoreCase(myHost)) {
                        users.add(f[2]);
                        passwords.add(f[3]);
                    }
                }
            }
            finally {
                // Closed in finally so the file is released even when readLine throws.
                in.close();
            }
        }
        catch (IOException e) {
            // A missing or unreadable file is only logged. Pairs read before a failure mid-file
            // are still kept below.
            logger.info("cannot read credentials " + path + ": " + e);
        }
        // Each call replaces the earlier results, and they are empty arrays rather than null when
        // nothing matched.
        myUsers = users.toArray(new String[0]);
        myPasswords = passwords.toArray(new String[0]);
    }

    /** @return the user names found */
    public String[] getUsername() {
        // The field itself is returned, so a caller's changes to the array show up here.
        return myUsers;
    }

    /** @return the passwords, one for each user name */
    public String[] getPassword() {
        return myPasswords;
    }

    /**
     * Drop the retrieved credentials.
     */
    public void destroyHandler() {
        // Reset to empty arrays, not null, so the getters stay usable afterwards.
        myUsers = new String[0];
        myPasswords = new String[0];
    }
}
