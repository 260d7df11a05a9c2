/*
 * Imports sequences from EMBL flat files. getSequences wraps the stream in a LineNumberReader over
 * an InputStreamReader using the platform default charset, then hands that reader, the consumer
 * and the application context to FlatFileFormats.readEmbl, which does all the parsing. The file
 * name and the activity are not used. Each call to createFileFilter returns a new EmblFileFilter.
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

public class EmblImportPlugin extends SequenceImportPlugin {

    public ClcFileFilter createFileFilter() {
		return new EmblFileFilter();
	}

    @Override
    public void getSequences(BufferedInputStream bis, String fileName, SequenceConsumer sequences, Activity activity)
    throws IOException, ParseException, PersistenceException {
        FlatFileFormats.readEmbl(new LineNumberReader(new InputStreamReader(bis)),sequences,getApplicationContext());
    }

    @Override
    public String getClassKey() {
        return "embl";
    }

    public String getName() {
        return "Embl Importer";
    }

    public double getVersion() {
        return 1.0;
    }
}
