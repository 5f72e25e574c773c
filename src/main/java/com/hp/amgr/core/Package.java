package com.hp.amgr.core;

import com.hp.amgr.util.FileForest;
import com.hp.amgr.util.Ukey;

import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public
class Package extends Collected implements Matchable, Visible, Eventable, Remotable
{
	static final int WIDTH = 8;
	static Logger logger = Logger.getLogger ("am.package");

	String title = null;
	String description = null;
	String parentName = null;
	String parentVersion = null;
	Ukey parentKey = null;
	transient Map<Ukey,Ukey> childrenKeys = null;
	boolean patch = false;
	boolean complete = false;
	Ukey originalHostKey = null;
	Ukey pendingHostKey = null;
	long pendingStart = 0;
	transient Map<Ukey,Ukey> otherHosts = null;
	int hostCount = 0;
	boolean detect = true;

	PackageRules packageRules = null;
	transient FileForest fileForestNotexec = null;

/**
 * add this host to my list of hosts
 *
 * @param host host to add
 */
	public void addHost (Host host)
	{
		if (host == null)
			return;
		// The first host added becomes the original host and is counted once. Other hosts go into
		// otherHosts, where a duplicate is never counted twice.
		if (originalHostKey == null)
		{
			originalHostKey = host.getUkey();
			logger.fine ( "match: pkg: add host " + host.getName() + " to pkg " + getName() + " as original");
			hostCount++;
			return;
		}
		if (host.getUkey().equals (originalHostKey))
			return;
		if (otherHosts == null)
		{
			otherHosts = new Hashtable<>();
			otherHosts.put (host.getUkey(), host.getUkey());
			hostCount++;
		}
		else if ( ! otherHosts.containsKey (host.getUkey()))
		{
			otherHosts.put (host.getUkey(), host.getUkey());
			hostCount++;
			logger.fine ( "match: pkg: add host " + host.getName() + " to pcg " + getName() + " as other");
		}
	}

/**
 * return the number of hosts associated with this package
 *
 * @return the number of associated hosts
 */
	public int getHostCount()
	{
		return hostCount;
	}

	public boolean onHost (Host h)
	{
		if (h.getUkey().equals (originalHostKey))
			return true;
		if (otherHosts != null  &&  otherHosts.containsKey (h.getUkey()))
			return true;
		return false;
	}

	public boolean isPatch()
	{
		return patch;
	}

	public void setPatch (boolean b)
	{
		patch = b;
	}

	public boolean detect()
	{
		return detect;
	}

	public void setDetect (boolean detect)
	{
		this.detect = detect;
	}

	public void setPending (Host host)
	{
		pendingHostKey = host.getUkey();
		pendingStart = System.currentTimeMillis();
	}

	public boolean isPending()
	{
		return pendingHostKey != null;
	}

/**
 * return true if this package and all its children are complete
 *
 * @return  true if this package and all its children are complete
 */
	public boolean isComplete()
	{
		// A package counts as complete only when its own flag is set and every child is complete,
		// checked recursively. A child key that Data cannot resolve throws here.
		if (childrenKeys != null)
		{
			Iterator iter = childrenKeys.keySet().iterator();
			while (iter.hasNext())
			{
				Ukey ukey = (Ukey)iter.next();
				Package child = Data.getData().getPackage (ukey);
				if ( ! child.isComplete())
					return false;
			}
		}
		return complete;
	}

