/*
 * Compiles a bracketed pattern string into a tree of atom templates and tests single atoms against
 * them. compile tokenizes the string, builds AtomTemplates with sequential IDs linked as parent
 * and children, and keeps the first one as the root. MoleculeMatcher walks that tree from getRoot,
 * calling matches and getChildren and storing each result under getIndex. getAtomPatterns gives
 * the template count, which the matcher uses to size its match array.
 */
package com.zalvevio.api.structure.base.matching;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.datatypes.Molecule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Represents a molecular pattern that can be matched against a given molecule.
 */
public class MoleculePattern {

    /**
     * First template created by compile; null if the input held no atom token.
     */
    private final AtomTemplate root;
    private final int atomCount;

    private MoleculePattern(AtomTemplate root, int atomCount) {
        this.root = root;
        this.atomCount = atomCount;
    }

    /**
     * Return a pattern matching object from the provided pattern.
     *
     * @param input a pattern
     * @return a MoleculePattern object
     */
    public static MoleculePattern compile(String input) {
        // Brackets and parentheses come back as their own one-character tokens, so "C(O)N" becomes
        // C, (, O, ), N.
        String[] split = Tokenizer.split(input, "[]()");
        AtomTemplate root = null;
        AtomTemplate parent = null;
        int id = 0;
        Deque<AtomTemplate> parents = new ArrayDeque<AtomTemplate>();
        for (int i = 0; i < split.length; i++) {
            String e = split[i];
            // Brackets only group text; they add no structure and are dropped.
            if ("[]".contains(e)) {
                continue;
            } else if (e.equals("(")) {
                // Saves the current atom so the branch that follows hangs off it and the closing
                // parenthesis can return to it.
                parents.push(parent);
            } else if (e.equals(")")) {
                parent = parents.pop();
            } else {
                // Splits an atom token such as "C^2" into C, ^, 2; the first part is the element
                // or "*".
                String[] s = Tokenizer.split(e, "^#");
                Element el = null;
                if (s[0].equals("*")) {
                    el = Element.UNKNOWN;
                } else {
                    el = Element.fromString(s[0]);
                    if (el == Element.UNKNOWN) {
                        throw new IllegalArgumentException("Could not parse element: " + e);
                    }
                }
                // -1 means no constraint on heavy neighbour count; otherwise the number after "^"
                // must match exactly.
                int heavyNeighbors = -1;
                for (int j = 1; j < s.length; j++) {
                    if (s[j].equals("^")) {
                        heavyNeighbors = Integer.parseInt(s[++j]);
                    }
                }
                // IDs run 0, 1, 2 in text order, so for "C(O)N" C is 0, O is 1 and N is 2, both O
                // and N being children of C.
                AtomTemplate c = new AtomTemplate(el.getAtomNumber(), id++, heavyNeighbors);
                if (parent != null) {
                    parent.addChild(c);
                }
                if (root == null) {
                    root = c;
                }
                // Each atom becomes the parent of the next, so atoms outside parentheses form a
                // chain.
                parent = c;
            }

        }
        // id now equals the number of templates made, which sizes the matcher's array.
        return new MoleculePattern(root, id);
    }

    /**
     * Get a matcher that can initiate the matching against some molecule
     * @param m the molecule to match against
     * @return a matcher
     */
    public MoleculeMatcher createMoleculeMatcher(Molecule m) {
        return new MoleculeMatcher(this, m);
    }

    /**
     * Get the numbers of atoms with patterns.
     * @return number of atoms with patterns
     */
    public int getAtomPatterns() {
        return atomCount;
    }

    AtomTemplate getRoot() {
        return root;
    }

    /**
     * Represent an particular atom with a pattern ID.
     */
    public static class AtomTemplate {

        private int element;
        private int patternID;
        /**
         * -1 disables the heavy neighbour check in matches.
         */
        private int heavyNeighbors;
        private List<AtomTemplate> children = new ArrayList<AtomTemplate>();

        public AtomTemplate(int element, int patternID, int heavyNeighbors) {
            this.element = element;
            this.patternID = patternID;
            this.heavyNeighbors = heavyNeighbors;
        }

        public boolean matches(Molecule m, Atom a) {
            if (heavyNeighbors != -1) {
                int count = m.getHeavyNeighboursCountCached(a);
                if (count != heavyNeighbors) {
                    return false;
                }
            }
            // An element number of 0 matches any element, which is how the "*" wildcard is kept.
            if (element == 0) {
                return true;
            } else {
                return a.getElement().getAtomNumber() == element;
            }
        }

        public List<AtomTemplate> getChildren() {
            return children;
        }

        public void addChild(AtomTemplate a) {
            children.add(a);
        }

        @Override
        public String toString() {
            return String.format("AtomTemplate: E:%s, ID:%s", element, patternID);
        }

        public int getIndex() {
            return patternID;
        }
    }

    private static class Tokenizer {

        /**
         * Works one character at a time, flushing any buffered run before emitting the delimiter,
         * so no empty tokens appear and adjacent delimiters stay separate.
         */
        static String[] split(String input, String delims) {
            List<String> found = new ArrayList<String>();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < input.length(); i++) {
                String s = input.substring(i, i + 1);
                if (delims.contains(s)) {
                    if (sb.length() > 0) {
                        found.add(sb.toString());
                    }
                    found.add(s);
                    sb = new StringBuilder();
                } else {
                    sb.append(s);
                }
            }
            // Flushes the trailing run after the last delimiter.
            if (sb.length() > 0) {
                found.add(sb.toString());
            }
            return found.toArray(new String[found.size()]);
        }
    }
}
