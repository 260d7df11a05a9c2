/*
 * Imports PIR format sequences through the sequence-import framework. The framework calls
 * getSequences with an open stream. PirSequenceReader parses the raw byte stream and feeds each
 * sequence to the consumer. The file filter, key, name and version identify this importer to the
 * plugin framework.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

/**
 * ImportPlugin for PIR format files.
 */
public class PirImportPlugin extends SequenceImportPlugin {
    //~ Methods ----------------------------------------------------------------

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.SequenceImportPlugin#createFileFilter()
     */
    public ClcFileFilter createFileFilter() {
        // PirFileFilter decides which files are offered to this importer.
        return new PirFileFilter();
    }

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.SequenceImportPlugin#getSequences(java.io.BufferedInputStream, java.lang.String, com.zalvevio.api.base.io.SequenceConsumer, com.zalvevio.api.base.process.Activity)
     */
    @Override
    public void getSequences(BufferedInputStream stream, String name,
        SequenceConsumer consumer, Activity activity)
        throws IOException, ParseException, PersistenceException {
        // The raw byte stream is handed over as is, so the reader itself decides how to decode the
        // text. The file name and the activity are not passed on, so sequence names come only from
        // the file content.
        PirSequenceReader.read(stream, consumer,getApplicationContext());
    }

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#getClassKey()
     */
    @Override
    public String getClassKey() {
        return "pir";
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
        return "PIR Importer";
    }
}
