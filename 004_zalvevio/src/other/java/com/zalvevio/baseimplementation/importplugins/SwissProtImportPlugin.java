/*
 * Imports SwissProt flat files through the sequence-import framework. The stream is wrapped as a
 * line-numbered reader and handed to FlatFileFormats.readGenBank. That method delivers each parsed
 * entry to the consumer. SwissProtFileFilter chooses the candidate files, and the remaining
 * methods give the plugin's fixed key, name and version.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.ParseException;

/**
 * ImportPlugin for SwissProt format files
 */
public class SwissProtImportPlugin extends SequenceImportPlugin {
    //~ Methods ----------------------------------------------------------------

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.SequenceImportPlugin#createFileFilter()
     */
    public ClcFileFilter createFileFilter() {
        // File selection is left entirely to SwissProtFileFilter.
        return new SwissProtFileFilter();
    }

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.SequenceImportPlugin#getSequences(java.io.BufferedInputStream, java.lang.String, com.zalvevio.api.base.io.SequenceConsumer, com.zalvevio.api.base.process.Activity)
     */
    @Override
    public void getSequences(BufferedInputStream stream, String name,
        SequenceConsumer consumer, Activity activity)
        throws IOException, ParseException, PersistenceException {
        // The readGenBank entry point is used for this format. The reader decodes with the
        // platform default charset. Neither the file name nor the activity is passed, so entry
        // names come from the file content.
        FlatFileFormats.readGenBank(new LineNumberReader(new InputStreamReader(
                    stream)), consumer,
            getApplicationContext());

    }

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#getClassKey()
     */
    @Override
    public String getClassKey() {
        // "swissprot" is the fixed key for this importer.
        return "swissprot";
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
        return "SwissProt Importer";
    }
}