	public void setComplete (boolean b)
	{
		complete = b;
	}

/**
 * return true if this package is top-level
 *
 * @return  true if this package is top-level
 */
	public boolean isTop()
	{
		return parentName == null;
	}

/**
 * return true if this is a top-level non-patch package
 *
 * @return  true if this is a top-level non-patch package
 */
	public boolean isApplication()
	{
		if (isPatch())
			return false;
		if ( ! isTop())
			return false;
		return true;
	}

/**
 * return true if this package can be used to check for processes
 *
 * @return  true if this package can be used to check for processes
 */
	public boolean isMatchable()
	{
		if ( ! isApplication())
			return false;
		if ( ! isComplete())
			return false;
		return true;
	}

/**
 * return true if this package's platform "matches"
 * platform passed in
 *
 * @param platform  host platform
 * @return  true if matches
 */
	public boolean matches (Platform platform)
	{
		return getPlatform().sameAs (platform);
	}

/**
 * return true if this package matches
 * the criteria passed in
 *
 * @param ukey  key to check
 * @return  true if matches
 */
	public boolean matches (Ukey ukey)
	{
		return getUkey().equals (ukey);
	}

/**
 * return true if this package belongs to
 * the criteria passed in
 *
 * @param uk  key to check
 * @return  true if belongs
 */
	public boolean belongs (Ukey uk)
	{
		assert false : "implement me";
		return false;
	}

/**
 * return true if this package matches
 * the criteria passed in
 *
 * @param name   package name to check
 * @param version   version to check
 * @param platfm  host platform
 * @return  true if matches
 */
	public boolean matches (String name, String version, Platform platfm)
	{
		// Names are compared by identity, not equals, so both sides must be interned. This assert
		// checks that identity and equality agree for the name, and it does so only when
		// assertions are enabled.
		assert (name == getName()) == (name.equals (getName())) :
			"Package.matches got un-interned string!";

		if (getName() != name)
		{
			if (logger.isLoggable (Level.FINER))
				logger.finer ( "pkg: matches: " + hashCode() + " " + getName() + "!=" + name);
			return false;
		}
		// The version is also compared by identity, so a version string that was not interned
		// fails to match even when its text is equal.
		if (getVersion() != version)
		{
			if (logger.isLoggable (Level.FINER))
				logger.finer ( "pkg: matches: " + hashCode() + " " + getVersion() + "!=" + version);
			return false;
		}
		if ( ! getPlatform().sameAs (platfm))
		{
			if (logger.isLoggable (Level.FINER))
				logger.finer ( "pkg: matches: " + hashCode() + " " + getPlatform() + "!=" + platfm);
			return false;
		}
		if (logger.isLoggable (Level.FINER))
			logger.finer ( "pkg: matches: " + hashCode() + " " + getName() + "==" + name + " " + getVersion() + "==" + version + " " + getPlatform() + "==" + platfm);
		return true;
	}

/**
 * return true if this package matches
 * the criteria passed in
 *
 * @param name   package name to check
 * @param platfm  host platform
 * @return  true if matches
 */
	public boolean matches (String name, Platform platfm)
	{
		if ( ! getName().equals (name))
		{
			if (logger.isLoggable (Level.FINER))
				logger.finer ( "pkg: matches: " + hashCode() + " " + getName() + "!=" + name);
			return false;
		}
		if ( ! getPlatform().sameAs (platfm))
		{
			if (logger.isLoggable (Level.FINER))
				logger.finer ( "pkg: matches: " + hashCode() + " " + getPlatform() + "!=" + platfm);
			return false;
		}
		if (logger.isLoggable (Level.FINER))
			logger.finer ( "pkg: matches: " + hashCode() + " " + getName() + "==" + name + " " + getPlatform() + "==" + platfm);
		return true;
	}

	public String getDescription()
	{
		return description;
	}

	private int getChildCount()
	{
		synchronized (this)
		{
			if (childrenKeys == null)
				return 0;
			else
				return childrenKeys.size();
		}
	}

	public Ukey[] getChildrenKeys()
	{
		synchronized (this)
		{
			return Ukey.toArray (childrenKeys);
		}
	}

	public String toString()
	{
		String s = "package ";
		s += " " + super.toString();
		s += " originalHostKey=" + originalHostKey;
		s += " pendingHostKey=" + pendingHostKey;
		s += " title=" + title;
		s += " description=" + description;
		s += " version=" + getVersion();
		s += " parentName=" + parentName;
		s += " parentVersion=" + parentVersion;
		s += " " + (getPlatform() == null ? "" : getPlatform().toString());
		return s;
	}

/**
 * static method to return the data file for this entity class
 *
 * @param suffix  optional suffix appended to the file name
 * @return  the data file for this entity class
 */
	public static File getDataFile (String suffix)
	{
		String rootName = Properties.getProperties().getProperty ("dataroot");
		String fileName = rootName + SEPARATOR + "packages";
		if (suffix != null)
			fileName += "." + suffix;
		File file = new File (fileName);
		return file;
	}

