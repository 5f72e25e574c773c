package com.hp.amgr.io;

import com.caucho.services.server.AbstractSkeleton;

import java.lang.reflect.Method;

/**
 * Maps the mangled method names of the stub channel to the methods of its api.
 */
public class MetaData extends AbstractSkeleton
{
    public MetaData(Class api) {
        // The skeleton builds its table of mangled names from the api class when constructed.
        super(api);
    }

    /** @return the api's method for the mangled name, or null for an unknown name */
    public Method findMethod(String mangledName) {
        return getMethod(mangledName);
    }
}
