/*
 * Imports a PDB stream by letting PdbImporter fill a new Project, then closing the stream. The
 * project is named after the file name with everything from the first dot removed. Naming,
 * description and history are set between the project's no-undo start and end calls, and the
 * project is returned as the only element of the result.
 */
package com.zalvevio.api.structure.base.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.io.pdb.PdbImporter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

public class PdbImportPlugin extends ImportPlugin {

    public static final String PLUGIN_GROUP = "free";
    public static final String ID = "pdb_import";

    public double getVersion() {
        return 1.1;
    }

    public String getClassKey() {
        return ID;
    }

    public String getName() {
        return "PDB Importer";
    }

    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[]{"pdb", "ent"}, "Protein Data Bank (.pdb/.ent)");
    }

    @Override
    public ClcObject[] doImport(BufferedInputStream stream, String name, Activity activity) throws IOException, ParseException, PersistenceException, InterruptedException {
        Project p = new Project();
        PdbImporter importer = new PdbImporter(p);
        try {
            // A read failure propagates unchanged, so in that case the stream is not closed here
            // and no project is returned.
            importer.readFromStream(stream, name);
        } catch (IOException e) {
            throw e;
        }
        // The trimming below cuts at the first dot, so "1abc.pdb" becomes "1abc" and
        // "model.v2.pdb" becomes "model".
        stream.close();

        // Strip the extension from the name
        if (name.indexOf('.') >= 0)
            name = name.substring(0, name.indexOf('.'));

        // The naming step runs between the project's start and end calls for a no-undo block, and
        // the end call must follow the start.
        p.startNoUndoBlock();
        importer.setNameDescriptionAndHistory(p, name, getApplicationContext());
        p.endNoUndoBlock();

        return new ClcObject[]{p};
    }

}