	public static Package[] toArray (List<Package> l)
	{
		if (l == null)
			return null;
		Package[] a = new Package [l.size()];
		Iterator iter = l.iterator();
		int i = 0;
		while (iter.hasNext())
			a[i++] = (Package)iter.next();
		return a;
	}

	public static Package[] toArray (Package p)
	{
		if (p == null)
			return null;
		Package[] a = new Package [1];
		a[0] = p;
		return a;
	}

	public static Package[] toArray (Hashtable h)
	{
		Package[] a = new Package [h.size()];
		Enumeration e = h.elements();
		int i = 0;
		while (e.hasMoreElements())
			a[i++] = (Package)e.nextElement();
		return a;
	}

	public Package (String name, String version, Platform platform)
	{
		super (name);
		packageRules = new PackageRules (name);
		// The constructor swallows identity-change exceptions, since version and platform start
		// unset. The package registers itself with Data before the constructor returns.
		try { setVersion (version); } catch (AmExceptionIdentityChange x) {}
		try { setPlatform (platform); } catch (AmExceptionIdentityChange x) {}
		Data.getData().addPackage (this);
	}

	public Package (String name, String version, Host host)
	{
		super (name);
		packageRules = new PackageRules (name);
		try { setVersion (version); } catch (AmExceptionIdentityChange x) {}
		try { setPlatform (host.getPlatform()); } catch (AmExceptionIdentityChange x) {}
		// This constructor records the host as the original host, and counts it.
		originalHostKey = host.getUkey();
		hostCount++;
		Data.getData().addPackage (this);
	}

	public String getOstype()
	{
		return getPlatform().getOstype();
	}

	public String getOsversion()
	{
		return getPlatform().getOsversion();
	}

	public String getArch()
	{
		return getPlatform().getArch();
	}

	public Platform getPlatform()
	{
		return packageRules.getPlatform();
	}

	/**
	 * The result starts with " for " only when an OS type is present; otherwise it can begin with
	 * ", ".
	 */
	public String getNameUnique()
	{
		String unique = "";
		if (getPlatform().getOstype() != null)
			unique = " for " + getPlatform().getOstype();
		if (getPlatform().getOsversion() != null)
			unique += ", " + getPlatform().getOsversion();
		if (getPlatform().getArch() != null)
			unique += ", " + getPlatform().getArch();
		if (getVersion() != null)
			unique += ", " + getVersion();
		return unique;
	}

	public void setPlatform (Platform p)
		throws AmExceptionIdentityChange
	{
		packageRules.setPlatform (p);
	}

