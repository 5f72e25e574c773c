package com.hp.amgr.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.RandomAccess;

 ///////////////////////////////////////////
 // CLASS: AbstractLinearMap
 ///////////////////////////////////////////

/**
* Abstract dictionary class,
* that can be subclassed to implement
* Map, Set, and their sorted equivalents.<br><br>
*
* Subclasses must implement the
* keyHash and makeNode methods.<br>
*
* This class implement the Externalizable interface,
* so it can be saved to disk or transmitted
* to another machine.
*
* @see java.lang.Cloneable
* @see java.io.Externalizable
*/
public abstract class AbstractLinearMap<KeyType, ValueType> implements RandomAccess, Cloneable, Externalizable {

  /**
   * Linear-hashing bucket table. Its size always equals myFrontSize + mySplit, and adjustTable
   * checks this.
   */
  ArrayList<Entry<KeyType, ValueType>> myTable; // table of entry's
  /**
   * Only the node from the most recent removal is cached. The next insert reuses it instead of
   * calling makeNode.
   */
  transient Entry<KeyType, ValueType> freeOne = null; // cache one entry node
  int numItems; // number items in table
  int mySplit; // split point in table, for linear growing
  /**
   * Always a power of two (starts at 4, then doubles or halves), because getAddr masks with
   * myFrontSize-1.
   */
  int myFrontSize; // size of first half of table
  /**
   * Net inserts minus removals since the last resize step. Past +16 or -16, the table grows or
   * shrinks by one bucket.
   */
  int mySlack; // how much added/removed, if too much may want to relocate.

  /**
   * Constructor.
   *
   * @param init_capacity initial size of hashtable
   */
  protected AbstractLinearMap(int init_capacity) {
	  // init_capacity only sizes the backing ArrayList. The table always starts with 4 empty
	  // buckets.
	  int initial_table_size = 4;
	  ArrayList<Entry<KeyType, ValueType>> box =
	    new ArrayList<Entry<KeyType, ValueType>>(init_capacity);
	  numItems = 0;
	  mySplit = 0;
	  mySlack = 0;
	  myFrontSize = initial_table_size;
	for (int indx=0; indx<initial_table_size; indx++) {
		box.add(null);
	}
	myTable = box;
  }

  /**
   * Constructor.  Initial capacity is 4.
   */
  public AbstractLinearMap() {
	  this(4);
  }

  /**
   * Mixes the bits so that the low bits depend on the high bits. This matters because bucket
   * addresses use only the low bits.
   */
  static int intHash(int key) {
    key = ~key + (key << 15); // key = (key << 15) - key - 1;
    key = key ^ (key >>> 11);
    key = key + (key << 3);
    key = key ^ (key >>> 6);
    key = key + (key << 12);
    key = key ^ (key >>> 16);
    return key;
  }

  /**
   * Check if table is empty.
   *
   * @return true if table is empty
   */
  public boolean isEmpty() {
	  return numItems == 0;
  }

  /**
   * Returns the number of items in the table.
   *
   * @return number of items in the table
   */
  public int size() {
	  return numItems;
  }

  /**
   * Resets to the same 4-bucket state as the constructor and reuses the existing list object.
   */
  public void clear() {
	  int initial_table_size = 4;
	  ArrayList<Entry<KeyType, ValueType>> box = getEntryTable();
	  box.clear();
	  for (int indx=0; indx<initial_table_size; indx++) {
		  box.add(null);
	  }
	  myFrontSize = initial_table_size;
	  numItems = 0;
	  mySlack = 0;
	  mySplit = 0;
  }

  /**
   * <strong>Note:</strong> Subclasses must implement this method.<br>
   * Returns the hashcode for the given key.
   *
   * @param key
   * @return hash code for given key
   */
  protected abstract int keyHash(KeyType key);

  /**
   * <strong>Note:</strong> Subclasses must implement this method.<br>
   * Makes a node for the hashtable linked list.
   * This method allows the entry Node to be
   * of a subclass or our <code>Node</code>.<br>
   *
   * @param key
   * @param hash hash value for this key
   * @param value
   * @param next
   * @return new <code>Entry</code> node
   */
  protected abstract Entry<KeyType, ValueType> makeNode(KeyType key, int hash, ValueType value, Entry<KeyType, ValueType> next);

