package com.hp.amgr.core.template;

import com.hp.amgr.io.RuffianOutput;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Composite pattern. Contains sub patterns (terms).
 */
public abstract class Expr extends Pattern {

    /**
     * Sub patterns are held in a Vector that can be shared: convert() passes this same Vector to
     * the new expression.
     */
    Vector<Pattern> list = null;

    /**
     * Constructs an expression pattern without sub patterns.
     */
    protected Expr() {
        this(new Vector<Pattern>());
    }

    protected Expr(Vector<Pattern> l) {
        this.list = l;
    }

    /**
     * Returns true if the given pattern is not an expression,
     * or if it has a different number of subpatterns, or if any of the subpattern
     * is different.
     */
    public boolean different(Pattern pattern) {
        // Any Expr matches by structure, so an And and an Or with equal sub patterns count as not
        // different.
        if (!(pattern instanceof Expr)) return true;
        if (((Expr) pattern).list.size() != list.size()) return true;
        for (int i = 0; i < list.size(); i++) {
            Expr e = (Expr) pattern;
            if (list.get(i).different(e.list.get(i))) return true;
        }
        return false;
    }

    /**
     * Adds the given patter to the expression.
     */
    public void addPattern(Pattern p) {
        list.add(p);
    }

    /**
     * Inserts the given pattern into the expression at the specified position.
     */
    public void addPattern(int index, Pattern p) {
        list.add(index, p);
    }


    /**
     * Removes the sub pattern at the specified position fromt he expression.
     * Returns an indication of success.
     */
    public boolean removePattern(int index) {
        Pattern p = list.remove(index);
        // Vector.remove throws for an index out of range rather than returning null, so this is
        // false only if a null element was stored.
        return p != null;
    }

    /**
     * Returns the sub pattern at the specified position.
     */
    public Pattern getPattern(int index) {
        // Only the upper bound is checked; a negative index still throws.
        if (index >= list.size()) return null;
        else return list.get(index);
    }

    /**
     * Returns the string representations of the sub patterns, concatenated.
     */
    protected String listString() {
        String s = "";
        for (int i = 0; i < list.size(); i++) {
            s += list.get(i).toString();
        }
        return s;
    }

    /**
     * Check all sub patterns
     */
    public void check(String msg) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).check(msg);
        }
    }

    /**
     * Appends the content (list of sub patterns) of this pattern into the given PrintWriter in HTML notation.
     *
     * @param level the absolute indentation level of this expression (Patterns deeper inside are indented further)
     */
    protected void writeList(PrintWriter pw, int level) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).write(pw, level + 1);
        }
    }

    /**
     * Returns the height of this expression, i.e. the height of the tree of subpatterns, extending from this pattern,
     * with "leaf" patterns as leafs of the tree.
     * This is defined to be the maximum of the heights of the sub patterns,
     * plus 1 for this pattern itself.
     */
    public int height() {
        int max = 0;
        for (int i = 0; i < list.size(); i++) {
            int n = list.get(i).height();
            if (n > max) max = n;
        }
        // An empty expression has height 1, the same as a leaf.
        return max + 1;
    }

    /**
     * Returns the sub patterns of this expression.
     */
    public Vector<Pattern> getSubpatterns() {
        return list;
    }

    /**
     * Conversts an And expression into an Or and viceversa.
     */
    public Expr convert() {
        // The new expression reuses the same sub pattern Vector, so later changes through either
        // object affect both.
        if (this instanceof And)
            return new Or(getSubpatterns());
        else
            return new And(getSubpatterns());
    }

    public void convertChild(Expr e) {
        assert list.contains(e) : "Not a sub pattern!";
        int index = list.indexOf(e);
        // Replaces the child in place at its first occurrence; list.indexOf uses equals, which
        // Pattern does not override, so this is identity.
        list.set(index, e.convert());
    }


    @Override
    public void encode(RuffianOutput outH) {
        try {
            encodePrefix(outH);
            // The child count follows the prefix so a decoder knows how many encoded children to
            // read.
            outH.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                list.get(i).encode(outH);
            }
        } catch (IOException e) {
            logger.warning("error encoding Expr: " + e);
        }
    }

    public int getMaxDepth() {
        int thisDepth = 0;
        for (int i = 0; i < list.size(); i++) {
            int childDepth = list.get(i).getMaxDepth();
            if (childDepth > thisDepth) thisDepth = childDepth;
        }
        return thisDepth + 1;
    }
}