	public void setDescription (String s, String otherHostName)
	{
		// The first description is kept. A later one that differs is only logged against the
		// original host, which must be resolvable.
		if (description == null)
			description = s.intern();
		else if ( ! description.equals (s))
		{
			Host originalHost = Data.getData().getHost (originalHostKey);
			logger.warning ("found diff in package description (curr=" + description + ",other=" + s + ") on " + originalHost.getName() + " and " + otherHostName);
		}
	}

/**
 * connect this package to its parent
 * (if we can find it)
 *
 * @return  true if parent was found
 */
	public boolean connectParent()
	{
		Package parent = Data.getData().findPackage (parentName, parentVersion, getPlatform());
		if (parent == null)
			return false;
		// The parent keeps the link in both directions: the child stores the parent key, and the
		// parent stores the child and merges the child's rules.
		addParent (parent);
		parent.addChild (this);
		return true;
	}

/**
 * set this package's parent name and version
 *
 * @param name parent name
 * @param version parent version
 */
	public void setParent (String name, String version, String otherHostName)
	{
		// The parent can be set only once. A later call with a different name is only logged, and
		// a package whose parent cannot be found yet is filed as parentless.
		if (parentName == null)
		{
			parentName = name.intern();
			if (version != null)
				parentVersion = version.intern();
			if ( ! connectParent())
				Data.getData().addPackageParentless (this);
		}
		else if ( ! parentName.equals (name))
		{
			Host originalHost = Data.getData().getHost (originalHostKey);
			logger.warning ("found diff in package parent (curr=" + parentName + ",other=" + name + ") on " + originalHost.getName() + " and " + otherHostName);
		}
	}

/**
 * add a parent
 *
 * @param p the parent to add
 */
	public void addParent (Package p)
	{
		// for now, allow only one
		assert parentKey == null :
			"resetting " + getUkey() + " from " + parentKey + " to " + p.getUkey();
		parentKey = p.getUkey();
	}

/**
 * add a child
 *
 * @param p the child to add
 */
	public void addChild (Package p)
	{
		synchronized (this)
		{
			if (childrenKeys == null)
				childrenKeys =  new Hashtable<>();
			// When assertions are disabled, a duplicate child is silently ignored.
			if (childrenKeys.containsKey (p.getUkey()))
				assert false : "adding dup child " + p.getName() + " to " + getName();
			else
			{
				childrenKeys.put (p.getUkey(), p.getUkey());
				// The child's rules are added here so that matching on the parent also searches
				// the files of each child.
				packageRules.addChild (p.getRules());
			}
		}
	}

	public void setTitle (String s, String otherHostName)
	{
		if (title == null)
			title = s.intern();
		else if ( ! title.equals (s))
		{
			Host originalHost = Data.getData().getHost (originalHostKey);
			logger.warning ("found diff in title (curr=" + title + ",other=" + s + ") on " + originalHost.getName() + " and " + otherHostName);
		}
	}

	public String getVersion()
	{
		return packageRules.getVersion();
	}

	public void setVersion (String v)
		throws AmExceptionIdentityChange
	{
		packageRules.setVersion (v);
	}

/**
 * return the number of files associated with this package
 *
 * @return  the number of files associated with this package
 */
	public int getFileCount()
	{
		return packageRules.getFileCount();
	}

/**
 * return the number of files associated with this package and all its children
 *
 * @return  the number of files associated with this package and all its children
 */
	public int getTreeFileCount()
	{
		// It returns -1 when this package or any child is incomplete, so callers can tell an
		// unknown count apart from a package with zero files.
		if ( ! isComplete())
			return -1;
		int n = getFileCount();
		synchronized (this)
		{
			if (childrenKeys != null)
			{
				Iterator iter = childrenKeys.keySet().iterator();
				while (iter.hasNext())
				{
					Ukey ukey = (Ukey)iter.next();
					Package child = Data.getData().getPackage (ukey);
					if ( ! child.isComplete())
						return -1;
					n += child.getTreeFileCount();
				}
				return n;
			}
			else
				return n;
		}
	}

	/**
	 * Adding any file clears the pending state and marks the package complete, because the file
	 * list is taken to have arrived.
	 */
	public void addFileExec (String f)
	{
		packageRules.addFile (f);
		pendingHostKey = null;
		pendingStart = 0;
		complete = true;
	}

	/**
	 * Files that are not executables go into their own forest, which is not counted by
	 * getFileCount and is not used for binding.
	 */
	public void addFileNotexec (String f)
	{
		if (fileForestNotexec == null)
			fileForestNotexec = new FileForest();
		fileForestNotexec.addFile (f);
		pendingHostKey = null;
		pendingStart = 0;
		complete = true;
	}

	public String getTitle()
	{
		return title;
	}

	public boolean
	sameAs (Package pkage)
	{
		if (getUkey().equals (pkage.getUkey()))
			return true;
		else
			return false;
	}

	public Ukey getUkey()
	{
		return packageRules.getUkey();
	}

	public static Ukey makeUkey (String name, String version, Platform platform)
	{
		return PackageRules.makeUkey (name, version, platform);
	}

	public void dump()
	{
		System.out.println ("pacage " + toString());
	}

