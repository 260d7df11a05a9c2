/*
 * Single entry point for RNA structure files. It picks a format-specific plugin from substrings of
 * the file name and passes the stream, consumer and activity to a new instance of that plugin. The
 * checks run in a fixed order: ".ct", then ".col", then ".xml" or ".rnaml", then ".rna", the last
 * only while ApplicationContext.DEBUGMODE is set. A name matching none of them produces no output
 * and no error. isHidden returns the result of ProgramInfo.isCancerProduct().
 */
package com.zalvevio.baseimplementation.importplugins.rna;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

/**
 * Main import plugin for all RNA structure formats.
 */
public class RnaStructureImportPlugin extends SequenceImportPlugin {

  public final static String PLUGIN_GROUP = "progene";

  @Override
  public ClcFileFilter createFileFilter() {
    return new RnaStructureFilter();
  }

  @Override
  public void getSequences(BufferedInputStream in, String file, SequenceConsumer consumer, Activity activity) throws IOException, ParseException, PersistenceException, InterruptedException {
    // indexOf matches anywhere in the name, not only at the end, and the first branch that matches
    // wins. "x.ct.col" goes to the CT importer. "a.rnaml" also contains ".rna" but is taken
    // earlier by the RNAML branch.
    if (file.indexOf(".ct") >= 0) {
      CtImportPlugin importer = new CtImportPlugin();
      importer.getSequences(in, file, consumer, activity);
    } else if (file.indexOf(".col") >= 0) {
      ColImportPlugin importer = new ColImportPlugin();
      importer.getSequences(in, file, consumer, activity);
    } else if (file.indexOf(".xml") >= 0 || file.indexOf(".rnaml") >= 0) {
      RnamlImportPlugin importer = new RnamlImportPlugin();
      importer.getSequences(in, file, consumer, activity);
    } else if (ApplicationContext.DEBUGMODE && file.indexOf(".rna") >= 0) {
      RnaImportPlugin importer = new RnaImportPlugin();
      importer.getSequences(in, file, consumer, activity);
    }
  }

  @Override
  public String getName() {
    return "RNA structure importer";
  }

  @Override
  public double getVersion() {
    return 1.0;
  }

  @Override
  public String getClassKey() {
    return "rna_structure";
  }

  @Override
  public boolean isHidden() {
    return ProgramInfo.isCancerProduct();
  }
}
