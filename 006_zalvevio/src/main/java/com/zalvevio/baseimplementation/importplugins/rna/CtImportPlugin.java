/*
 * Registers the CT format with the import framework. createFileFilter supplies the CT filter.
 * getSequences decodes the byte stream and passes it to CtReader with the consumer, the progress
 * activity and the application context. The class key, version and name identify the plugin.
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
import java.io.Reader;
import java.text.ParseException;

/**
 * Imports RNA sequences from CT file.
 *
 */
public class CtImportPlugin extends SequenceImportPlugin {

	public static final String PLUGIN_GROUP = "rna";

    public ClcFileFilter createFileFilter() {
		return new CtFileFilter();
	}

    public void getSequences(BufferedInputStream stream, String name, SequenceConsumer callback,
			Activity progressMeasurer) throws IOException, ParseException, PersistenceException {

		// No charset is given, so the platform default is used for decoding.
		Reader reader = new InputStreamReader(stream);
		CtReader.parse(reader, callback, progressMeasurer, getApplicationContext());
	}

	@Override
    public String getClassKey() {
		return "ct";
	}

	@Override
    public double getVersion() {
		return 1.0;
	}

	@Override
    public String getName() {
		return "Ct File Importer";
	}

}
