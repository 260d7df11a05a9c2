/*
 * Writes one or more tabular elements as CSV into one output stream, each through a new
 * BaseCSVWriter that is handed this plugin. The stream is closed after the last element.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.exportplugins.BaseCSVWriter;
import com.zalvevio.api.clc.exportplugins.ColumnSelectableExportPlugin;
import com.zalvevio.api.clc.exportplugins.CsvFileFilter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.Tabular;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Map;

public class CsvExportPlugin extends ColumnSelectableExportPlugin {
    public final static String CLASS_KEY = "table_csv";

    @Override
    public boolean canExport(Class<?>[] inputClasses) {
        // Null or empty input is refused; otherwise every class must be Tabular.
        if (Null.isEmpty(inputClasses)) {
            return false;
        }
        for (Class<?> inputClass : inputClasses) {
            if (!Tabular.class.isAssignableFrom(inputClass)) {
                return false;
            }
        }
        return true;
    }

    protected ClcFileFilter createFileFilter() {
        return new CsvFileFilter();
    }

    @Override
    public boolean doExport(ClcObject[] clcSourceObjects, BufferedOutputStream out, Map<String, Object> extraParams,
                                    Activity activity) throws IOException, PersistenceException, InterruptedException {

        int c = 0;
        for (ClcObject source : clcSourceObjects) {
            // Progress is set before each element, so with 3 elements it reads 0/3, 1/3 and 2/3
            // and is not set to 3/3 here.
            activity.setProgress(c, clcSourceObjects.length);
            // A stop request ends the export between elements, before the next table is written.
            activity.checkStop();
            // A new writer is built for every element and given this plugin, so no writer state
            // carries over between tables.
            BaseCSVWriter cw = new BaseCSVWriter(this);
            cw.writeCsv(source, out);
            c++;
        }

        // Tables follow one another in the same stream, with no separator added here.
        out.close();

        return true;

    }

    @Override
    public String getName() {
        return "Table CSV";
    }

    public String getDescription() {
        return "Export tables in CSV format";
    }

    @Override
    public double getVersion() {
        return 1.2;
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    
}
