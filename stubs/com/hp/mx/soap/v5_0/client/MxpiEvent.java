/*
 * Stand-in for the systems-management server client library's event (no
 * registry serves that library), as read back from the stand-in's events file.
 */
package com.hp.mx.soap.v5_0.client;

/**
 * An event of the systems-management server.
 */
public class MxpiEvent
{
    private String shortDescription;

    MxpiEvent(String shortDescription)
    {
        this.shortDescription = shortDescription;
    }

    /**
     * @return the event's title
     */
    public String getShortDescription()
    {
        return shortDescription;
    }
}
