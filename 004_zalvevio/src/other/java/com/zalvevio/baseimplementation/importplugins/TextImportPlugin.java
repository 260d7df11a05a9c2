/*
 * Imports any .txt or .text file as one text object. doImport reads the available bytes in one
 * call and closes the stream. It decodes the bytes to a string and strips the name at its first
 * dot. It then wraps the text in a ClcString carrying an "Imported" history entry.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcString;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

/**
 * ImportPlugin for plain text files.
 */
public class TextImportPlugin extends ImportPlugin {
    //~ Methods ----------------------------------------------------------------

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#createFileFilter()
     */
    public ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[] { "txt", "text" },
            "Plain Text (.txt/.text)");
    }

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#doImport(java.io.BufferedInputStream, java.lang.String, com.zalvevio.api.base.process.Activity)
     */
    @Override
    public ClcObject[] doImport(BufferedInputStream stream, String name,
        Activity activity) throws IOException, ParseException, PersistenceException {
        // The array is sized by the byte count that available() reports, and a single read call
        // fills it. No loop is used.
        byte[] data = new byte[stream.available()];
        stream.read(data);

        // The stream is closed here, before the text object is built.
        stream.close();

        // ------------------------------------------------------------------
        // Convert to string
        // ------------------------------------------------------------------
        String dataAsString = new String(data);

        // ------------------------------------------------------------------
        // Strip extension from name
        // ------------------------------------------------------------------
        if (name.indexOf('.') >= 0) {
            // Everything from the first dot on is dropped. "notes.v2.txt" becomes "notes".
            name = name.substring(0, name.indexOf('.'));
        }

        HistoryEntry entry = new HistoryEntry("Imported", getApplicationContext());
        ClcString clcString = new ClcString(dataAsString, name);
        // The history entry is added inside a no-undo block that is closed before the object is
        // returned.
        clcString.startNoUndoBlock();
        clcString.addHistory(entry);
        clcString.endNoUndoBlock();
        // Exactly one object is returned for each file.
        return new ClcObject[] { clcString };
    }

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#getClassKey()
     */
    @Override
    public String getClassKey() {
        return "text";
    }

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#getVersion()
     */
    public double getVersion() {
        return 1;
    }

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#getName()
     */
    public String getName() {
        return "Plain Text Importer";
    }
}
