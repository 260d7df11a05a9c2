/*
 * Reads a metrics file by wrapping the stream in a reader and passing it to
 * IlluminaMetricsReader.readExpressionArrays, then returns what it produces as a ClcObject array.
 * ExpressionArrayDataImportPlugin also creates this plugin and calls its doImport directly after
 * rewinding the stream to the start.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.List;

/**
 * Import plugin for reading metrics files.
 */
public class MetricsImportPlugin extends ImportPlugin {


	public static final String PLUGIN_GROUP = "free";

	public MetricsImportPlugin() {
		super();
	}

	@Override
	protected ClcFileFilter createFileFilter() {
		return new AffymetrixMetricsFilter();
	}

	@Override
	public ClcObject[] doImport(BufferedInputStream bis,String filename, Activity activity) throws IOException, ParseException, PersistenceException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(bis));
		try {
				List<?> arrays = IlluminaMetricsReader.readExpressionArrays(reader, getApplicationContext(), activity);
				// Copying into a ClcObject[] throws ArrayStoreException if any returned element is
				// not a ClcObject.
				return arrays.toArray(new ClcObject[0]);
		}	finally {
			// Closing the reader in finally also closes the underlying stream, whether parsing
			// succeeds or throws.
			reader.close();
		}
	}

	@Override
	public String getClassKey() {
		return "metrics";
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getName() {
		return "Metric file Importer";
	}


}
