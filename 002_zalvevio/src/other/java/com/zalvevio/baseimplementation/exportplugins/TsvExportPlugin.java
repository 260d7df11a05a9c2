/*
 * Exports one or more tables as tab-delimited text, written one after another into the same
 * stream. canExport requires a non-empty selection of Tabular classes. doExport writes each object
 * with a fresh BaseCSVWriter built on this plugin, then closes the stream once.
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

public class TsvExportPlugin extends ColumnSelectableExportPlugin {

    public boolean canExport(Class<?>[] objects) {
        if (Null.isEmpty(objects)) {
            return false;
        }
        // A single non-Tabular class refuses the whole selection.
        for (Class<?> clz : objects) {
            if (!Tabular.class.isAssignableFrom(clz)) {
                return false;
            }
        }
        return true;
    }

    public ChannelDescription<Tabular> canExport() {
        return new ChannelDescription<Tabular>("Tables", "Tables", Tabular.class, "input-elements");
    }

    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[] { "txt" }, "Tab delimited text (.txt)");
    }

    public boolean doExport(ClcObject[] objectsToExport, BufferedOutputStream destination, Map<String, Object> configurationAttributes, Activity activity) throws IOException, PersistenceException {
        for (ClcObject o : objectsToExport) {
            // A fresh writer is created for each object and given this plugin. The tables follow
            // each other in the destination with no separator added here.
            BaseCSVWriter w = new BaseCSVWriter(this);
            w.writeTsv(o, destination);
        }
        // Closing happens once, after the last table, so all tables end up in one file.
        destination.close();
        return true;

    }

    public String getName() {
        return "Tab delimited text";
    }

    public String getDescription() {
        return "Export tables or tabular information as Tab Delimited Text";
    }

    public double getVersion() {
        return 1.1;
    }

    public String getClassKey() {
        return "tsv";
    }


}
