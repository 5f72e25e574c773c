/*
 * Stand-in for the systems-management server client library's node (no
 * registry serves that library): a host name, the collection it is listed in
 * and its attributes, as kept in the stand-in's nodes file.
 */
package com.hp.mx.soap.v5_0.client;

/**
 * A node of the systems-management server.
 */
public class MxpiEZNode
{
    String collection;
    private String hostname;
    private MxpiAttribute[] attributes;

    MxpiEZNode(String collection, String hostname, MxpiAttribute[] attributes)
    {
        this.collection = collection;
        this.hostname = hostname;
        this.attributes = attributes;
    }

    /**
     * @return the node's host name
     */
    public String getHostname()
    {
        return hostname;
    }

    /**
     * @return the node's attributes in their order
     */
    public MxpiAttribute[] getAttributes()
    {
        return attributes;
    }

    /**
     * Replaces the attributes of this copy; setNodes stores them.
     *
     * @param attributes the attributes to send
     */
    public void setAttributes(MxpiAttribute[] attributes)
    {
        this.attributes = attributes;
    }
}
