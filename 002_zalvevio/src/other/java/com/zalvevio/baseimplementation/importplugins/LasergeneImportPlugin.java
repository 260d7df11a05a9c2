/*
 * Import plugin paired with LasergeneFileFilter, which also admits files sniffed as FASTA, GenBank
 * or SwissProt. Reading is handed to FormatDispatcher along with the file name, the consumer and
 * the application context; the activity is not passed on.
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
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.ParseException;

public class LasergeneImportPlugin extends SequenceImportPlugin {


  public ClcFileFilter createFileFilter() {
    return new LasergeneFileFilter();
  }

  public double getVersion() {
    return 1.0;
  }

  public void getSequences(BufferedInputStream inputStream, String name, SequenceConsumer consumer, Activity activity) throws IOException, ParseException, PersistenceException {
    // The reader is a LineNumberReader, so line counts are available to FormatDispatcher.
    LineNumberReader reader = new LineNumberReader(new InputStreamReader(inputStream));
    FormatDispatcher.read(reader, name, consumer, getApplicationContext());
  }

  public String getClassKey() {
    return "lasergene";
  }

  public String getName() {
    return "Lasergene Importer";
  }

  @Override
  public boolean isHidden() {
    // Hidden in either of the two product configurations checked here.
    return ProgramInfo.isDrugDiscoveryProduct() || ProgramInfo.isCancerProduct();
  }
}
