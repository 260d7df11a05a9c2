/*
 * Holds one compound record of a macromolecular structure as strings plus a list of chain tokens,
 * and renders it as text in two ways. The constructors put the shared NOT_STATED sentinel in every
 * missing string field, so toString and makeText skip unset fields by comparing with it rather
 * than by checking for null. Field labels and the separator are kept XOR-encoded and decoded once,
 * when the class loads. writeReplace and restoreState copy every field to and from a
 * CompoundValue, which is serialized in place of this object.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.macromolecule.CompoundValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class Compound implements Replaceable {
    /**
     * Sentinel for an absent value. Because decode interns its result, every field set from it
     * shares this one instance, but the code still compares with equals.
     */
    public static final String NOT_STATED = decode("");
    private static final long serialVersionUID = 6576076792702598370L;

    private String COMPND_MOL_ID = NOT_STATED;
    private String COMPND_MOLECULE = NOT_STATED;
    //this can be one or more
    private ArrayList COMPND_CHAINS = new ArrayList();
    private String COMPND_FRAGMENT = NOT_STATED;

    private String COMPND_SYNONYM = NOT_STATED;
    private String COMPND_EC = NOT_STATED;
    private String COMPND_ENGINEERED = NOT_STATED;
    private String COMPND_MUTATION = NOT_STATED;
    private String COMPND_OTHER_DETAILS = NOT_STATED;


    /**
     * Creates a new <code>Compound</code> object.
     *
     * @param chains     the chains
     * @param mol_id     the id
     * @param molecule   the molecule
     * @param fragment   the fragment
     * @param synonym    the synonym
     * @param ec         the EC
     * @param engineered the engineered value
     * @param mutation   the mutation
     * @param details    the details
     */
    public Compound(String chains,
                    String mol_id,
                    String molecule,
                    String fragment,
                    String synonym,
                    String ec,
                    String engineered,
                    String mutation,
                    String details
                   ) {
        // Null arguments become NOT_STATED, so the equals calls in toString and makeText always
        // have a non-null field to call on for objects built here.
        COMPND_MOL_ID = mol_id == null ? NOT_STATED : mol_id;
        COMPND_MOLECULE = molecule == null ? NOT_STATED : molecule;
        COMPND_FRAGMENT = fragment == null ? NOT_STATED : fragment;

        COMPND_SYNONYM = synonym == null ? NOT_STATED : synonym;
        COMPND_EC = ec == null ? NOT_STATED : ec;
        COMPND_ENGINEERED = engineered == null ? NOT_STATED : engineered;
        COMPND_MUTATION = mutation == null ? NOT_STATED : mutation;
        COMPND_OTHER_DETAILS = details == null ? NOT_STATED : details;

        // A null chains argument leaves the list empty. Otherwise each token is trimmed and
        // appended in the order it appears, with duplicates kept.
        if (chains != null) {
            StringTokenizer t = new StringTokenizer(chains, "");
            while (t.hasMoreTokens()) {
                String s2 = t.nextToken().trim();
                COMPND_CHAINS.add(s2);
            }
        }


    }

    /**
     * Creates a new <code>Compound</code> object.
     */
    public Compound() {
    }


    /**
     * Get the MoleculeId value.
     *
     * @return the MoleculeId value.
     */
    public String getMoleculeId() {
        return COMPND_MOL_ID;
    }


    /**
     * Get the Name value.
     *
     * @return the Name value.
     */
    public String getName() {
        return COMPND_MOLECULE;
    }


    /**
     * Get the Chains value.
     *
     * @return the Chains value.
     */
    public ArrayList getChains() {
        // Returns the live list, not a copy, so a caller's changes show up in this object and in
        // any CompoundValue built from it.
        return COMPND_CHAINS;
    }


    /**
     * Get the Fragment value.
     *
     * @return the Fragment value.
     */
    public String getFragment() {
        return COMPND_FRAGMENT;
    }


    /**
     * Get the Synonyms value.
     *
     * @return the Synonyms value.
     */
    public String getSynonyms() {
        return COMPND_SYNONYM;
    }


    /**
     * Get the EC value.
     *
     * @return the EC value.
     */
    public String getEC() {
        return COMPND_EC;
    }


    /**
     * Get the Engineered value.
     *
     * @return the Engineered value.
     */
    public String getEngineered() {
        return COMPND_ENGINEERED;
    }


    /**
     * Get the Mutation value.
     *
     * @return the Mutation value.
     */
    public String getMutation() {
        return COMPND_MUTATION;
    }


    /**
     * Get the OtherDetails value.
     *
     * @return the OtherDetails value.
     */
    public String getDetails() {
        return COMPND_OTHER_DETAILS;
    }

    @Override
    public String toString() {
        // Parts go in a fixed order: the heading, then molecule, fragment, synonym, EC,
        // engineered, mutation and details, each only when it differs from NOT_STATED. The
        // molecule id and the chains never appear in this output.
        ArrayList buf = new ArrayList();

        buf.add(labels[8]);
        if (!COMPND_MOLECULE.equals(NOT_STATED)) {
            buf.add(labels[0] + COMPND_MOLECULE);
        }
        if (!COMPND_FRAGMENT.equals(NOT_STATED)) {
            buf.add(labels[6] + COMPND_FRAGMENT);
        }
        if (!COMPND_SYNONYM.equals(NOT_STATED)) {
            buf.add(labels[3] + COMPND_SYNONYM);
        }
        if (!COMPND_EC.equals(NOT_STATED)) {
            buf.add(labels[4] + COMPND_EC);
        }
        if (!COMPND_ENGINEERED.equals(NOT_STATED)) {
            buf.add(labels[2] + COMPND_ENGINEERED);
        }
        if (!COMPND_MUTATION.equals(NOT_STATED)) {
            buf.add(labels[5] + COMPND_MUTATION);
        }
        if (!COMPND_OTHER_DETAILS.equals(NOT_STATED)) {
            buf.add(labels[1] + COMPND_OTHER_DETAILS);
        }
        // This trailing empty entry makes commaSeparate put a separator after the last real part
        // as well, so the parts [H, M, ""] come out as H + sep + M + sep.
        buf.add("");
        return commaSeparate(buf);
    }


    /**
     * Joins the items in list order with labels[9] between neighbours, so n items get n-1
     * separators and an empty list gives an empty result. The list is cleared afterwards, so the
     * caller cannot reuse its contents.
     */
    private String commaSeparate(ArrayList list) {
        String s = "";
        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            Object o = iterator.next();
            s = s + o;
            if (iterator.hasNext()) {
                s = s + labels[9];
            }
        }
        list.clear();
        return s;
    }

    /**
     * By how they are used: 0 molecule, 1 details, 2 engineered, 3 synonym, 4 EC, 5 mutation, 6
     * fragment, 7 makeText heading, 8 toString heading, 9 separator. Static initializers run in
     * textual order and decode is a method, so this array is filled before any instance can use
     * it.
     */
    private static final String[] labels = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    // Labels are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        // XOR with the same key undoes itself, so this loop both encodes and decodes. The key
        // repeats every five characters: indexes 0 and 5 use 117, and index 3 uses 13.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }


    /**
     * The prefix is written once before the heading and twice before each present field, so a
     * two-space prefix indents the fields by four spaces. Each field line ends in a newline, and
     * the field order and skipping rules are the same as in toString.
     */
    public String makeText(String prefix) {
        StringBuffer s2 = new StringBuffer();
        s2.append(prefix + labels[7]);
        if (!COMPND_MOLECULE.equals(NOT_STATED)) {
            s2.append(prefix + prefix + labels[0] + COMPND_MOLECULE + "\n");
        }
        if (!COMPND_FRAGMENT.equals(NOT_STATED)) {
            s2.append(prefix + prefix + labels[6] + COMPND_FRAGMENT + "\n");
        }
        if (!COMPND_SYNONYM.equals(NOT_STATED)) {
            s2.append(prefix + prefix + labels[3] + COMPND_SYNONYM + "\n");
        }
        if (!COMPND_EC.equals(NOT_STATED)) {
            s2.append(prefix + prefix + labels[4] + COMPND_EC + "\n");
        }
        if (!COMPND_ENGINEERED.equals(NOT_STATED)) {
            s2.append(prefix + prefix + labels[2] + COMPND_ENGINEERED + "\n");
        }
        if (!COMPND_MUTATION.equals(NOT_STATED)) {
            s2.append(prefix + prefix + labels[5] + COMPND_MUTATION + "\n");
        }
        if (!COMPND_OTHER_DETAILS.equals(NOT_STATED)) {
            s2.append(prefix + prefix + labels[1] + COMPND_OTHER_DETAILS + "\n");
        }
        return s2.toString();
    }

    /**
     * Serialization writes the returned CompoundValue instead of this object. The chains list is
     * passed by reference, not copied.
     */
    public Object writeReplace() throws ObjectStreamException {
        CompoundValue cv = new CompoundValue();
        cv.COMPND_MOL_ID = COMPND_MOL_ID;
        cv.COMPND_MOLECULE = COMPND_MOLECULE;
        cv.COMPND_CHAINS = COMPND_CHAINS;
        cv.COMPND_FRAGMENT = COMPND_FRAGMENT;
        cv.COMPND_SYNONYM = COMPND_SYNONYM;
        cv.COMPND_EC = COMPND_EC;
        cv.COMPND_ENGINEERED = COMPND_ENGINEERED;
        cv.COMPND_MUTATION = COMPND_MUTATION;
        cv.COMPND_OTHER_DETAILS = COMPND_OTHER_DETAILS;
        return cv;
    }


    /**
     * Reverses writeReplace field by field. An argument that is not a CompoundValue fails with a
     * ClassCastException.
     */
    public void restoreState(Object replacement) throws ObjectStreamException {
        CompoundValue cv = (CompoundValue) replacement;
        COMPND_MOL_ID = cv.COMPND_MOL_ID;
        COMPND_MOLECULE = cv.COMPND_MOLECULE;
        COMPND_CHAINS = cv.COMPND_CHAINS;
        COMPND_FRAGMENT = cv.COMPND_FRAGMENT;
        COMPND_SYNONYM = cv.COMPND_SYNONYM;
        COMPND_EC = cv.COMPND_EC;
        COMPND_ENGINEERED = cv.COMPND_ENGINEERED;
        COMPND_MUTATION = cv.COMPND_MUTATION;
        COMPND_OTHER_DETAILS = cv.COMPND_OTHER_DETAILS;
    }

}
