/*
 * Fixed absolute Unix paths for the data, executable and sim roots, returned as constants without
 * reading properties or the environment.
 */
package com.hp.amgr.util;

class PlatformSettingsUnix extends PlatformSettings {

    @Override public String getDataRoot       () { return "/var/opt/amgr"; }
    @Override public String getExecRoot       () { return "/opt/amgr"; }
    @Override public String getSimExecRoot    () { return "/opt/mx"; }
    @Override public String getSimConfigRoot  () { return "/etc/opt/mx"; }
    @Override public String getSimDataRoot    () { return "/var/opt/mx"; }

}
