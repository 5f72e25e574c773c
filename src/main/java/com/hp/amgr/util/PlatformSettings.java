/*
 * Chooses a platform-specific set of install and data paths once, at class load, and hands out
 * that one instance through getPlatformSettings.
 */
package com.hp.amgr.util;

/** information on platform specific install and data locations */
public abstract class PlatformSettings {

    private static final PlatformSettings settings;

    static {
        PlatformSettings ps = null;
        String osName = System.getProperty("os.name");
        // A case-insensitive substring check for "windows" picks the Windows paths; any other name
        // picks the Unix paths, and a missing os.name leaves settings null.
        if (osName != null) {
            osName = osName.toLowerCase();
            if (osName.indexOf("windows") >= 0) {
                ps = new PlatformSettingsWindows();
            } else {
                ps = new PlatformSettingsUnix();
            }
        }

        settings = ps;
    }

    public static PlatformSettings getPlatformSettings () {
        return settings;
    }

    ////////////////////////////////////////////////////////////

    public abstract String getDataRoot ();

    public abstract String getExecRoot ();

    public abstract String getSimExecRoot ();

    public abstract String getSimConfigRoot ();

    public abstract String getSimDataRoot ();

}
