/*
 * Import plugin that decodes the incoming stream with the platform default charset, passes the
 * lines and the import name to IlluminaExpressionFileReader.parse, and returns the parsed arrays
 * as ClcObjects. The file filter it creates decides which files are offered to it. The reader, and
 * with it the stream, is closed after parsing whether or not parse throws.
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
 * Importer for the Expression Array and Expresson Measurements (Illumina txt)
 * file format
 * 
 * <p>
 * Make sure the Title/Class is unique in all plugins!
 * </p>
 * 
 */
public class IlluminaExpressionImportPlugin extends ImportPlugin {

    public static final String PLUGIN_GROUP = "free";

    protected ClcFileFilter createFileFilter() {
        return new IlluminaExpressionFileFilter();
    }

    /**
     * Returns null rather than an empty array when the reader reaches the end of input before
     * settling a header. name becomes the array name for header columns that carry no sample name.
     */
    @Override
    public ClcObject[] doImport(BufferedInputStream stream, String name, Activity progressMeasurer) throws IOException, ParseException,
                    PersistenceException {
        BufferedReader bufferedReader = null;
        List<ExpressionArray> listOfExpressionArrays;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(stream));
            listOfExpressionArrays = IlluminaExpressionFileReader.parse(bufferedReader, name, getApplicationContext(), progressMeasurer);
        } finally {
            if (bufferedReader != null) {
                bufferedReader.close();
            }
        }
        return listOfExpressionArrays == null ? null : listOfExpressionArrays.toArray(new ClcObject[0]);
    }

    @Override
    public String getClassKey() {
        return "illumina_expression";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getName() {
        return "Illumina annotation file Importer";
    }
}
