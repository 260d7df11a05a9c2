/*
 * Import plugin that reads a PDB stream into a new Project with PdbImporter, names it after the
 * file and returns it as the only imported object.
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

    public final static String PLUGIN_GROUP = "free";
    public final static String ID = "pdb_import";

    public double getVersion() {
        return 1.1;
    }

    @Override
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
    public ClcObject[] doImport(BufferedInputStream in, String filename, Activity activity)
            throws IOException, ParseException, PersistenceException, InterruptedException {

        // The project is the importer's target, so the molecules that are read land in it.
        Project c = new Project();
        PdbImporter importer = new PdbImporter(c);
        try {
            importer.readFromStream(in, filename);
        } catch (IOException e) {
            throw e;
        }
        in.close();

        // The name is cut at the first dot: "1abc.pdb.gz" becomes "1abc", and a name without a dot
        // is kept whole.
        if (filename.indexOf('.') >= 0) {
            filename = filename.substring(0, filename.indexOf('.'));
        }

        // Naming and history are set inside a no-undo block, after the importer has filled the
        // project.
        c.startNoUndoBlock();
        importer.setNameDescriptionAndHistory(c, filename, getApplicationContext());
        c.endNoUndoBlock();

        return new ClcObject[]{c};
    }
}
