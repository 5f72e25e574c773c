/*
 * Holds the per-type event settings. The Type enum is a fixed catalogue of types, each with
 * defaults, and a static block builds one mutable EventType per constant and keeps it in a shared
 * Hashtable keyed by Type. Event calls get and detect when it creates events, and detect reports
 * whether a type is filtered out by an IGNORE action. Severity and action can be changed at run
 * time through their display labels, while the label, admin flag, SIM type and edit permissions
 * stay as the enum set them. Static helpers list the types, severities and actions for display.
 */
package com.hp.amgr.core;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * Event type settings: severity, action and label of each event type.
 */
public class EventType implements Serializable {  
    protected static Logger logger = Logger.getLogger ("am.event");

    /**
     * Each severity has a display label, which setSeverity matches and getSeverityStrings returns,
     * and a separate SIM string; NORMAL's SIM string is OK rather than its label.
     */
    static public enum Severity {
     CRITICAL("Critical", "CRITICAL"),
     MAJOR("Major", "MAJOR"),
     MINOR("Minor", "MINOR"),
     WARNING("Warning", "WARNING"),
     NORMAL("Normal", "OK"),
     INFO("Info", "INFORMATIONAL");

        private final String label;
        private final String simSeverity;
        Severity(String s, String x) { label = s; simSeverity = x; }
        public String getLabel() { return label; }
        public String getSimSeverity() { return simSeverity; }
    };

    /**
     * setAction accepts these labels; IGNORE makes detect return false, and SIM makes isSim true.
     */
    static public enum Action {
        IGNORE("Ignore"),
        AD("Show in AD"),
        SIM("Send to SIM");

        private final String label;
        Action(String s) { label = s; }
        public String getLabel() { return label; }
    };


    static public enum Type {

      /**
       * Arguments in order are the admin flag, default severity, default action, display label,
       * SIM type, SIM name, SIM description, then whether severity and action may be edited.
       * PROCMAP_ERR is the only constant whose default action is SIM.
       */
      PROCMAP_ERR (false, Severity.MAJOR, Action.SIM, "Unable to refresh workload","aMgrProcmapErr", "Application Discovery unable to refresh workload", "HP Application Discovery was unable to refresh workload due to internal errors.", true, true),

      TEMPLATE_CREATE (false, Severity.NORMAL, Action.AD, "Application template created", "aMgrTmplCreat", "Application template created", "HP Application Discovery detected that a new application template had been created.", true, true),

      TEMPLATE_REMOVE (false, Severity.NORMAL, Action.AD, "Application template removed",  "aMgrTmplRem", "Application template removed", "HP Application Discovery detected that an application template had been removed.",  true, true),

      TEMPLATE_UPDATE (false, Severity.NORMAL, Action.AD, "Application template updated",  "aMgrTmplUpdt", "Application template updated", "HP Application Discovery detected that  an application template had been updated.", true, true),

      TEMPLATE_ERROR_PARSE (false, Severity.WARNING, Action.AD, "Application template parse error",  "aMgrTmplErr", "Application template parse error", "HP Application Discovery detected an error during the parsing of an application template.", true, true),
      
      APPLICATION_NEW (false, Severity.NORMAL, Action.AD, "New application type", "aMgrAppKind", "New application type", "HP Application Discovery found a new kind of applications.", true, true),

      APPLICATION_INSTALL (false, Severity.NORMAL, Action.AD, "Application installed", "aMgrPkgInst", "Application installed", "HP Application Discovery detected that an application had been installed on a host.", true, true),

      APPLICATION_UNINSTALL (false, Severity.NORMAL, Action.AD, "Application uninstalled", "aMgrPkgUninst", "Application uninstalled", "HP Application Discovery detected that an application had been uninstalled on a host.", true, true),

      APPLICATION_START (false, Severity.NORMAL, Action.AD,  "Application started", "aMgrAppStart", "Application started", "HP Application Discovery detected that an application had started running on a host.", true, true),

      APPLICATION_STOP (false, Severity.NORMAL, Action.AD,  "Application stopped", "aMgrAppStop", "Application stopped", "HP Application Discovery detected that on a host had stopped running.", true, true),

      PLATFORM_NEW (true, Severity.NORMAL, Action.AD, "New platform type", "aMgrNewPlatform", "New platform type",
		    "HP Application Discovery detected a new platform (OS, OS version, Architecture, e.g., HPUX 11.11 PARISC2.0)", true, true),

      HOST_NEW (true, Severity.NORMAL, Action.AD,  "Application Discovery agent recognized", "aMgrNewHost", "Application Discovery agent recognized",
		"HP Application Discovery discovered a new host (ip with an os).", true, true),

      HOST_UP (true, Severity.NORMAL, Action.AD,  "Application Discovery agent accessible", "aMgrHostUp", "Application Discovery agent accessible",
	       "HP Application Discovery detected that became reachable.", true, true),
      
