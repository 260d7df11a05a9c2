/*
 * Imports a generic expression data table. SimpleExpressionTableReader.parseExpressionTable turns
 * the text read from the stream into ExperimentalSample objects, which are returned as a ClcObject
 * array. createFileFilter supplies the SimpleExpressionTableFilter that decides which files this
 * importer is offered.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.List;

public class SimpleExpressionDataTableFileImportPlugin extends ImportPlugin {


	public static final String PLUGIN_GROUP = "free";

	@Override
	protected ClcFileFilter createFileFilter() {
		return new SimpleExpressionTableFilter();
	}

	@Override
	public ClcObject[] doImport(BufferedInputStream bis, String filename,	Activity activity) throws IOException, ParseException, PersistenceException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(bis));
		try {
			List<ExperimentalSample> samples = SimpleExpressionTableReader.parseExpressionTable(reader, getApplicationContext(), activity);
			// The list is copied into a ClcObject[], so each sample is stored as a ClcObject
			// element in list order, and an empty list gives an empty array.
			return samples.toArray(new ClcObject[0]);
		} finally {
			// Closing the reader in finally closes the stream too, even when parsing throws.
			reader.close();
		}
	}

	@Override
	public String getName() {
		return "Generic expression data table format importer";
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "expression_data_table";
	}
}