  /**
   * Returns the bucket address for the given key.
   * If the key hasn't been added yet,
   * returns an address free for that key to
   * be added in.
   *
   * @param hash hash value for key we want
   * @return array address in hashtable, after any
   *         split pointer has been accounted for.
   */
  protected final int getAddr(int hash) {
	  // Buckets below the split point have already been split, so they use the doubled mask.
	  // Example with frontsize 4, split 1: hash 5 gives 5&3=1, which is not below 1, so the
	  // address is 1. Hash 4 gives 0, which is below 1, so it becomes 4&7=4.
	  int cur_size = myFrontSize;
	  int split = mySplit;
	  int addr = hash & (cur_size-1);
	  int next_size_minus_1 = cur_size + cur_size - 1;
	  if (addr < split)
		  addr = hash & next_size_minus_1;
	  return addr;
  }

  /**
   * Returns the bucket address for the given key.
   * If the key hasn't been added yet,
   * returns an address free for that key to
   * be added in, <em>assuming we shrink the table</em>.
   *
   * @param hash hash value for key we want
   * @return array address in hashtable when we
   *         shrink the table
   */
  protected final int getLowerAddr(int hash) {
	  int cur_size = myFrontSize;
	  int addr = hash & (cur_size-1);
	  return addr;
  }

  /**
   * Returns the bucket address for the given key.
   * If the key hasn't been added yet,
   * returns an address free for that key to
   * be added in, <em>assuming we grow the table</em>.
   *
   * @param hash hash value for key we want
   * @return array address in hashtable when we
   *         grow the table
   */
  protected final int getHigherAddr(int hash) {
	  int cur_size = myFrontSize;
	  int next_size_minus_1 = cur_size + cur_size - 1;
	  int addr = hash & next_size_minus_1;
	  return addr;
  }

  /**
   * Clear an entry node and reduce the number
   * of items in the table.  If we delete many
   * entries consecutively, then add back many
   * consecutively, they will be quickly reused.
   */
  protected void clearNullEntry(Entry<KeyType, ValueType> ent) {
	  // Clears value and link so the node holds no references while it sits in freeOne.
	  ent.setValue(null);
	  ent.setNext(null);
	  numItems--;
	  mySlack--;
	  freeOne = ent;
  }

  /**
   * Returns the table.
   *
   * @return the hashtable
   */
  protected ArrayList<Entry<KeyType, ValueType>> getEntryTable() {
	  return myTable;
  }

  /**
   * Move the elements in a linked list to their
   * correct buckets.
   *
   * @param box array of the table entries
   * @param source index for bucket to move
   * @param is_shrink true for shrink, false for grow
   */
  protected void relocateBucket(ArrayList<Entry<KeyType, ValueType>> box, int source, boolean is_shrink) {
	  // Walks the chain once. Nodes that stay keep their order, while moved nodes are pushed onto
	  // the front of their target bucket. Null-key nodes met along the way are unlinked and passed
	  // to clearNullEntry.
	  Entry<KeyType, ValueType> b = box.get(source);
	  Entry<KeyType, ValueType> last = null;
	  while (b != null) {
		  KeyType key = b.getKey();
		  Entry<KeyType, ValueType> next = b.getNext();
		  if (key == null) {
			  // clean up nulls along the way
			  if (last != null)
				  last.setNext(next);
			  else
				  box.set(source, next);
			  clearNullEntry(b);
		  } else {
			  int hash = b.getHash();
			  int addr = (is_shrink ? getLowerAddr(hash)
					  : getHigherAddr(hash));
			  if (addr == source) {
				  last = b; // don't move it, advance last
			  } else {
				  if (last != null) {
					  last.setNext(next); // skip over us going to a diff slot
				  } else {
					  box.set(source, next); // skip over us at the first one
				  }
				  b.setNext(box.get(addr)); // point to what we're moving to
				  box.set(addr, b);  // move us in there.
			  } // end of if-then-else non-dumb move
		  } // end of if-then-else non-null key
		  b = next;
	  } // end of while more entries.
  }

