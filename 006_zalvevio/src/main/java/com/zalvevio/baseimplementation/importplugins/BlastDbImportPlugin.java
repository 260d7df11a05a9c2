/*
 * Imports a BLAST database by reference, without reading the stream: the file comes from the
 * "file" parameter, and its last four characters choose a protein or nucleotide database object.
 * Alias files (.pal, .nal) are accepted as they are. Header files (.phr, .nhr) are accepted only
 * when the matching index and sequence files exist beside them. Each accepted case records a
 * history entry inside a no-undo block and returns a one-element array. Any other extension, or a
 * missing companion file, gives null.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.datatypes.bioinformatics.blastdb.BlastDb;
import com.zalvevio.api.clc.datatypes.bioinformatics.blastdb.BlastNucleotideDb;
import com.zalvevio.api.clc.datatypes.bioinformatics.blastdb.BlastProteinDb;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.baseimplementation.importplugins.filters.BlastDbFilter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

public class BlastDbImportPlugin extends ImportPlugin
{

    public ClcFileFilter createFileFilter()
    {
        return new BlastDbFilter();
    }

    /**
     * The input stream is ignored; the database is located only through the "file" entry of the
     * parameters map.
     */
    public ClcObject[] doImport(BufferedInputStream input, String name, Map<String, ? extends Object> parameters, Activity activity)
            throws IOException, ParseException, PersistenceException
    {

        BlastDb blastDb;

        // A value in the map that is not a File fails here with ClassCastException.
        File file = (File)parameters.get("file");
        if (file == null)
            throw new PersistenceException("File name must be supplied for blast database import");

        String dbname = file.getName();
        // Names with a space are rejected with IllegalArgumentException before any file checks.
        if (dbname.indexOf(' ') != -1)
            throw new IllegalArgumentException("The database name may not contain spaces");

        // The file name must be at least four characters long or substring throws; for "nr.pal"
        // the extension is ".pal" and dbname becomes "nr".
        String extension = dbname.substring(dbname.length() - 4);
        dbname = dbname.substring(0, dbname.length() - 4);
        // The absolute path is used below to build the paths of the companion index and sequence
        // files.
        String fullname = file.getAbsolutePath();

        if (".pal".equals(extension))
        {
            //protein alias file
            blastDb = new BlastProteinDb(name, dbname, file.getParent());
            // This is the same pattern as every accepted branch: the history entry with the
            // database name and parent directory is added between startNoUndoBlock and
            // endNoUndoBlock.
            blastDb.startNoUndoBlock();
            HistoryEntry hisEntry = new HistoryEntry("Imported Protein Database alias file", getApplicationContext());
            hisEntry.addParameterEntry("Database name", dbname);
            hisEntry.addParameterEntry("Database location", file.getParent());
            blastDb.addHistory(hisEntry);
            blastDb.endNoUndoBlock();
            return new ClcObject[]{blastDb};
        } else if (".phr".equals(extension))
        {
            //check that there are underlying data files
            File index = new File(fullname.replaceAll(".phr", ".pin"));
            // A missing companion file ends the import with null instead of an exception.
            if (!index.exists())
                return null;
            File data = new File(fullname.replaceAll(".phr", ".psq"));
            if (!data.exists())
                return null;
            //protein database file
            blastDb = new BlastProteinDb(name, dbname, file.getParent());
            blastDb.startNoUndoBlock();
            HistoryEntry hisEntry = new HistoryEntry("Imported Blast Protein Database", getApplicationContext());
            hisEntry.addParameterEntry("Database name", dbname);
            hisEntry.addParameterEntry("Database location", file.getParent());
            blastDb.addHistory(hisEntry);
            blastDb.endNoUndoBlock();
            return new ClcObject[]{blastDb};
        } else if (".nal".equals(extension))
        {
            //nucleotide alias file
            blastDb = new BlastNucleotideDb(name, dbname, file.getParent());
            blastDb.startNoUndoBlock();
            HistoryEntry hisEntry = new HistoryEntry("Imported Nucleotide Database alias file", getApplicationContext());
            hisEntry.addParameterEntry("Database name", dbname);
            hisEntry.addParameterEntry("Database location", file.getParent());
            blastDb.addHistory(hisEntry);
            blastDb.endNoUndoBlock();
            return new ClcObject[]{blastDb};
        } else if (".nhr".equals(extension))
        {
            //check that there are underlying data files
            File index = new File(fullname.replaceAll(".nhr", ".nin"));
            if (!index.exists())
                return null;
            File data = new File(fullname.replaceAll(".nhr", ".nsq"));
            if (!data.exists())
                return null;
            //nucleotide database file
            blastDb = new BlastNucleotideDb(name, dbname, file.getParent());
            blastDb.startNoUndoBlock();
            HistoryEntry hisEntry = new HistoryEntry("Imported Blast Nucleotide Database", getApplicationContext());
            hisEntry.addParameterEntry("Database name", dbname);
            hisEntry.addParameterEntry("Database location", file.getParent());
            blastDb.addHistory(hisEntry);
            blastDb.endNoUndoBlock();
            return new ClcObject[]{blastDb};
        }
        // Reached for any extension other than the four handled ones.
        return null;
    }

    public String getClassKey()
    {
        return "blast_db";
    }

    public double getVersion()
    {
        return 1.0;
    }

    public String getName()
    {
        return "BlastDb Importer";
    }
}
