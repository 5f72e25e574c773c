package com.hp.amgr.core;

import com.hp.amgr.core.api.AdVseApiConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Comparison of two matchables by name, version and platform, as used for mapping applications
 * onto other hosts.
 */
public class MatchableUtil {
  static Logger logger = Logger.getLogger("am.matchable");

  /**
   * True when both matchables have the same name, version and platform. The tags are the mapping
   * bits of AdVseApiConstants: PROJ_IGNOREVERSION leaves the version out, PROJ_IGNOREIMMUTABLE
   * the platform (ostype, osversion and arch).
   */
  public static boolean matches(Matchable a, Matchable b, int tags) {
    // A null on either side never matches, not even two nulls.
    if (a == null || b == null)
      return false;
    boolean same = equal(a.getName(), b.getName());
    // Each later check runs only while the names still agree. With both bits set in tags, only the
    // names are compared.
    if (same && (tags & AdVseApiConstants.PROJ_IGNOREVERSION) == 0)
      same = equal(a.getVersion(), b.getVersion());
    if (same && (tags & AdVseApiConstants.PROJ_IGNOREIMMUTABLE) == 0)
      same = equal(a.getOstype(), b.getOstype()) && equal(a.getOsversion(), b.getOsversion())
          && equal(a.getArch(), b.getArch());
    if (logger.isLoggable(Level.FINER))
      logger.finer("matches " + a.getFingerprint() + " " + b.getFingerprint() + " tags=" + tags
          + " " + same);
    return same;
  }

  private static boolean equal(String s1, String s2) {
    // Two nulls count as equal, so two matchables that both leave a field unset agree on it.
    return s1 == null ? s2 == null : s1.equals(s2);
  }
}
