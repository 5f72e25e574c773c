/*
 * Exception for a duplicate object, carrying the object's identifying string along with an
 * optional message.
 */
package com.hp.amgr.core;

/**
 * Indicate duplicate object problem.
 */
public class AmExceptionDuplicateObject extends AmException
{
    String
        object = null;

    public AmExceptionDuplicateObject(String object, String str)
    { super(str); this.object = object; }

    public AmExceptionDuplicateObject(String object)
    { this.object = object; }
}
