package com.hp.amgr.core;

import com.hp.amgr.io.SimSslUtil;
import com.hp.amgr.util.Util;
import com.hp.mx.soap.v5_0.client.MxpiAttribute;
import com.hp.mx.soap.v5_0.client.MxpiEZNode;
import com.hp.mx.soap.v5_0.client.MxpiEvent;
import com.hp.mx.soap.v5_0.client.MxpiGetNodesResults;
import com.hp.mx.soap.v5_0.client.MxpiMainFactory;
import com.hp.mx.soap.v5_0.client.MxpiPartnerLibrary;

import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * SIM Communicator.
 */
public class SimComImpl
{

    static Logger logger = Logger.getLogger("am.sim");

    /**
     * Time of the first error in millis, 0 if no error occurred.
     */
    long firstErrorTime = 0;

    /**
     * HPSIM
     */
    MxpiPartnerLibrary mxpiMain = null;
    String logonToken = null;
    String CMS = null;
    Vector<HostInfo> hostsInfo = null; // CACHED list of hostname/IPaddr from
                                       // SIM

    Pattern delim = null;
    boolean verify = false;
    static boolean simPostErrorReported = false;

    MxpiAttribute hostAttrHasData[] = null;
    MxpiAttribute hostAttrNoData[] = null;

    Vector SIM_AM_events = null;

    /**
     * protected
     *
     * @return true if previous error occurred
     */
    protected boolean hasPreviousError() {
        return this.firstErrorTime != 0L;
    }

    /**
     * get error duration in millis
     */
    protected long getErrorDuration() {
        final long t = this.firstErrorTime;
        if (t == 0)
            return t;
        return System.currentTimeMillis() - t;
    }

    /**
     * put conditional error status
     *
     * @param flag
     *            true sets positive error status
     */
    protected void putPreviousError(boolean flag) {
        if (flag) {
            if (!hasPreviousError()) this.firstErrorTime = System.currentTimeMillis();
        } else {
            this.firstErrorTime = 0L;
        }
    }

    /**
     * start the SIM session
     *
     * @return logon token
     */
    private synchronized String startSimSession()
    {
        // An error older than two minutes forces a fresh MxpiMain instance; a recent error reuses
        // the existing one and only retries the logon.
        final long reconnection_millis = 2 * 60000;
        // Also entered on the first call, when no instance exists yet.
        if ((this.mxpiMain == null) || (getErrorDuration() > reconnection_millis)) {
            try {
                // reduce logging
                logger.info("new MxpiMain");
                CMS = "localhost";
                SimSslUtil.setUpGlobalSslProperties();
                // clear error
                putPreviousError(false);
                // create a mxpiMain instance.
                mxpiMain = (MxpiPartnerLibrary)MxpiMainFactory.create(
                    0, // Partner Type.
                    CMS, // hostname of SIM.
                    50001, // default port where CMS is listening.
                    true); // use HTTPS.
            } catch (Exception e) {
                // Only the first failure records its time, so repeated failures keep the original
                // time and the two-minute reconnect window keeps growing until it is reached.
                putPreviousError(true);
                logger.warning("Can not create SIM reader." + e.getMessage());
            }
        }
        // Reset before logon so a failed logon returns null instead of a stale token.
        this.logonToken = null;
        if (this.mxpiMain != null) {
            try {
                // SSL properties are set again before logon as well as before creation, because
                // logon can run on the existing instance without the creation step.
                SimSslUtil.setUpGlobalSslProperties();
                // logon token is returned.
                this.logonToken = mxpiMain.logonAsRoot(null);
            } catch (Exception e) {
                putPreviousError(true);
                logger.warning("HP-SIM logon failed. " + e.toString());
            }
        }

        // A successful logon clears the error time, even if this attempt reused an older instance.
        if (this.logonToken != null) {
            // clear error if we have session again
            putPreviousError(false);
        }
        return this.logonToken;
    }

