/*
 * Import plugin for COL RNA secondary structure files, identified by the class key "col".
 * createFileFilter supplies a ColFileFilter. getSequences wraps the buffered stream in an
 * InputStreamReader with the platform default charset. It hands that reader, the consumer, the
 * activity and the application context to ColImporter.importSequences, which does the parsing.
 * RnaStructureImportPlugin creates an instance for file names containing ".col".
 */
package com.zalvevio.baseimplementation.importplugins.rna;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;

/**
 * An import plugin that reads COL RNA secondary structure text files.
 */
public final class ColImportPlugin extends SequenceImportPlugin {

  public final static String PLUGIN_GROUP = "rna";

  @Override
  public ClcFileFilter createFileFilter() {
    return new ColFileFilter();
  }

  @Override
  public void getSequences(BufferedInputStream in, String file, SequenceConsumer consumer, Activity activity) throws IOException, ParseException, PersistenceException {
    ColImporter.importSequences(new InputStreamReader(in), consumer, activity, getApplicationContext());
  }

  @Override
  public String getClassKey() {
    return "col";
  }

  @Override
  public double getVersion() {
    return 1.0;
  }

  @Override
  public String getName() {
    return "Col File Importer";
  }
}
