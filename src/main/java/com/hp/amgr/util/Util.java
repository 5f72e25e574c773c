package com.hp.amgr.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xerces.utils.Base64;

/**
 * small helper functions that are widely used by application manager.
 */
public class Util {
	static final Pattern PLACE_HOLDER = Pattern.compile("(\\%\\d+)");

	/**
	 * generate a complete stack trace for an exception and return it as a string
	 */
	public static String fmtStackTrace(Throwable e) {
		StringBuilder buf = new StringBuilder();

		StackTraceElement[] elements = e.getStackTrace();

		if (elements != null) {
			for (int i = 0; i < elements.length; i++) {
				if (i > 0)
					buf.append(' ');
				buf.append(elements[i].toString());
			} // end loop over elemments
		} // end if there are elements

		return buf.toString();
	} // end method fmtStackTrace

	/**
	 * decodes base64 encoded data
	 */
	public static byte[] base64Decode(byte[] src) {
		return Base64.decode(src);
	}

	/** parse s up till not a digit and return value */
	public static int parseSize(String s) {
		int n = 0;

		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i)))
				break;
			// Stops at the first non-digit, so "12k" gives 12 and "" or "k" gives 0; a leading
			// sign also gives 0, and no overflow check is made, so long digit runs wrap.
			n = n * 10 + Character.digit(s.charAt(i), 10);
		}

		return n;
	}

	/** make a single space separated string from a list of tokens */
	public static String getStringFromList(String[] list) {
		int len = list.length;
		if (len == 0)
			return "";

		String first = list[0];
		if (len == 1)
			return first;

		{
			int sum = 0;
			int indx = len;
			while (--indx >= 0) {
				sum += list[indx].length();
			} // end loop over elements

			// Capacity is the total of all lengths plus one space between each pair, e.g.
			// {"ab","c"} needs 2+1+1=4.
			StringBuffer buf = new StringBuffer(sum + len - 1);
			buf.append(first);

			for (int indx1 = 1; indx1 < len; indx1++) {
				buf.append(' ');
				buf.append(list[indx1]);
			}

			return buf.toString();
		}
	}

	/** parse s up till not a digit and return value */
	public static long parseDuration(String s) {
		long n = 0L;

		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i)))
				break;
			// Same parsing as parseSize but in long, so larger values fit before wrapping.
			n = n * 10L + Character.digit(s.charAt(i), 10);
		}

		return n;
	}

	/** returns true if the string contains whitespace */
	public static boolean hasWhitespace(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (Character.isWhitespace(s.charAt(i)))
				return true;
		}
		return false;
	}

	/** converts an enumeration into a sorted array */
	public static String[] toSortedArray(Enumeration<String> e) {
		List<String> l = Collections.list(e);
		Collections.sort(l);
		return l.toArray(new String[0]);
	}

	/** converts a list into an array; null for a null list */
	public static String[] toArray(List<String> v) {
		String[] strings = null;
		if (v != null) {
			strings = new String[v.size()];
			for (int i = 0; i < v.size(); i++) {
				strings[i] = v.get(i);
			}
		}
		return strings;
	}

	/** converts an enumeration into an array */
	public static String[] toArray(Enumeration<String> e) {
		ArrayList<String> v = new ArrayList<String>();
		if (e != null) {
			while (e.hasMoreElements()) {
				v.add(e.nextElement());
			} // end loop over element
		} // end if e was here and still active

		// An empty or null enumeration gives an empty array, not null.
		return toArray(v);
	} // end function : toArray

	public static String toFilename(String s) {
		return s;
	}

        
  //////////////////////////////////////////////////////////////////////////// 
  /// 
  /// diagnotic util
  ///
  /////////////////////////////////////////////////////////////////////////////
  

	/**
	 * Inut is an Exception. Output is a string identifying the location of
	 * the execption first (e.g. throw statement). Output string is as
	 * follows: &lt;filename&gt;:&lt;lineno&gt;
	 * 
	 * @param e : an Exception which has the accumulated stack
	 * @return : a string in the form of &lt;filename&gt;:&lt;lineno&gt;
	 */
	public static String getLoc1(Exception e) {
		if (e == null)
			return "";

		StackTraceElement[] stackTrace = e.getStackTrace();
		if (stackTrace == null || stackTrace.length < 1)
			return "";

		// Either part may be null or negative when the frame has no file or line info, which then
		// shows up in the text.
		return (stackTrace[0].getFileName() + ":" +
				stackTrace[0].getLineNumber());
	} // end method getLoc1()
	
    
	/**
	 * Inut is an Exception. Output is a string identifying all the locations
	 * in its call stack - the first is the throw location. 
	 * Output string is in the form of
	 * &lt;filename&gt;:&lt;lineno&gt;/&lt;filename&gt;:&lt;lineno&gt;/ ...
	 * 
	 * @param e : an Exception which has the accumulated stack
	 * @return : a string in the form of &lt;filename&gt;:&lt;lineno&gt;
	 */
	public static String getLocAll(Exception e) {
		if (e == null)
			return "";

		StackTraceElement[] stackTrace = e.getStackTrace();
		if (stackTrace == null)
			return "";
		
		String s = "";
		for (int i = 0; i < stackTrace.length; i++) {
			if (s.length() > 0) {
				s = s + "/";
			}
			// Frames are joined with '/', the throw location first; an empty trace gives "".
			s = s + 
				(stackTrace[i].getFileName() + ":" +
						stackTrace[i].getLineNumber());
		} // end for each index
		return s;
	} // end method getLocAll()

	/**
	 * Concatenates a list of strings separated by the optional separator string. 
	 * If the list is null or empty return empty string. If there is only one 
	 * element in the list, return that item without a null separator. If a 
	 * null separator is given, uses an empty string.
	 * 
	 * @param items : list of items
	 * @param separator : optional separator
	 * @return : a String in the form of &lt;item1&gt;separator&lt;item2&gt;
	 */
	public static String concatenate(List<String> items, String separator) {
		if (items == null)
			return "";
		
		if (separator == null) {
			separator = "";
		}
		
		StringBuffer strBuf = new StringBuffer();
		if (items.size() > 0) {
			strBuf.append(items.get(0));
			for (int i = 1; i < items.size(); i++) {
				strBuf.append(separator);
				strBuf.append(items.get(i));
			}
		}
		
		return strBuf.toString();
	} // end method concatenate
	
	/**
	 * Finds the parenthesized groups in the given pattern
	 * given that the input pattern is not null and the regex 
	 * is not null nor empty.
	 * 
	 * @param pattern : our regex pattern that must not be null
	 * @param regex : a CharSequence to which the pattern will be matched
	 * that must not be null nor empty in order to return anything
	 * @return : a List of items found in the CharSequence and empty otherwise 
	 */
	public static List<String> findGroups(Pattern pattern, CharSequence regex) {
		List<String> items = new ArrayList<String>();
		
		// Our pattern must not be null
		if (pattern == null)
			return items;
		
		if (regex == null || regex.length() == 0)
			return items;
		
		Matcher matcher = pattern.matcher(regex);
	
		// Only the first match is used; groups that did not take part in it are added as null.
		if (matcher.find()) {
			// group 0 is the whole match, so start at group 1
			for (int i = 1; i <= matcher.groupCount(); i++) {
				items.add(matcher.group(i));
			}
		}
		
		return items;
	}  // end method findGroups()
	
	/**
	 * Finds the smallest place holder number (%n) in the given expression.
	 * @param regex: the semantic regex that may contain place holders
	 * @return the smallest place holder number, or -1 if there is none
	 */
	public static int getMinimalPlaceHolder(String regex) {

		List<String> placeHolders = new ArrayList<String>();
		if (regex != null && !regex.equals("")) {
			Matcher matcher = PLACE_HOLDER.matcher(regex);
					
			while (matcher.find()) {
				placeHolders.add(matcher.group(1));
			}
		}

		int ret = -1;
		for (int i = 0; i < placeHolders.size(); i++) {
			String s = placeHolders.get(i);
			// Drops the leading '%'; a very long digit run throws NumberFormatException. Example:
			// "%3 and %1" gives 1.
			int n = Integer.parseInt(s.substring(1, s.length()));
			ret = ret == -1 ? n : Math.min(ret, n);
		}

		return ret;
	} // end method getMinimalPlaceHolder

} // end class Util
