/*
 * Keeps the registered export plugins in a map keyed by each plugin's class key, each paired with
 * an optional file format, and answers lookups by id, file filter, format or exportable classes.
 * LinkedHashMap keeps registration order, so every list and every first-match search follows it.
 * Adding or removing through the methods here notifies each registered listener: adding fires
 * after the map changes, and removing fires before it.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.ExportPluginManager;
import com.zalvevio.api.base.io.ExportPluginManagerListener;
import com.zalvevio.api.base.io.ImportExportFileFormat;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.ClassUtil;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExportPluginManagerImpl extends ExportPluginManager {
    /**
     * Copy-on-write, so a listener may add or remove listeners while an event is being delivered
     * without disturbing the loop in progress.
     */
    private final List<ExportPluginManagerListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by getClassKey(); adding a plugin whose key is already present replaces the pair but
     * keeps the original position in iteration order.
     */
    private final Map<String, PluginAndFormatPair> plugins = new LinkedHashMap<>();

    private static class PluginAndFormatPair {
        private ExportPlugin plugin;
        private ImportExportFileFormat ioFormat;
        
        public PluginAndFormatPair(ExportPlugin plugin, ImportExportFileFormat iof) {
            this.plugin=plugin;
            this.ioFormat=iof;
        }
        
        public ExportPlugin getPlugin() {
            return plugin;
        }
        
        public ImportExportFileFormat getIoFormat() {
            return ioFormat;
        }
    }
    
    /**
     * Add a Plugin. The Plugin will be associated with its class key
     */
    @Override
    public void addPlugin(ExportPlugin plugin) {
        // The pair gets a null format, so getPluginFromFormat(null) can match this plugin.
        plugins.put(plugin.getClassKey(), new PluginAndFormatPair(plugin, null));
        firePluginAdded(plugin);
    }
    
    /**
     * Add a Plugin. The Plugin will be associated with its class key
     */
    @Override
    public void addPlugin(ExportPlugin plugin, ImportExportFileFormat ioFormat) {
        plugins.put(plugin.getClassKey(), new PluginAndFormatPair(plugin, ioFormat));
        firePluginAdded(plugin);
    }    
    
    /**
     * Remove the Plugin with the given plugin ID
     */
    public void removePlugin(String pluginId) {
        // Listeners are told before the entry goes, so they can still look the plugin up; they are
        // told even when no plugin has this id.
        firePluginRemoved(pluginId);
        plugins.remove(pluginId);
    }
    
    /**
     * Remove the given pluginClassName
     */
    @Override
    public void removePluginByClass(String pluginClassName) {
        for (Map.Entry<String, PluginAndFormatPair> e : plugins.entrySet()) {
            // Compares the exact runtime class name, so subclasses do not match.
            if (pluginClassName.equals(e.getValue().getPlugin().getClass().getName())) {
                removePlugin(e.getKey());
                // Stops at the first match: only one plugin is removed, and iterating on after
                // removing from the map would throw ConcurrentModificationException.
                break;
            }
        }
    }
    
    /**
     * Return the plugin with the specified plugin ID, or null if not
     * present
     */
    @Override
    public ExportPlugin getExportPlugin(String pluginId) {
        PluginAndFormatPair plugin = plugins.get(pluginId);
        return plugin == null ? null : plugin.getPlugin();
    }
    
    @Override
    public List<ExportPlugin> getAllExportPlugins() {
        List<ExportPlugin> res = new ArrayList<>();           
        for (PluginAndFormatPair pluginAndFormatPair : plugins.values()) {
            res.add(pluginAndFormatPair.getPlugin());
        }
        return res;
    }
    
    @Override
    public ExportPlugin getPluginFromFilter(ClcFileFilter filter) {
        for (PluginAndFormatPair apia : plugins.values()) {
            ExportPlugin exportPlugin = apia.getPlugin();
            ClcFileFilter exportFormat = exportPlugin.getExportFormat();
            // Identity comparison: the filter must be the very object the plugin returns, not an
            // equal one.
            if (exportFormat == filter) {
                return exportPlugin;
            }
        }
        return null;
    }
    
    /**
     * Returns the suitable export plugins for the specified objects
     */
    public List<ExportPlugin> getSuitablePlugins(ClcObject[] objects) {
        // Reduces the objects to their classes via ClassUtil.getClasses and defers to the
        // class-based check.
        Class<?>[] car = ClassUtil.getClasses(objects);
        return getPluginsThatCanExport(car);
    }
    
    /**
     * Returns the suitable export plugins for the specified classes
     */
    @Override
    public List<ExportPlugin> getSuitablePlugins(Class<?>[] classes) {
        return getPluginsThatCanExport(classes);
    }
    
    private List<ExportPlugin> getPluginsThatCanExport(Class<?>[] car) {
        List<ExportPlugin> res = new ArrayList<>();
        for (PluginAndFormatPair apia : plugins.values()) {
            ExportPlugin exportPlugin = apia.getPlugin();
            if (exportPlugin.canExport(car)) {
                res.add(exportPlugin);
            }
        }
        return res;
    }

    public ExportPlugin getPluginFromFormat(ImportExportFileFormat ioFormat) {
        for (PluginAndFormatPair apia : plugins.values()) {
            // Identity match on the format given at registration; a null argument returns the
            // first plugin added without a format.
            if(apia.getIoFormat() == ioFormat) return apia.getPlugin();
        }
        return null;
    }
    
   
    
    public List<ClcFileFilter> getAllFileFilters() {
        List<ClcFileFilter> res = new ArrayList<>();
        for (PluginAndFormatPair apia : plugins.values()) {
            ExportPlugin exportPlugin = apia.getPlugin();
            res.add(exportPlugin.getExportFormat());
        }
        return res;
    }
    
    @Override
    public void addListener(final ExportPluginManagerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ExportPluginManagerListener listener) {
        listeners.remove(listener);
    }

    private void firePluginAdded(ExportPlugin plugin) {
        // Each listener runs on the caller's thread, in the order the listeners were added.
        for (ExportPluginManagerListener listener : listeners) {
            listener.pluginAdded(plugin);
        }
    }

    private void firePluginRemoved(String pluginId) {
        for (ExportPluginManagerListener listener : listeners) {
            listener.pluginRemoved(pluginId);
        }
    }
    
    /**
     * Creates an empty ExportPluginManagerImpl.
     */
    public ExportPluginManagerImpl(ApplicationContext applicationContext) {
    }

}
