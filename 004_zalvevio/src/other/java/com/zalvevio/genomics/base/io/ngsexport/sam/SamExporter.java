/*
 * Exports assembly cluster sources and read mappings as SAM text. doExport turns each supported
 * input object into an iterable of mapped sources, flattens them in input order and passes the
 * result to Registrant.write in SAM format. A SAM format error during writing is stored as a
 * warning, which stays readable through getWarnings until the next export clears the list.
 */
package com.zalvevio.genomics.base.io.ngsexport.sam;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.NucleotideSequenceMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.samtools.SAMFormatException;

/**
 * Exports reads mapped to sequence references to a SAM file
 */
public class SamExporter extends ExportPlugin implements WarningAble {
  public static final String PLUGIN_GROUP = "genomics";
  public static final String FORMAT_NAME = "sam";
  /**
   * Public and mutable; doExport clears it at the start of each run and appends to it only on a
   * SAM format error.
   */
  public final List<String> warnings = new ArrayList<String>();

  @Override
  protected ClcFileFilter createFileFilter() {
    return new ClcFileFilter(new String[]{FORMAT_NAME}, "SAM (.sam)");
  }

  @Override
  public String getName() {
    return "SAM";
  }

  @Override
  public String getDescription() {
    return "Export mapped reads in SAM format";
  }

  @Override
  public double getVersion() {
    return 1.2;
  }

  @Override
  public String getClassKey() {
    return FORMAT_NAME;
  }

  @Override
  public boolean canExport(Class<?>[] cc) {
    // Every class in the array must be a cluster source or a read mapping object; one other class
    // gives false, and an empty array gives true.
    for (Class c : cc) {
      if (AssemblySequenceClusterSource.class.isAssignableFrom(c))
        continue;
      if (ReadMappingObject.class.isAssignableFrom(c))
        continue;
      return false;
    }
    return true;
  }

  @Override
  public ExportAlgoParameters getParameters(AlgoParameters input) {
    return new ExportAlgoParameters(input, true);
  }

  @Override
  public ChannelDescription<NucleotideSequenceMappingObject> canExport() {
    return new ChannelDescription<NucleotideSequenceMappingObject>("Mapped Reads", "Mapped Reads", NucleotideSequenceMappingObject.class, "input-elements");
  }

  @Override
  public boolean doExport(ClcObject[] objects, BufferedOutputStream out, Map<String, Object> extraData, Activity activity) throws IOException, PersistenceException, InterruptedException {
    activity.setProgress(0);
    // Cleared first so messages from an earlier export are not reported for this one.
    warnings.clear();

    List<Iterable<MappedSource>> iterables = new ArrayList<Iterable<MappedSource>>();
    for (ClcObject object : objects) {
      // Checked once per input object, so a stopped activity is noticed between inputs.
      activity.checkStop();
      if (object instanceof AssemblySequenceClusterSource) {
        iterables.add(MappedSourceFactory.fromClusterSource((AssemblySequenceClusterSource) object));
      } else if (object instanceof ReadMappingObject) {
        // Read mapping objects are first converted with asSequenceMapping, and that mapping is
        // what the factory wraps.
        iterables.add(MappedSourceFactory.fromReadMapping(((ReadMappingObject) object).asSequenceMapping()));
      }
    }
    Iterable<MappedSource> iterable;
    try {
      activity.checkStop();
      iterable = IterableTools.flatten(iterables);
      activity.checkStop();
      Registrant.write(out, iterable, Registrant.Format.SAM, activity);
    } catch (SAMFormatException e) {
      warnings.add(e.getMessage());
    }
    // Returns true both after a normal write and after a SAM format error, so a caller must check
    // getWarnings to tell them apart.
    return true;
  }

  @Override
  public List<String> getWarnings() {
    return warnings;
  }
}
