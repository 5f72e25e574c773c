package com.hp.amgr.core;

/** Exception for an entity whose identity changed.
*/
public class AmExceptionIdentityChange extends AmExceptionEntity {
    /**
     * Carries an explanatory message alongside the entity.
     */
    public AmExceptionIdentityChange(Entity e, String message) { super(e,message); }
    public AmExceptionIdentityChange(Entity e) { super(e); }
}
