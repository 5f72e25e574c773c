/*
 * Reduces a raw OS release string to a short label. It tries the older and newer RHEL patterns and
 * then SLES, and returns the input unchanged when none matches.
 */
package com.hp.amgr.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OsVersionUtil {
   private static Pattern RHEL_OLD = Pattern.compile ("Red Hat Linux \\w* Server release (\\d*.?\\d*)([AEW]S).*");
   private static Pattern RHEL_NEW = Pattern.compile ("Red Hat Enterprise Linux ([AEW]S) release (\\d*).*");
   /**
    * The reluctant ".*?" before the digits keeps the whole version in group 1, so
    * "SUSE ... 10 (x)" yields "SLES 10".
    */
   private static Pattern SLES = Pattern.compile ("SUSE .*?(\\d+)\\s*\\(.*\\)?", Pattern.CASE_INSENSITIVE);

   public static String getOsVersion (String osVersion) {
      Matcher matcher;

      // The two RHEL patterns capture edition and number in opposite group order, so "Red Hat
      // Enterprise Linux ES release 4 (x)" gives "RHEL ES 4".
      if ((matcher = RHEL_OLD.matcher (osVersion)).matches ()) {
         return "RHEL " + matcher.group (2) /* ?S */ + " " + matcher.group (1) /* # */;
      }
      if ((matcher = RHEL_NEW.matcher (osVersion)).matches ()) {
         return "RHEL " + matcher.group (1) /* ?S */ + " " + matcher.group (2) /* # */;
      }
      if ((matcher = SLES.matcher (osVersion)).matches ()) {
         return "SLES " + matcher.group (1) /* # */;
      }

      return osVersion;
   }
}
