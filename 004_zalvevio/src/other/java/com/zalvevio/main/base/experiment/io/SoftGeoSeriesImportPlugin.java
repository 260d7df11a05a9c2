/*
 * Imports a GEO SOFT series matrix. GeoSeriesMatrixReader.parseSeriesMatrix reads the stream
 * through a BufferedReader and yields ExperimentalGroup objects rather than individual samples,
 * and these are returned as a ClcObject array. The file filter comes from GeoSoftSeriesFilter.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.List;

public class SoftGeoSeriesImportPlugin extends ImportPlugin {


	public static final String PLUGIN_GROUP = "free";

	public SoftGeoSeriesImportPlugin() {
		super();
	}

	@Override
	protected ClcFileFilter createFileFilter() {
		return new GeoSoftSeriesFilter();
	}

	@Override
	public ClcObject[] doImport(BufferedInputStream bis,String filename, Activity activity) throws IOException, ParseException, PersistenceException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(bis));
		try {
				List<ExperimentalGroup> groups = GeoSeriesMatrixReader.parseSeriesMatrix(reader, getApplicationContext(), activity);
				// Groups are copied into the array in list order, and an empty list gives an empty
				// array rather than null.
				return groups.toArray(new ClcObject[0]);
		}	finally {
			// Closing the reader in finally closes the underlying stream too, whether parsing
			// succeeds or throws.
			reader.close();
		}
	}

	@Override
	public String getClassKey() {
		return "soft_geo_series";
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getName() {
		return "Soft GEO series file Importer";
	}

}
