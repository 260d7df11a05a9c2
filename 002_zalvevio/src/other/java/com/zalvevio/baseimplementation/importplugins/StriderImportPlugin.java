/*
 * Import plugin for DNA Strider files: it builds a plain extension filter for strider and str with
 * no content sniffing, and passes the raw stream and the import name to StriderReader, which feeds
 * sequences into the consumer.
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

public class StriderImportPlugin extends SequenceImportPlugin {


  public ClcFileFilter createFileFilter() {
    // A new filter instance is created on every call.
    return new ClcFileFilter(new String[]{"strider", "str"}, "DNA Strider files (.str/.strider)");
  }

  public void getSequences(BufferedInputStream inputStream, String name, SequenceConsumer consumer, Activity activity) throws IOException, ParseException, PersistenceException {
    StriderReader.read(inputStream, name, consumer, getApplicationContext());
  }

  public String getClassKey() {
    return "strider";
  }

  public double getVersion() {
    return 1.0;
  }

  public String getName() {
    return "Strider Importer";
  }

  @Override
  public boolean isHidden() {
    // Hidden when either product check is true.
    return ProgramInfo.isDrugDiscoveryProduct() || ProgramInfo.isCancerProduct();
  }
}
