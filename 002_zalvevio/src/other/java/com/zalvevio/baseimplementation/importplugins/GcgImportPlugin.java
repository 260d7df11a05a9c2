/*
 * Import plugin for GCG sequence files: it supplies GcgFileFilter for file selection and passes
 * the raw stream to GcgSequenceReader, which delivers sequences to the consumer. Each call to
 * createFileFilter builds a new filter.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

public class GcgImportPlugin extends SequenceImportPlugin {


  public ClcFileFilter createFileFilter() {
    return new GcgFileFilter();
  }


  public void getSequences(BufferedInputStream inputStream, String name, SequenceConsumer consumer, Activity activity) throws IOException, ParseException, PersistenceException {
    // The reader is told to use the protein type constant; the activity argument is not passed on,
    // so no progress reaches it from here.
    GcgSequenceReader.read(inputStream, AlphabetTools.PROTEINTYPE, consumer, getApplicationContext());
  }

  public String getClassKey() {
    return "gcg";
  }

  public double getVersion() {
    return 1.0;
  }

  public String getName() {
    return "GCG Importer";
  }
}
