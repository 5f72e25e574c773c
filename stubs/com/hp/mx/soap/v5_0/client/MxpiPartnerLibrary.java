/*
 * Stand-in for the systems-management server client library's partner
 * interface (no registry serves that library). No server is contacted; the
 * server's data are plain files in the SIM data root, read on each call:
 *
 * nodes.txt   the nodes: a line "[COLLECTION] HOSTNAME" starts a node
 *             (COLLECTION is "All Servers" or "All Clients"), each following
 *             line "NAME=VALUE" is one of its attributes, in order (a name may
 *             repeat, e.g. DeviceSubType); blank lines are skipped.
 *             setNodes writes the file back.
 * events.txt  one line per added event, fields separated by tabs:
 *             number, time (millis), node, type, severity, state, title
 *             (the details' labelTitle, else the type), details.
 * audit.txt   one line per audit log entry: time (millis), action, object,
 *             message, separated by tabs.
 *
 * The root logon is granted to a process whose SSL key store (the
 * javax.net.ssl.keyStore and keyStorePassword system properties) opens.
 */
package com.hp.mx.soap.v5_0.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.rmi.RemoteException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

/**
 * Calls of a partner application to the systems-management server.
 */
public class MxpiPartnerLibrary
{
    private File nodesFile;
    private File eventsFile;
    private File auditFile;
    private Vector<String> tokens = new Vector<String>();

    MxpiPartnerLibrary(File dataRoot)
    {
        nodesFile = new File(dataRoot, "nodes.txt");
        eventsFile = new File(dataRoot, "events.txt");
        auditFile = new File(dataRoot, "audit.txt");
    }

