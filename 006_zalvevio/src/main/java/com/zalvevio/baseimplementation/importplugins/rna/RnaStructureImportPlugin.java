/*
 * Imports any of the secondary-structure formats listed by RnaStructureFilter. It picks a
 * format-specific plugin from the file name and forwards the stream, consumer and activity to it.
 */
package com.zalvevio.baseimplementation.importplugins.rna;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

public class RnaStructureImportPlugin
    extends SequenceImportPlugin
{
  public static final String PLUGIN_GROUP = "progene";

  public ClcFileFilter createFileFilter()
  {
    return new RnaStructureFilter();
  }

  public void getSequences(
      BufferedInputStream stream,
      String name,
      SequenceConsumer callback,
      Activity progressMeasurer)
      throws IOException, ParseException, PersistenceException,
      InterruptedException
  {
    // Matching is by substring anywhere in the name, and the first match wins. The order therefore
    // matters: ".rnaml" is tested before ".rna", which would also match it.
    if (name.indexOf(".ct") >= 0)
    {
      CtImportPlugin ct = new CtImportPlugin();
      ct.getSequences(stream, name, callback, progressMeasurer);
    }
    else
    if (name.indexOf(".col") >= 0)
    {
      ColImportPlugin col = new ColImportPlugin();
      col.getSequences(stream, name, callback, progressMeasurer);
    }
    else
    if (name.indexOf(".xml") >= 0 ||
        name.indexOf(".rnaml") >= 0)
    {
      RnamlImportPlugin rnaml = new RnamlImportPlugin();
      rnaml.getSequences(stream, name, callback, progressMeasurer);
    }
    else
    if (ApplicationContext.DEBUGMODE)
    {
      if (name.indexOf(".rna") >= 0)
      {
        RnaImportPlugin ct = new RnaImportPlugin();
        ct.getSequences(stream, name, callback, progressMeasurer);
      }
    }
  }

  public RnaStructureImportPlugin()
  {
  }

  public String getName()
  {
    return "RNA structure importer";
  }

  public double getVersion()
  {
    return 1.0;
  }

  public String getClassKey()
  {
    return "rna_structure";
  }

}