  /**
   * Adjust the size of the table depending on
   * how many entries have been added or removed.
   * The table and splits per table are also adjusted.
   *
   * @return entry table, after any growth adjustments
   */
  protected ArrayList<Entry<KeyType, ValueType>> adjustTable() {
	  ArrayList<Entry<KeyType, ValueType>> box = getEntryTable();
	  int slack = mySlack;
	  // Grow step: the slack drops by 4, so after it first passes 16, roughly every 4 further net
	  // inserts add one bucket. The new last bucket is the split partner of bucket split-1.
	  if (slack > 16) { // check add vs new size
		  // Grow by 1 because something was successfully added.
		  box.add(null);
		  int split = ++mySplit;
		  int frontsize = myFrontSize;
		  slack -= 4;
		  mySlack = slack;
		  if (frontsize+split != box.size()) {
			  throw new RuntimeException("oops split up");
		  }
		  // Bucket split-1 is rehashed with the doubled mask, so its keys land either in place or
		  // in the new bucket split-1+frontsize.
		  relocateBucket(box, split-1,false);
		  // Once every front bucket has been split, the front size doubles and splitting restarts
		  // at 0.
		  if (split >= frontsize) {
			  mySplit = 0;
			  myFrontSize = frontsize + frontsize;
		  }
	  } else if (slack < -16) { // check remove vs new size
		  // Shrink by 1 because something was successfully removed.
		  int split =  --mySplit;
		  int frontsize = myFrontSize;
		  if (split < 0) {
			  myFrontSize = frontsize = frontsize / 2;
			  mySplit = split = frontsize - 1;
		  }
		  slack += 4;
		  mySlack = slack;
		  int lastindx = box.size() - 1;
		  // All entries of the last bucket must move to their lower address, so the bucket is
		  // empty before it is removed.
		  relocateBucket(box,lastindx,true);
		  if (box.get(lastindx) != null) {
			  throw new RuntimeException("oops not null");
		  }
		  box.remove(lastindx);
		  if (frontsize+split != box.size()) {
			  throw new RuntimeException("oops split down");
		  }
	  }
	  return box;
  }

  /**
   * Return an array of the keys of the table.
   *
   * @return the keys of the table, in no particular order
   */
  public ArrayList<KeyType> getKeys() {
	  ArrayList<Entry<KeyType, ValueType>> box = getEntryTable();
	  ArrayList<KeyType> result = new ArrayList<KeyType>(numItems);
	  int indx = box.size();
	  while (--indx >= 0) {
		  Entry<KeyType, ValueType> b = box.get(indx);
		  while (b != null) {
			  KeyType key = b.getKey();
			  if (key != null) result.add(key);
			  b = b.getNext();
		  }
	  }
	  return result;
  }

  /**
   * Return an array of the values of the table.
   *
   * @return the values of the table, in no particular order
   */
  public ArrayList<ValueType> getValues() {
	  ArrayList<Entry<KeyType, ValueType>> box = getEntryTable();
	  ArrayList<ValueType> result = new ArrayList<ValueType>(numItems);
	  int indx = box.size();
	  while (--indx >= 0) {
		  Entry<KeyType, ValueType> b = box.get(indx);
		  while (b != null) {
			  KeyType key = b.getKey();
			  if (key != null)
				  result.add(b.getValue());
			  b = b.getNext();
		  }
	  }
	  return result;
  }

  /**
   * Return the first key in the table, arbitrarily,
   * by scanning table buckets.
   *
   * @return first key in table, or null if table is empty
   */
  public KeyType getFirstKey() {
	  ArrayList<Entry<KeyType, ValueType>> box = getEntryTable();
	  int mylen = box.size();
	  for (int indx=0; indx < mylen; indx++) {
		  Entry<KeyType, ValueType> b = box.get(indx);
		  while (b != null) {
			  KeyType key = b.getKey();
			  if (key != null) return key;
			  b = b.getNext();
		  }
	  }
	  return null;
  }

