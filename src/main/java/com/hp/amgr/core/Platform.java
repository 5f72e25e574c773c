package com.hp.amgr.core;

import com.hp.amgr.io.RuffianInput;
import com.hp.amgr.io.RuffianOutput;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

/**
 *  Type that describes a platform.
 *  Contains the three strings "ostype", "osversion", and "arch".
 *  In  "Red Hat Linux release 8.0, Linux, 2.4.18-14, smp"
 *  these would be:
 *  <UL>
 *  <LI> "Linux"
 *  <LI> "2.4.18-14"
 *  <LI> "smp"
 *  </UL>
 *
 *  <P>
 *  {@link Platform#belongs Platform.belongs} is not implemented yet.
 */

public class Platform implements Serializable, Remotable {
    private static final String UKEYPREFIX = "pl:";

    Long id;
    static Logger logger = Logger.getLogger("am.platform");

    String ostype = null;
    String osversion = null;
    String arch = null;
    Ukey ukey = null;

    public boolean belongs(Ukey uk) {
	assert false : "implement me";
	return false;
    }
       
    /**
     * Shared all-null platform returned by getNullPlatform(); all three arguments are null, so the
     * constructor neither registers it with Data nor raises an event.
     */
    static Platform anyPlatform = new Platform(null,null,null);

    static Platform getNullPlatform() { return anyPlatform; }
    
    static Platform[] toArray(Vector v) {
	assert false : "Should not call me";
	Platform[] platforms = new Platform[v.size()];
	for (int i=0 ; i<v.size() ; i++)
	    platforms[i] = (Platform)v.get(i);
	return platforms;
    }

    /**
     * Fills the array in the order the table enumerates its values, which is not insertion order.
     */
    static Platform[] toArray(Hashtable h) {
	Platform[] platforms = new Platform[h.size()];
	int i=0;
	Enumeration e = h.elements();
	while (e.hasMoreElements()) {
	    platforms[i++] = (Platform)e.nextElement();
	}
	return platforms;
    }

    /** no strings filled in, will be restored with RuffianIO
     */
    protected Platform() {
    }
    
    /** Does automatic interning of strings and registering with {@link Data}
	@param ostype Must not be null unless all args are...
	@param osversion Must not be null unless all args are...
	@param arch Must not be null unless all args are...
    */
    public Platform(String ostype, String osversion, String arch) { 
	if (ostype != null)
	    this.ostype = ostype.intern();
	if (osversion != null)
	    this.osversion = osversion.intern();
	if (arch != null)
	    this.arch = arch.intern();
	// Registration happens only when at least one field is non-null. If any one is non-null, all
	// three must be, because the trim calls below dereference every field.
	if ((ostype != null) ||
	    (osversion != null) ||
	    (arch != null)) {
	    Data.getData().addPlatform(this);
	    // A PLATFORM_NEW event fires only if some field holds more than whitespace; a platform of
	    // all-blank strings is registered but announced silently.
	    if ((!ostype.trim().equals("")) ||
		(!osversion.trim().equals("")) ||
		(!arch.trim().equals("")))
		Event.create(EventType.Type.PLATFORM_NEW,toString());
	}
    }
 
    /**
     * Blank or null fields are skipped, so ("Linux", "", "smp") prints "Linux,smp" and the
     * all-null platform prints "".
     */
    public String toString() {
	StringBuilder s = new StringBuilder(48);
	if ((ostype != null) && (!ostype.trim().equals(""))) {
	    s.append(ostype);
	    s.append(",");
	}
	if ((osversion != null) && (!osversion.trim().equals(""))) {
	    s.append(osversion);
	    s.append(",");
	}
	if ((arch != null) && (!arch.trim().equals(""))) {
	    s.append(arch);
	    s.append(",");
	}
	// Drops the trailing comma left by the last appended field.
	if (s.length() > 0)
	    s.deleteCharAt(s.length()-1);
	return s.toString();
    }

    /**
     * Built once and cached. Null fields appear literally, so the all-null platform gets
     * "pl:null:null:null".
     */
    public Ukey getUkey() { 
	if (ukey == null)
	    ukey = new Ukey(UKEYPREFIX + ostype + ":" + osversion + ":" + arch);
	return ukey; 
    }

