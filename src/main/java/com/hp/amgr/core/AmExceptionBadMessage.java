package com.hp.amgr.core;

/**
 * Provides a toplevel AmException with no additional characteristics
 * other than a tag for a bad agent message.
 */

public class AmExceptionBadMessage extends AmException
{
    /**
     * Tag for malformed agent input; AgentServer logs it as a warning.
     */
    public AmExceptionBadMessage() { super(); }
    public AmExceptionBadMessage(String str) { super(str); }
}
