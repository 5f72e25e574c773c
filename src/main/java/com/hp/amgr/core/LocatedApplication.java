/*
 * Adds a host, referenced by its Ukey, to an application. The key may be null for an application
 * placed on no host. Host names are looked up through the shared Data store on each call.
 */
package com.hp.amgr.core;

import com.hp.amgr.util.Ukey;

public abstract class LocatedApplication extends Application {
  Ukey hostKey = null;

  protected LocatedApplication() {
  }

  public LocatedApplication( Matchable matchable,
                             Ukey hostKey,
                             long time ) {
    super( matchable, time );
    // The matchable constructor requires a non-null matchable when assertions are on; the name
    // constructor takes none.
    assert matchable!=null : "missing matchable";
    this.hostKey = hostKey;
    logger.fine( "new lapp, matchable=" + matchable );
  }

  public LocatedApplication( String name,
                             Ukey hostKey,
                             long time ) {
    super( name, time );
    this.hostKey = hostKey;
    logger.fine( "new lapp, no matchable" );
  }

  // name of the host this application is located on, empty if none
  public String getHostName() {
    if( hostKey==null )
      return "";
    // Relies on Data returning a host for this key.
    return Data.getData().getHost( hostKey ).getName();
  }

  public Ukey getHostKey() {
    return hostKey;
  }

  public boolean onHost( Host h ) {
    if( hostKey==null )
      return false;
    if( h==null )
      return false;
    // compare Ukeys of hosts by reference
    if( hostKey != h.getUkey() )
      return false;
    
    return true;
  }

  public boolean onHost( String hostname ) {
    if( hostKey==null )
      return false;
    if( hostname==null )
      return false;
    // Compares the looked-up host's name with the given one, using case-sensitive equals.
    String s = Data.getData().getHost( hostKey ).getName();
    return s.equals( hostname );
  }
  
}
