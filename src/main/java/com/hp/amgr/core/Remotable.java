/*
 * Exposes an object's Ukey and tests whether a given Ukey belongs to it.
 */
package com.hp.amgr.core;

import com.hp.amgr.util.Ukey;

public interface Remotable {
    Ukey getUkey();
    
    boolean belongs(Ukey id);
}
