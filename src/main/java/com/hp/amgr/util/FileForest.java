package com.hp.amgr.util;

import com.hp.amgr.io.RuffianInput;
import com.hp.amgr.io.RuffianOutput;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * this is a tree, where children are by name (ie, Hashtable). each
 * node is a directory. This structure is very well suited to be
 * marshalled to/from a flat stream.
 *
 * leaf names are put into a Hashtable as well.
 */
public class FileForest implements Serializable {

    static Logger logger = Logger.getLogger ("am.fileforest");
    static final String SEPARATOR = File.separator;

    /**
     * A directory or file name in the tree, keyed in the parent's children table by that name. The
     * root alone has a null name; a node with no children is a file.
     */
    static class Node implements Serializable {
        String name = null;
        Hashtable children = new Hashtable ();

        Node() { }

        Node (String s) {
            name = s;
        }

        boolean sameAs (String s) {
            return name.equals (s);
        }

        /**
         * Adding a name twice returns the existing node, so repeated paths share one branch and
         * never duplicate it.
         */
        Node addChild (String s) {
            // check if we already have this child
            Node oldChild = (Node) children.get (s);
            if (oldChild != null) {
                return oldChild;
            }
            // add this new child
            Node newChild = new Node (s);
            children.put (s, newChild);
            return newChild;
        }

        // ie, we check to see if given name (eg, "sbin") matches a
        // leaf within current directory (eg, "usr")
        Node match (String s) {
            return (Node) children.get (s);
        }

        // in contrast to match, which if we're looking for
        // "/usr/bin/false" and we have "/usr/bin/true", stops at
        // nodes "/usr/bin" with multiple children. we see if given
        // filename is anywhere within this tree.
        //
        // that is, if we search for filename=usr/lib/libc.a, and
        // have this tree (/usr/lib, /usr/include), match will fail,
        // since usr matches, but lib does not match under usr.
        //
        // we need to just litterally see if it is anywhere within
        // this tree.
        boolean matchLeaf (String s) {
            // A childless root (null name) means an empty forest, so it matches nothing.
            if (children.size () == 0) {
                if (name == null)
                    return false;
                return name.equals (s);
            }
            Enumeration e = children.elements ();
            while (e.hasMoreElements ()) {
                Node child = (Node) e.nextElement ();
                if (child.matchLeaf (s))
                    return true;
            }
            return false;
        }

        /**
         * Writes each full path followed by one space, so the result ends in a trailing space.
         * Order follows Hashtable enumeration, not insertion order.
         */
        void toString (StringBuffer sb, String prefix) {
            if (name != null)
                prefix = prefix + SEPARATOR + name;
            if (children.size () == 0) {
                sb.append (prefix);
                sb.append (" ");
            }
            else {
                Enumeration e = children.elements ();
                while (e.hasMoreElements ()) {
                    Node child = (Node) e.nextElement ();
                    child.toString (sb, prefix);
                }
            }
        }

        /**
         * Same walk as toString, but collects each path as its own element.
         */
        void addto (Vector v, String prefix) {
            if (name != null)
                prefix = prefix + SEPARATOR + name;
            if (children.size () == 0) 
                v.add (prefix);
            else {
                Enumeration e = children.elements ();
                while (e.hasMoreElements ()) {
                    Node child = (Node) e.nextElement ();
                    child.addto (v, prefix);
                }
            }
        }

        /** count the number of 'files' in this subtree */
        int leafCount () {
            // Only childless nodes count, so a directory added by itself as a path counts as one
            // file too.
            if (children.size () == 0) {
                if (name == null)
                    return 0;
                return 1;
            }
            int n = 0;
            Enumeration e = children.elements ();
            while (e.hasMoreElements ()) {
                Node child = (Node) e.nextElement ();
                n+= child.leafCount ();
            }
            return n;
        }

        //-------------------------- marshaling ------------------------------

        void encode (RuffianOutput outH) {
            try {
                outH.writeString (name);
                outH.writeInt (children.size ());
                Enumeration e = children.elements ();
                while (e.hasMoreElements ()) {
                    Node child = (Node) e.nextElement ();
                    child.encode (outH);
                }
            }
            catch (IOException e) {
                logger.warning ("error encoding FileForest node " + name + " : " + e);
            }
        }

