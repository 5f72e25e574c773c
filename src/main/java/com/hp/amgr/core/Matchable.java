/*
 * Declares what a matchable item exposes: descriptive strings, platform attributes, sensitivity
 * flags, a binding score for a process, a tag-based match test and its rules.
 */
package com.hp.amgr.core;

import com.hp.amgr.util.Ukey;

public interface Matchable extends Visible {
  public long calcBinding( Process p );
  public String getName();
  public String getVersion();
  public String getTitle();
  public String getDescription();
  public String toString();
  public Ukey getUkey();
  public String getOstype();
  public String getOsversion();
  public String getArch();
  public String getFingerprint();
  public boolean isPidSensitive();
  public boolean isUserSensitive();
  public boolean isSessionSensitive();

  public boolean isProjectable();
  public boolean matches( Matchable m, int tags );

  public MatchableRules getRules();
}
