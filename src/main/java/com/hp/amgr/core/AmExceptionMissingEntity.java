/*
 * Entity exception type for a missing entity; both constructors pass straight to
 * AmExceptionEntity.
 */
package com.hp.amgr.core;

/** Exception for a missing entity.
*/
public class AmExceptionMissingEntity extends AmExceptionEntity {
    public AmExceptionMissingEntity(Entity e, String message) { super(e,message); }
    public AmExceptionMissingEntity(Entity e) { super(e); }
}
