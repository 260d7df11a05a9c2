/*
 * Holds an RNA secondary structure as a sequence string, a bracket string in which ':' marks an
 * unpaired position, and a list of BasePair objects, and converts between these forms. buildPairs
 * reads the bracket string into pairs, and buildBrackets writes the pairs back into a bracket
 * string as long as the sequence. loadStructure fills both strings from a text file before calling
 * buildPairs. Each conversion reads fields set earlier, so the sequence and brackets must be in
 * place before buildPairs runs, and the sequence and pairs before buildBrackets. writeReplace and
 * restoreState copy the scalar fields and both strings through a RnaSecondaryStructureValue.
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
import java.util.Stack;

import org.slf4j.Logger;

public class RnaSecondaryStructure implements Replaceable {

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Datatype, "RnaSecondaryStructure");

  private ArrayList<BasePair> pairs = new ArrayList<BasePair>();
  /**
   * Updated only by buildPairs and restoreState; addPair leaves it unchanged.
   */
  private int nrOfPairs;
  private boolean pseudoKnots = false;
  private String sequence = "";
  /**
   * Stays at -1 until setScore or restoreState supplies a value.
   */
  private int score = -1;        // Score according to the Nussinov algorithm
  private String brackets = "";
  private String comments = "";
  private String noBase = ":";

  public void setBrackets(String brackets) {
    this.brackets = brackets;
  }

  public String getSequence() {
    return this.sequence;
  }

  public String getBrackets() {
    return this.brackets;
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

  public void setSequence(String sequence) {
    this.sequence = sequence;
  }

  public ArrayList<BasePair> getpairs() {
    return pairs;
  }

  public String toString() {
    String retVal = "number of base pairs = " + size() + ", \n";
    retVal += "sequence = " + sequence + ", \n";

    retVal += "bracket notation = " + brackets + "\n";
    retVal += ", score = " + score + "\n";
    return retVal;
  }

  /**
   * Matches brackets with two stacks, one for '(' and one for '[', so each kind pairs with its own
   * latest opener. For "((..))", ')' at 4 pops 1 and ')' at 5 pops 0, giving pairs (4, 1) and (5,
   * 0).
   */
  private void buildPairs() {
    pairs = new ArrayList<BasePair>();
    Stack<Integer> parenthesisOpened = new Stack<Integer>();
    Stack<Integer> squareBracketsOpened = new Stack<Integer>();

    for (int x = 0; x < brackets.length(); x++) {
      char c = brackets.charAt(x);

      if (c == '(') {
        parenthesisOpened.push(x);
      }
      if (c == '[') {
        squareBracketsOpened.push(x);
      }
      if (c == ')') {
        if(parenthesisOpened.empty()){
          LOGGER.error("Error in structure - unbalanced parenthesis in Structure.buildPairs");
        }
        int x2 = parenthesisOpened.pop();
        // The closing index is passed first and the opening index second, each with its sequence
        // character.
        BasePair bp = new BasePair(x, x2, sequence.charAt(x), sequence.charAt(x2));
        pairs.add(bp);
      }
      if (c == ']') {
        if(squareBracketsOpened.empty()){
          LOGGER.error("Error in structure - unbalanced parenthesis in Structure.buildPairs");
        }
        int x2 = squareBracketsOpened.pop();
        BasePair bp = new BasePair(x, x2, sequence.charAt(x), sequence.charAt(x2));
        pairs.add(bp);
        // Any square-bracket pair marks the structure as containing pseudoknots.
        pseudoKnots = true;
      }
    }
    if(!parenthesisOpened.empty() || !squareBracketsOpened.empty()){
      LOGGER.error("Error in structure - stacks not empty in Structure.buildPairs");
    }
    nrOfPairs = pairs.size();
    // BasePair's natural ordering decides the final order of the list.
    Collections.sort(pairs);
  }

  /**
   * Starts from a copy of the sequence with every character set to ':', then marks each pair's p1
   * with '(' and p2 with ')'. For sequence "gggaaa" with no pairs, the result is "::::::".
   */
  public void buildBrackets() {
    StringBuffer sb = new StringBuffer(sequence);
    for (int x = 0; x < sb.length(); x++) {
      sb.setCharAt(x, ':');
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
   * The bracket string becomes all ':' with the length of s, and the pair list starts empty.
   */
  public RnaSecondaryStructure(String s) {
    sequence = s;
    nrOfPairs = 0;
    pairs = new ArrayList<BasePair>();
    buildBrackets();
  }

  public static RnaSecondaryStructure loadStructure(String fileName) {
    return loadStructure(fileName, ":");
  }

  public static RnaSecondaryStructure loadStructure(String fileName, String frameSequence) {
    String s = null;

    // If reading fails, this frame-based structure is returned; with the default ":" its sequence
    // and brackets are both ":".
    RnaSecondaryStructure r = new RnaSecondaryStructure(frameSequence);
    try {
      BufferedReader br = new BufferedReader(new FileReader(fileName));
      String sequence = "";
      String comments = "";
      String brackets = "";
      while ((s = br.readLine()) != null) {
        // Lines are lowercased and trimmed before classification, so comments keep that lowercased
        // form.
        String s2 = s.toLowerCase().trim();
        if (s2.startsWith("#")) {
          comments += s2 + "\n";
          continue;
        }
        if (s2.startsWith(">")) {
          continue;
        }
        if (s2.equals("")) {
          continue;
        }
        // Any line containing a, c, g or u is taken as sequence; other non-empty lines that are
        // not '#' or '>' lines count as brackets.
        if (s2.indexOf("a") != -1 || s2.indexOf("c") != -1 || s2.indexOf("g") != -1 || s2.indexOf("u") != -1) {
          sequence += s2;
          continue;
        }
        brackets += s2;
      }
      br.close();

      // A length mismatch is only logged, and loading goes on.
      if (sequence.length() != brackets.length()) {
        LOGGER.info("bracket information does not match sequence information in Structure.loadStructure('" + fileName +
                                         "')!");
        LOGGER.info("sequence = " + sequence);
        LOGGER.info("brackets = " + brackets);
      }
      r.setSequence(sequence);
      r.setBrackets(brackets);
      r.setComments(comments);

      r.buildPairs();
    } catch (IOException e) {
      LOGGER.error("IOException in reading PKB file.", e);
    }

    return r;
  }

  public void addPair(BasePair bp) {
    pairs.add(bp);
  }

  public void addPair(int x1, int x2) {
    // Both indices must lie inside the sequence, or charAt throws StringIndexOutOfBoundsException.
    BasePair bp = new BasePair(x1, x2, sequence.charAt(x1), sequence.charAt(x2));
    pairs.add(bp);
  }

  public RnaSecondaryStructure(ArrayList<BasePair> al) {
    // The given list is used as is, so later changes to it show up in this structure.
    pairs = al;
  }

  public RnaSecondaryStructure(String sequence, String brackets) {
    this.brackets = brackets;
    this.sequence = sequence;
    buildPairs();
  }


  public Object writeReplace() throws ObjectStreamException {

    // The value receives the pair count, the flag, both strings, the score, the comments and
    // noBase; the pairs list itself is not among them.
    RnaSecondaryStructureValue v = new RnaSecondaryStructureValue();
    v.nrOfPairs = nrOfPairs;
    v.pseudoKnots = pseudoKnots;
    v.sequence = sequence;
    v.nussinovScore = score;
    v.brackets = brackets;
    v.comments = comments;
    v.noBase = noBase;


    return v;
  }

  public void restoreState(Object o) {
    RnaSecondaryStructureValue v = (RnaSecondaryStructureValue)o;
    this.nrOfPairs = v.nrOfPairs;
    this.pseudoKnots = v.pseudoKnots;
    this.sequence = v.sequence;
    this.score = v.nussinovScore;
    this.brackets = v.brackets;
    this.comments = v.comments;
    this.noBase = v.noBase;
  }

}
