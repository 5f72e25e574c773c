package com.hp.amgr.core;

/**
 * Base class for application exceptions, implementing toplevel support for class extension.
 */

public class AmException extends Exception
{
    /**
     * Without a message, getMessage returns null for this and subclasses.
     */
    public AmException() { super(); }
    public AmException(String str) { super(str); }
}
