/*
 * Declares the registry contract for export plugins: adding them, optionally tied to an
 * ImportExportFileFormat, removing them by class name, looking them up by id, file filter, format
 * or the objects or object types to export, and notifying listeners. Inheriting from
 * FileFilterManager gives filter lookups by extension or long description over getAllFileFilters.
 */
package com.zalvevio.api.base.io;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

public abstract class ExportPluginManager extends FileFilterManager {

    public abstract void addPlugin(ExportPlugin plugin);

    public abstract void addPlugin(ExportPlugin plugin, ImportExportFileFormat fileType);

    public abstract void removePlugin(String className);

    public abstract void removePluginByClass(String className);

    public abstract ExportPlugin getExportPlugin(String unique_plugin_id);

    public abstract List<ExportPlugin> getAllExportPlugins();

    public abstract ExportPlugin getPluginFromFilter(ClcFileFilter filter);

    public abstract List<ExportPlugin> getSuitablePlugins(ClcObject[] objects);

    public abstract List<ExportPlugin> getSuitablePlugins(Class<?>[] objects);

    public abstract ExportPlugin getPluginFromFormat(ImportExportFileFormat format);

    /**
     * Adds a listener
     *
     * @param listener the listener to add
     */
    public abstract void addListener(ExportPluginManagerListener listener);

    /**
     * Removes a listener
     *
     * @param listener the listener to remove
     */
    public abstract void removeListener(ExportPluginManagerListener listener);

}