  /**
   * Return the next key in the table, arbitrarily,
   * by scanning table buckets.
   *
   * @param the_key key to search for
   * @return key, or null if not found
   */
  public KeyType getNextKey(KeyType the_key) {
	  // Iteration order follows bucket order and then chain order. If the_key is not stored, the
	  // result is null, which ends any loop built on getFirstKey/getNextKey. Each step costs a
	  // lookup.
	  ArrayList<Entry<KeyType, ValueType>> box = getEntryTable();
	  int mylen = box.size();
	  int h = keyHash(the_key);
	  int addr = getAddr(h);
	  Entry<KeyType, ValueType> b = box.get(addr);
	  Entry<KeyType, ValueType> next = null;
	  while (b != null) {
		  next = b.getNext(); // get next now, as b may get nulled.
		  // An entry counts as a match only when getKeyIfEqual returns a non-null key.
		  if (b.getKeyIfEqual(the_key,h) != null) break;
		  b = next;
	  }
	  if (b == null) return null; // key not found
	  b = next; // skip over us
	  while (b != null) {
		  KeyType key = b.getKey();
		  if (key != null) return key;
		  next = b.getNext();
		  b = next;
	  }
	  for (int indx=addr+1; indx < mylen; indx++) {
		  b = box.get(indx);
		  while (b != null) {
			  KeyType key = b.getKey();
			  if (key != null) return key;
			  b = b.getNext();
		  }
	  }
	  return null;
  }

  /**
   * Return the stored version of the given key, or null if not found.
   *
   * @return given key, or null if not found
   *         in table. (end of list)
   */
  public KeyType getKey(KeyType the_key) {
	  ArrayList<Entry<KeyType, ValueType>> box = getEntryTable();
	  int h = keyHash(the_key);
	  int addr = getAddr(h);
	  Entry<KeyType, ValueType> b = box.get(addr);
	  while (b != null) {
		  KeyType key = b.getKeyIfEqual(the_key,h);
		  if (key != null) return key;
		  b = b.getNext();
	  }
	  return null;
  }

  /**
   * Check if the specified key is in the table.
   *
   * @return true if key is found, false otherwise
   */
  public boolean containsKey(KeyType the_key) {
	  return getKey(the_key) != null;
  }

  /**
   * Return the value for the given key.
   *
   * @return value associated with key
   */
  public ValueType get(KeyType the_key) {
	  ArrayList<Entry<KeyType, ValueType>> box = getEntryTable();
	  int h = keyHash(the_key);
	  int addr = getAddr(h);
	  Entry<KeyType, ValueType> b = box.get(addr);
	  while (b != null) {
		  if (b.getKeyIfEqual(the_key,h) != null) {
			  return b.getValue();
		  }
		  b = b.getNext();
	  }
	  return null;
  }

  /**
   * Adds the specified key to the table with a null value.
   * If the key is already present, its value is cleared.
   *
   * @return the old key, or null if no previous key
   */
  public KeyType putKey(KeyType the_key) {
	  // Resizing happens before the lookup, so addr is computed against the final table layout.
	  ArrayList<Entry<KeyType, ValueType>> box = adjustTable();
	  int h = keyHash(the_key);
	  int addr = getAddr(h);
	  Entry<KeyType, ValueType> b = box.get(addr);
	  while (b != null) {
		  if (b.getKeyIfEqual(the_key,h) != null) {
			  KeyType oldkey = b.getKey();
			  // An existing key keeps its stored key object. Only its value is cleared, and the
			  // size does not change.
			  b.setValue(null); // keep the stored key, clear the value.
			  return oldkey;
		  }
		  b = b.getNext();
	  }
	  // Not there, put it in.
	  if (freeOne != null) { // reuse cached one if poss
		  b = freeOne;
		  freeOne = null;
		  b.setKey(the_key);
		  b.setValue(null);
		  b.setNext(box.get(addr));
		  b.setHash(h);
	  } else
		  b = makeNode(the_key, h, null, box.get(addr));
	  numItems++;
	  mySlack++;
	  box.set(addr, b);
	  return null;
  }

