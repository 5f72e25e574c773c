package com.hp.amgr.core;

/** Exception for an entity that received another exception, which it wraps.
*/
public class AmExceptionEntityOther extends AmExceptionEntity {
    Exception exception = null;
    /**
     * The wrapped exception is stored as given; getMessage reads its message, so a null exception
     * makes getMessage throw.
     */
    public AmExceptionEntityOther(Entity entity, Exception exception) { super(entity); this.exception = exception; }
    public String getMessage() {
	return "Entity "+getEntity().getName() + " received exception because " + exception.getMessage();
    }
    public Exception getException() { return exception; }
}
