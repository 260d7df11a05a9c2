/*
 * Imports GEO SOFT series files as expression arrays. createFileFilter supplies
 * SoftGeoSeriesFileFilter to pick candidate files. doImport wraps the byte stream in a line reader
 * and passes it, with the plugin's application context and progress activity, to
 * GeoSeriesMatrixSoftReader.parse. It then returns the parsed list as a ClcObject array, so it
 * differs from the sample importer only in filter, reader, key and name.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.main.base.data.experiment.ExpressionArray;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.List;

/**
 * Import plugin for importing GEO SOFT format series files
 */
public class SoftGeoSeriesImportPlugin extends ImportPlugin {
	public static final String PLUGIN_GROUP = "free";
	
	protected ClcFileFilter createFileFilter() {
		return new SoftGeoSeriesFileFilter();
	}

	public ClcObject[] doImport(BufferedInputStream in, String dataName, Activity progressMeasurer) throws IOException, ParseException, PersistenceException {
        // No charset is given, so the bytes are decoded with the platform default encoding.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));

        try {
        	List<ExpressionArray> listOfExpressionArrays = GeoSeriesMatrixSoftReader.parse(bufferedReader, getApplicationContext(), progressMeasurer);
        	return listOfExpressionArrays.toArray(new ClcObject[0]);
        } finally {
            // Closing the reader also closes the wrapped input stream, and this happens even when
            // parsing throws.
            bufferedReader.close();
        }
	}

	public String getClassKey() {
		return "soft_geo_series";
	}

    public double getVersion() {
        return 1.0;
    }
    
    public String getName() {
        return "Soft GEO series file Importer";
    }
}