    public SimComImpl()
    {
        String verification = Properties.getProperties().getProperty(
            "am.verification");
        // Throws if the "am.verification" property is absent; only the exact value "1" turns
        // verification on.
        verify = verification.equals("1");
        // connect to HP SIM
        startSimSession();
        this.hostsInfo = new Vector<HostInfo>();
        this.SIM_AM_events = new Vector(); // for storing HP SIM events
        delim = Pattern.compile("[^0-9]");
        createHostAttributes();
    }

    /**
     * Returns the current logon token if it is still valid, otherwise starts a
     * new SIM session. The result may be null if no logon is possible.
     */
    synchronized String renewedLogonToken()
    {
        // A token check that throws counts as invalid, so any failure leads to a new session
        // instead of an exception.
        String old_logon_token = this.logonToken;
        if ((old_logon_token != null) && (this.mxpiMain != null)) {
            boolean isvalid = false;
            try {
                isvalid = this.mxpiMain.isValidLogonToken(old_logon_token);
            } catch (Exception e1) {
                isvalid = false;
            }
            if (!isvalid) {
                return startSimSession();
            } else {
                return old_logon_token;
            }
        } else {
            return startSimSession();
        }
    }

    public boolean isSimLogon()
    {
        return (renewedLogonToken() != null);
    }

    /**
     * Names match without regard to case; -1 means the attribute is absent.
     */
    private int get_attribute_index(MxpiAttribute[] attrs, String attribute_name)
    {
        for (int i = 0; i < attrs.length; i++)
        {
            if ((attrs[i].getName()).equalsIgnoreCase(attribute_name))
            {
                return i;
            }
        }
        logger.warning("Can not find SIM Node attribute: " + attribute_name);
        return -1;
    }

    /**
     * Convenience wrapper of SIM attribute by name.
     *
     * @param attributes
     * @param name
     * @return the attribute value
     */
    private String getAttribute(final MxpiAttribute[] attributes, final String name)
    {
        // An absent attribute reads as empty, so the node is judged on the others.
        final int index = get_attribute_index(attributes, name);
        return (index < 0) ? "" : attributes[index].getValue();
    }

    /**
     * Filter a node.
     *
     * @param node
     * @return true to select the node
     */
    private boolean filter(final MxpiEZNode node)
    {
        final MxpiAttribute[] simAttrs = node.getAttributes();
        final String deviceType = getAttribute(simAttrs, "DeviceType");
        if ("workstation".equalsIgnoreCase(deviceType) || "server".equalsIgnoreCase(deviceType))
        {
            String osName = getAttribute(simAttrs, "OSName");
            String osVersion = getAttribute(simAttrs, "OSRevision");
            String model = getAttribute(simAttrs, "Model");
            if ("".equalsIgnoreCase(osName))
            {
                String sysDesc = getAttribute(simAttrs, "SysDescription");
                String[] tokens = sysDesc.split(" "); // OS name, revision, arch
                osName = tokens[0];
                if ("HP-UX".equalsIgnoreCase(osName))
                {
                    // The third space-separated token; a shorter description gives no version.
                    osVersion = (tokens.length > 2) ? tokens[2] : "";
                }
                else if ("Linux".equalsIgnoreCase(tokens[0]))
                {
                    // RHEL --
                    // Linux 2.4.21-47.ELsmp ia64;
                    //
                    osVersion = (tokens.length > 2) ? tokens[2] : "";
                    model = sysDesc; // need to "IA64" OS
                    // ProLiant --
                    // Linux 2.6.16.46-0.12-smp x86_64;
                }
            }
            // OSName gives "HPUX", the SysDescription branch above "HP-UX".
            if ("HPUX".equalsIgnoreCase(osName) || "HP-UX".equalsIgnoreCase(osName))
            {
                final String[] versions = osVersion.split("\\.");
                // Accepts major version 11 and minor version 11 or higher, e.g. "11.31" passes and
                // "11.23" passes, but "11.0" does not.
                return (versions.length >= 2)
                    && (Util.parseSize(versions[0]) >= 11)
                    && (Util.parseSize(versions[1]) >= 11);
            } else if ("Linux".equalsIgnoreCase(osName))
            {
                final String[] versions = osVersion.split("\\.");
                // Requires IA64 in the model and a version of at least 2.4.9, major, then minor,
                // then patch, e.g. "2.6.5-7.244" splits into 2, 6 and "5-7", which passes; the
                // third part is passed to Util.parseSize as is.
                if ((model.toUpperCase().indexOf("IA64") < 0) || (versions.length < 3))
                {
                    return false;
                }
                final int major = Util.parseSize(versions[0]);
                final int minor = Util.parseSize(versions[1]);
                return (major > 2) || ((major == 2) && ((minor > 4)
                    || ((minor == 4) && (Util.parseSize(versions[2]) >= 9))));
            }
            return false;
        }
        return false;
    }

