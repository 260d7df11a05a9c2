package com.zalvevio.baseimplementation.importplugins.parsers.clustal;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.io.IOException;
import java.io.Writer;

/**
 * This class is used for writing out an alignment in the clustal W format.<br>
 *
 */
public final class ClustalWriter {

/*
 * Fields
 */

/** Symbols per row : {@value #SYMBOLS_PER_ROW}. */
private static final int SYMBOLS_PER_ROW = 60;

/*
 * Constructors
 */

/**
 * Default constructor. Private so only static methods are used.
 */
private ClustalWriter() {
  // Do nothing
}

/**
 * Writes the contents of an alignment to a writer in clustalW format.
 *
 * @param writer    a writer, which the alignment will be written to
 * @param alignment an alignment you want written
 * @param act       activity, a simple judge for how the job is going
 * @throws IOException          if something goes wrong during writing an alignment to a file.
 * @throws PersistenceException if something goes wrong during reading the alignment.
 * @throws InterruptedException if the job was canceled
 */
public static void writeClustal(Writer writer, Alignment alignment, Activity act) throws
    IOException, PersistenceException, InterruptedException {

  // Initialize
  writer.write("CLUSTAL multiple sequence alignment\n\n\n");

  // Loop variables
  int count = alignment.getSequenceCount();
  String[] sequences = new String[count];
  String[] names = new String[count];
  // Cleared by any protein sequence. It then decides whether the '.' and ':' symbols are kept.
  boolean isNucleotide = true;
  int lengthOfLongestName = 0;

  for (int i = 0; i < alignment.getSequenceCount(); i++) {
    act.setProgress(i, alignment.getSequenceCount());
    act.checkStop();

    int same = 0;

    // Find the name
    names[i] = StringTools.trim(alignment.getSequence(i).getName());

    // Duplicates get a numeric suffix against the earlier, already renamed names. For "A", "A",
    // "A" the result is "A", "A_1", "A_2": the third matches "A", becomes "A_1", then matches
    // "A_1", drops the last two characters and becomes "A_2".
    for (int j = 0; j < i; j++) {
      if (names[j] != null && names[j].compareTo(names[i]) == 0) {
        if (++same != 1) {
          names[i] = names[i].substring(0, names[i].length() - 2);
          names[i] = names[i] + "_" + same;
        } else {
          names[i] = names[i] + "_" + same;
        }
      }
    }
    // Measured after renaming, so any suffix is included in the padding width.
    if (names[i].length() > lengthOfLongestName) {
      lengthOfLongestName = names[i].length();
    }

    if (sequences[i] == null) {
      sequences[i] = alignment.getSequenceString(i);
    }

    // Find the alphabet
    if (alignment.getSequence(i).getAlphabetType().equalsIgnoreCase(AlphabetTools.PROTEINTYPE)) {
      isNucleotide = false;
    }
  }

  // Find the conservation symbols
  String conserved = getClustalConservedSymbols(sequences);

  // Only '*' and blanks are kept for nucleotides; the strong and weak groups are amino acid
  // groups.
  if (isNucleotide) {
    conserved = conserved.replace('.', ' ');
    conserved = conserved.replace(':', ' ');
  }

  boolean end = false;
  int symCount = 0;
  // Writes blocks of 60 columns. With 130 columns the blocks cover 0-59, 60-119 and 120-129, and
  // the third pass breaks after its conservation row.
  while (!end) {

    // Write the sequences
    for (int i = 0; i < count; i++) {
      // The comparison is strict, so a row ending exactly at this block's end is written whole and
      // marks the last block.
      if (sequences[i].length() > symCount + SYMBOLS_PER_ROW) {
        writer.write(names[i] +
            getTabulator(names[i], lengthOfLongestName) +
            sequences[i].substring(symCount, symCount + SYMBOLS_PER_ROW).toUpperCase());
      } else {
        writer.write(names[i] + getTabulator(names[i], lengthOfLongestName) +
            sequences[i].substring(symCount).toUpperCase());
        end = true;
      }
      writer.write("\n");
    }

    // Write the conservation symbols

    if (conserved.length() <= symCount + SYMBOLS_PER_ROW) {
      // The conservation row has the length of the first sequence, so it also decides when the
      // loop stops. No blank lines follow the last block.
      writer.write(getTabulator("", lengthOfLongestName) + conserved.substring(symCount));
      break;
    } else {
      writer.write(getTabulator("", lengthOfLongestName) + conserved.substring(symCount, symCount + SYMBOLS_PER_ROW));
    }
    symCount += SYMBOLS_PER_ROW;
    writer.write("\n\n");
  }
  // The platform separator ends the file; every other line break is "\n".
  writer.write(Platform.getLineSeparator());
  writer.flush();
}

/**
 * Method for adding the necessary white spaces in the alignment.
 *
 * @param name                  that white spaces should be added in front of
 * @param lengthOfLongestName the length
 * @return the name with white spaces added to it.
 */
private static String getTabulator(String name, int lengthOfLongestName) {
  // Pads the name to the longest name, then to at least 10 columns, then adds 6 spaces. For "seq1"
  // with a longest name of 6, that is 2 + 4 + 6 = 12 spaces, so residues start at column 16. With
  // an empty name the conservation row lines up with the residues.
  StringBuffer split = new StringBuffer();
  for (int i = 0; i < lengthOfLongestName - name.length(); i++) {
    split.append(" ");
  }

  int length = split.length() + name.length();
  if (length < 10) {
    for (int i = 0; i < (10 - length); i++) {
      split.append(" ");
    }
  }
  return split.append("      ").toString();
}

/**
 * Used for retrieving the conservation symbols, using the strong and weak
 * conservation groups of the CLUSTAL W format.
 *
 * @param sequences a String array
 * @return conserved symbols
 */
private static String getClustalConservedSymbols(String[] sequences) {
  // Definitions
  String[] strongFullyConserved = {"STA", "NEQK", "NHQK", "NDEQ", "QHRK", "MILV", "MILF", "HY", "FYW"};
  String[] weakFullyConserved = {"CSA", "ATV", "SAG", "STNK", "STPA", "SGND", "SNDEQK", "NDEQHK", "NEQHRK", "FVLIM",
      "HFY"};

  // Find conserved symbols at each position in sequences
  StringBuilder conserved = new StringBuilder(sequences[0].length());
  boolean gap = false;
  boolean[][] isStrongFullyConserved = new boolean[strongFullyConserved.length][sequences.length];
  boolean[][] isWeakFullyConserved = new boolean[weakFullyConserved.length][sequences.length];

  for (int i = 0; i < sequences[0].length(); i++) {
    boolean isFullyConserved = true;
    char symbol;
    for (int j = 0; j < sequences.length; j++) {

      // Any symbol conserved at this position
      symbol = sequences[j].charAt(i);

      // A gap or '*' in any row blanks the column. The remaining rows are not scanned.
      if (symbol == '-' || symbol == '*') {
        isFullyConserved = false;
        gap = true;
        break;
      }
      // Fully conserved
      if (isFullyConserved && j != 0) {
        String sym = String.valueOf(symbol);
        String last = String.valueOf(sequences[j - 1].charAt(i));
        // Full conservation compares each row with the previous one, ignoring case.
        if (!sym.equalsIgnoreCase(last)) {
          isFullyConserved = false;
        }
      }
      // Strong fully conserved
      for (int k = 0; k < strongFullyConserved.length; k++) {
        String pattern = strongFullyConserved[k];
        // Tests whether the group contains the residue, in upper or lower case.
        String matcher = ".*" + symbol + ".*";
        isStrongFullyConserved[k][j] = pattern.matches(matcher) || pattern.toLowerCase().matches(matcher);
      }

      // Weak fully conserved
      for (int k = 0; k < weakFullyConserved.length; k++) {
        String pattern = weakFullyConserved[k];
        String matcher = ".*" + symbol + ".*";
        isWeakFullyConserved[k][j] = pattern.matches(matcher) || pattern.toLowerCase().matches(matcher);
      }
    }

    // Any gaps at this position
    if (gap) {
      conserved.append(" ");
      gap = false;
    } else {

      // All symbols conserved at this position
      if (isFullyConserved) {
        conserved.append("*");
      }
      // Conservation must be strong/weak/no
      else {
        boolean isStrong = false;
        boolean isWeak = false;
        boolean result;
        boolean temp;
        // Strong conservation
        for (int j = 0; j < isWeakFullyConserved.length; j++) {
          result = false;
          temp = true;

          if (j < isStrongFullyConserved.length) {
            for (int k = 0; k < isStrongFullyConserved[0].length; k++) {
              // temp latches false once a row falls outside the group, so result is true only if
              // every row matched.
              if (temp && isStrongFullyConserved[j][k]) {
                result = true;
              } else {
                result = false;
                temp = false;
              }
            }
            if (result) {
              isStrong = true;
              break;
            }
          }

          // Weak conservation
          result = false;
          temp = true;
          for (int k = 0; k < isWeakFullyConserved[0].length; k++) {
            if (temp && isWeakFullyConserved[j][k]) {
              result = true;
            } else {
              result = false;
              temp = false;
            }
          }
          if (result) {
            isWeak = true;
            break;
          }
        }

        // Add the result
        if (isStrong) {
          conserved.append(":");
        } else if (isWeak) {
          conserved.append(".");
        } else {
          conserved.append(" ");
        }
      }
    }
  }
  return conserved.toString();
}
}
