/*
 * Imports a GCG MSF alignment as a single object: MsfImporter parses the whole character stream
 * into one Alignment, which is renamed to the import name and returned alone. The filter is a
 * plain extension filter on msf, built anew on each call, with no content sniffing.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;

/**
 * <p>GCG MSF format importer</p>
 */
public class MsfImportPlugin extends ImportPlugin {

  public ClcFileFilter createFileFilter() {
    return new ClcFileFilter(new String[]{"msf"}, "GCG Alignment (.msf)");
  }

  public ClcObject[] doImport(BufferedInputStream inputStream, String name, Activity activity) throws IOException, ParseException, PersistenceException {
    Alignment persistedAlignment = MsfImporter.read(new InputStreamReader(inputStream), getApplicationContext());
    // The import name replaces whatever name the parser assigned, so the alignment is shown under
    // the given name.
    persistedAlignment.setName(name);
    return new ClcObject[]{persistedAlignment};
  }

  public String getClassKey() {
    return "msf";
  }

  public double getVersion() {
    return 1.0;
  }

  public String getName() {
    return "Msf Importer";
  }

  @Override
  public boolean isHidden() {
    return ProgramInfo.isCancerProduct();
  }
}
