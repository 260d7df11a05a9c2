/*
 * Import plugin for MDL Mol and SDF files. It derives a table name from the file name and lets an
 * SdfImporter fill a new LargeMoleculeTable from the stream. It then closes the stream, stamps the
 * table with a description and an import history entry, and returns it as the only result.
 */
package com.zalvevio.api.structure.base.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.LargeMoleculeTable;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

public class SdfImportPlugin extends ImportPlugin {

  public static final String PLUGIN_GROUP = "free";
  public static final String ID = "sdf_import";

  @Override
  public double getVersion() {
    return 1.0;
  }

  @Override
  public String getClassKey() {
    return ID;
  }

  @Override
  public String getName() {
    return "SDF Importer";
  }

  protected ClcFileFilter createFileFilter() {
    // Accepts the mol and sdf extensions under one filter label.
    return new ClcFileFilter(new String[]{"mol", "sdf"}, "MDL Mol file (.mol/.sdf)");
  }

  @Override
  public ClcObject[] doImport(BufferedInputStream stream, String name, Activity activity) throws IOException, ParseException, PersistenceException, InterruptedException {
    // Strip extension
    if (name.indexOf('.') >= 0) {
      // Cuts at the first dot, so "ligands.v2.sdf" becomes "ligands".
      name = name.substring(0, name.indexOf('.'));
    }
    LargeMoleculeTable lmt = LargeMoleculeTable.create(name, DataHeader.EMPTY_HEADER);
    Importer importer = new SdfImporter(lmt);

    try {
      importer.readFromStream(stream, name);
    } catch (IOException ioe) {
      throw ioe;
    }

    stream.close();
    // The description and history entry are set inside this no-undo block, which is closed before
    // the table is returned.
    lmt.startNoUndoBlock();
    lmt.setDescription("Structures imported from SDF/Mol");
    lmt.addHistory(new HistoryEntry("Imported SDF/Mol file: " + name, getApplicationContext()));
    lmt.endNoUndoBlock();

    return new ClcObject[]{lmt};
  }
}
