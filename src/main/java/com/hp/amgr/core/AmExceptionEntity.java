/*
 * Abstract base for entity problems, holding the Entity involved so that handlers can retrieve it
 * through getEntity.
 */
package com.hp.amgr.core;

/**
 * Indicate problem accessing entity object.
 */
public abstract class AmExceptionEntity extends AmException
{
    Entity
        entity = null;

    public AmExceptionEntity(Entity e, String str) { super(str); entity = e; }
    public AmExceptionEntity(Entity e) { entity = e; }

    public Entity getEntity() { return entity; }
}
