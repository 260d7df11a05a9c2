package com.zalvevio.baseimplementation.importplugins.parsers.clustal;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser for importing Clustal multiple sequence alignments.
 */
public class ClustalParser {

private String[] names;

private String[] sequences;

private Alphabet alphabet;

private final HistoryEntry entry;
private final LineNumberReader reader;
private String line;

/**
 * The history entry must exist before parseAll runs, because parseAll records the first line of
 * the input on it as "Source".
 */
private ClustalParser(
    InputStream in, ApplicationContext ctx) throws IOException, ParseException {
  // Construct objects
  reader = new LineNumberReader(new InputStreamReader(in));
  entry = new HistoryEntry("Imported Alignment", ctx);
  parseAll(reader);
}

/**
 * Parses the alignment of a clustal file
 *
 * @param in the {@code InputStream} of a clustal file.
 * @param ctx the application context.
 * @return the alignment.
 * @throws IOException if something goes wrong during reading the file.
 * @throws ParseException if the file is not in clustal format.
 */
public static Alignment parse(InputStream in, ApplicationContext ctx) throws
    IOException, ParseException, PersistenceException {
  // Construct new instance
  final ClustalParser parser = new ClustalParser(in, ctx);
  // The alphabet starts as DNA. Any sequence guessed as protein makes it protein for good, and an
  // RNA guess only replaces DNA, never protein.
  parser.alphabet = AlphabetTools.getDnaAlphabet();
  for (int i = 0; i < parser.sequences.length; i++) {
    if (AlphabetTools.RNATYPE == AlphabetTools.guessAlphabet(parser.sequences[i])) {
      if (parser.alphabet != AlphabetTools.getProteinAlphabet()) {
        parser.alphabet = AlphabetTools.getRnaAlphabet();
      }
    } else if (AlphabetTools.PROTEINTYPE == AlphabetTools.guessAlphabet(parser.sequences[i])) {
      parser.alphabet = AlphabetTools.getProteinAlphabet();
    }
  }

  Alignment alignment = FactoryManager.getInstance().getAlignmentFactory().createAlignment(parser.alphabet, parser
      .names, parser.sequences);
  // Add history
  alignment.startNoUndoBlock();
  alignment.startNoChildHistoriesBlock();
  // Every sequence gets its own import entry, and the alignment gets the parser's entry. All of
  // them are added between the start and end calls of both blocks.
  for (int i = 0; i < alignment.getSequenceCount(); i++) {
    alignment.getSequence(i).addHistory(new HistoryEntry("Imported sequence", ctx));
  }
  alignment.addHistory(parser.entry);
  alignment.endNoUndoBlock();
  alignment.endNoChildHistoriesBlock();
  return alignment;
}

/**
 * Method used for parsing.
 */
private void parseAll(LineNumberReader reader) throws
    IOException, ParseException {
  // Loop variables
  List<String> nameList = new ArrayList<>();
  List<StringBuffer> sequences = new ArrayList<>();
  StringBuffer[] temp = null;

  // Read first line
  line = reader.readLine();

  // Initiate history entry
  entry.addParameterEntry("Source", line);

  // Read the next line
  line = reader.readLine();
  // Stays true until the first empty line after at least one data row. Only rows of the first
  // block add names.
  boolean first = true;


  // Loop while not end of file
  while (line != null) {

    // Are we parsing the first block, and found a non empty line
    if ((line.length() != 0) && first) {

      // Split line at whitespace and check length of array
      String[] split = line.split("\\s++");

      // A line starting with whitespace, such as the conservation row, yields an empty first
      // element. A whitespace-only line yields an empty array. Both are skipped.
      if (split.length == 0 || split[0].length() == 0) {
        line = reader.readLine();
        continue;
      }
      // Get the next sequence name
      nameList.add(split[0]);

      // If no sequence is found
      if (split.length == 1) {
        // A row with a name but no residues is rejected with the current line number.
        throw new ParseException("Malformed Clustal file", reader.getLineNumber());
      }

      // Append extracted sequence
      StringBuffer seq = new StringBuffer(split[1]);
      sequences.add(seq);
    }
    // We are done parsing first block
    else if ((line.length() == 0) && (nameList.size() > 0)) {

      // Have we found all names and sequences
      if (first) {
        if (nameList.size() == 0 || sequences.size() == 0) {
          throw new ParseException("Malformed Fasta file", 0);
        }
        // Save names
        names = nameList.toArray(new String[0]);

        // Save the temporary sequence buffers
        temp = sequences.toArray(new StringBuffer[0]);
      }

      // No longer the first block of the file
      first = false;
    }
    // Did we get the next block of the alignment
    else if ((line.length() != 0) && !first) {

      // Split line at whitespace and check length of array
      String[] split = line.split("\\s++");

      if (split.length == 0 || split[0].length() == 0) {
        line = reader.readLine();
        continue;
      }
      // Find the name
      String name = split[0];

      // In later blocks rows are matched to sequences by name, not by position.
      if (name.length() != 0) {
        // What sequence are we appending to
        int num = getSequenceNumber(name);

        // Append the sequences
        temp[num] = temp[num].append(split[1]);
      }
    }

    // Read next line
    line = reader.readLine();
  }

  // Was the first block never found
  if (temp == null) {
    // A file with a single block and no empty line after it takes its names and sequences at end
    // of input.
    if (first && !nameList.isEmpty()) {
      names = nameList.toArray(new String[0]);
      temp = sequences.toArray(new StringBuffer[0]);
    } else {
      // No data row was found at all.
      throw new ParseException("Malformed Clustal file", 0);
    }
  }

  // Save the sequences
  this.sequences = new String[temp.length];
  for (int i = 0; i < temp.length; i++) {
    this.sequences[i] = temp[i].toString();
  }
}

/**
 * Method used while parsing to get the number of the sequence being parsed
 *
 * @param name
 *          sequence name
 * @return the number of the sequence
 */
private int getSequenceNumber(String name) throws ParseException {
  // Names are compared exactly and case-sensitively. The first match wins, and a name not seen in
  // the first block is a parse error.
  for (int i = 0; i < names.length; i++) {
    if (name.compareTo(names[i]) == 0) return i;
  }
  throw new ParseException("Malformed file", reader.getLineNumber());
}
}
