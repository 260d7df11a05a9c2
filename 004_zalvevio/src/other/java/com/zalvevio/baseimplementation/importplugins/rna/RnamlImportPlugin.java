/*
 * Import plugin for RNAML files. RnamlFileFilter recognises them, and getSequences passes the raw
 * byte stream with the consumer, activity and application context to RnamlReader.readWithActivity.
 */
package com.zalvevio.baseimplementation.importplugins.rna;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

public class RnamlImportPlugin extends SequenceImportPlugin {

    public static final String PLUGIN_GROUP = "rna";

    public ClcFileFilter createFileFilter() {
        return new RnamlFileFilter();
    }

    @Override
    public void getSequences(BufferedInputStream fileStream, String sourceFileName, SequenceConsumer sc,
                             Activity activity) throws IOException, ParseException, PersistenceException {
        // Unlike the ct and col plugins, this one does not wrap the stream in a Reader, so
        // RnamlReader handles character decoding.
        RnamlReader.readWithActivity(fileStream, sc, activity, getApplicationContext());
    }

    @Override
    public String getClassKey() {
        return "rnaml"; //$NON-NLS-1$
    }

    public double getVersion() {
        return 1.0;
    }

    public String getName() {
        return "RNAML File Importer"; //$NON-NLS-1$
    }
}
