package com.hp.amgr.core;

import java.util.logging.Logger;

/**
 * Abstract class that wraps the various Accessors for Data access.
 * This class also provides static logger for use by Data implementations.
 */
public abstract class Accessor {

    /** cached separator. */
    static final String SEPARATOR = System.getProperty("file.separator");

    /** logger for Accessor implementations. */
    static Logger logger = Logger.getLogger("am.data");
}