  /**
   * Adds the specified key/value pair to the table,
   * if the table is full then grow it.  This method
   * assumes the table needs to grow if it gets bigger.
   *
   * @return the old value, or null if no previous value
   */
  public ValueType put(KeyType the_key, ValueType the_val) {
	  ArrayList<Entry<KeyType, ValueType>> box = adjustTable();
	  int h = keyHash(the_key);
	  int addr = getAddr(h);
	  Entry<KeyType, ValueType> b = box.get(addr);
	  while (b != null) {
		  if (b.getKeyIfEqual(the_key,h) != null) {
			  ValueType oldval = b.getValue();
			  b.setValue(the_val);
			  return oldval;
		  }
		  b = b.getNext();
	  }
	  // Not there, put it in.
	  if (freeOne != null) { // reuse cached one if poss
		  b = freeOne;
		  freeOne = null;
		  b.setKey(the_key);
		  b.setHash(h);
		  b.setValue(the_val);
		  b.setNext(box.get(addr));
	  } else
		  b = makeNode(the_key, h, the_val, box.get(addr));
	  numItems++;
	  mySlack++;
	  box.set(addr, b);
	  return null;
  }

  /**
   * Remove the element with the given key,
   * if present.
   *
   * @return the old value, or null if no such key
   */
  public ValueType remove(KeyType the_key) {
	  // Removal also calls adjustTable first, so a removal can shrink the table.
	  ArrayList<Entry<KeyType, ValueType>> box = adjustTable();
	  int h = keyHash(the_key);
	  int addr = getAddr(h);
	  Entry<KeyType, ValueType> last = null;
	  Entry<KeyType, ValueType> next;
	  for (Entry<KeyType, ValueType> b = box.get(addr); b != null; b = next) {
		  next = b.getNext(); // keep before we possibly null the value/key
		  if (b.getKeyIfEqual(the_key,h) != null) {
			  ValueType oldval = b.getValue();
			  if (last != null)
				  last.setNext(next);
			  else
				  box.set(addr, next);
			  // The key is cleared so that the node, once cached in freeOne, no longer matches any
			  // lookup.
			  b.clearKey(); // marked as dead
			  clearNullEntry(b);
			  return oldval; // don't touch table now. clean up during adds.
		  }
		  last = b;
	  }
	  return null;
  }

  /**
   * Returns a hashcode for the table.  The hashcode equals
   * the sum of hash codes for each key/value pair in the table.
   *
   * @return hashcode for the table
   */
  public int hashCode() {
	  // Uses a sum of per-entry hashes, so the result does not depend on bucket order and two
	  // equal tables give the same value.
	  int h = 0;
	  KeyType curkey = getFirstKey();
	  while (curkey != null) {
		  ValueType curval = get(curkey);
		  int h2 = curkey.hashCode();
		  if (curval != null) h2 = h2 ^ curval.hashCode();
		  h += h2;
		  curkey = getNextKey(curkey);
	  }
	  return h;    
  }

  /**
   * Returns true if the specified object is
   * equal to this.  To be equal, you must be
   * the same type of object, the same size table,
   * and each element of this in the argument table
   * as well, via the entries' <code>equals()</code>.
   *
   * @param obj object to compare table to
   * @return true if the given object is equal to this table
   */
  public boolean equals(Object obj) {
	  if (obj instanceof AbstractLinearMap) {
		  try {
			  AbstractLinearMap<KeyType, ValueType> map = (AbstractLinearMap<KeyType, ValueType>)obj;
			  if (size() != map.size())
				  return false;
			  KeyType curkey = getFirstKey();
			  while (curkey != null) {
				  ValueType curval1 = get(curkey);
				  if (!map.containsKey(curkey))
					  return false;
				  ValueType curval2 = map.get(curkey);
				  // Covers both the same reference and both values being null.
				  if (curval1 == curval2) {
					  curkey = getNextKey(curkey);
					  continue;
				  }
				  if (curval1 == null || !curval1.equals(curval2))
					  return false;
				  curkey = getNextKey(curkey);
			  }                 
		  } catch (Exception e) {
			  return false;
		  }
		  return true;
	  } else
		  return false;
  }

