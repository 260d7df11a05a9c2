/*
 * Import plugin for col files. ColFileFilter recognises them, and getSequences decodes the stream
 * with the platform default charset. It passes the stream, consumer, activity and this plugin's
 * application context to ColStructureReader.
 */
package com.zalvevio.baseimplementation.importplugins.rna;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;

public final class ColImportPlugin extends SequenceImportPlugin {

    /**
     * Same group value as the ct, rna and rnaml plugins.
     */
    public static final String PLUGIN_GROUP = "rna";

    public ClcFileFilter createFileFilter() {
        return new ColFileFilter();
    }

    @Override
    public void getSequences(BufferedInputStream fileStream, String sourceFileName, SequenceConsumer sc, Activity activity) throws
            IOException, ParseException, PersistenceException {
        // The InputStreamReader is not closed here.
        ColStructureReader.read(new InputStreamReader(fileStream), sc, activity, getApplicationContext());
    }

    @Override
    public String getClassKey() {
        return "col";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getName() {
        return "Col File Importer";
    }
}
