/*
 * Adds ClustalW output to the alignment exporters by extending AbstractAlignmentExportPlugin. It
 * supplies a file filter, fixed name and version text, and a writeAlignment that delegates all
 * formatting to ClustalWriter.
 */
package com.zalvevio.baseimplementation.exportplugins.alignment;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.baseimplementation.importplugins.ClustalWriter;

import java.io.IOException;
import java.io.Writer;

/**
 * ClustalW exporter
 */
public class ClustalWExportPlugin extends AbstractAlignmentExportPlugin
{

  public ClcFileFilter createFileFilter()
  {
    // Matches the .aln extension only, with the given description label.
    return new ClcFileFilter(new String[]{"aln"}, "Clustal Alignment (.aln)");
  }

  @Override
  public double getVersion()
  {
    return 1.0;
  }

  @Override
  public String getName()
  {
    return "ClustalW";
  }

  @Override
  public String getDescription()
  {
    return "Export alignments in ClustalW format";
  }

  @Override
  public String getClassKey()
  {
    // The key differs from those of the sibling exporters, msf and phylip.
    return "clustalw";
  }

  @Override
  public void writeAlignment(Writer writer, Alignment ali, Activity activity) throws IOException, PersistenceException, InterruptedException
  {
    // The writer, alignment and activity pass through unchanged. Any IOException,
    // PersistenceException or InterruptedException raised by ClustalWriter reaches the caller.
    ClustalWriter.writeAlignment(writer, ali, activity);
  }
}