    public String getFingerprint() {
	return "{ostype=" + ostype + " osversion=" + osversion + " arch=" + arch + "}";
    }

    private void setUkey(Ukey uk) { ukey = uk; }

    public String getOstype() { return ostype; }
    public String getOsversion() { return osversion; }
    public String getArch() { return arch; }

    /** Special equality
	@return true If string fields of this platform are reference equal to respective 
	string fields of argument Platform.
     */
    public boolean sameAs(Platform p) {
	return sameAs(p.getOstype(), p.getOsversion(), p.getArch());
    }

    /** The crucial equality test: */
    public boolean sameAs(String ost, String osv, String a) {
	// A platform with any null field never equals anything, not even itself.
	if ((ostype == null) || (osversion == null) || (arch == null)) {
	    return false;
	} else {
	    // Reference comparison below is valid only because both sides are interned; this checks
	    // that == and equals agree for ostype.
	    assert ostype == ost == ostype.equals(ost) : "Platform.sameAs got un-interned string!";
	    if (ostype != ost)
		return false;
	    if (osversion != osv)
		return false;
	    if (arch != a)
		return false;
	    return true;
	}
    }

    /** Special equality
	@return true If string fields of this platform equal
	a) the argument's strings or b) are wildcards (null, zero-lengthed,
	"*").
     */
    public boolean matches(Platform p) {
	// Each field of this platform acts as a pattern: null, empty or "*" matches any value of p,
	// otherwise it must equal p's field. Matching is one-way, so a.matches(b) need not equal
	// b.matches(a).
	if ((ostype != null) &&
	    (ostype.length()>=1) &&
	    (!ostype.equals("*")) &&
	    (!ostype.equals(p.ostype)))
	    return false;
	if ((osversion != null) &&
	    (osversion.length()>=1) && 
	    (!osversion.equals("*")) &&
	    (!osversion.equals(p.osversion)))
	    return false;
	if ((arch != null) && 
	    (arch.length()>=1) && 
	    (!arch.equals("*")) &&
	    (!arch.equals(p.arch)))
	    return false;
	return true;
    }

    /** @return whether no field is null, empty or equal to "*".
     */
    public boolean isPrecise() {
	if (ostype == null)
	    return false;
	if (ostype.length() == 0)
	    return false;
	if (ostype.equals("*"))
	    return false;
	if (osversion == null)
	    return false;
	if (osversion.length() == 0)
	    return false;
	if (osversion.equals("*"))
	    return false;
	if (arch == null)
	    return false;
	if (arch.length() == 0)
	    return false;
	if (arch.equals("*"))
	    return false;
	return true;
    }
    
    private Long getId() { return id; }
    private void setId(Long i) { id = i; }

   /** RuffianIO method; writes object to RuffianOutput
     */
    public void encode(RuffianOutput outH ) {
	try { outH.writeString(ostype);
	outH.writeString(osversion);
	outH.writeString(arch);
	} catch (IOException e) {
	    logger.warning("error encoding " + this + " : " + e);
	}
    }
    
    /**
     * RuffianIO method; reads a Platform from RuffianInput.
     * @return the Platform object
     */
    public static Platform decode(RuffianInput inH) {
	// Uses the protected constructor, so the platform is not registered with Data; the strings are
	// interned as sameAs compares them by reference.
	Platform platform = new Platform();
	try {
	    // like a struct, build the object
	    platform.ostype = inH.readString().intern();
	    platform.osversion = inH.readString().intern();
	    platform.arch = inH.readString().intern();
	} catch (IOException e) {
	    logger.warning("error decoding Platform: " + e);
	}
	return platform;
    }

    /** Compare this Platform with p checking for string equality as opposed to 
	reference equality.
     */
    public boolean deepCompare(Platform p) {
	boolean same = true;
	// Throws NullPointerException if this platform has a null field, as the all-null platform
	// does.
	if (!ostype.equals(p.ostype)) {
	    same = false;
	    logger.warning("different ostypes " + this + " " + p);
	}
	if (!osversion.equals(p.osversion)) {
	    same = false;
	    logger.warning("different osversions " + this + " " + p);
	}
	if (!arch.equals(p.arch)) {
	    same = false;
	    logger.warning("different archs " + this + " " + p);
	}
	return same;
    }

}
