/*
 * Writes the annotations of sequence-accessible objects as tab-delimited tables, one table per
 * object, all into one destination stream. For each object, doExport builds a feature table model
 * and an anonymous BaseCSVWriter whose getClcTableModel returns that model. It writes the table
 * with writeTsv and then cleans the model up.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.datatypes.tabular.feature.SequenceAccessibleFeatureTableModel;
import com.zalvevio.api.clc.exportplugins.BaseCSVWriter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Map;

public class TsvAnnotationExportPlugin extends CsvExportPlugin {


    public boolean canExport(Class<?>[] objects) {
        // Every class must be BasicSequenceAccessible. An empty array passes the loop and returns
        // true.
        for (Class<?> clz : objects) {
            if (!BasicSequenceAccessible.class.isAssignableFrom(clz)) {
                return false;
            }
        }
        return true;
    }

    public ChannelDescription<?> canExport() {
        return ChannelDescription.create("Basic Sequences", BasicSequenceAccessible.class, "input-tsv-annotation");
    }

    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[] { "txt" }, "Annotation Tab Delimited (.txt)");
    }

    @Override
    public final String getClassKey() {
        return "annotation_tsv";
    }

    public String getName() {
        return "Annotation tab delimited text";
    }

    public String getDescription() {
        return "Export annotations on sequences in tab delimited format";
    }

    public boolean doExport(ClcObject[] objectsToExport, BufferedOutputStream destination, Map<String, Object> configurationAttributes, Activity activity) throws IOException, PersistenceException {
        int i = 0;
        for (final ClcObject target : objectsToExport) {
            // Progress is set before each object, so with four objects it reports 0 of 4 through 3
            // of 4.
            activity.setProgress(i++, objectsToExport.length);
            // Setup the table model:
            final SequenceAccessibleFeatureTableModel model = new SequenceAccessibleFeatureTableModel(getApplicationContext(), (BasicSequenceAccessible)target);
            BaseCSVWriter w = new BaseCSVWriter(this) {

                // Returns the prepared model whatever object is passed in, which ties this writer
                // to the current target's features.
                @Override
                protected ClcTableModel getClcTableModel(ClcObject objectToExport) throws PersistenceException {
                    return model;
                }
            };
            w.writeTsv(target, destination);
            // Cleanup runs only after writeTsv has finished with the model. The destination is
            // closed once, after all objects.
            model.cleanup();
        }
        destination.close();
        return true;
    }
}
