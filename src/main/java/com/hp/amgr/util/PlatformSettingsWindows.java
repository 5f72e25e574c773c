/*
 * Finds the Windows install directories once, at class load, by running reg query for two registry
 * values and parsing its output. When a value is missing it falls back to folders under the
 * ProgramFiles directory, and the getters return the stored constants unchanged.
 */
package com.hp.amgr.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* interface class to get application platform file locations and
* other settings
*/
class PlatformSettingsWindows extends PlatformSettings {

  static String grepRegOutput(String data, String valueName) {
    String res = null;
    // MULTILINE lets $ end at any line break, so for an output line "    InstallPath    REG_SZ
    // C:\Apps\X" group 1 is "C:\Apps\X"; only the first matching line is used.
    Pattern pattern = Pattern.compile(valueName + "\\s*REG_SZ\\s*(.*)$", Pattern.MULTILINE);
    Matcher matcher = pattern.matcher(data);
    if (matcher.find()) { res = matcher.group(1); }

    return res;
  }

  static String getRegOutput(String keyName, String valueName) {
    StringBuffer res = new StringBuffer();
    // Runs reg query KEY /v VALUE; only standard output is read, so error text never reaches the
    // result.
    ProcessBuilder pb = new ProcessBuilder("reg", "query", keyName, "/v", valueName);

    try {
        Process process = pb.start();

        int lmt = 1024;
        char[] buf = new char[lmt];
        int nread = 0;

        Reader reader = new InputStreamReader(process.getInputStream());
        while(true)
        {
            // Loops until end of stream, which comes when the command closes its output.
            nread = reader.read(buf);
            if (nread < 0) { break; }

            res.append(buf, 0, nread);
        }
    } catch(IOException ioe) {
        // a failed query yields an empty result, so the defaults are used
    }

    return res.toString();
  }

  private static final String SIM_KEY = "HKLM\\SOFTWARE\\Hewlett-Packard\\Systems Insight Manager\\Settings";
  private static final String SIM_VALUE = "InstallPath";

  private static final String VSE_KEY = "HKLM\\SOFTWARE\\Hewlett-Packard\\Virtual Server Environment";
  private static final String VSE_VALUE = "InstallPath";

  /**
   * Declared before the static block, and static fields initialise in text order, so this is
   * already set when the block builds the defaults.
   */
  private static final String PROGRAMFILES_DIR = System.getenv().get("ProgramFiles");

  private static final String SIM_INSTALL_DIR;
  private static final String AMGR_INSTALL_DIR;
  private static final String AMGR_DATA_DIR;

  static {

    // read the install paths from the registry, falling back to defaults under Program Files
    String inst_dir = null;

    // A null result means no matching value line was found, which includes a query that failed and
    // produced no output.
    inst_dir = PlatformSettingsWindows.grepRegOutput(PlatformSettingsWindows.getRegOutput(SIM_KEY, SIM_VALUE), SIM_VALUE);
    if (inst_dir == null) { inst_dir = PROGRAMFILES_DIR + "\\HP\\Systems Insight Manager"; }
    SIM_INSTALL_DIR = inst_dir;

    inst_dir = PlatformSettingsWindows.grepRegOutput(PlatformSettingsWindows.getRegOutput(VSE_KEY, VSE_VALUE) , VSE_VALUE);
    if (inst_dir == null) { inst_dir = PROGRAMFILES_DIR + "\\HP\\vse"; }
    AMGR_INSTALL_DIR = inst_dir;
    // For example, an install path D:\vse gives the data path D:\vse\data.
    AMGR_DATA_DIR = AMGR_INSTALL_DIR + "\\data";
  }

  @Override
  public String getDataRoot() {return AMGR_DATA_DIR; }
  @Override
  public String getExecRoot() {return AMGR_INSTALL_DIR; }

  /**
   * The three SIM roots all resolve to the same install directory.
   */
  @Override
  public String getSimExecRoot() {return SIM_INSTALL_DIR; }
  @Override
  public String getSimConfigRoot() {return SIM_INSTALL_DIR; }
  @Override
  public String getSimDataRoot() {return SIM_INSTALL_DIR; }
}