    /**
     * Logs on as root with the process's SSL key store.
     *
     * @param cmsName unused by the stand-in
     * @return a new logon token
     * @throws IOException if the key store does not open
     */
    public String logonAsRoot(String cmsName) throws IOException
    {
        String path = System.getProperty("javax.net.ssl.keyStore");
        String pass = System.getProperty("javax.net.ssl.keyStorePassword");
        if (path == null || pass == null)
            throw new RemoteException("no SSL key store for the root logon");
        FileInputStream in = new FileInputStream(path);
        try {
            KeyStore.getInstance("JKS").load(in, pass.toCharArray());
        } catch (GeneralSecurityException e) {
            throw new RemoteException("root logon refused: " + e);
        } finally {
            in.close();
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    /**
     * @param token a logon token
     * @return true if this library issued the token
     */
    public boolean isValidLogonToken(String token)
    {
        return tokens.contains(token);
    }

    private void checkToken(String token) throws RemoteException
    {
        if (!isValidLogonToken(token))
            throw new RemoteException("invalid logon token " + token);
    }

    /**
     * Sets the call timeout; the stand-in's file calls do not wait.
     *
     * @param millis timeout in milliseconds
     */
    public void setTimeout(int millis)
    {
    }

    /**
     * @param token logon token
     * @param collection "All Servers" or "All Clients"
     * @return the nodes of the collection, in file order
     * @throws IOException on a bad token or an unreadable file
     */
    public synchronized MxpiEZNode[] getNodeList(String token, String collection) throws IOException
    {
        checkToken(token);
        List<MxpiEZNode> found = new ArrayList<MxpiEZNode>();
        for (MxpiEZNode node : readNodes()) {
            if (node.collection.equals(collection))
                found.add(node);
        }
        return found.toArray(new MxpiEZNode[0]);
    }

    /**
     * @param token logon token
     * @param names host names
     * @return the nodes with these host names (ignoring case)
     * @throws IOException on a bad token or an unreadable file
     */
    public synchronized MxpiGetNodesResults getNodes(String token, String[] names) throws IOException
    {
        checkToken(token);
        List<MxpiEZNode> found = new ArrayList<MxpiEZNode>();
        for (MxpiEZNode node : readNodes()) {
            for (String name : names) {
                if (node.getHostname().equalsIgnoreCase(name)) {
                    found.add(node);
                    break;
                }
            }
        }
        return new MxpiGetNodesResults(found.toArray(new MxpiEZNode[0]));
    }

    /**
     * Stores the attributes of the given nodes: each replaces the value of the
     * stored attribute of that name (ignoring case) or is added to the node.
     * The three flags of the real call are not kept by the stand-in.
     *
     * @param token logon token
     * @param nodes nodes, found by host name
     * @throws IOException on a bad token, an unknown node or a file error
     */
    public synchronized void setNodes(String token, MxpiEZNode[] nodes, boolean flag1,
        boolean flag2, boolean flag3) throws IOException
    {
        checkToken(token);
        List<MxpiEZNode> stored = readNodes();
        for (MxpiEZNode node : nodes) {
            MxpiEZNode target = null;
            for (MxpiEZNode s : stored) {
                if (s.getHostname().equalsIgnoreCase(node.getHostname()))
                    target = s;
            }
            if (target == null)
                throw new RemoteException("no node " + node.getHostname());
            for (MxpiAttribute attr : node.getAttributes()) {
                MxpiAttribute[] attrs = target.getAttributes();
                int i = 0;
                while (i < attrs.length && !attrs[i].getName().equalsIgnoreCase(attr.getName()))
                    i++;
                if (i == attrs.length) {
                    MxpiAttribute[] more = new MxpiAttribute[attrs.length + 1];
                    System.arraycopy(attrs, 0, more, 0, attrs.length);
                    more[i] = new MxpiAttribute();
                    more[i].setName(attr.getName());
                    target.setAttributes(more);
                    attrs = more;
                }
                attrs[i].setValue(attr.getValue());
            }
        }
        writeNodes(stored);
    }

    /**
     * Appends an event to the events file.
     *
     * @param token logon token
     * @param node name of the node the event is about
     * @param type event type
     * @param severity event severity
     * @param state event state
     * @param details lines of the event detail
     * @return the event's number
     * @throws IOException on a bad token or a file error
     */
    public synchronized String addEvent(String token, String node, String type, String severity,
        String state, String[] details) throws IOException
    {
        checkToken(token);
        String detail = String.join(" ", details);
        String title = type;
        int start = detail.indexOf("<labelTitle>");
        int end = detail.indexOf("</labelTitle>");
        if (start >= 0 && end > start)
            title = detail.substring(start + "<labelTitle>".length(), end);
        String number = String.valueOf(readLines(eventsFile).size() + 1);
        appendLine(eventsFile, number + "\t" + System.currentTimeMillis() + "\t" + node + "\t" + type
            + "\t" + severity + "\t" + state + "\t" + title + "\t" + detail);
        return number;
    }

    /**
     * Reads the events added after a time, in the order they were added. The
     * flags and the filter of the real call are not kept by the stand-in.
     *
     * @param token logon token
     * @param after time in millis
     * @return the events
     * @throws IOException on a bad token or an unreadable file
     */
    public synchronized MxpiEvent[] getEvents(String token, boolean flag1, boolean flag2,
        long after, Object filter) throws IOException
    {
        checkToken(token);
        List<MxpiEvent> events = new ArrayList<MxpiEvent>();
        for (String line : readLines(eventsFile)) {
            String[] fields = line.split("\t", 8);
            if (Long.parseLong(fields[1]) > after)
                events.add(new MxpiEvent(fields[6]));
        }
        return events.toArray(new MxpiEvent[0]);
    }

    /**
     * Appends an entry to the audit log file.
     *
     * @param token logon token
     * @param action action name
     * @param object object of the action, may be null
     * @param message message
     * @throws IOException on a bad token or a file error
     */
    public synchronized void addAuditLogEntry(String token, String action, String object,
        String message) throws IOException
    {
        checkToken(token);
        appendLine(auditFile, System.currentTimeMillis() + "\t" + action + "\t"
            + (object == null ? "" : object) + "\t" + message);
    }

    private List<MxpiEZNode> readNodes() throws IOException
    {
        List<MxpiEZNode> nodes = new ArrayList<MxpiEZNode>();
        String collection = null;
        String hostname = null;
        List<MxpiAttribute> attrs = new ArrayList<MxpiAttribute>();
        for (String line : readLines(nodesFile)) {
            if (line.startsWith("[")) {
                if (hostname != null)
                    nodes.add(new MxpiEZNode(collection, hostname, attrs.toArray(new MxpiAttribute[0])));
                int close = line.indexOf(']');
                collection = line.substring(1, close);
                hostname = line.substring(close + 1).trim();
                attrs.clear();
            } else if (line.trim().length() > 0) {
                int eq = line.indexOf('=');
                MxpiAttribute attr = new MxpiAttribute();
                attr.setName(eq < 0 ? line : line.substring(0, eq));
                attr.setValue(eq < 0 ? "" : line.substring(eq + 1));
                attrs.add(attr);
            }
        }
        if (hostname != null)
            nodes.add(new MxpiEZNode(collection, hostname, attrs.toArray(new MxpiAttribute[0])));
        return nodes;
    }

    private void writeNodes(List<MxpiEZNode> nodes) throws IOException
    {
        List<String> lines = new ArrayList<String>();
        for (MxpiEZNode node : nodes) {
            lines.add("[" + node.collection + "] " + node.getHostname());
            for (MxpiAttribute attr : node.getAttributes())
                lines.add(attr.getName() + "=" + attr.getValue());
            lines.add("");
        }
        Files.write(nodesFile.toPath(), lines, StandardCharsets.UTF_8);
    }

    private List<String> readLines(File file) throws IOException
    {
        if (!file.exists())
            return new ArrayList<String>();
        return new ArrayList<String>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
    }

    private void appendLine(File file, String line) throws IOException
    {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), List.of(line), StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
