/*
 * Imports a trim adapter list from an Excel or CSV file. The stream goes to the platform's Excel
 * or CSV import plugin, chosen by the file extension. The first table that plugin returns becomes
 * a TrimAdapterList, named after the import and given a history entry for this plugin.
 */
package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportExportFileFormat;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapterList;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapterTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

public class TrimAdapterListImportPlugin extends ImportPlugin {

    public static final String PLUGIN_GROUP = "genomics";

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "trim_adapter_list";
    }

    @Override
    public String getName() {
        return "Trim Adapter List import";
    }

    @Override
    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[]{"xls", "xlsx", "csv"}, "Trim adapter list (.xls/.xlsx/.csv)");
    }

    @Override
    public ClcObject[] doImport(BufferedInputStream source, String name, Map properties, Activity activity) throws IOException, ParseException, PersistenceException, InterruptedException {
        // The file is needed only for its extension; without it the import is rejected before any
        // reading.
        File file = (File)properties.get("file");
        if (file == null) {
            throw new IllegalArgumentException("Import properties should contain the import file");
        }
        ImportPlugin importPlugin;
        // The match ignores case, so .CSV also uses the CSV importer; every other name, xls and
        // xlsx included, goes to the Excel importer.
        if (file.getName().toLowerCase().endsWith(".csv")) {
            // Written into the caller's properties map before delegation, so the CSV importer sees
            // it and skips blank rows.
            properties.put("ignore empty rows", Boolean.TRUE);
            importPlugin = getCsvImportPlugin();
        } else {
            importPlugin = getExcelImportPlugin();
        }
        ClcObject[] objects = importPlugin.doImport(source, name, properties, activity);
        // Only the first returned object is used, and it must be tabular; otherwise a
        // PersistenceException ends the import.
        if (objects == null || !(objects[0] instanceof GeneralClcTabular)) {
            throw new PersistenceException();
        }
        GeneralClcTabular buffer = (GeneralClcTabular)objects[0];
        // Column interpretation is left to TrimAdapterTools; this plugin only supplies the table
        // model.
        TrimAdapterList list = TrimAdapterTools.getInstance().fromTableModel(buffer.getTableModel());
        // Name and history are set between the paired start and end calls; the end call must
        // follow the start call.
        list.startNoUndoBlock();
        list.setName(name);
        list.addHistory(new HistoryEntry(this.getName(), this.getApplicationContext()));
        list.endNoUndoBlock();
        return new ClcObject[]{list};
    }

    private ImportPlugin getExcelImportPlugin() {
        ApplicationContext applicationContext = this.getApplicationContext();
        return applicationContext.getImportPluginManager().getPluginFromFormat(applicationContext, ImportExportFileFormat.excel);
    }

    private ImportPlugin getCsvImportPlugin() {
        ApplicationContext applicationContext = this.getApplicationContext();
        return applicationContext.getImportPluginManager().getPluginFromFormat(applicationContext, ImportExportFileFormat.csv);
    }
}