    /**
     * Used only for verification logging. It needs the DeviceType and SysDescription attributes.
     */
    public void print_node_info(MxpiEZNode node)
    {
        MxpiAttribute simAttrs[] = node.getAttributes();

        int DeviceType_index = get_attribute_index(simAttrs, "DeviceType");
        int aMgrData_index = get_attribute_index(simAttrs, "aMgrData");
        int SysDesc_index = get_attribute_index(simAttrs, "SysDescription");
        String SysDesc = simAttrs[SysDesc_index].getValue();
        String[] SysDesc_tokens = SysDesc.split(" ");
        String hostname = node.getHostname();
        if (hostname.length() > 0)
        {
            logger.info("hostname: " + hostname);
            logger.info("aMgrData: " + ((aMgrData_index == -1) ? "No Attribute" :
                simAttrs[aMgrData_index].getValue()));
            logger.info("DeviceType: " + simAttrs[DeviceType_index].getValue());
            if (simAttrs[DeviceType_index].getValue().equalsIgnoreCase("workstation") ||
                simAttrs[DeviceType_index].getValue().equalsIgnoreCase("server"))
            {
                if (SysDesc.length() > 0)
                {
                    logger.info("OS: " + SysDesc_tokens[0]);
                    logger.info("OS Ver: " + ((SysDesc_tokens.length > 2) ? SysDesc_tokens[2] : ""));
                    logger.info("ARCH: " + SysDesc_tokens[SysDesc_tokens.length - 1]);
                }

            }
        }
        else
        {
            logger.info("BLANK hostname");
        }
        logger.info("---------------------------------------------");

    }

    /**
     * Returns the last recognized DeviceSubType value from the first contiguous run of
     * DeviceSubType attributes, and stops at the first other attribute after that run. With no
     * recognized subtype the result is "Server".
     */
    private String getLocationType(MxpiEZNode node)
    {
        String lastValidType = "Server"; // default to Server
        boolean isDeviceSubType = false;
        MxpiAttribute simAttrs[] = node.getAttributes();
        for (int i = 0; i < simAttrs.length; i++)
        {
            if (simAttrs[i].getName().equalsIgnoreCase("DeviceSubType"))
            {
                isDeviceSubType = true;
                // get DeviceSubType attribute
                String type = simAttrs[i].getValue();
                if (type.equals("nPar") || type.equals("vPar") || (type.equals("HPVMHost")
                    || type.equals("HPVMGuest") || (type.equals("VMHost")) || (type.equals("VMGuest"))))
                {
                    lastValidType = type;
                }
            }
            else
            {
                if (isDeviceSubType)
                {
                    return lastValidType;
                }
            }
        }
        return lastValidType;

    }

