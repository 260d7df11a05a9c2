/*
 * RNA secondary structure kept as a sequence string, a bracket string and a sorted list of
 * BasePair objects, plus a score, comments and a pseudoknot flag. buildPairs parses the bracket
 * string into pairs, and buildBrackets rewrites the bracket string from the pairs. Neither is
 * updated automatically when the other changes. Structures come from PKB text files through
 * loadStructure, from a sequence and a bracket string, or from a pair list. Serialization writes
 * the scalar fields and strings to a RnaSecondaryStructureValue, and the pair list is not part of
 * it.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.twodimensions;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.RnaSecondaryStructureValue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.Stack;

import org.slf4j.Logger;

public class RnaSecondaryStructure implements Replaceable {

    private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Datatype, "RnaSecondaryStructure");
    /**
     * The list itself is handed out by getpairs and adopted by the list constructor, so changes
     * made to it from outside show up here.
     */
    private ArrayList<BasePair> pairs = new ArrayList<BasePair>();
    /**
     * Count taken at the last buildPairs or restoreState; size() counts the live list instead, so
     * the two can differ after addPair.
     */
    private int nrOfPairs;
    /**
     * Set true by buildPairs when it reads any ']' pair.
     */
    private boolean pseudoKnots = false;
    private String sequence = "";
    private int score = -1;
    private String brackets = "";   // this mapping needs to be kept in sync in any case, always. It is authoritative.

    private String comments = "";
    /**
     * Used only by serialization and sameContentsAs; buildBrackets writes its own ':' literal.
     */
    private String noBase = ":";


    public void setBrackets(String brackets) {
        this.brackets = brackets;
    }

    public String getSequence() {
        return sequence;
    }

    public String getBrackets() {
        return brackets;
    }


    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getScore() {
        return score;
    }

    public int size() {
        return pairs.size();
    }


    public void setSequence(String seq) {
        this.sequence = seq;
    }


    public ArrayList<BasePair> getpairs() {
        return pairs;
    }

    /**
     * The string serialization of a Structure.
     */
    public String toString() {
        String res = "number of base pairs = " + size() + ", \n";
        res += "sequence = " + this.sequence + ", \n";
        res +=  "bracket notation = " + this.brackets + "\n";
        res += ", score = " + this.score + "\n";
        return res;
    }

    /**
     * A method to extract the base pair table from the bracket notation representation.
     */
    private void buildPairs() {
        // Replaces the whole list. '(' and ')' are matched through st1 and '[' and ']' through
        // st2, and each closing bracket pairs with the latest open one of its kind; all other
        // characters are unpaired. For example "((..))" gives (1,4) and then (0,5), which sort to
        // (0,5),(1,4) with nrOfPairs 2.
        pairs = new ArrayList<BasePair>();
        Stack <Integer> st1 =  new Stack<Integer>();   // to keep track of normal base pairs
        Stack <Integer> st2 =  new Stack<Integer>();   // to keep track of pseudoknot base pairs
        for (int i = 0; i < brackets.length(); i++) {
            char c = brackets.charAt(i);
            if (c=='('){
                st1.push(i);
            }
            if (c=='['){
                st2.push(i);
            }
            if (c == ')') {
                if (st1.empty()) {
                    LOGGER.error("Error in structure - unbalanced parenthesis in Structure.buildPairs");
                }
                int j=st1.pop();
                // The sequence must be at least as long as the brackets, because both indices are
                // looked up in it.
                pairs.add(new BasePair(i, j, sequence.charAt(i), sequence.charAt(j)));
            }
            if (c == ']') {
                if (st2.empty()) {
                    LOGGER.error("Error in structure - unbalanced parenthesis in Structure.buildPairs");
                }
                int j=st2.pop();
                pairs.add(new BasePair(i, j, sequence.charAt(i), sequence.charAt(j)));
                pseudoKnots =true;
            }

        }
        if (!(st1.empty() && st2.empty())) {
            LOGGER.error("Error in structure - stacks not empty in Structure.buildPairs");
        }
        nrOfPairs =pairs.size();
        // Orders the pairs by left position through BasePair.compareTo.
        Collections.sort(pairs);
    }


    /**
     * A method to build the bracket notation from the pair table representation.
     */
    public void buildBrackets() {
        // The brackets take the sequence's length and start as all ':'; each pair then writes '('
        // at p1 and ')' at p2. For example "gggaaaccc" with pairs (0,8) and (1,7) gives
        // "((:::::))". Every pair position must be below the sequence length, and nrOfPairs is
        // left unchanged.
        StringBuffer sb = new StringBuffer(sequence);
        for (int i = 0; i < sb.length(); i++) {
            sb.setCharAt(i, ':');
        }
        Collections.sort(pairs);
        for (BasePair p : pairs) {
            sb.setCharAt(p.p1, '(');
            sb.setCharAt(p.p2, ')');
        }

        brackets = sb.toString();
    }


    public RnaSecondaryStructure() {
    }


    /**
     * Starts with no pairs and with brackets of all ':' matching the sequence length.
     */
    public RnaSecondaryStructure(String sequence) {
        this.sequence = sequence;
        this.nrOfPairs = 0;
        pairs = new ArrayList<BasePair>();
        buildBrackets();
    }

    /**
     * A static method that returns a structure that was read in from a PKB file.
     *
     * Lines are lower-cased and trimmed. Lines starting with "#" are collected as comments, lines starting
     * with ">" and empty lines are skipped. Remaining lines containing any of "a", "c", "g" or "u" are taken
     * as sequence, all others as bracket notation.
     */
    public static RnaSecondaryStructure loadStructure(String filename) {
        return loadStructure(filename,":");
    }

    /**
     * A static method that returns a structure that was read in from a PKB file.
     *
     * The symbol only seeds the initial structure; it is replaced by the file contents once read.
     */
    public static RnaSecondaryStructure loadStructure(String filename, String symbol) {
        BufferedReader br = null;
        // This seed structure, with the symbol as its sequence, is what gets returned when reading
        // fails with an IOException.
        RnaSecondaryStructure structure = new RnaSecondaryStructure(symbol);

        try {
            br = new BufferedReader(new FileReader(filename));
            String trimmed = "";
            String seq = "";
            String comment = "";
            String brack = "";
            for (String readLine = br.readLine(); readLine != null; readLine = br.readLine()) {
                // Lower-casing before the a/c/g/u test lets upper-case lines count as sequence:
                // "GGAC" becomes "ggac", while bracket lines such as "((::))" contain none of
                // these letters.
                trimmed = readLine.toLowerCase().trim();
                if (trimmed.startsWith("#") || trimmed.startsWith(">") || trimmed.equals("")) {
                    if (trimmed.startsWith("#")) {
                        comment = comment + trimmed + "\n";
                    }
                } else {
                    if ((trimmed.indexOf("a") != -1) || (trimmed.indexOf("c") != -1) || (trimmed.indexOf("g") != -1) || (trimmed.indexOf("u") != -1)) {
                        seq += trimmed;
                    } else {
                        brack += trimmed;
                    }
                }
            }
            br.close();
            // A length mismatch is only logged; the strings are still stored and parsed.
            if (seq.length() != brack.length()) {
                LOGGER.info("bracket information does not match sequence information in Structure.loadStructure('" + filename +"')!");
                LOGGER.info("sequence = " + seq);
                LOGGER.info("brackets = " + brack);
            }
            structure.setSequence(seq);
            structure.setBrackets(brack);
            structure.setComments(comment);
            // Pairs are built last because buildPairs reads both the sequence and the brackets set
            // just before.
            structure.buildPairs();

        } catch (IOException ioe) {
            LOGGER.error("IOException in reading PKB file.", ioe);
        }
        return structure;
    }

    public void addPair(BasePair pair)
    {
        pairs.add(pair);
    }

    public void addPair(int pos1, int pos2)
    {
        // The positions index into the sequence; the brackets are not updated until buildBrackets
        // runs.
        pairs.add(new BasePair(pos1,pos2,sequence.charAt(pos1),sequence.charAt(pos2)));
    }


    /**
     * Adopts the given list itself; the sequence and brackets stay empty and nrOfPairs stays 0.
     */
    public RnaSecondaryStructure(ArrayList<BasePair> bases)
    {
        pairs = bases;
    }


    /**
     * Pairs are parsed from the brackets at once, with the sequence supplying each pair's
     * nucleotides.
     */
    public RnaSecondaryStructure(String sequence, String brackets) {
        this.brackets = brackets;
        this.sequence = sequence;
        buildPairs();
    }

    // Serialization below this line //

    public Object writeReplace()  throws ObjectStreamException{
        // Only the count, the flag and the strings are written; the score goes into nussinovScore.
        RnaSecondaryStructureValue rv = new RnaSecondaryStructureValue();
        rv.nrOfPairs = nrOfPairs;
        rv.pseudoKnots = pseudoKnots;
        rv.sequence = sequence;
        rv.nussinovScore = score;
        rv.brackets = brackets;
        rv.comments = comments;
        rv.noBase = noBase;

        return rv;
    }

    /**
     * The pair list is left as it was; only nrOfPairs and the bracket string come back from the
     * value.
     */
    public void restoreState(Object value) {
        RnaSecondaryStructureValue rv = (RnaSecondaryStructureValue) value;
        nrOfPairs = rv.nrOfPairs;
        pseudoKnots = rv.pseudoKnots;
        sequence = rv.sequence;
        score = rv.nussinovScore;
        brackets = rv.brackets;
        comments = rv.comments;
        noBase = rv.noBase;
    }


    /**
     * Compares the stored fields one by one, using nrOfPairs rather than the pair list itself.
     */
    public boolean sameContentsAs(RnaSecondaryStructure that) {
        if (!(this.nrOfPairs == that.nrOfPairs) ) { return false;}
        if (!(this.pseudoKnots == that.pseudoKnots) ) { return false;}
        if (!Objects.equals(this.sequence, that.sequence) ) { return false;}
        if (!(this.score == that.score)) { return false; }
        if (!Objects.equals(this.brackets, that.brackets)){ return false;}
        if (!Objects.equals(this.comments, that.comments)){ return false;}
        if (!Objects.equals(this.noBase, that.noBase)){ return false;}

        return true;
    }

}