	public void dumpRules (PrintWriter pw)
	{
		String s = packageRules.encode();
		pw.println ("package name=" + getName() + " version=" + getVersion() +
			" platform=" + getPlatform().toString() + " encode=" + s);
	}

	public void checkRules()
	{
		String s = packageRules.encode();
		PackageRules.decode (s);
	}

/**
 * compute and return the binding between
 * this package and a process
 *
 * @param process the process to check
 * @return the binding
 */
	public long calcBinding (Process process)
	{
		long binding = packageRules.calcBinding (process);
		if (logger.isLoggable (Level.FINE))
		{
			logger.fine (
				"match: pkg: binding " + getName() +
				" binding=" + binding +
				" files=" + getFileCount() +
				" isPatch=" + isPatch() +
				" isComplete=" + isComplete() +
				" isPending=" + isPending() +
				" isApp=" + isApplication() +
				" isMatchable=" + isMatchable() +
				" parentName=" + parentName +
				" parentVersion=" + parentVersion +
				" childCount=" + getChildCount()
				);
		}
		return binding;
	}

	public boolean isVisible()
	{
		Visibilities visibilities = Visibilities.getVisibilities();
		// Visibility is looked up first by the Ukey and then by the filename. Only the exact
		// string "true" counts as visible.
		String v = visibilities.getVisibility (getUkey().toString());
		if (v == null)
			v = visibilities.getVisibility (getFilename());
		if (v != null  &&  v.equals ("true"))
			return true;
		else
			return false;
	}

	public void setVisible (boolean visible)
	{
		// A package can be made visible only if every parent is visible; otherwise the call
		// returns and changes nothing. Hiding a package also hides its direct children, but not
		// grandchildren.
		if (visible)
		{
			Ukey[] parents = getParentKeys();
			if (parents != null)
			{
				for (int i = 0; i < parents.length; i++)
				{
					Package parent = Data.getData().getPackage (parents[i]);
					if ( ! parent.isVisible())
						return;
				}
			}
		}
		Visibilities visibilities = Visibilities.getVisibilities();
		visibilities.setVisibility (getUkey().toString(), visible);
		if ( ! visible)
		{
			Ukey[] children = getChildrenKeys();
			if (children != null)
			{
				for (int i = 0; i < children.length; i++)
					visibilities.setVisibility (children[i].toString(), visible);
			}
		}
	}

	public String getParentNames()
	{
		return parentName;
	}

	public Ukey[] getParentKeys()
	{
		return Ukey.toArray (parentKey);
	}

	public String[] getFiles()
	{
		return packageRules.getFiles();
	}

/**
 * do package cleanup/timeout
 */
	public void stateEngine()
	{
		DataInterfaceThick data = Data.getData();

		if (pendingHostKey == null)
			return;

		// time out files sent
		Host host = data.getHost (pendingHostKey);
		long freq = host.getFrequency();
		if (freq == 0)
			return;
		long now = System.currentTimeMillis();
		// A pending package times out after ten host frequencies. For example, with freq=30 the
		// limit is 300 seconds after pendingStart. A frequency of 0 turns the timeout off.
		if ((now - pendingStart) / 1000 > freq * 10)
		{
			logger.warning ("package " + getName() + " timed out on " + host.getName());
			pendingHostKey = null;
			pendingStart = 0;
		}
	}

	public boolean isUserSensitive()      { return false; }

	public boolean isPidSensitive()       { return false; }

	public boolean isSessionSensitive()   { return false; }

	public String getFingerprint()
	{
		return "{name=" + getName() +
			" ver=" + getVersion() +
			" parentname=" + parentName +
			" parentVer=" + parentVersion +
			" plat=" + getPlatform().getFingerprint() +
			"}";
	}

	public boolean isProjectable()
	{
		return true;
	}

	public boolean matches (Matchable matchable, int mapping)
	{
		return MatchableUtil.matches (this, matchable, mapping);
	}

	public PackageRules getRules()
	{
		return packageRules;
	}

	public Package getParent()
	{
		if (parentKey == null)
			return null;
		else
			return Data.getData().getPackage (parentKey);
	}
}
