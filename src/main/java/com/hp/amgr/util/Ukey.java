/*
 * Wraps one string as an identifier whose equality and hash come from that string alone, so keys
 * built from the same text are interchangeable in maps. Composite constructors join parts with
 * colons, static helpers turn lists, map key sets or single keys into arrays, and encode/decode
 * write and read the string through the Ruffian streams.
 */
package com.hp.amgr.util;

import com.hp.amgr.io.RuffianInput;
import com.hp.amgr.io.RuffianOutput;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * identifier that can showup in a string tree. ukeys are serlializable over the
 * ApplicationTreeNet
 */
public class Ukey implements Serializable {
	static Logger logger = Logger.getLogger("am.ukey");

	String string = null;

	/** make ukeys from string; null for null strings */
	public static Ukey make(String s) {
		if (s == null)
			return null;
		return new Ukey(s);
	}

	private Ukey() {
		string = "";
	}

	public Ukey(String s) {
		string = s;
	}

	public Ukey(long l) {
		string = Long.toString(l);
	}

	public Ukey(String s1, String s2) {
		// For example, ("a","b") gives "a:b", which equals new Ukey("a:b").
		string = s1 + ':' + s2;
	}

	public Ukey(String s1, String s2, String s3) {
		string = s1 + ':' + s2 + ':' + s3;
	}

	public Ukey(StringBuffer sb) {
		string = sb.toString();
	}

	@Override
	public String toString() {
		return string;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof Ukey) {
			Ukey ukey = (Ukey) o;
			return string.equals(ukey.string);
		}
		// A String with the same text is not equal to a Ukey; use matches for that comparison.
		logger.severe("ukey not ukey " + o.getClass().getName());
		return false;
	}

	@Override
	public int hashCode() {
		return string.hashCode();
	}

	private String getString() {
		return string;
	}

	private void setString(String s) {
		string = s;
	}

	public boolean sameAs(Ukey ukey) {
		return string.equals(ukey.string);
	}

	public boolean matches(String s) {
		return string.equals(s);
	}

	public boolean startsWith(String s) {
		return string.startsWith(s);
	}

	/**
	 * converts a list of keys into an array; null for null or empty lists
	 */
	public static Ukey[] toArray(List<Ukey> v) {
		// Empty input gives null, not an empty array.
		if (v == null || v.size() == 0) {
			return null;
		}
		Ukey[] array = new Ukey[v.size()];
		for (int i = 0; i < v.size(); i++) {
			array[i] = v.get(i);
		}
		return array;
	}

	/**
	 * converts a hash map into key array
	 */
	public static Ukey[] toArray(Map m) {
		if (m == null || m.size() == 0) {
			return null;
		}
		Ukey[] array = new Ukey[m.size()];
		int i = 0;
		Iterator iter = m.keySet().iterator();
		while (iter.hasNext()) {
			// Every map key must be a Ukey or the cast fails; array order follows the key set's
			// iteration order.
			Ukey key = (Ukey) iter.next();
			array[i++] = key;
		}
		return array;
	}

	/**
	 * converts a single key into an array
	 */
	public static Ukey[] toArray(Ukey key) {
		if (key == null) {
			return null;
		}
		Ukey[] array = new Ukey[1];
		array[0] = key;
		return array;
	}

	/** serialization */
	public void encode(RuffianOutput outH) {
		try {
			outH.writeString(string);
		} catch (IOException e) {
			// Write errors are only logged, so the caller cannot tell that the key was not
			// written.
			logger.warning("error encoding " + string + " : " + e);
		}
	}

	/** deserialization */
	public static Ukey decode(RuffianInput inH) {
		Ukey ukey = new Ukey();
		try {
			// If reading fails, the key keeps the value set by the private constructor and is
			// still returned.
			ukey.string = inH.readString();
		} catch (IOException e) {
			logger.warning("error decoding Ukey: " + e);
		}
		return ukey;
	}
};