    private void appendHostInfoList(MxpiEZNode[] nodes)
    {
        if (nodes != null)
        {
            for (int i = 0; i < nodes.length; i++)
            {
                if (filter(nodes[i]))
                {
                    String hostname = nodes[i].getHostname();
                    if (hostname.length() > 0)
                    {
                        HostInfo info = new HostInfo(hostname, getLocationType(nodes[i]));
                        MxpiAttribute[] node_attrs = nodes[i].getAttributes();
                        int ip_indx = get_attribute_index(node_attrs, "IPAddress");
                        if (ip_indx < 0)
                        {
                            info.setIp("0.0.0.0");
                        }
                        else
                        {
                            String ip = node_attrs[ip_indx].getValue();
                            if ((ip == null) || (ip.length() == 0))
                            {
                                ip = "0.0.0.0";
                            }
                            info.setIp(ip);
                        }
                        this.hostsInfo.add(info);
                        if (this.verify)
                        {
                            logger.info("SELECTED: ");
                        }
                    }
                    else
                    {
                        logger.warning("Encounter a host with a blank name.  Skip this host.");
                    }
                }
                // In verify mode every node is printed, whether it was selected or not.
                if (this.verify)
                {
                    print_node_info(nodes[i]);
                }
            }
        }
    }

    /**
     * Get HP SIM server and client nodes. Server nodes list is first followed
     * by Client nodes list.
     */
    public void getSimNodes()
    {
        MxpiEZNode[] Server_NodeList = null;
        MxpiEZNode[] Client_NodeList = null;

        String mylogon = renewedLogonToken();
        if (mylogon == null) {
            // couldn't logon
            return;
        }

        if (mxpiMain != null)
        {
            try
            {
                logger.info("Getting server nodes from HP SIM");
                // setTimeout takes milliseconds.
                mxpiMain.setTimeout(5 * 60000); // preset 5 minutes
                // Get list of server nodes.
                Server_NodeList = mxpiMain.getNodeList(mylogon, "All Servers");
                logger.info("Getting client nodes from HP SIM");
                // Get list of client nodes.
                Client_NodeList = mxpiMain.getNodeList(mylogon, "All Clients");
            }
            catch (Exception e)
            {
                // If the server list fails, the client list is not fetched. Processing still goes
                // on with whatever arrays are non-null.
                logger.warning("Unable to get nodes from HP SIM." + e.getMessage());
            }

            logger.info("Creating a list of hosts from HP SIM server and client nodes.");
            // The cache is rebuilt from scratch on every read, so hosts no longer reported by SIM
            // drop out of it.
            this.hostsInfo.clear();
            appendHostInfoList(Server_NodeList);
            appendHostInfoList(Client_NodeList);
            for (int i = 0; i < this.hostsInfo.size(); i++)
            {
                HostInfo hostInfo = this.hostsInfo.get(i);
                Host h = Data.getData().findaddHost(hostInfo.getName(), hostInfo.getIp(), Host.AgentSource.SIM);
                // Source and type are reapplied even when findaddHost returns an existing host.
                h.setAgentSource(Host.AgentSource.SIM); // set agent source
                                                        // always
                h.setHostType(this.hostsInfo.get(i).getType()); // set hostType
                                                                // always
                updateHostDataAttr(h);
            }

        }
    }

    /**
     * Return true if the HP-SIM event description starts with "Application Manager".
     */
    private boolean is_AM_event(String description)
    {
        // "Application Manager" is 19 characters, so a description must be longer than 18
        // characters before the prefix is taken.
        if ((description != null) && (description.length() > 18))
        {
            String prefix = description.substring(0, 19);
            return prefix.equals("Application Manager");
        }
        else
        {
            return false;
        }
    }

    /**
     * Get HP SIM Events generated by HP Application Manager
     */
    public void get_SIM_events(long afterTime)
    {
        String mylogon = renewedLogonToken();
        if (mylogon == null)
        {
            return; // can not logon
        }
        MxpiEvent[] events = null;

        // clear out the Vector
        this.SIM_AM_events.clear();

        try
        {
            events = this.mxpiMain.getEvents(
                mylogon,
                true,
                false,
                afterTime,
                null);
        }
        catch (Exception e)
        {
            logger.warning("Unable to call getEvents " + e.getMessage());
        }
        if (events == null)
        {
            return;
        }
        for (int i = 0; i < events.length; i++)
        {
            if (is_AM_event(events[i].getShortDescription()))
            {
                this.SIM_AM_events.add(events[i]);
            }
        }
    }

