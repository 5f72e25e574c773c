/*
 * Declares a named rule set that scores a process binding and can be encoded, keyed, fingerprinted
 * and measured by depth.
 */
package com.hp.amgr.core;

import com.hp.amgr.util.Ukey;

public interface MatchableRules {

  public String getName();
  public void setName( String s );

  public long calcBinding( Process p );
  public String encode();
  public Ukey getUkey();
  public String getFingerprint();
  public int getDepth();

}