      HOST_DOWN (true, Severity.NORMAL, Action.AD,  "Application Discovery agent inaccessible", "aMgrHostDown", "Application Discovery agent inaccessible",
		"HP Application Discovery detected that a host became unreachable. ", true, true),
	       
      AGENT_TIMEIN (true, Severity.NORMAL, Action.AD,  "Application Discovery agent started", "aMgrAgentTimeIn", "Application Discovery agent started",
		    "HP Application Discovery detected that an HP Application Discovery agent started communicating from a host.", true, true),

      AGENT_TIMEOUT (true, Severity.WARNING, Action.AD,  "Application Discovery agent stopped", "aMgrAgentTimeOut", "Application Discovery agent stopped",
		     "HP Application Discovery detected that an HP Application Discovery agent stopped communicating from a host.", true, true),

      AGENT_BACK (true, Severity.WARNING, Action.AD,  "Application Discovery agent restarted", "aMgrAgentBackMsg", "Application Discovery agent restarted",
		  "HP Application Discovery detected that an HP Application Discovery agent on a host has restarted.",  true, true),


     AGENT_DROP (true, Severity.WARNING, Action.AD,  "Application Discovery agent dropped message", "aMgrAgentDropMsg", "Application Discovery agent dropped message",
		 "HP Application Discovery detected that an HP Application Discovery agent on a host started dropping messages that it sent to an HP Application Discovery server.", true, true),

      AGENT_UNCERTIFIED (true, Severity.NORMAL, Action.AD,  "Application Discovery uncertified agent message", "aMgrUncertAgentMsg", "Application Discovery uncertified agent message",
			 "HP Application Discovery discovered an uncertified message sent by an agent on a host.", true, true),

      AGENT_CHANGE (true, Severity.WARNING, Action.AD,  "Application Discovery agent changed identity", "aMgrAgentChange", "Application Discovery agent changed identity",
		    "HP Application Discovery discovered a change in the identify or an agent on a host.", true, true),

      /**
       * The only constant whose default severity is CRITICAL; it and POST_SIM_SUCCESS are the only
       * ones with both edit flags false.
       */
      POST_SIM_FAILURE (true, Severity.CRITICAL, Action.AD, "Cannot post application events", "aMgrPostSimFailure", "Cannot post application events",
			"HP Application Discovery was unable to send events to SIM", false, false),

    
      POST_SIM_SUCCESS (true, Severity.NORMAL, Action.AD, "Application events posted", "aMgrPostSimSuccess", "Application events posted", "HP Application Discovery was able to send events to SIM", false, false);


        private final boolean admin;
        private final Severity severity;
	private final Action action;
	private final String label;
	private final String simType;
	private final String simName;
	private final String simDescription;
	private final boolean allowSevEdit;
	private final boolean allowActEdit;

        Type(boolean admin, Severity sev, Action act, String label, String simType, String simName, String simDescription, boolean allowSevEdit, boolean allowActEdit) {
            this.admin = admin;
            this.severity = sev;
            this.action = act;
	    this.label = label;
	    this.simType = simType;
	    this.simName = simName;
	    this.simDescription = simDescription;
	    this.allowSevEdit = allowSevEdit;
	    this.allowActEdit = allowActEdit;
        }

        public boolean isAdmin() {return admin;} 
        public Severity getSeverity() {return severity;} 
        public Action getAction() {return action;} 
        public String getLabel() {return label;} 
        public String getSimType() {return simType;} 
        public String getSimName() {return simName;} 
        public String getSimDescription() {return simDescription;}
	/**
	 * Reads the enum's default severity, not any run-time change made through
	 * EventType.setSeverity.
	 */
	public String getSimSeverity() {return severity.getSimSeverity ();}

        public boolean canAllowSevEdit() {return allowSevEdit;}
        public boolean canAllowActEdit() {return allowActEdit;} 
	
    };

    /**
     * The type constant this event type describes.
     */
    private Type type;
 
    /**
     * Severity of (all) events of this event class
     */
    private Severity severity = Severity.CRITICAL;

    /**
     * Action of (all) events of this event class
     */
    private Action action = Action.IGNORE;

    /**
     * Label of this type
     */
    private String label = null;

    /**
     * enables event filtering for that type
     */
    private boolean admin = false; 

     /*
     * Hashtable of all event type.  
     */

    private static Hashtable types = null;
    static {
	// Raw Hashtable; get, detect and the listing methods cast its values back to EventType.
	types = new Hashtable ();
        for (Type t : Type.values()) {
            // Builds one EventType per constant, seeded with the enum defaults, once at class
            // load; run-time changes to severity and action live only in these objects.
            types.put (t, new EventType(t, t.isAdmin(), t.getSeverity(), t.getAction(), t.getLabel ()));
	}
    }

    /*
     * private constructor
     */

    private EventType(Type type, boolean admin, Severity s, Action act, String label) {
	logger.info ("type=" + type + " admin=" + admin + " severity=" + s + " action=" + act + " label=" + label);
        this.type = type;
        this.admin = admin;
        this.severity = s;
        this.action = act;
        this.label = label;
    }