  /**
   * Returns a string representation of <code>this</code>
   * sufficient for human understanding, but not reconstruction
   * of the table.
   *
   * @return the table in string form
   */
  public String toString() {
	  ArrayList<Entry<KeyType, ValueType>> box = getEntryTable();
	  StringBuffer buf = new StringBuffer(80);
	  int num_del = 0;
	  int indx = box.size();
	  while (--indx >= 0) {
		  Entry<KeyType, ValueType> last = null;
		  Entry<KeyType, ValueType> b = box.get(indx);
		  while (b != null) {
			  KeyType key = b.getKey();
			  if (key != null) {
				  if (last != null) buf.append(' ');
				  buf.append("k=");
				  if (key == this) buf.append("(this)");
				  else buf.append(key.toString());
				  ValueType val = b.getValue();
				  buf.append('\n');
				  if (last != null) buf.append(' ');
				  if (val == this) buf.append("(this)");
				  else buf.append(val);
				  buf.append('\n');
				  last = b;
			  }
			  b = b.getNext();
		  } // end of if any elements in bucket
	  } // end of for all entries
	  return buf.toString();
  }

  /**
   * Adjust size to perfectly fit the number of entries.
   */
  public void trimToSize() {
	  ArrayList<Entry<KeyType, ValueType>> box = adjustTable();
	  box.trimToSize();
  }

  /**
   * Write the table with objects.
   */
  public void writeExternal(ObjectOutput out) throws IOException {
	  KeyType curkey = getFirstKey();
	  while (curkey != null) {
		  ValueType curval = get(curkey);
		  out.writeObject(curkey);
		  out.writeObject(curval);
		  curkey = getNextKey(curkey);
	  }
	  // A null key marks the end of the stream. readExternal stops at the first null key it reads.
	  out.writeObject(null);
  }

  /**
   * Read a table, add all the key/value pairs.
   */
  public synchronized void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
	  while (true) {
		  Object obj_key = in.readObject();
		  if (obj_key==null)
			  return;
		  Object obj_val = in.readObject();
		  KeyType curkey = (KeyType) obj_key;
		  ValueType curval = (ValueType) obj_val;
		  // Goes through put, so the table grows step by step as pairs arrive.
		  put(curkey, curval);
	  } // end of foreach ents
  }

  /**
   * Interface for hashtable nodes.
   */
  public interface Entry<KeyType, ValueType> {
	  /**
	   * Return the hash code value for the key in this node.
	   *
	   * @return hash code value for this entry node
	   */
	  int getHash();

	  /**
	   * Set the hash code value for the key in this node.
	   *
	   * @param hash hash code value for this entry node
	   */
	  void setHash(int hash);

	  /**
	   * Return the key for this entry.
	   *
	   * @return the key for this entry
	   */
	  KeyType getKey();

	  /**
	   * Return the key if giveny key matches,
	   * use hash code to do the comparing.
	   *
	   * @return the key if the given key matches
	   */
	  KeyType getKeyIfEqual(KeyType the_key, int hash);

	  /**
	   * Replace this entry's key, for dupes where
	   * the old key should be discarded.
	   *
	   * @param new_key the replacement key for this entry
	   */
	  void setKey(KeyType new_key);

	  /**
	   * Discard the key.
	   */
	  void clearKey();

	  /**
	   * Return the value for this entry node.
	   *
	   * @return value for this entry
	   */
	  ValueType getValue();

	  /**
	   * Set the value for this key.
	   *
	   * @param v the replacement value for this entry
	   */
	  void setValue(ValueType v);

	  /**
	   * Return the next entry in linked list or null.
	   *
	   * @return next entry in linked list, or null
	   */
	  Entry<KeyType, ValueType> getNext();

	  /**
	   * Set the next entry in the linked list.
	   *
	   * @param next the replacement for the next entry in the linked list
	   */
	  void setNext(Entry<KeyType, ValueType> next);
  } // end of public interface Entry

} // end of class AbstractLinearMap
