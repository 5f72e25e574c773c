/*
 * Stores a set of keys using the AbstractLinearMap machinery: each entry holds only its key and
 * reports that key as its value. makeNode builds the SetEntry nodes that the base map links
 * through getNext and setNext. Copying, cloning and external serialization all walk the keys with
 * getFirstKey/getNextKey until that returns null. The serialized form is the keys in walk order
 * followed by a null marker, so writeExternal and readExternal must stay in step.
 */
package com.hp.amgr.util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A set built on AbstractLinearMap, where each entry's value is its
 * own key.
 */
public class LinearHashSet<KeyType> 
    extends AbstractLinearMap<KeyType,KeyType>
{
    /**
     * An entry with no separate value or stored hash. The hash is recomputed from the key on each
     * call, so setHash and setValue have nothing to store.
     */
    static class SetEntry<KeyType> 
        implements AbstractLinearMap.Entry<KeyType,KeyType>,Cloneable
    {
        AbstractLinearMap.Entry<KeyType,KeyType> myNext;
        KeyType myKey;

        public SetEntry(KeyType k, AbstractLinearMap.Entry<KeyType,KeyType> n)
        {
            myKey = k;
            myNext = n;
        }
        public int getHash() { return myKey.hashCode(); }
        public void setHash(int new_hash) {}
        public KeyType getKey() { return myKey; }
        /**
         * The hash argument is ignored. Identity is tried first, so the same instance matches
         * without a call to equals.
         */
        public KeyType getKeyIfEqual(KeyType the_key, int hash)
        {
            KeyType my_key = myKey;
            if (my_key == the_key) return my_key;
            if (my_key.equals(the_key)) return my_key;
            return null;
        }
        public void clearKey() { myKey=null; }
        public void setKey(KeyType newkey) { myKey = newkey; }
        public KeyType getValue() { return myKey; }
        public void setValue(KeyType newvalue) {}
        public AbstractLinearMap.Entry<KeyType,KeyType> getNext()
        {
            return myNext;
        }
        public void setNext(AbstractLinearMap.Entry<KeyType,KeyType> next)
        {
            myNext = next;
        }
    }

    @Override
    protected int keyHash(KeyType key) { return key.hashCode(); }

    @Override
    protected AbstractLinearMap.Entry<KeyType,KeyType> makeNode(KeyType key,
                                                                int hash,
                                                                KeyType val,
                                                                AbstractLinearMap.Entry<KeyType,KeyType> next)
    { return new SetEntry<KeyType>(key, next); }

    public LinearHashSet(int init_capacity)
    {
        super(init_capacity);
    }
    public LinearHashSet()
    {
        this(4);
    }

    /**
     * Starts at capacity 4 and reinserts each key of src through putKey.
     */
    public LinearHashSet(LinearHashSet<KeyType> src)
    {
        this(4);
        KeyType curkey=src.getFirstKey();
        while(curkey!=null) {
            putKey(curkey);
            curkey = src.getNextKey(curkey);
        }
    }

    /**
     * Returns a new LinearHashSet holding the same keys, built the same way as the copy
     * constructor.
     */
    @Override
    public Object clone()
    {
        LinearHashSet<KeyType> copy = new LinearHashSet<KeyType>();
        KeyType curkey=getFirstKey();
        while(curkey!=null) {
            copy.putKey(curkey);
            curkey = getNextKey(curkey);
        }
        return copy;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        KeyType curkey=getFirstKey();
        while(curkey!=null) {
            out.writeObject(curkey);
            curkey = getNextKey(curkey);
        }
        out.writeObject(null);
    }

    /**
     * Adds each key read to what the set already holds, and stops at the null marker written by
     * writeExternal.
     */
    @Override
    public synchronized void readExternal(ObjectInput in)
        throws IOException, java.lang.ClassNotFoundException
    {
        while(true) {
            Object obj_key = in.readObject();
            if(obj_key==null) return;
            KeyType curkey = (KeyType)obj_key;
            putKey(curkey);
        }
    }

    /**
     * Moves the_key from source to target and returns true only if source held it; otherwise
     * neither set changes. Both sets must be exactly the same class, or a ClassCastException is
     * thrown. When target has no freeOne, source's is handed over and cleared in source.
     */
    public static<KeyType> boolean transferTo(LinearHashSet<KeyType> source,
                                              KeyType the_key,
                                              LinearHashSet<KeyType> target)
    {
        if(source.getClass()!=target.getClass())
            throw new ClassCastException("source/target incompatibility");
        boolean found = (source.remove(the_key) != null);
        if(found) {
            if(target.freeOne == null) {
                target.freeOne = source.freeOne;
                source.freeOne = null;
            }
            target.putKey(the_key);
        }
        return found;
    }
}
