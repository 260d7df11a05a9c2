/*
 * Registers a plugin that reads a Mol2 stream into a single new LargeMoleculeTable. The table is
 * named after the stream name, filled by a Mol2Importer, and then given a description and a
 * history entry.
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

public class Mol2ImportPlugin extends ImportPlugin {
	
	public static final String PLUGIN_GROUP = "drugdiscovery";
	public static final String ID = "mol2_import";

	public Mol2ImportPlugin() {
		super();
	}

	public double getVersion() {
		return 1.0;
	}
	
    public String getClassKey() {
        return ID;
    }
    
  
    public String getName() {
      return "Mol2 Importer";
    }    

  protected ClcFileFilter createFileFilter() {
    return new ClcFileFilter(new String[] {"mol2"}, "Tripos Mol2 Format (.mol2)");
  }

  public ClcObject [] doImport(BufferedInputStream is, String name, Activity activity) throws IOException, ParseException, PersistenceException, InterruptedException {
    // Cuts the name at its first dot, so "ligands.v2.mol2" becomes "ligands". A name without a dot
    // is kept whole.
    if (name.indexOf('.')>=0) {
      name = name.substring(0, name.indexOf('.'));
    }
    LargeMoleculeTable lmt = LargeMoleculeTable.create(name, DataHeader.EMPTY_HEADER);
    Importer importer = new Mol2Importer(lmt);
     try {
      // The importer writes parsed molecules straight into lmt. If it throws an IOException, the
      // stream is left open and no table is returned.
      importer.readFromStream(is, name);
    } catch (IOException e) {
      throw e;
    }
    is.close();
    // The description and history entry are added inside a no-undo block, so they are made without
    // any undo step.
    lmt.startNoUndoBlock();
    lmt.setDescription("Structures imported from Mol2");
    lmt.addHistory(new HistoryEntry("Imported Mol2 file: "+name, getApplicationContext()));
    lmt.endNoUndoBlock();
    return new ClcObject [] {lmt};
  }
}