        /**
         * On an IOException the node is returned with whatever was read so far, so a bad stream
         * yields a partial tree rather than an exception.
         */
        static Node decode (RuffianInput inH) {
            Node node = new Node ();
            try {
                node.name = inH.readString ();
                int n = inH.readInt ();
                for (int i=0; i<n; i++) {
                    Node child = Node.decode (inH);
                    // a child whose name could not be read ends the stream's children
                    if (child.name == null)
                        break;
                    node.children.put (child.name, child);
                }
            }
            catch (IOException e) {
                logger.warning ("error decoding FileForest node: " + e);
            }
            return node;
        }

        /** for debugging, compare two trees */
        boolean deepCompare (Node n) {
            boolean same = true;
            // the root node has no name
            if (name == null ? n.name != null : !name.equals (n.name)) {
                same = false;
                logger.warning ("different names " + this + " " + n);
            }
            if (children.size () != n.children.size ()) {
                same = false;
                logger.warning ("different number of children");
            }
            // Pairs children by enumeration position, not by name, so two trees with equal
            // contents can compare unequal if their tables enumerate in different orders.
            Enumeration e1 = children.elements ();
            Enumeration e2 = n.children.elements ();
            int i=0;
            while (e1.hasMoreElements () && e2.hasMoreElements ()) {
                i++;
                Node child1 = (Node) e1.nextElement ();
                Node child2 = (Node) e2.nextElement ();
                if (!child1.deepCompare (child2)) {
                    same = false;
                    logger.warning ("different child " + i);
                }
            }
            return same;
        }

        /** return depth of this subtree, counting this node as 1 */
        int getMaxDepth () {
            // A leaf gives 1. The root counts as a level, so a forest holding "a/b" has depth 3.
            int thisDepth = 0;

            Enumeration e = children.elements ();
            while (e.hasMoreElements ()) {
                Node child = (Node) e.nextElement ();
                int childDepth = child.getMaxDepth ();
                if (childDepth > thisDepth)
                    thisDepth = childDepth;
            }
            
            return thisDepth + 1;
        }

        /////////////////////////////////////////////////////////////////////

        public void dump (int level) {
            logger.warning (level + " : " + name);
            Enumeration e = children.elements ();
            while (e.hasMoreElements ()) {
                Node n = (Node) e.nextElement ();
                n.dump (level+1);
            }
        }
                
    }

    //---------------------------------------------------------------------

    Node root = null;
    /**
     * Basenames of every added path, each mapped to itself; used only by matchBasename.
     */
    Hashtable<String, String> leaves = null;

    public FileForest () {}

    private String[] split (String file) {
        // The separator is quoted because on Windows "\" would otherwise be read as a regex
        // escape.
        return file.split (Pattern.quote (SEPARATOR));
    }

    //---------------------------------------------------------------------

