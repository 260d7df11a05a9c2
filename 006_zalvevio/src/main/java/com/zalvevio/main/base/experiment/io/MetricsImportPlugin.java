/*
 * Import plugin that reads the stream as text in the platform default charset and lets
 * MetricsReader.parse build one ExpressionArray per analysis block. It returns those arrays as
 * ClcObjects. The reader is closed in a finally block even when parsing throws, which also closes
 * the underlying stream.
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
 * Importer for the Metrics file format
 * 
 * <p>
 * Make sure the Title/Class is unique in all plugins!
 * </p>
 * 
 */
public class MetricsImportPlugin extends ImportPlugin {

    public static final String PLUGIN_GROUP = "free";

    protected ClcFileFilter createFileFilter() {
        return new MetricsFileFilter();
    }

    /**
     * MetricsReader.parse always returns a list, so no null check is needed before toArray. An
     * input with no analysis blocks yields an empty array.
     */
    @Override
    public ClcObject[] doImport(BufferedInputStream stream, String name, Activity progressMeasurer) throws IOException, ParseException,
                    PersistenceException {

        BufferedReader bufferedReader;
        List<ExpressionArray> listOfExpressionArrays;

        bufferedReader = new BufferedReader(new InputStreamReader(stream));
        try {
            listOfExpressionArrays = MetricsReader.parse(bufferedReader, getApplicationContext(), progressMeasurer);
        } finally {
            bufferedReader.close();
        }
        return listOfExpressionArrays.toArray(new ClcObject[0]);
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
