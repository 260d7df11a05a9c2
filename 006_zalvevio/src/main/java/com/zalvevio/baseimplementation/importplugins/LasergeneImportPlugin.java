/*
 * Imports Lasergene sequence files. The byte stream is wrapped in a line-numbering reader, and all
 * parsing is left to the static LasergeneImport.parse, which hands the sequences to the consumer.
 * The plugin keeps no state between imports.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.baseimplementation.importplugins.filters.LasergeneFilter;
import com.zalvevio.baseimplementation.importplugins.parsers.lasergene.LasergeneImport;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.ParseException;

public class LasergeneImportPlugin extends SequenceImportPlugin {

    public ClcFileFilter createFileFilter() {
        return new LasergeneFilter();
    }

    public double getVersion() {
        return 1.0;
    }

    public void getSequences(BufferedInputStream in, String name, SequenceConsumer c, Activity measure) throws IOException, ParseException, PersistenceException {
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(in));
        // The requested name and the application context go to the parser with the reader. The
        // activity argument is not passed on, and the reader decodes with the platform default
        // charset.
        LasergeneImport.parse(reader, name, c, getApplicationContext());
    }

    public String getClassKey() {
        return "lasergene";
    }


    public String getName() {
        return "Lasergene Importer";
    }
}
