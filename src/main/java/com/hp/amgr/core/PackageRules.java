package com.hp.amgr.core;

import com.hp.amgr.io.RuffianInput;
import com.hp.amgr.io.RuffianOutput;
import com.hp.amgr.util.FileForest;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

public
class PackageRules extends Entity
	implements MatchableRules
{
	static Logger logger = Logger.getLogger ("am.package");
	private static final String UKEYPREFIX = "pa:";

	static final int MAXHEIGHT = 4;

	String version = null;
	Platform platform = Platform.getNullPlatform();
	int height = 0;

	transient FileForest fileForest = null;
	Map<Ukey,PackageRules> children = null;

	public PackageRules()
	{
	}

	public PackageRules (String name)
	{
		super (name);
	}

/**
 * return this package's version
 *
 * @return  the package version
 */
	public String getVersion()
	{
		return version;
	}

/**
 * set this package's version
 *
 * @param v  the version to set
 */
	public void setVersion (String v)
		throws AmExceptionIdentityChange
	{
		// A version can be set once, and setting it again to an equal value is allowed. A null
		// argument throws when version.intern() is called.
		if (version != null  &&  ! version.equals (v))
			throw new AmExceptionIdentityChange (this);
		version = v.intern();
	}

/**
 * return this package's platform
 *
 * @return  the package platform
 */
	public Platform getPlatform()
	{
		return platform;
	}

/**
 * set this package's platform
 *
 * @param p  the platform to set
 */
	public void setPlatform (Platform p)
		throws AmExceptionIdentityChange
	{
		// The platform can be set only once. The first call replaces the null platform, and any
		// later call throws, even when the same platform is passed.
		if (platform != null  &&  platform != Platform.getNullPlatform())
			throw new AmExceptionIdentityChange (this);
		platform = p;
	}

/**
 * return the number of files in this package
 *
 * @return  the number of files in this package
 */
	public int getFileCount()
	{
		if (fileForest == null)
			return 0;
		return fileForest.size();
	}

/**
 * add another file to this package
 *
 * @param f  the file to add
 */
	public void addFile (String f)
	{
		if (fileForest == null)
			fileForest = new FileForest();
		fileForest.addFile (f);
	}

/**
 * return the files from this package
 *
 * @return  the files from this package
 */
	public String[] getFiles()
	{
		if (fileForest == null)
			return null;
		return fileForest.getFiles();
	}

/**
 * add a child
 *
 * @param pr the child package rules to add
 */
	public void addChild (PackageRules pr)
	{
		synchronized (this)
		{
			if (children == null)
				children =  new Hashtable<>();
			if (children.containsKey (pr.getUkey()))
				assert false : "adding dup child " + pr.getName() + " to " + getName();
			else
				children.put (pr.getUkey(), pr);
		}
	}

/**
 * return true iff one of our files is a path or anything under it
 *
 * @param process to check
 * @return  true if there is a match
 */
	private boolean matchesPath (Process process)
	{
		Data.getData();

		if (fileForest != null  &&  fileForest.match (process.getPath()))
			return true;

		synchronized (this)
		{
			if (children != null)
			{
				Iterator iter = children.values().iterator();
				while (iter.hasNext())
				{
					PackageRules child = (PackageRules)iter.next();
					if (child.matchesPath (process))
						return true;
				}
				return false;
			}
			else
				return false;
		}
	}

/**
 * return true iff one of our files has
 * a path with the same basename as this process
 *
 * @param process to check
 * @return  true if there is a match
 */
	private boolean matchesBasename (Process process)
	{
		Data.getData();
		if (fileForest != null  &&  fileForest.matchBasename (process.getPathBasename()))
			return true;

		synchronized (this)
		{
			if (children != null)
			{
				Iterator iter = children.values().iterator();
				while (iter.hasNext())
				{
					PackageRules child = (PackageRules)iter.next();
					if (child.matchesBasename (process))
						return true;
				}
				return false;
			}
			else
				return false;
		}
	}

/**
 * return true iff one of our files has a path
 * with the same basename (defunnied) as this process
 *
 * @param process to check
 * @return  true if there is a match
 */
	private boolean matchesFunnyBasename (Process process)
	{
		if ( ! process.isPathBasenameFunny())
			return false;

		Data.getData();
		if (fileForest != null  &&  fileForest.matchBasename (process.getDefunniedPathBasename()))
			return true;

		synchronized (this)
		{
			if (children != null)
			{
				Iterator iter = children.values().iterator();
				while (iter.hasNext())
				{
					PackageRules child = (PackageRules)iter.next();
					if (child.matchesFunnyBasename (process))
						return true;
				}
				return false;
			}
			else
				return false;
		}
	}

/**
 * compute and return the binding between
 * this package and a process, stored as a bitfield
 *
 * @param process the process to check
 * @return the binding
 */
	public long calcBinding (Process process)
	{
		assert process != null : "null process in Package.calcBinding()";

		long binding = 0;
		// if height > MAXHEIGHT, use MAXHEIGHT so that
		// the shifts below don't wrap to the left
		int h = height;
		// The height is capped at MAXHEIGHT (4), so the largest binding is 0x3<<4 = 48 and the
		// shifts never pass the low bits.
		if (h > MAXHEIGHT)
			h = MAXHEIGHT;
		// The tests run strongest first: a full path match gives 3, a basename match 2, a
		// defunnied basename 1, each shifted by h. With h=2 a path match gives 12 and a basename
		// match gives 8.
		if (matchesPath (process))
			binding = 0x3<<h;
		else if (matchesBasename (process))
			binding = 0x2<<h;
		else if (matchesFunnyBasename (process))
			binding = 0x1<<h;
		return binding;
	}

/**
 * return this package's hash key
 *
 * @return  this package's hash key
 */
	public Ukey getUkey()
	{
		// The key is built lazily from the name, version and platform, then cached. After the
		// first call, changes to those fields no longer affect it.
		if (ukey == null)
			ukey = makeUkey (getName(), version, platform);
		return ukey;
	}

/**
 * static method to return the hash key that
 * a package having the given attributes would have
 *
 * @param   name  package name
 * @param   version  package version
 * @param   platform  package platform
 * @return  hash key of package
 */
	public static Ukey makeUkey (String name, String version, Platform platform)
	{
		// makeUkey replaces every '%' in the version with '_' before building the key, so "1.0%2"
		// and "1.0_2" give the same key; a null version throws here.
		version = version.replace ('%', '_');
		Ukey ukey = new Ukey (UKEYPREFIX  + name + ":" + version +
			":" + platform.getUkey().toString());
		return ukey;
	}

	public String getFingerprint()
	{
		return "{" + getName() +
			" version=" + version +
			" platform=" + platform.getFingerprint() +
			"}";
	}

	public void dump()
	{
		logger.warning ("PACKAGERULES DUMP START");
		logger.warning ("  Name    : " + getName());
		logger.warning ("  Version : " + getVersion());
		logger.warning ("  Platform: FIXME" );
		if (fileForest != null)
			fileForest.dump();
	}

	public String encode()
	{
		RuffianOutput outH = new RuffianOutput();
		encode (outH);
		return outH.toString();
	}

	/**
	 * Presence flags come before each optional part. The children are written as a count followed
	 * by each child's forest, in the hash map's iteration order.
	 */
	private void encodeFileForest (RuffianOutput outH)
	{
		try
		{
			if (fileForest == null)
				outH.writeBoolean (false);
			else
			{
				outH.writeBoolean (true);
				fileForest.encode (outH);
			}

			if (children == null)
				outH.writeBoolean (false);
			else
			{
				outH.writeBoolean (true);
				outH.writeInt (children.size());
				Iterator iter = children.values().iterator();
				while (iter.hasNext())
				{
					PackageRules child = (PackageRules)iter.next();
					child.encodeFileForest (outH);
				}
			}
		}
		catch (IOException e)
		{
			logger.warning ("encodeFileForest: error encoding " + getName() + " : " + e);
			assert false : "encodeFileForest: garbage into encoding!";
		}
	}

	private void encode (RuffianOutput outH)
	{
		try
		{
			// The first field written is the format tag "6". The decoder reads this field back
			// before it reads mtime, name and version.
			outH.writeString ("6");
			outH.writeLong (getMtime());
			outH.writeString (getName());
			outH.writeString (version);
			outH.writeString (getUkey().toString());
			encodeFileForest (outH);
		}
		catch (IOException e)
		{
			logger.warning ("error encoding " + getName() + " : " + e);
			assert false : "encode: garbage into encoding!";
		}
	}

/**
 * decode a string written by encode
 *
 * @param s  the string to decode
 * @return  the resultant PackageRules
 */
	public static PackageRules decode (String s)
	{
		return decode (new RuffianInput (s));
	}

/**
 * decode a buffer into a PackageRules
 *
 * @param inH  the buffer to decode
 * @return  the resultant PackageRules
 */
	private static PackageRules decode (RuffianInput inH)
	{
		PackageRules packageRules = new PackageRules();
		try
		{
			// This reader stops after the file forest. The stored ukey string is skipped, and the
			// children that encode writes are not read.
			inH.readString();
			packageRules.setMtime (inH.readLong());
			packageRules.setName (inH.readString());
			try { packageRules.setVersion (inH.readString()); }
				catch (AmExceptionIdentityChange x) {};
			inH.readString();
			boolean haveFiles = inH.readBoolean();
			if (haveFiles)
				packageRules.fileForest = FileForest.decode (inH);
		}
		catch (IOException e)
		{
			logger.warning ("error decoding PackageRules: " + e);
		}
		return packageRules;
	}

	public boolean deepCompare (PackageRules pr)
	{
		boolean same = true;

		if (getMtime() != pr.getMtime())
		{
			same = false;
			logger.warning ("different mtimes: " + this + " " + pr);
		}

		if (getName() != pr.getName())
		{
			same = false;
			logger.warning ("different names: " + this + " " + pr);
		}

		// Versions are compared by reference, which relies on both being interned. Platforms, by
		// contrast, are compared deeply.
		if (version != pr.version)
		{
			same = false;
			logger.warning ("different versions: " + this + " " + pr);
		}

		if ( ! getPlatform().deepCompare (pr.getPlatform()))
		{
			same = false;
			logger.warning ("different platforms: " + this + " " + pr);
		}

			if ((fileForest == null) != (pr.fileForest == null))
		{
			same = false;
			logger.warning ("different files: " + this + " " + pr);
		}
		else
			if (fileForest != null  &&  pr.fileForest != null)
		{
			if ( ! fileForest.deepCompare (pr.fileForest))
			{
				same = false;
				logger.warning ("different files: " + this + " " + pr);
			}
		}

		return same;
	}

/**
 * get the maximum depth of files in the FileForest
 *
 * @return   the maximum depth of files in the FileForest
 */
	public int getDepth()
	{
		if (fileForest == null)
			return 0;
		return fileForest.getMaxDepth();
	}
}