    /**
     * Gets event types
     * @return all event types
     */ 

    static public EventType[] getEventTypes() {
	// Order follows Hashtable enumeration and is unspecified; getSortedEventTypes gives a fixed
	// order.
	EventType[] a = new EventType [types.size()];
        Enumeration e = types.elements ();
	int i = 0;
        while (e.hasMoreElements ()) {
            a[i++] = (EventType) e.nextElement ();
        }
	return a;
    }

    /**
     * Gets event types sorted by name, ignoring case
     * @return all event types, sorted
     */ 

    static public EventType[] getSortedEventTypes() {
	EventType[] a = new EventType [types.size()];
        Enumeration e = types.elements ();
	int i = 0;
        while (e.hasMoreElements ()) {
            a[i++] = (EventType) e.nextElement ();
        }

	// Compares lowercased labels; Arrays.sort on objects is stable, so labels that differ only in
	// case keep their relative order from the enumeration.
	Arrays.sort (a, 
	   new java.util.Comparator () {
		public int compare (Object obj1, Object obj2) {
		    EventType e1 = (EventType) obj1;
		    EventType e2 = (EventType) obj2;
		    String str1 = e1.getName ();
		    String str2 = e2.getName ();
		    str1 = str1.toLowerCase ();
		    str2 = str2.toLowerCase ();
		    return str1.compareTo (str2);
		}
	      });
	return a;
    }
    
    /**
     * Gets event type by type constant.
     * @param type type constant
     * @return event type
     */ 


    static public EventType get (Type type) {
	// The static block registers every Type constant, so any constant gets a non-null result; a
	// null argument makes Hashtable.get throw NullPointerException.
	EventType et = (EventType) types.get (type);
	assert et != null : "uninitialized event type" + type;
	return et;

    }

    static public boolean detect (Type type) {
	EventType et = (EventType) types.get (type);
	assert et != null : "uninitialized event type" + type;
	// With HOST_UP's default AD action this returns true; after setAction("Ignore") it returns
	// false, and Event.create then makes nothing for that type.
	return (et.action != Action.IGNORE);

    }

    public String getName () {
	return label;
    }

    public Type getType () {
	return type;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getSeverityString() {
        return severity.getLabel();
    }

    public void setSeverity(String x) {
        for (Severity s : Severity.values()) {
            // Matches the exact, case-sensitive display label: "Major" selects MAJOR, while
            // "MAJOR" matches nothing.
            if (x.equals(s.getLabel())) {   
                severity = s;
                return;
            }
        }
        // With assertions disabled, an unknown label falls through and leaves the severity
        // unchanged.
        assert false : "unknown severity " + x;
     }


    /**
     * Counts by iterating, so the result equals Severity.values().length, which is 6 for the
     * constants shown.
     */
    static public int getSeverityCount() {
	int n = 0;
	for (Severity s : Severity.values()) {
	    n++;
	}
	return n;
    }

    static public String[] getSeverityStrings() {
	// Labels in declaration order, from Critical down to Info.
	String[] strings = new String[getSeverityCount()];
	int i = 0;
	for (Severity s : Severity.values()) {
	    strings[i++] = s.getLabel();
        }
	return strings;
    }

    static public Severity[] getSeverities() {
	Severity[] severities = new Severity[getSeverityCount()];
	int i = 0;
	for (Severity s : Severity.values()) {
	    severities[i++] = s;
        }
	return severities;
    }


    public Action getAction() {  
        return action;   
    }      

   public void setAction(String x) {    
        for (Action a : Action.values()) {   
            if (x.equals(a.getLabel())) {    
                action = a;    
                return;    
            }    
        }      
        // As with setSeverity, an unmatched label leaves the action unchanged when assertions are
        // off.
        assert false : "unknown action " + x;     
     }    

    public String getActionString() {   
        return action.getLabel(); 
    }  

    /**
     * Counts first, then fills the labels in declaration order: Ignore, Show in AD, Send to SIM.
     */
    static public String[] getActionStrings() {
	int n = 0;
	for (Action a : Action.values()) {
	    n++;
	}
	String[] strings = new String[n];
	int i = 0;
	for (Action a : Action.values()) {
	    strings[i++] = a.getLabel();
        }
	return strings;
    }

    public boolean isAdmin() {
	return admin;
    }

    public boolean isSim() {
	return action == Action.SIM;
    }

    public boolean sendToSIM() {
	// HOST_NEW is excluded even when its action is SIM, so isSim can be true while this is false;
	// Event.finishConstruct uses this method to decide whether to post.
	if (isSim() &&
	    type != Type.HOST_NEW) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * The SIM type and edit flags come from the enum constant and cannot change at run time.
     */
    public String getSimType() {
	return type.getSimType();
    }

    public boolean canAllowSevEdit() {
	return type.canAllowSevEdit();
    }

    public boolean canAllowActEdit() {
	return type.canAllowActEdit();
    }




}