    /**
     * Add an entry to the HP SIM Security Log.
     * @param msg the message to insert.
     */
    public void postSecurityLogMessage(String msg) {
        // The token may be null here; a failed call is only logged.
        String mylogon = renewedLogonToken();
        try {
            // the content of msg should be "<Application name> - <msg to log>"
            this.mxpiMain.addAuditLogEntry(mylogon, "MX_ACTION_NONE", null, msg);
        } catch (Exception ee) {
            logger.warning("postSecurityLogMessage(\""+msg+"\") failed:" + ee);
        }
    }

    public String postSimEvent(Event event)
    {
        // Format of the HP SIM event description.
        String edata[] = {
            "<?xml version=\"1.0\" encoding=\"utf-8\" ?>",
            "<event>",
            "<labelTitle>Application Manager Event Detail</labelTitle>",
            "<sysLongDescription> Event source: " + event.getGenerator() + "</sysLongDescription>",
            "</event>" };

        String Ret_val_array = null;
        // Post event to HP SIM server.

        try {
            String mylogon = renewedLogonToken();
            // Uses the CMS host name as the node when the event has no location.
            Ret_val_array = this.mxpiMain.addEvent(mylogon,
                (event.getLocationName() != null) ? event.getLocationName() :
                    this.CMS,     /* NodeName */
                event.getSimType(), /* event type */
                event.getSimSeverity(), /* event severity */
                event.getSimState(), /* event state */
                edata);     /* Event long description */
            logger.info("postSimEvent addEvent Ret_val_array=" + Ret_val_array);
            event.setSentToSim(true);
            // The static flag makes the failure and success events fire once per change of state,
            // not once per post.
            if (simPostErrorReported) {
                simPostErrorReported = false;
                Event.create(EventType.Type.POST_SIM_SUCCESS);
            }
        } catch (Exception e) {
            logger.warning("postSimEvent Execution failed. Exception: " + e +
                ": unable to post event  " + event);
            event.setSentToSim(false);
            if (!simPostErrorReported) {
                simPostErrorReported = true;
                Event.create(EventType.Type.POST_SIM_FAILURE);
            }
        }
        logger.info("Ret_val_array " + Ret_val_array);
        return Ret_val_array;
    }

    //
    // Creates the aMgrData attribute arrays used to set or unset the
    // attribute on an HP SIM host
    //
    public void createHostAttributes()
    {
        // create Attribute array of one for set to HP SIM
        // value false
        hostAttrNoData = new MxpiAttribute[1];
        MxpiAttribute attrNoData = new MxpiAttribute();
        attrNoData.setName("aMgrData");
        attrNoData.setValue("false");
        hostAttrNoData[0] = attrNoData;

        // value true
        hostAttrHasData = new MxpiAttribute[1];
        MxpiAttribute attrHasData = new MxpiAttribute();
        attrHasData.setName("aMgrData");
        attrHasData.setValue("true");
        hostAttrHasData[0] = attrHasData;
    }

    /**
     * Get the HP SIM nodes for the provided Host
     * @param host
     * @return
     *          an array of MxpiEZNodes, null if no simNodes can be found.
     */
    protected MxpiEZNode[] getMxpiEZNodes(Host host)
    {
        String host_name[] = new String[1];
        host_name[0] = host.getName();
        MxpiGetNodesResults simNodesResult = null;
        MxpiEZNode[] simEZNodes;
        try
        {
            String mylogon = renewedLogonToken();
            // The token may be null; any exception from this call gives null.
            simNodesResult = mxpiMain.getNodes(mylogon, host_name);
            // Set to null only so the variable is assigned before the second try block.
            simEZNodes = null;
        }
        catch (Exception e)
        {
            logger.warning("Unable to get MxpiGetNodesResults from HP SIM." + e.getMessage());
            return null;
        }

        try
        {
            simEZNodes = simNodesResult.getNodes();
        }
        catch (Exception e)
        {
            logger.warning("Unable to get a list of nodes from HP SIM." + e.getMessage());
            return null;
        }

        return simEZNodes;
    }

