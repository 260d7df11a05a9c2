/*
 * Import plugin for CT RNA secondary structure files, identified by the class key "ct".
 * createFileFilter supplies a CtFileFilter. getSequences wraps the buffered stream in an
 * InputStreamReader with the platform default charset. It passes that reader, the consumer, the
 * activity and the application context to CtReader.read, which does the parsing.
 * RnaStructureImportPlugin checks for ".ct" before any other format and creates an instance of
 * this class on a match.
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
 * An import plugin that reads CT RNA secondary structure text files.
 */
public class CtImportPlugin extends SequenceImportPlugin {

  public final static String PLUGIN_GROUP = "rna";

  @Override
  public ClcFileFilter createFileFilter() {
    return new CtFileFilter();
  }

  @Override
  public void getSequences(BufferedInputStream in, String file, SequenceConsumer consumer, Activity activity) throws IOException, ParseException, PersistenceException {
    CtReader.read(
        new InputStreamReader(in),
        consumer,
        activity,
        getApplicationContext());
  }

  @Override
  public String getClassKey() {
    return "ct";
  }

  @Override
  public double getVersion() {
    return 1.0;
  }

  @Override
  public String getName() {
    return "Ct File Importer";
  }
}
