/*
 * Imports a single sequence from a Staden format file. StadenSequenceReader parses the stream and
 * names the result using the file name. doImport then closes the stream and refuses an empty
 * result. A successful import always returns exactly one sequence.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

/**
 * ImportPlugin for Staden format files.
 */
public class StadenImportPlugin extends ImportPlugin {
    //~ Methods ----------------------------------------------------------------

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#createFileFilter()
     */
    public ClcFileFilter createFileFilter() {
        // StadenFileFilter decides which files are offered to this importer.
        return new StadenFileFilter();
    }

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#doImport(java.io.BufferedInputStream, java.lang.String, com.zalvevio.api.base.process.Activity)
     */
    @Override
    public ClcObject[] doImport(BufferedInputStream stream, String name,
        Activity activity) throws IOException, ParseException, PersistenceException {
        // The file name is passed to the reader, which sets the sequence name itself. The activity
        // is not used.
        final Sequence seq = StadenSequenceReader.read(stream, name, getApplicationContext());

        // The stream is closed here, before the length check, so it is also closed when the
        // empty-sequence error follows.
        stream.close();
        // A file that parses to zero residues is reported as a parse error at offset 0, not
        // returned as an empty sequence.
        if (seq.getLength() == 0) {
            throw new ParseException("Empty sequence", 0);
        }

        return new ClcObject[] { seq };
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
        return "Staden Importer";
    }

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#getClassKey()
     */
    @Override
    public String getClassKey() {
        return "staden";
    }
}
