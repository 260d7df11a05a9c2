/*
 * Registers an importer whose file filter is a GcgFileFilter and which hands each input stream to
 * GcgParser, delivering the parsed sequences to the supplied consumer.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

public class GcgImportPlugin extends SequenceImportPlugin {

	/* Create the filefilter for this plugin */
	public ClcFileFilter createFileFilter() {
		return new GcgFileFilter();
	}

	public void getSequences(BufferedInputStream input, String id, SequenceConsumer consumer, Activity activity_)
			throws IOException, ParseException, PersistenceException {
		// The protein alphabet type is passed on every call, whatever the file holds; the id and
		// activity arguments are not used here.
		GcgParser.parse(input, AlphabetTools.PROTEINTYPE, consumer, getApplicationContext());
	}

	public String getClassKey() {
		return "gcg";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getName() {
		return "GCG Importer";
	}

}
