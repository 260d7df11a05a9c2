/*
 * Imports a single Staden sequence: StadenReader builds one Sequence from the stream and the name,
 * and the plugin then closes the stream itself and rejects an empty result. The activity is not
 * used.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

public class StadenImportPlugin extends ImportPlugin {

  @Override
  public ClcFileFilter createFileFilter() {
    return new StadenFileFilter();
  }

  @Override
  public ClcObject[] doImport(BufferedInputStream inputStream, String name, Activity activity) throws IOException, ParseException, PersistenceException {

    Sequence fs = StadenReader.read(inputStream, name, getApplicationContext());
    try {
      // The stream is closed here, before the length check, so it is closed whether or not the
      // sequence is rejected.
      inputStream.close();
      // A zero-length sequence raises a ParseException at offset 0; the catch below handles only
      // IOException, so this exception propagates directly.
      if(fs.getLength()==0) throw new ParseException("Empty sequence", 0);
    } catch (IOException e) {
      throw e;
    }
    return new ClcObject[]{fs};
  }

  public double getVersion() {
    return 1.0;
  }

  public String getName() {
    return "Staden Importer";
  }

  @Override
  public String getClassKey() {
    return "staden";
  }

  @Override
  public boolean isHidden() {
    return ProgramInfo.isDrugDiscoveryProduct();
  }
}
