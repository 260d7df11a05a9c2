package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.io.parser.GenbankReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.util.List;

/**
 * Warnings come from the most recent getSequences call.
 */
public class GenBankImportPlugin extends SequenceImportPlugin implements WarningAble {

	private List<String> warnings;

	/* Create the filefilter for this plugin */
	public ClcFileFilter createFileFilter() {
		return new GenBankFileFilter();
	}

	/*
	 * Do the parsing. We use the GenbankReader parser to do this. All we
	 * have to do is hand over a reader, and call parse().
	 */
	public void getSequences(BufferedInputStream input, String id, SequenceConsumer consumer, Activity activity_)
			throws IOException, ParseException, PersistenceException, InterruptedException {
		// InputStreamReader without a charset uses the platform default encoding.
		LineNumberReader in = new LineNumberReader(new InputStreamReader(input));
		GenbankReader reader = new GenbankReader(in, getApplicationContext());
		reader.setActivity(activity_);
		reader.parse(consumer);
		// Only reached when parsing succeeds. If the parse throws, the previous import's warnings
		// stay in place.
		warnings = reader.getWarnings();
	}

	public String getClassKey() {
		return "genbank";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getName() {
		return "Genbank Importer";
	}

	@Override
	public List<String> getWarnings() {
		return warnings;
	}
}
