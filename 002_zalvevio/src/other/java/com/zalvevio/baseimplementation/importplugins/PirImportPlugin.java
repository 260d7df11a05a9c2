/*
 * Import plugin for PIR sequence files: PirFileFilter selects the files, and PirReader reads the
 * raw byte stream and sends each sequence to the consumer with the application context. The
 * activity parameter goes unused.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

public class PirImportPlugin extends SequenceImportPlugin {


  public ClcFileFilter createFileFilter() {
    return new PirFileFilter();
  }

  public void getSequences(BufferedInputStream inputStream, String name, SequenceConsumer consumer, Activity activity) throws IOException, ParseException, PersistenceException  {
    PirReader.read(inputStream, consumer, getApplicationContext());
  }

  public String getClassKey() {
    return "pir";
  }

  public double getVersion() {
    return 1.0;
  }

  public String getName() {
    return "PIR Importer";
  }

  @Override
  public boolean isHidden() {
    // Hidden only in the cancer product configuration, unlike the plugins here that also check the
    // drug discovery product.
    return ProgramInfo.isCancerProduct();
  }
}
