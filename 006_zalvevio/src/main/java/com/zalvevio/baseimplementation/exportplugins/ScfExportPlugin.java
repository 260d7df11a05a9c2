/*
 * Exports one nucleotide sequence through ScfWriter. canExport accepts exactly one class
 * assignable to NucleotideSequence. doExport clears the warning log and rejects arrays of more
 * than one element with a warning; otherwise it writes the sequence to the caller's stream and
 * leaves that stream open. The log is instance state shared by doExport and getWarnings, so
 * warnings read back describe only the most recent export.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.scfexport.ScfWriter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ScfExportPlugin extends ExportPlugin implements WarningAble {

  /**
   * FileFilter for .scf file extension.
   */
  private static final ClcFileFilter SCF_FILE_FILTER = new ClcFileFilter(
    new String[]{"scf"}, "SCF file (.scf)");

  /**
   * Holds the warnings from the latest doExport call and is cleared at the start of each call.
   */
  private List<String> log = new ArrayList<>();

  public ScfExportPlugin() {
  }

  @Override
  public String getName() {
    return "SCF";
  }

  @Override
  public String getDescription() {
    return "Export DNA sequences with traces data in Standard Chromatogram Format";
  }

  @Override
  public double getVersion() {
    return 1.0;
  }

  @Override
  public String getClassKey() {
    return "scf";
  }

  @Override
  public boolean canExport(final Class<?>[] objectType) {
    return objectType != null && objectType.length == 1
      && isNucleotide(objectType[0]);
  }

  @Override
  public ChannelDescription<NucleotideSequence> canExport() {
    return new ChannelDescription<>("Nucleotide Sequence",
      "Nucleotide Sequence", NucleotideSequence.class, "input-elements");
  }

  private static boolean isNucleotide(final Class<?> clazz) {
    return NucleotideSequence.class.isAssignableFrom(clazz);
  }

  protected ClcFileFilter createFileFilter() {
    return SCF_FILE_FILTER;
  }

  @Override
  public boolean doExport(final ClcObject[] objectArray,
    final BufferedOutputStream bufferedoutputstream,
    final Map<String, Object> propertiesMap, final Activity activity)
    throws IOException {
    log.clear();
    // Element 0 is read before the length check, so an empty array throws here rather than
    // reaching the warning.
    final ClcObject clcobj = objectArray[0];
    if (objectArray.length > 1) {
      log.add(0, "You can only export one element at a time with SCF Exporter.");
      return false;
    }
    // The cast relies on canExport having limited input to nucleotide sequences.
    final NucleotideSequence seq = (NucleotideSequence) clcobj;
    ScfWriter scfwriter = new ScfWriter(seq);
    scfwriter.write(bufferedoutputstream);
    // Only the multi-element branch adds to the log, so reaching this line yields true.
    return log.isEmpty();
  }

  @Override
  public List<String> getWarnings() {
    // This is a read-only view over the live list, not a snapshot: a later doExport clears and
    // refills what callers see.
    return Collections.unmodifiableList(log);
  }

}
