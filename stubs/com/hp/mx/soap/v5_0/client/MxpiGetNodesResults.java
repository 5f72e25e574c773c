/*
 * Stand-in for the systems-management server client library's result of a
 * node query by name (no registry serves that library).
 */
package com.hp.mx.soap.v5_0.client;

/**
 * The nodes found by MxpiPartnerLibrary.getNodes.
 */
public class MxpiGetNodesResults
{
    private MxpiEZNode[] nodes;

    MxpiGetNodesResults(MxpiEZNode[] nodes)
    {
        this.nodes = nodes;
    }

    /**
     * @return the nodes found, empty if none
     */
    public MxpiEZNode[] getNodes()
    {
        return nodes;
    }
}
