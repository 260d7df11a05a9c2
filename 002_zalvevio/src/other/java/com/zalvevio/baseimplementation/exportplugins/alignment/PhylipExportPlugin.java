/*
 * Adds Phylip output to the alignment exporters by extending AbstractAlignmentExportPlugin. Unlike
 * the ClustalW and MSF exporters, it first asks PhylipFormatter for the whole alignment as one
 * String and then writes that String in a single call. The file filter is reused from the import
 * plugins package.
 */
package com.zalvevio.baseimplementation.exportplugins.alignment;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.baseimplementation.importplugins.PhylipFormatter;
import com.zalvevio.baseimplementation.importplugins.PhylipFileFilter;

import java.io.IOException;
import java.io.Writer;

/**
 * Phylip alignment exporter
 */
public class PhylipExportPlugin extends AbstractAlignmentExportPlugin
{

  public ClcFileFilter createFileFilter()
  {
    // A new PhylipFileFilter is returned on each call, not an inline extension list.
    return new PhylipFileFilter();
  }

  @Override
  public void writeAlignment(Writer writer, Alignment ali, Activity activity) throws IOException, PersistenceException, InterruptedException
  {
    // The complete Phylip text is held in memory before anything reaches the writer.
    String phylipstring = PhylipFormatter.format(ali,activity);
    // Nothing is written until formatting has fully completed.
    writer.write(phylipstring);
  }

  @Override
  public double getVersion()
  {
    return 1.0;
  }

  @Override
  public String getName()
  {
    return "Phylip";
  }

  @Override
  public String getDescription()
  {
    return "Export alignments in Phylip format";    
  }

  @Override
  public String getClassKey() {
    return "phylip";
  }
}
