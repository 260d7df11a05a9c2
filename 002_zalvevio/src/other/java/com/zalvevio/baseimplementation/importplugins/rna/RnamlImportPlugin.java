/*
 * Import plugin for RNAML RNA secondary structure files, identified by the class key "rnaml".
 * createFileFilter supplies an RnamlFileFilter. getSequences passes the raw buffered stream, not
 * wrapped in a Reader, to RnamlReader.read together with the consumer, activity and application
 * context. RnaStructureImportPlugin uses this plugin for file names containing ".xml" or ".rnaml".
 */
package com.zalvevio.baseimplementation.importplugins.rna;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

/**
 * An import plugin that reads RNAML RNA secondary structure text files.
 */
public class RnamlImportPlugin extends SequenceImportPlugin {

  public final static String PLUGIN_GROUP = "rna";

  @Override
  public ClcFileFilter createFileFilter() {
    return new RnamlFileFilter();
  }

  @Override
  public void getSequences(BufferedInputStream in, String file, SequenceConsumer consumer, Activity activity) throws IOException, ParseException, PersistenceException {
    RnamlReader.read(in, consumer, activity, getApplicationContext());
  }

  @Override
  public String getClassKey() {
    return "rnaml";
  }

  @Override
  public double getVersion() {
    return 1.0;
  }

  @Override
  public String getName() {
    return "RNAML File Importer";
  }
}
