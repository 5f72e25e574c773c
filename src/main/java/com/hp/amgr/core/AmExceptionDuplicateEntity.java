package com.hp.amgr.core;

/**
 * Indicate duplicate unique is entity key problem.
 */
public class AmExceptionDuplicateEntity extends AmExceptionEntity
{
    /**
     * Carries the entity whose unique key collided, available through getEntity.
     */
    public AmExceptionDuplicateEntity(Entity e, String str) { super(e,str); }
    public AmExceptionDuplicateEntity(Entity e) { super(e); }
}
