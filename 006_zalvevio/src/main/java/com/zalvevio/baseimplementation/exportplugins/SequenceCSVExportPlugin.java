/*
 * Writes sequences as comma separated lines of name, description and residue string, one line per
 * sequence. doExport wraps the stream in a BufferedWriter and dispatches each input element by
 * type. Single sequences and sequence lists go through exportSequence, while other
 * BasicSequenceAccessible objects are iterated as basic sequences through exportBSequence with an
 * empty description column. Commas inside names and descriptions become periods so the field count
 * stays at three. The writer is closed at the end, which also closes the caller's stream.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Map;

/**
 * An Export plugin for sequences, which export the sequence as a single line
 * containing the entire sequence. Thus, this export plugin will produce a
 * comma separated line for each sequence.
 */
public class SequenceCSVExportPlugin extends ExportPlugin {

  /**
   * The name
   */

  public String getName() {
    return "Sequence CSV";
  }

  /**
   * The description
   */

  public String getDescription() {
    return "Export sequences or sequence lists as Comma Separated Values";
  }

  /**
   * the version
   */

  public double getVersion() {
    return 1.0;
  }

  /**
   * the classkey
   */

  public String getClassKey() {
    return "sequence_csv";
  }

  /**
   * The supported classes
   */

  public boolean canExport(final Class<?>[] classes) {
    // An empty array is rejected. Otherwise the loop body returns on its first pass, so only
    // classes[0] is checked.
    if (classes.length == 0) {
      return false;
    }
    // Only the first class decides
    for (final Class<?> c : classes) {
      if (BasicSequenceAccessible.class.isAssignableFrom(c)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  public ExportAlgoParameters getParameters(final AlgoParameters parameters) {
    return new ExportAlgoParameters(parameters, true);
  }

  @Override
  public ChannelDescription<BasicSequenceAccessible> canExport() {
    return new ChannelDescription<>("Sequences", "Sequences",
      BasicSequenceAccessible.class, "input-elements");
  }

  /**
   * create the filefilter
   */
  protected ClcFileFilter createFileFilter() {
    return new ClcFileFilter(new String[]{"csv"},
      "Sequence Comma separated values (.csv)");
  }

  /**
   * write the sequence
   */
  public void exportSequence(final Sequence seq, final BufferedWriter pw)
    throws IOException {

    // Remove ',' from name and description so it doesn't mess up formating
    final String name = seq.getName().replace(",", ".");
    // A null description becomes an empty column, giving lines such as "seqA,,ACGT".
    String desc = "";
    if (seq.getDescription() != null) {
      // Example: the description "gene, partial" is written as "gene. partial".
      desc = seq.getDescription().replace(",", ".");
    }
    // The symbols are converted to one string and written on the same line as the name and
    // description.
    final String seqStr = AlphabetTools.convertToString(seq.getSymbols(), seq.
      getAlphabet());
    // Line endings follow Platform.getLineSeparator rather than a fixed "\n".
    pw.write(name + "," + desc + "," + seqStr + Platform.getLineSeparator());
  }

  public void exportBSequence(final BasicSequence seq, final BufferedWriter pw)
    throws IOException {

    // Remove ',' from name so it doesn't mess up formating
    final String name = seq.getName().replace(",", ".");
    // Basic sequences are written without a description, leaving the middle column empty so every
    // line keeps three fields.
    final String desc = "";
    final String seqStr = AlphabetTools.convertToString(seq.getSymbols(), seq.
      getAlphabet());
    pw.write(name + "," + desc + "," + seqStr + Platform.getLineSeparator());
  }

  /**
   * do export
   */

  public boolean doExport(final ClcObject[] obj,
    final BufferedOutputStream stream, final Map<String, Object> properties,
    final Activity act) throws IOException, PersistenceException {
    final BufferedWriter pw = new BufferedWriter(new OutputStreamWriter(stream));
    // The instanceof tests run in order, so an object that is both a Sequence and
    // BasicSequenceAccessible takes the first branch and keeps its description. Objects that match
    // no branch are skipped without notice.
    for (final Object object : obj) {
      if (object instanceof Sequence) {
        final Sequence seq = (Sequence) object;
        exportSequence(seq, pw);
      }
      else if (object instanceof SequenceList) {
        final SequenceList sequenceList = (SequenceList) object;
        for (int j = 0; j < sequenceList.size(); j++) {
          // Each list entry becomes its own line, in list index order.
          exportSequence(sequenceList.getSequence(j), pw);
        }
      }
      else if (object instanceof BasicSequenceAccessible) {
        final BasicSequenceAccessible ba = (BasicSequenceAccessible) object;
        final BasicSequenceAccessor basicSequenceAccessor = ba.
          getBasicSequenceAccessor();
        final Iterator<BasicSequence> basicSequenceIterator = basicSequenceAccessor.
          getBasicSequenceIterator(SequenceType.ALL);
        while (basicSequenceIterator.hasNext()) {
          exportBSequence(basicSequenceIterator.next(), pw);
        }
      }
    }
    // Closing flushes the buffered text. BufferedWriter.close also closes the wrapped
    // OutputStreamWriter and the caller's stream, so the stream cannot be reused afterwards.
    pw.close();
    // The result is true whenever no exception is thrown, even if nothing was written.
    return true;
  }

}
