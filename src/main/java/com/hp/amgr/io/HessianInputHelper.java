/*
 * Reads Hessian input that can carry Java-serialized objects and exceptions, each marked by a 'j'
 * or 'J' tag. The same ObjectInputStream serves as Hessian's source and as the reader for the
 * serialized payloads. getPeek calls isEnd to load the next tag into _peek. The read methods check
 * the tag, set _peek to -1 to consume it, and then call readObject.
 */
package com.hp.amgr.io;

import com.caucho.hessian.io.HessianInput;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

public class HessianInputHelper extends HessianInput
{
    ObjectInputStream myIn;
    public HessianInputHelper(ObjectInputStream oin) {
        super(oin);
        myIn = oin;
        // the objects sent are this program's own and the JDK's; no other class is deserialized
        oin.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.**;com.hp.amgr.**;!*"));
    }

    public void close() throws IOException
    {
        myIn.close();
    }
    
    /*
     * Reads a Java-serialized object that follows the 'j' tag
     */
    public Object readJavaObject()
        throws java.io.IOException
    {
        int tag = getPeek();
        
        if (tag != 'j')
            error("expect start of Object stream");
        
        // Consuming the peeked tag keeps it from being read again, so the next read starts at the
        // serialized object.
        _peek = -1;
        
        try {
            return myIn.readObject();
        } catch (ClassNotFoundException e) {
            error("class not found");
            return null;
        }
    }
    
    /*
     * Reads a Java-serialized exception that follows the 'J' tag
     */
    public Throwable readJavaException()
        throws java.io.IOException
    {
        int tag = getPeek();
        
        if (tag != 'J')
            error("expect start of Exception stream");

        _peek = -1;
        
        try {
            return (Throwable) myIn.readObject();
        } catch (ClassNotFoundException e) {
            error("class not found");
            return null;
        }
    }
    
    /**
     * This returns whatever readCall returns.
     */
    public int readCallWithVersion()
        throws Exception
    {
        return this.readCall();
    }
    
    /**
     * This starts the reply and always returns 0x2020, without reading any version bytes from the
     * stream.
     */
    public int readReplyWithVersion()
        throws Throwable
    {
        this.startReply();
        return 0x2020;
    }

    public boolean isEOF()
        throws IOException
    {
        super.isEnd();
        // A negative _peek after isEnd means no next byte was available.
        return this._peek < 0;
    }

    public int getPeek()
        throws IOException
    {
        super.isEnd();
        return _peek;
    }
}
