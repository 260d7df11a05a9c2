/*
 * Registry of export plugins, with lookup by identifier, by file filter and by file format. It
 * also finds the plugins that suit a set of objects or classes. Filter lookup by extension or by
 * long description comes from FileFilterManager.
 */
package com.zalvevio.api.base.io;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

public abstract class ExportPluginManager extends FileFilterManager
{
    abstract public void addPlugin(ExportPlugin argExportPlugin);

    abstract public void addPlugin(ExportPlugin argExportPlugin, ImportExportFileFormat argExtensionPoint);

    abstract public void removePlugin(String argIdentifier);

    abstract public ExportPlugin getExportPlugin(String argIdentifier);

    abstract public List getAllExportPlugins();

    abstract public ExportPlugin getPluginFromFilter(ClcFileFilter argFilter);

    /**
     * Finds plugins for object instances; the overload below does the same for classes.
     */
    abstract public List getSuitablePlugins(ClcObject[] al);

    abstract public List getSuitablePlugins(Class al[]);

    abstract public ExportPlugin getPluginFromFormat(ImportExportFileFormat argFormat);
}