    /**
     * Verify the aMgrData has been set correctly
     *
     * @param host
     * @return true if the aMgrData has been set properly, false otherwise.
     */
    protected boolean verifySimHostDataAttr(Host host)
    {
        MxpiEZNode[] simEZNodes = getMxpiEZNodes(host);
        if (simEZNodes == null)
        {
            logger.warning("aMgrData - null MxpiEZNode for " + host.getName());
            return false;
        }
        if (simEZNodes.length == 0)
        {
            logger.warning("aMgrData - empty MxpiEZNode for " + host.getName());
            return false;
        }
        // only check for first node
        Host.SimHostDataAttr expectedAttr = host.getSimHostDataAttr();
        // Only the first returned node is compared, even if several match the name.
        MxpiAttribute simAttrs[] = simEZNodes[0].getAttributes();
        int attrIndex = get_attribute_index(simAttrs, "aMgrData");
        if (attrIndex == -1)
        {
            logger.warning("aMgrData was set, but not present in " + simEZNodes[0].getHostname());
        }
        else
        {
            String expectedValue = expectedAttr.getValue();
            String simAttrValue = simAttrs[attrIndex].getValue();

            if (simAttrValue.equals(expectedValue))
            {
                logger.fine("aMgrData value: " + simAttrValue + " for " +
                    simEZNodes[0].getHostname() + " is set correctly.");
                return true;
            }
            else
            {
                logger.warning("aMgrData value: " + simAttrValue + " for " +
                    simEZNodes[0].getHostname() + " does not match expected value: " +
                    expectedValue);
            }
        }
        return false;
    }

    /**
     * set the attribute aMgrData for the provided host in the HP SIM
     *
     * @param host
     * @return true if the aMgrData has been set properly, false otherwise.
     */
    protected boolean setSimHostDataAttr(Host host)
    {
        MxpiEZNode[] simEZNodes = getMxpiEZNodes(host);
        if (simEZNodes == null)
        {
            logger.warning("aMgrData - null MxpiEZNode for " + host.getName());
            return false;
        }
        if (simEZNodes.length == 0)
        {
            logger.warning("aMgrData - empty MxpiEZNode for " + host.getName());
            return false;
        }

        Host.SimHostDataAttr attr = host.getSimHostDataAttr();

        MxpiAttribute mxpiAttr[] = null;
        if (attr == Host.SimHostDataAttr.TRUE)
        {
            mxpiAttr = hostAttrHasData;
        }
        else
        {
            mxpiAttr = hostAttrNoData;
        }

        // Set the attribute
        simEZNodes[0].setAttributes(mxpiAttr);
        try
        {
            String mylogon = renewedLogonToken();
            this.mxpiMain.setNodes(mylogon, simEZNodes, false, false, false);
        }
        catch (Exception e)
        {
            logger.warning("Unable to set HP SIM nodes." + e.toString());
            return false;
        }
        return true;
    }

    /**
     * Update the HP SIM Host aMgrData attribute, verifying it afterwards when
     * verification is enabled.
     *
     * @param host
     */
    public boolean updateHostDataAttr(Host host)
    {
        boolean flag = setSimHostDataAttr(host);
        // Verification costs one more getNodes round trip, so it runs only when verify is on and
        // the set call succeeded.
        if (flag && verify)
        {
            flag = verifySimHostDataAttr(host);
        }
        return flag;
    }
}
