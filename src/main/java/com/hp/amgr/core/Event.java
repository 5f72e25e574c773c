/*
 * Records one occurrence of an event type, optionally tied to an eventable, a location and an
 * information string, and registers it when it is created. Callers use the static create methods.
 * These drop the event when its type's action is IGNORE, or, in the variants that take an eventer,
 * when that eventer's detect flag is false. Each private constructor copies the type's current
 * severity and then calls finishConstruct, which adds the event to Data and may post it to the SIM
 * communicator. The eventer and location are held as Ukey values and are resolved to names through
 * Data only when needed.
 */
package com.hp.amgr.core;

import com.hp.amgr.util.Ukey;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

public class Event extends Entity implements Remotable {

    /**
     * Prefix on every key built by getUkey, and the only thing that belongs tests for.
     */
    private static final String UKEYPREFIX="e:";
    static Logger logger = Logger.getLogger ("am.event");

    /** Event state */
    static public enum State {
        /**
         * Each state has a one-letter label and the string sent as its SIM state; new events start
         * as ACTIVE.
         */
        ACTIVE("A", "ACTIVE"),
        CLEARED("C", "CLEARED"),
        INPROGRESS("I", "INPROGRESS");

        private final String label;
        private final String simState;
        State(String l, String s) { label = l; simState = s; }
        public String getLabel() { return label; }
        public String getSimState() { return simState; }
    };

    Ukey ukey = null;
    Ukey eventer = null;
    Ukey location = null;
    String info = null;
    EventType  eventType = null;
    State state = State.ACTIVE;
    String owner = null; 
    String comment = null;
    /**
     * Copied from the event type when the event is built, so a later change to the type's severity
     * leaves existing events as they were.
     */
    EventType.Severity severity;
    boolean sentToSim = false;
    /**
     * Shared by all events and changed only under lockObj; it keeps keys distinct between events
     * that have the same creation time.
     */
    private static long counter = 0L;
    private static final Object lockObj = new Object();

    /**
     * Compares the stored eventer key with the given eventable's key using sameAs.
     */
    public boolean matches (Eventable eventer) {
	if (this.eventer.sameAs (eventer.getUkey ())) { 
	    return true; } else { return false; }
    }

    @Override
    public Ukey getUkey () {
	// The null check is repeated under the lock, so two threads calling this together build one
	// key.
	if(ukey==null) {
	    synchronized(lockObj) {
		if(ukey==null) {
		    // The key joins the prefix, creation time and counter: ctime 1700 with counter 4 gives
		    // "e:1700:4", and the counter moves to 5 for the next event.
		    ukey = new Ukey(UKEYPREFIX+ctime+":"+counter);
		    counter++;
		}
	    }
	}
	return ukey;
    }

    public boolean belongs(Ukey ukey) {
	// Tests only the prefix, so it is true for any event key, not just this event's own.
	return ukey.startsWith(UKEYPREFIX);
    }

    @Override
    public String toString () {
	String s  = "event";

        // Names are looked up through Data on each call, so the text shows the eventable's current
        // name.
        if (eventer != null) s = s + " eventer=" + Data.getData().getEventable (eventer).getName();
        if (location != null) s = s + " location=" + Data.getData().getEventable (location).getName();
        if (info != null) s = s + " info=\"" + info + "\"";
        if (eventType != null) s = s + " eventType=" + eventType.getName ();
        s = s + " state=" + state;
        s = s + " severity=" + severity;
        return s;
    }


    protected Event () {
    }


    /*
     * used for event types without an eventable, location or information string
     */

    private Event (EventType.Type type) {
        sentToSim = false;
	eventType = EventType.get (type);
        severity = eventType.getSeverity();
        // Runs last, after all fields are set, because it publishes the event to Data and possibly
        // to SIM.
        finishConstruct (this);
    }

    /*
     * used for event types with only an information string
     */

    private Event (EventType.Type type, String info) {
        sentToSim = false;
	eventType = EventType.get (type);
	this.info = info;
        severity = eventType.getSeverity();
        finishConstruct (this);
    }
    
 

    /*
     * used for event types with only an eventable
     */

    private Event (EventType.Type type, Ukey eventer) {
        sentToSim = false;
	eventType = EventType.get (type);
	this.eventer = eventer;
        severity = eventType.getSeverity();
        finishConstruct (this);
    }


    /*
     * used for event types with an eventable and a location
     */

    private Event (EventType.Type type, Ukey eventer, Ukey location) {
        sentToSim = false;
	eventType = EventType.get (type);
	this.eventer = eventer;
	this.location = location;
        severity = eventType.getSeverity();
        finishConstruct (this);
    }
    

    /*
     * used for event types with an eventable and an information string
     */

    private Event (EventType.Type type, Ukey eventer, String info) {
        sentToSim = false;
	eventType = EventType.get (type);
	this.eventer = eventer;
	this.info = info;
        severity = eventType.getSeverity();
        finishConstruct (this);
    }


    /*
     * used for event types with a location and an information string
     */

    private Event (EventType.Type type, String info, Ukey location) {
        sentToSim = false;
	eventType = EventType.get (type);
	this.location = location;
	this.info = info;
        severity = eventType.getSeverity();
        finishConstruct (this);
    }



    
    
