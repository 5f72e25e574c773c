/*
 * Stand-in for the systems-management server client library's node attribute
 * (no registry serves that library): a name and a value.
 */
package com.hp.mx.soap.v5_0.client;

/**
 * One named attribute of a node.
 */
public class MxpiAttribute
{
    private String name = null;
    private String value = null;

    /**
     * An attribute without name and value.
     */
    public MxpiAttribute()
    {
    }

    /**
     * @return the attribute name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name the attribute name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return the attribute value
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @param value the attribute value
     */
    public void setValue(String value)
    {
        this.value = value;
    }
}
