/*
 * Contract for objects whose visibility can be read and switched.
 */
package com.hp.amgr.core;

public interface Visible {
  public boolean isVisible();

  public void setVisible(boolean v);

}
