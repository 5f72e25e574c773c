/*
 * Represents an application installed on a host at a given time. Constructing one registers it
 * with the shared Data store twice, as an installed application and as an eventable, so creating
 * an instance has that side effect. Its key is built lazily from the matchable key and the host
 * key. The static helpers copy a map's values or a list's items into an array while holding that
 * collection's monitor.
 */
package com.hp.amgr.core;

import com.hp.amgr.util.Ukey;

import java.util.List;
import java.util.Map;

public class InstalledApplication extends LocatedApplication implements Remotable {

  /**
   * belongs checks a key against this prefix; keys built in getUkey start with "iai:", which also
   * begins with "ia".
   */
  private static final String UKEYPREFIX = "ia";

  public static InstalledApplication[] toArray( Map<Package,InstalledApplication> m ) {
    InstalledApplication[] a;
    // Locking the map keeps size and contents stable while copying, provided other writers lock
    // the same map; array order follows values() iteration.
    synchronized( m ) {
      a = new InstalledApplication[ m.size() ];
      int i = 0;
      for( InstalledApplication ia : m.values() )
        a[i++] = ia;
    }
    return a;
  }

  public static InstalledApplication[] toArray( List<InstalledApplication> l ) {
    InstalledApplication[] a;
    synchronized( l ) {
      a = new InstalledApplication[ l.size() ];
      for( int i=0 ; i<l.size() ; i++ )
        a[i] = l.get( i );
    }
    return a;
  }

  public boolean belongs( Ukey key ) {
    return key.startsWith( UKEYPREFIX );
  }

  // constructors
  protected InstalledApplication() {
  }
  public InstalledApplication( Matchable matchable,
                               Host host,
                               long itime ) {
    // host must be non-null here, since its key is read before anything else.
    super( matchable, host.getUkey(), itime );

    // register this object with the data store
    Data.getData().addInstalledApplication( this );

    Data.getData().addEventable( this );
  }

  public long getInstallTime() {
    // ctime is inherited and set from itime by the super constructors.
    return ctime;  // ctime is aliased as install time
  }

  @Override
  public String toString() {
    String s = "instapp ";
    s += super.toString();
    s += " host=" + getHostName();
    return s;
  }

  @Override
  public void dump() {
    String s = "app";
    s += " " + matchable.toString();
    System.out.println( s );
  }

  @Override
  public Ukey getUkey() {
    // Built once and cached: for matchable key M and host key H the result is "iai:M:H".
    if( ukey==null )
      ukey = new Ukey( "iai:" + matchable.getUkey().toString() + ":" + hostKey );
    return ukey;
  }

  // an installed application does never bind to a process
  public long calcBinding( Process proc ) {
    assert false : "should not call calcBinding for InstalledApplication";
    return 0;
  }

  public boolean sameAs( final InstalledApplication a ) {
    return getUkey().sameAs( a.getUkey() );
  }

  public boolean matches( Matchable m, Host h ) {
    if( h==null )
      return false;
    // Matchable and host key are compared by reference, so an equal but distinct object does not
    // match.
    if( m != matchable )
      return false;
    if( h.getUkey() != hostKey )
      return false;
    return true;
  }

}
