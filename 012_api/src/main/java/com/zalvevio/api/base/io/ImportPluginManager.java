package com.zalvevio.api.base.io;

import com.zalvevio.api.base.session.ApplicationContext;

import java.io.File;
import java.util.List;

public abstract class ImportPluginManager extends FileFilterManager {

    public abstract void addPlugin(ImportPlugin plugin);

    public abstract void addPlugin(ImportPlugin plugin, ImportExportFileFormat importExportFileFormat);

    public abstract void removePlugin(String className);

    public abstract void removePluginByClass(String className);

    /**
     * Returns the plugin with the given id.
     */
    public abstract ImportPlugin getImportPlugin(ApplicationContext applicationContext, String unique_plugin_id);

    public abstract List<ImportPlugin> getAllImportPlugins(ApplicationContext applicationContext);

    /**
     * Finds the plugins that may import the given files.
     *
     * @param file the files to check
     *
     * @return all plugins that may import the files.
     */
    public abstract List<ImportPlugin> findSuitablePlugins(ApplicationContext applicationContext, File [] file);

    public abstract ImportPlugin getPluginFromFormat(ApplicationContext applicationContext, ImportExportFileFormat format);

    /**
     * Default returns this manager itself, so nothing is filtered unless a subclass overrides it.
     */
    public ImportPluginManager withoutHiddenImporters() {
        return this;
    }

}