    public void addFile (String file) {
        // The last non-empty part is recorded as a leaf basename. A path ending in a separator
        // puts the empty last part's neighbour in no table, because the empty part is skipped
        // before that check.
        String parts[] = split (file);
        if (root == null)
            root = new Node ();
        Node currentNode = root;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length () < 1) // skip empty parts, eg from a leading separator
                continue;
            // Interned so that repeated names across many paths share one String instance.
            String part = parts[i].intern ();
            currentNode = currentNode.addChild (part);
            // is it a file (leaf)?, not a directory?
            if (i == parts.length - 1) {
                if (leaves == null)
                    leaves = new Hashtable ();
                leaves.put (part, part);
            }
        }
    }

    public void dump () {
        logger.warning ("FileForest.dump nodes START");
        if (root != null) {
            root.dump (0);
        }
        logger.warning ("FileForest.dump nodes END ");

        logger.warning ("FileForest.dump leaves START ");
        if (leaves != null) {
            Enumeration e = leaves.elements ();
            while (e.hasMoreElements ()) {
                String s = (String) e.nextElement ();
                logger.warning ("    " + s);
            }
        }
        logger.warning ("FileForest.dump leaves END ");
    }

    /** 
     * looks at dir structure, not just leaf names
     */
    public boolean match (String file) {
        if (file == null)
            return false;
        if (root == null)
            root = new Node ();
        return match2 (root, file);
    }

    /**
     * Matches one path component per call, descending one tree level each time. Any prefix of a
     * stored path matches too, so "usr" matches a forest holding "usr/lib".
     */
    public boolean match2 (Node currentNode, String file) {
        // strip off leading sepearator, ie if passed /etc/inet/hosts,
        // we skip over the starting '/' since that is used for the
        // root node, used below only to begin the tree.
        if (file.startsWith (SEPARATOR)) 
            file = file.substring (SEPARATOR.length ());
        // nothing is left of an empty path or of the separator alone
        if (file.length () == 0)
            return false;
        // Starting at 1 keeps at least one character in the component, so the first component is
        // never empty.
        int currPartIndex = 1; // skip first char in case it is a separator
        while (currPartIndex < file.length ()) {
            if (file.substring (currPartIndex).startsWith (SEPARATOR))
                break;
            currPartIndex++;
        }
        String currPart = file.substring (0, currPartIndex);

        Node n = currentNode.match (currPart);
        if (n == null) {
            return false;
        }

        // With "a/b" the remainder is "/b", which the recursive call strips. A remainder of only
        // the separator, as from "a/", is not followed, so the trailing separator is ignored.
        if (file.length () > currPartIndex + 1) {
            String remainder = file.substring (currPartIndex);
            return match2 (n, remainder);
        }

        return true;
    }

    /**
     * looks at leaf names only (basename), not dir hierachy
     */
    public boolean matchBasename (String file) {
        if (file == null)
            return false;
        if (leaves == null)
            return false;
        if (leaves.get (file) != null)
            return true;
        return false;
    }

    /** return all files, separated by spaces */
    @Override
    public String toString () {
        StringBuffer sb = new StringBuffer ();
        if (root == null)
            return "";
        root.toString (sb, "");
        return sb.toString ();
    }

    public int size () {
        return getFileCount ();
    }

    public int getFileCount () {
        if (root == null)
            return 0;
        // Counts leaf nodes only, which also covers directories added as paths by themselves.
        return root.leafCount (); // this also accounts for dirs
    }

    public int getMaxDepth () {
        if (root == null)
            return 0;
        return root.getMaxDepth ();
    }

    /**
     * No files before the first addFile, as root is not created here.
     */
    public String[] getFiles () {
        Vector v = new Vector ();
        if (root != null)
            root.addto (v, "");
        return Util.toArray (v);
    }

    //------------------------------------------------------------------------

    public void encode (RuffianOutput outH) {
        try {
            if (root == null) {
                outH.writeBoolean (false); // there is no root
            }
            else {
                outH.writeBoolean (true); // there is a root
                root.encode (outH);
            }

            if (leaves == null) {
                outH.writeBoolean (false);
            }
            else {
                outH.writeBoolean (true);
                outH.writeInt (leaves.size ());
                Enumeration e = leaves.elements ();
                while (e.hasMoreElements ()) {
                    String s = (String) e.nextElement ();
                    outH.writeString (s);
                }
            }
        }
        catch (IOException e) {
            logger.warning ("error encoding FileForest root: " + e);
        }
    }

    public static FileForest decode (RuffianInput inH) {
        FileForest fileForest = new FileForest ();
        try {
            boolean hasNodes = inH.readBoolean ();
            if (hasNodes) {
                fileForest.root = Node.decode (inH);
            }
            boolean hasLeaves = inH.readBoolean ();
            if (hasLeaves) {
                // leaves is always null on a new instance, so the clear branch never runs here.
                if (fileForest.leaves != null)
                    fileForest.leaves.clear ();
                else
                    fileForest.leaves = new Hashtable ();
                int n = inH.readInt ();
                for (int i=0; i<n; i++) {
                    String s = inH.readString ();
                    fileForest.leaves.put (s, s);
                }
            }
        }
        catch (IOException e) {
            logger.warning ("error encoding FileForest: " + e);
        }
        return fileForest;
    }

    /** for debugging, compare two trees */
    public boolean deepCompare (FileForest ff) {
        boolean same = true;
        // reqd, in case we have no files for this entry, ie empty filelist
        if ((root == null) != (ff.root == null)) {
            same = false;
            logger.warning ("different roots " + this + " " + ff);
        }
        else {
            if (root != null && ff.root != null) {
                if (!root.deepCompare (ff.root)) {
                    same = false;
                    logger.warning ("different trees " + root + " " + ff.root);
                }
            }
        }
        return same;
    }

    /////////////////////////////////////////////////////////////////////

}
