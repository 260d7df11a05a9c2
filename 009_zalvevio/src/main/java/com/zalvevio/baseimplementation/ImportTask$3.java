/*
 * Runnable that hands the captured warnings and plugin to the owning ImportTask's
 * errorHandler.showWarnings when it runs.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.io.ImportPlugin;

import java.util.List;

class ImportTask$3
        implements Runnable
{

    public void run()
    {
        outer.errorHandler.showWarnings(warnings, plugin);
    }

    final List warnings;
    final ImportPlugin plugin;
    final ImportTask outer;

    ImportTask$3(ImportTask importtask, List list, ImportPlugin importplugin)
    {
        outer = importtask;
        warnings = list;
        plugin = importplugin;
    }
}
