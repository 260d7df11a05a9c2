/*
 * Adds GCG MSF output to the alignment exporters by extending AbstractAlignmentExportPlugin. It
 * supplies an .msf file filter, fixed name and version text, and a writeAlignment that delegates
 * all formatting to MsfWriter.
 */
package com.zalvevio.baseimplementation.exportplugins.alignment;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.baseimplementation.importplugins.MsfWriter;

import java.io.IOException;
import java.io.Writer;

/**
 * MSF exporter
 */
public class MsfExportPlugin extends AbstractAlignmentExportPlugin
{

  public ClcFileFilter createFileFilter()
  {
    // Matches the .msf extension only, with the given description label.
    return new ClcFileFilter(new String[]{"msf"}, "GCG Alignment (.msf)");
  }

  @Override
  public double getVersion()
  {
    return 1.0;
  }

  @Override
  public String getName()
  {
    return "GCG alignment";
  }

  @Override
  public String getDescription()
  {
    return "Export alignments in MSF format as specified in the GCG Wisconsin package";
  }

  @Override
  public String getClassKey()
  {
    // The key differs from those of the sibling exporters, clustalw and phylip.
    return "msf";
  }

  @Override
  public void writeAlignment(Writer writer, Alignment ali, Activity activity) throws IOException, PersistenceException, InterruptedException
  {
    // The writer, alignment and activity pass through unchanged. Any IOException,
    // PersistenceException or InterruptedException raised by MsfWriter reaches the caller.
    MsfWriter.write(writer, ali, activity);
  }
}
