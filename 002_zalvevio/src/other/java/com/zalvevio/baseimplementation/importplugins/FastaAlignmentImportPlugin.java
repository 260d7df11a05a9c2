/*
 * Reads FASTA text in which each record is one row of an alignment and builds a single Alignment
 * named after the file. doImport first collects each record's sequence and name into the sequences
 * field through addPendingSequence, which tracks the longest length in maxLength. It then pads
 * shorter sequences with '-' to that length and passes them in order to addAlignedSequence. The
 * first sequence added there sets the alphabet and the length every later one must match, with
 * rowIndex as the row number. These fields are instance state shared by doImport and both helpers.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.io.parser.FastaReader;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.List;

/**
 * ImportPlugin for fasta_alignment
 */
public class FastaAlignmentImportPlugin extends ImportPlugin {

  /** free */
  public static final String PLUGIN_GROUP = "free";

  private int rowIndex = 0;
  private int alignmentLength = -1;
  private Alphabet alphabet = null;
  /**
   * Each pair holds the sequence on the left and the name on the right, the reverse of the
   * name-first pair that parseNameAndDesc returns.
   */
  private List<Pair<String, String>> sequences = CreateList.of();
  private int maxLength = -1;

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    return "FastaAlignmentImporter";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double getVersion() {
    return 0.0;
  }

  @Override
  public String getClassKey() {
    return "fasta_alignment";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected ClcFileFilter createFileFilter() {
    return new ClcFileFilter(new String[]{"fa", "fsa", "fasta"}, "FASTA Alignment (.fa/.fsa/.fasta)") {
      @Override
      public boolean accept(File f) {
        final boolean validExtension = super.accept(f);
        // A file passes on one of the three extensions or when its content is sniffed as FASTA.
        return validExtension || FileFormatSniffer.guessFileFormat(f) == ImportExportFileFormat.fasta;
      }
    };
  }

  private void addAlignedSequence(AlignmentBuilder alignmentBuilder, String sequence, String sequenceName)
          throws ParseException {

    // The first sequence added sets the alphabet, guessed from its residues, and the alignment
    // length, and initialises the builder before its first row is added.
    if (alphabet == null) {
      final String fastaAlphString = AlphabetTools.guessAlphabet(sequence);
      alignmentLength = sequence.length();
      alphabet = AlphabetTools.getAlphabet(fastaAlphString);
      alignmentBuilder.init(alphabet);
    } else {
      // Later rows of any other length are rejected with a ParseException at offset 0.
      if (sequence.length() != alignmentLength) {
        throw new ParseException("Sequences do not have same length. Invalid FASTA Alignment format. Found length "
            + sequence.length() + " should have been " + alignmentLength, 0);
      }
    }

    alignmentBuilder.addInfo(rowIndex, sequence);
    alignmentBuilder.setName(rowIndex, sequenceName);

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ClcObject[] doImport(BufferedInputStream is, final String fileName, final Activity listener) throws IOException, ParseException, PersistenceException {

    final BufferedReader in = new BufferedReader(new InputStreamReader(is));
    final AlignmentBuilder alignmentBuilder = FactoryManager.getInstance().getAlignmentFactory().createBuilder();

    StringBuilder sequence = null;
    String sequenceName = "";

    String line = in.readLine();
    while (line != null) {

      // A header may have leading whitespace; only its name part is kept and the description is
      // dropped.
      if (line.trim().startsWith(">")) {
        final Pair<String, String> nameAndDesc = FastaReader.parseNameAndDesc(line);
        // A new header closes the previous record, so each record is stored once its last line has
        // been read.
        if (sequence != null) {
          // i.e. this is not the first entry, so add the previous
          addPendingSequence(sequence, sequenceName);
        }
        sequenceName = nameAndDesc.left();
        sequence = new StringBuilder();
      } else if (sequence != null) {
        // Sequence lines are trimmed and joined, so a record spread over several lines becomes one
        // string.
        sequence.append(line.trim());
      } else {
        // Any line before the first header, even an empty one, is rejected.
        throw new IOException("Invalid content in FASTA Alignment. Sequence data before FASTA header");
      }

      line = in.readLine();
    }

    if (sequence != null) {
      // The last record has no header after it, so it is stored here.
      addPendingSequence(sequence, sequenceName);
    }

    for (Pair<String, String> nameAndSequence : sequences) {
      String paddedSequence = nameAndSequence.left();
      // Example: with records of length 5 and 3, maxLength is 5 and "ACG" becomes "ACG--".
      if (paddedSequence.length() < maxLength) {
        final int addonLength = maxLength - paddedSequence.length();
        final String addon = StringTools.createStringOf(addonLength, '-');
        paddedSequence = paddedSequence + addon; // I know, string concatenation in loop... sigh...
      }
      addAlignedSequence(alignmentBuilder, paddedSequence, nameAndSequence.right());
      // Rows are numbered in file order, counting on from the current rowIndex.
      rowIndex++;
    }


    Alignment alignment = alignmentBuilder.finish();
    alignment.setName(fileName);

    return new ClcObject[]{alignment};
  }

  @Override
  public boolean isHidden() {
    return ProgramInfo.isCancerProduct();
  }

  /**
   * Stores a finished record and raises maxLength when this record is the longest so far.
   */
  private void addPendingSequence(StringBuilder sequence, String name) {
    final String finalSequence = sequence.toString();
    sequences.add(Pair.of(finalSequence, name));
    maxLength = Math.max(maxLength, finalSequence.length());
  }
}
