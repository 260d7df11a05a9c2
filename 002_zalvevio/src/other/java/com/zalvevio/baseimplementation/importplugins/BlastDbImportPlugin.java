/*
 * Registers an existing BLAST database on disk rather than reading the stream. The database file
 * comes from the "file" parameter. Its last four characters choose the kind: ".pal" and ".nal" are
 * protein and nucleotide alias files, accepted as they are. ".phr" and ".nhr" are header parts,
 * accepted only when the matching index and sequence parts exist beside them. Each accepted case
 * creates a protein or nucleotide database object named objectName, with a history entry recording
 * the base name and directory. Any other extension, or a missing companion part, gives null.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.datatypes.bioinformatics.blastdb.BlastDb;
import com.zalvevio.api.clc.datatypes.bioinformatics.blastdb.BlastNucleotideDb;
import com.zalvevio.api.clc.datatypes.bioinformatics.blastdb.BlastProteinDb;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

public class BlastDbImportPlugin extends ImportPlugin {
    public ClcFileFilter createFileFilter() {
        return new BlastDbFileFilter();
    }

    public ClcObject[] doImport(BufferedInputStream is, String objectName, Map<String, ? extends Object> params, Activity activity) throws IOException, ParseException, PersistenceException {
        // Without a "file" entry the import cannot proceed, so a missing file fails before any
        // path work.
        File blastDbFile = (File) params.get("file"); //Retrieve the file objects by the name "file".
        if (blastDbFile == null) {
            throw new PersistenceException("File name must be supplied for blast database import");
        }
        String fileName = blastDbFile.getName();
        // Names containing spaces are refused outright, with an IllegalArgumentException rather
        // than a PersistenceException.
        if (fileName.indexOf(' ') != -1) {
            throw new IllegalArgumentException("The database name may not contain spaces");
        }
        // The extension check is case-sensitive and assumes a four-character extension including
        // the dot. For "nr.phr", the extension is ".phr" and blastDbPath is "nr".
        String extension = fileName.substring(fileName.length() - 4); //Get the last four characters of the filename (extension part)
        String blastDbPath = fileName.substring(0, fileName.length() - 4);//Then get the file name minus the extension, which is 4 characters.
        String absolutePath = blastDbFile.getAbsolutePath();
        // The database is stored as a base name plus the parent directory, not as the full path of
        // the selected file.
        if (".pal".equals(extension)) {//Dealing with a protein alias
            BlastDb blastDb = new BlastProteinDb(objectName, blastDbPath, blastDbFile.getParent());
            blastDb.startNoUndoBlock();
            HistoryEntry historyEntry = new HistoryEntry("Imported Protein Database alias file", getApplicationContext());
            historyEntry.addParameterEntry("Database name", blastDbPath);
            historyEntry.addParameterEntry("Database location", blastDbFile.getParent());
            blastDb.addHistory(historyEntry);
            blastDb.endNoUndoBlock();
            return new ClcObject[]{blastDb};
        } else if (".phr".equals(extension)) {// Dealing with a protein db part
            // The companion paths are built by swapping only a trailing ".phr" on the absolute
            // path. For "/db/nr.phr", the checks are "/db/nr.pin" and "/db/nr.psq".
            if (!new File(absolutePath.replaceAll("\\.phr$", ".pin")).exists()) {//Ensure that the other parts are also present.
                return null;
            }
            if (!new File(absolutePath.replaceAll("\\.phr$", ".psq")).exists()) { //Ensure that the other parts are also present.
                return null;
            }
            BlastDb blastDb = new BlastProteinDb(objectName, blastDbPath, blastDbFile.getParent());
            blastDb.startNoUndoBlock();
            HistoryEntry historyEntry = new HistoryEntry("Imported Blast Protein Database", getApplicationContext());
            historyEntry.addParameterEntry("Database name", blastDbPath);
            historyEntry.addParameterEntry("Database location", blastDbFile.getParent());

            blastDb.addHistory(historyEntry);
            blastDb.endNoUndoBlock();
            return new ClcObject[]{blastDb};
        } else if (".nal".equals(extension)) {//Dealing with a nucleotide alias
            BlastDb blastDb = new BlastNucleotideDb(objectName, blastDbPath, blastDbFile.getParent());

            blastDb.startNoUndoBlock();
            HistoryEntry historyEntry = new HistoryEntry("Imported Nucleotide Database alias file", getApplicationContext());
            historyEntry.addParameterEntry("Database name", blastDbPath);
            historyEntry.addParameterEntry("Database location", blastDbFile.getParent());
            blastDb.addHistory(historyEntry);
            blastDb.endNoUndoBlock();
            return new ClcObject[]{blastDb};
        } else if (".nhr".equals(extension)) {// Dealing with a nucleotide db part
            // This works like the protein check: "/db/est.nhr" requires "/db/est.nin" and
            // "/db/est.nsq" to exist.
            if (!new File(absolutePath.replaceAll("\\.nhr$", ".nin")).exists()) {//Ensure that the other parts are also present.
                return null;
            }
            if (!new File(absolutePath.replaceAll("\\.nhr$", ".nsq")).exists()) {//Ensure that the other parts are also present.
                return null;
            }
            BlastDb blastDb = new BlastNucleotideDb(objectName, blastDbPath, blastDbFile.getParent());

            blastDb.startNoUndoBlock();
            HistoryEntry historyEntry = new HistoryEntry("Imported Blast Nucleotide Database", getApplicationContext());
            historyEntry.addParameterEntry("Database name", blastDbPath);
            historyEntry.addParameterEntry("Database location", blastDbFile.getParent());
            blastDb.addHistory(historyEntry);
            blastDb.endNoUndoBlock();
            return new ClcObject[]{blastDb};
        }
        // Unrecognised extensions produce null instead of an error.
        return null;

    }

    public String getClassKey() {
        return "blast_db";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getName() {
        return "BlastDb Importer";
    }

    public boolean isHidden() {
        return ProgramInfo.isDrugDiscoveryProduct() || ProgramInfo.isCancerProduct();
    }
}
