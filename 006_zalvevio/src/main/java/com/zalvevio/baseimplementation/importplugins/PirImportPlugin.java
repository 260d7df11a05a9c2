/*
 * Imports PIR sequence files. The raw byte stream, not a reader, goes to the static
 * PirParser.parse, which delivers the sequences to the consumer. The requested name and the
 * activity are not used here.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.baseimplementation.importplugins.filters.PirFilter;
import com.zalvevio.baseimplementation.importplugins.parsers.PirParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

public class PirImportPlugin extends SequenceImportPlugin {

    public ClcFileFilter createFileFilter() {
        return new PirFilter();
    }

    public void getSequences(BufferedInputStream in, String name, SequenceConsumer cons, Activity measure) throws IOException, ParseException, PersistenceException {
        // Since no reader is built here, character decoding is left entirely to PirParser.
        PirParser.parse(in, cons, getApplicationContext());
    }


    public String getClassKey() {
        return "pir";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getName() {
        return "PIR Importer";
    }
}
