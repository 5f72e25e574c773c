package com.hp.amgr.io;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Needs the machine prepared by stubs/setup.sh. */
public class SimSshWrapperTest {

    @Test
    public void noSessionForHostMissingFromKnownHosts() throws Exception {
        assertNull(SimSshWrapper.getSshSession("nosuchhost.invalid", "root"));
    }
}
