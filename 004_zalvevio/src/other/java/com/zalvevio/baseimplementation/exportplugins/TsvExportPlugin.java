/*
 * Writes tabular objects as tab-separated text through BaseCSVWriter, building on the
 * column-selectable export base class. canExport accepts a non-empty set of classes only if every
 * one of them is Tabular. doExport writes each selected object in turn to the same stream and then
 * closes it.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.exportplugins.BaseCSVWriter;
import com.zalvevio.api.clc.exportplugins.ColumnSelectableExportPlugin;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.Tabular;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Map;

public class TsvExportPlugin extends ColumnSelectableExportPlugin  {

    /** {@inheritDoc} */
    @Override
    public boolean canExport(Class<?>[] outputClasses) {

        // A null or empty array is refused before the per-class check runs.
        if (Null.isEmpty(outputClasses)) {
            return false;
        }
        for (Class<?> type : outputClasses) {
            if (!Tabular.class.isAssignableFrom(type)) {
                return false;
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public ChannelDescription<Tabular> canExport() {
        return new ChannelDescription<>(
                "Tables", "Tables",
                Tabular.class, "input-elements"
        );
    }

    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[] { "txt" }, "Tab delimited text (.txt)");
    }

    /** {@inheritDoc} */
    @Override
    public boolean doExport(ClcObject[] selection, BufferedOutputStream out, Map<String, Object> optionsMap,
    						Activity theActivity) throws IOException, PersistenceException {
    	
        // A new writer is created for each object, each one constructed with this plugin. The
        // tables follow one another in the output with nothing written between them.
        for (ClcObject ds : selection) {
        	new BaseCSVWriter(this).writeTsv(ds, out);
        }
        // The stream is closed here, so the caller cannot write to it after this export.
        out.close();
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return "Tab delimited text";
    }

    public String getDescription() {
        return "Export tables or tabular information as Tab Delimited Text";
    }

    /** {@inheritDoc} */
    @Override
    public double getVersion() {
        return 1.2;
    }

    /** {@inheritDoc} */
    @Override
    public String getClassKey() {
        return "tsv";
    }
}
