/*
 * Stand-in for the systems-management server client library's factory (no
 * registry serves that library). No server is contacted: the library it
 * creates keeps the server's nodes, events and audit log in plain files under
 * the SIM data root (PlatformSettings.getSimDataRoot(), /var/opt/mx).
 */
package com.hp.mx.soap.v5_0.client;

import com.hp.amgr.util.PlatformSettings;

import java.io.File;

/**
 * Creates the client library.
 */
public class MxpiMainFactory
{
    /**
     * Creates a client library. The partner type, server host, port and
     * protocol only address the real server; the stand-in works on the files
     * of the SIM data root.
     *
     * @param partnerType partner type
     * @param host host name of the server
     * @param port port of the server
     * @param https true to use HTTPS
     * @return the library
     */
    public static MxpiPartnerLibrary create(int partnerType, String host, int port, boolean https)
    {
        return new MxpiPartnerLibrary(new File(PlatformSettings.getPlatformSettings().getSimDataRoot()));
    }
}
