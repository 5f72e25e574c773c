package com.hp.amgr.core;

import com.hp.amgr.io.AgentConnection;
import com.hp.amgr.io.AgentExchangeCert;
import com.hp.amgr.io.AgentStatusRetriever;
import com.hp.amgr.util.Ukey;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Represents an agent on a Host. This consists of information about the
 * Agents status on that Host.
 */
public class Agent {
    static Logger logger = Logger.getLogger("am.agent");

    static final String SIMPROTOCOL = "wbem";

    /**
     * class used to queue messages to agents
     */
    class Message {

        /** agent command to send */
        String command = null;

        /** attribute names */
        String parmNames[] = null;

        /** attributes values */
        String parmValues[] = null;

        /** constructor */
        Message(String cmd, String names[], String values[]) {
            command = cmd;
            parmNames = names;
            parmValues = values;
        }

        String getCommand() {
            return command;
        }

        String[] getParmNames() {
            return parmNames;
        }

        String[] getParmValues() {
            return parmValues;
        }
    }

    public enum ChannelType {
        UNK("Unknown"),
        WBEM("WBEM"),
        FRONT("Front"),
        BACK("Back");

        private String label;

        ChannelType(String label) {
            this.label = label;
        }
        
        /** Return a label for this enum constant. */
        public String getLabel() {
            return label;
        }
    }


    ChannelType agentChannelType = ChannelType.UNK;

    public ChannelType getChannelType() {
        return agentChannelType;
    }

    public void setAgentChannelType(String s) {
        // The comparisons are case-sensitive, so "WBEM" falls through to the warning. A null s
        // throws.
        if (s.equals("wbem")) {
            agentChannelType = ChannelType.WBEM;
        } else if (s.equals("front")) {
            agentChannelType = ChannelType.FRONT;
        } else if (s.equals("back")) {
            agentChannelType = ChannelType.BACK;
        } else if (s.equals("*")) {
            // wildcard leaves the channel type unchanged
        } else {
            logger.warning("unknown agent type " + s + " from " + getName());
        }
    }

    /**
     * agent status enumerator
     */
    public enum Status {
        Unknown,
        Other,
        NoContact,
        Timedout,
        NotInstalled,
        NoCert,
        NotRunning,
        NoLogin,
        Disconnected,
        NoKnownConnection,
        Connected,
        Failed,
        Exception,
        BadWbem,
        BadProvider,
        Ok
    }

    /**
     * status of the agent, initially Unknown
     */
    Status status = Status.Unknown;

    /** host this agent is on */
    Host host = null;

    /** queue of messages */
    transient Vector<Message> messages = new Vector<Message>();

    /** matchable rules taught to this agent */
    transient Map<Ukey, MatchableRules> taughtRules = new Hashtable<Ukey, MatchableRules>();

    public Agent(Host h) {
        host = h;
    }

    private String getName() {
        return host.getName();
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Collect the agent status and return the result.
     */
    public Status collectStatus() {
        // The argument 30 is the connect timeout in seconds.
        AgentStatusRetriever retriever = new AgentStatusRetriever(30);
        try {
            // The fixed two-second pause runs on every call, before contact is attempted.
            Thread.currentThread().sleep(2000);
            logger.info("engine " + getName() + " get agent status");

            status = retriever.retrieveAgentStatus(getName());
            logger.info("engine " + getName() + " got agent status " + status);
        } catch (Exception e) {
            logger.warning("engine " + getName() 
                + " simssh failure, exception: " + e);
            status = Status.Exception;
        }
        return status;
    }

    /**
     * Exchange a cert.
     * @return the resulting status of the agent
     */
    public Status exchangeCert() {
        AgentExchangeCert exchanger = new AgentExchangeCert(30);
        try {
            Thread.currentThread().sleep(2000);
            logger.info("engine " + getName() + " exchange");

            status = exchanger.exchangeCertificate(getName());
            logger.info("engine " + getName() + " exchange  got " + status);
        } catch (Exception e) {
            logger.warning("engine " + getName() 
                + " simssh failure, exception: " + e);
            status = Status.Exception;
        }
        return status;
    }

    public Status start() {
        status = sendAgentWbem("start", null, null);
        return status;
    }

    public Status connect() {
        String parmNames[] = {"server", "port"};
        String parmValues[] = new String[2];
        parmValues[0] = Properties.getProperties().getProperty("core.hostname");
        parmValues[1] = Properties.getProperties().getProperty("core.agent.port.ssl");
        status = sendAgentWbem("connect", parmNames, parmValues);
        return status;
    }

    /**
     * Send the agent a command to teach it about the matchable.
     * Method depends on the type of matchable.
     * We keep an internal reference for keeping track of what Rules
     * we've supplied to what agents.
     */
    public void teachAgent(MatchableRules matchableRules) {

        // The rules are recorded before sending, so they count as taught even when the send fails
        // or no method is chosen.
        taughtRules.put(matchableRules.getUkey(), matchableRules);

        // send matchable with ukey to agent
        String encoding = matchableRules.encode();
        logger.info("sending " + getName() + " rules " +
        matchableRules.getFingerprint() + " esize=" + encoding.length() +
        " mdepth=" + matchableRules.getDepth());
        String method = null;
        if (matchableRules instanceof PackageRules) {
            method = "defineMatchablePackage" ;
        } else
        if (matchableRules instanceof TemplateRules) {
            method = "defineMatchableTemplate";
        } else {
            logger.severe("unknown matchable type");
        }

        if (method != null) {
            // Both arrays must be the same length, because sendAgent indexes parmValues by
            // parmNames.
            sendAgent(method, new String[] {"ukey", "encoding"},
                new String[] {matchableRules.getUkey().toString(), encoding});
        }
    }

    /**
     * send the appropriate thing to the agent
     */
    public Status sendAgentWbem(String command, String parmNames[], 
        String parmValues[]) {
        AgentConnection ac = null;
        try {
            ac = host.connectWbemProvider();

            // The invoke result stands unless closing the connection fails.
            status = ac.invoke(command, parmNames, parmValues);
            logger.info("sendAgentWbem " + getName() + 
                " invoke got " + status);

            if (! ac.close()) {
                // if the close fails, close again to make sure agent
                // is closed
                ac.close();
                // ac is set to null here so that finally does not close it a third time.
                ac = null;
                logger.info("engine " + getName() + " exit");
                status = Status.Failed;
                return status;
            }
        } catch (Exception e) {
            logger.info("sendAgentWbem " + getName() + " caught " + e);
            status = Status.Exception;
        } finally {
            // On the normal path this is a second close after the successful one above.
            if (ac != null) ac.close();
        }
        return status;
    }


    /**
     * send the appropriate thing to the agent
     */
    public void sendAgent(String command, String parmNames[], String parmValues[]) {
        ChannelType channelType = getChannelType();
        String s = command;
        // parmNames must not be null here. Unlike sendAgentWbem callers, this path would throw.
        for (int i=0;i<parmNames.length;i++) {
            s += " " + parmNames[i] + "=" + parmValues[i];
        }
        logger.info("send via " + channelType + " to " + getName() + ": " + s);

        switch (channelType) {
            case WBEM:
                sendAgentWbem(command, parmNames, parmValues);
                break;
            case FRONT:
                // With assertions disabled, a FRONT message is silently dropped.
                assert false : "front channel not implemented";
                break;
            case BACK:
                // BACK messages are only queued here for later pickup, and no status is returned.
                messages.add(new Message(command, parmNames, parmValues));
                break;
            default:
                logger.warning(getName() + " unknown channel type: "
                    + channelType);
        }
    }



}