    private void finishConstruct (Event e) {
	// Registration comes before the SIM check, so every created event reaches Data whether or not
	// it is posted.
	Data.getData().addEvent (e);

	// True only for types whose action is SIM, excluding HOST_NEW.
	if (eventType.sendToSIM()) {
	    SimCommunicator simComInstance = SimCommunicator.getSimCommunicator ();

	    // With no communicator, control falls through to the plain log line below, so the event is
	    // kept but not posted.
	    if (simComInstance != null) {
		simComInstance.postSimEvent (this);
		logger.fine("new event time=" + ctime +
			   " location=" + location +
			   " eventtype=" + eventType.getName() + " tosim");
		// Returning here stops the tosim log line from being followed by the plain one.
		return;
	    }
	}
	logger.fine("new event time=" + ctime +
		   " location=" + location +
		   " eventtype=" + eventType.getName());
    }


    public EventType
    getEventType() {
	return eventType;
    }

    /**
     * The array is sized from size() before enumerating, and its order follows the Hashtable's
     * enumeration, which is unspecified.
     */
    static public Event[] toArray (Hashtable<Ukey,Event> h) {
	Event[] array = new Event [h.size()];

	int i = 0;
        Enumeration e = h.elements ();

        while (e.hasMoreElements ()) {
            array [i++] = (Event) e.nextElement ();
        }

	return array;
    }


    /**
     * Copies the elements in index order.
     */
    static public Event[] toArray (Vector<Event> v) {
	Event[] array = new Event [v.size()];

	for (int i = 0; i < v.size (); i++)
	    array [i] = v.get (i);
	return array;
    }

    public State getState() {
        return state;
    }

    public boolean isSim () {
        // Reads the type's current action, so unlike severity it can change after the event is
        // created.
        return eventType.isSim();
    }

    public boolean wasSentToSim () {
        return sentToSim;
    }

    public void setSentToSim (boolean b) {
        sentToSim = b;
    }

    public EventType.Severity getSeverity () {
        return severity;
    }

    public Eventable getEventable () {
        if (eventer == null) return null;
        // Resolved through Data on each call; null when the event was created without an eventer.
        return Data.getData().getEventable(eventer);
    }

    public Ukey getEventableKey() {
	return eventer;
    }

    public boolean hasEventable (Ukey eventable) {
	// False when either key is null; otherwise sameAs decides.
	if (eventer == null) return false;
	else if (eventable == null) return false;
	else return eventable.sameAs (eventer);
    }

    public long getCreateTime() {
        return ctime;
    }

    public String getGenerator() {
        // Prefers the eventer's name, then the info string, and returns null when the event has
        // neither.
        if (eventer != null)  {
            Eventable e = Data.getData().getEventable(eventer);
            return e.getName();
        }
        if (info != null) return info;

        return null;
    }

    public String getEventableName() {
        if (eventer == null) return null;
        Eventable e = Data.getData().getEventable(eventer);
        return e.getName();
    }

    public Ukey getLocationKey () {
	return location;
    }

    public String getLocationName() {
        if (location == null) return null;
        Eventable e = Data.getData().getEventable(location);
        return e.getName();
    }

    public boolean hasLocation() {
        // not every event has a location
        return this.location != null;
    }

    public boolean hasSameLocation(Ukey ukey) {
        // An event with no location never matches, whatever key is passed.
        if (this.location != null) {
            if (this.location.sameAs(ukey)) return true;
            else return false;
        }
        return false;
    }

    public String getInfo() {
        return info;
    }

    public String getOwner() {
        return owner;
    }

    public String getComment() {
        return comment;
    }


    // Mutator methods

    public void setState(State s) {
        this.state = s;
    }

    public void setOwner (String o) {
        this.owner = o;
    }

    public void setComment (String c) {
        this.comment = c;
    }

    @Override
    public void dump()
    {
    }

    private void setEventable(Ukey eventer) {
	this.eventer = eventer;
    }

    private void setLocation(Ukey location) {
	this.location = location;
    }

    @Override
    public String getName() {
	return eventType.getName();
    }

    public String getSimType() {
	return eventType.getSimType();
    }

    public String getSimSeverity() {
	// Uses the severity stored on this event, not the type's current one.
	return severity.getSimSeverity();
    }

    public String getSimState() {
	return state.getSimState();
    }


    /*
     * Event creation public methods
     */


    static public void create (EventType.Type type, Eventable eventer) {
	// The type filter is checked first, then the eventer's own detect flag; if either says no,
	// nothing is created and nothing signals it.
	if (!EventType.detect (type)) {
	    return;
	} else if (!eventer.detect ()) {
	    return;
	} else {
	    new Event (type, eventer.getUkey ());
	}
    }


    static public void create (EventType.Type type, Eventable eventer, Eventable location) {
	if (!EventType.detect (type)) {
	    return;
	} else if (!eventer.detect ()) {
	    return;
	} else {
	    // Only the eventer's detect flag is consulted here; the location's is not.
	    new Event (type, eventer.getUkey(), location.getUkey ());
	}
    }

    static public void create (EventType.Type type) {
	if (!EventType.detect (type)) {
	    return;
	} else {
	    new Event (type); 
	}
    }

    static public void create (EventType.Type type, String info) {
	if (!EventType.detect (type)) {
	    return;
	} else {
	    new Event (type, info);
	}
    }

    static public void create (EventType.Type type, Eventable newEventer, String info) {
	if (!EventType.detect (type)) {
	    return;
	} else if (!newEventer.detect ()) {
	    return;
	} else {
	    new Event (type, newEventer.getUkey(), info);
	}
    }

    static public void create (EventType.Type type, String info, Eventable newLocation) {
	if (!EventType.detect (type)) {
	    return;
	} else {
	    // Only the type filter applies here; the location's detect flag is not checked.
	    new Event (type, info, newLocation.getUkey());
	}
    }
}
