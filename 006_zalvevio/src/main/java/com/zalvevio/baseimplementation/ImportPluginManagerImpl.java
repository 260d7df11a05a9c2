/*
 * Holds import plugins as prototypes keyed by class key and hands out fresh instances for every
 * lookup, each built with the no-argument constructor and initialised with an application context.
 * findSuitablePlugins narrows the registered plugins to those whose import format accepts every
 * given file, then reorders them so general-purpose importers come last. withoutHiddenImporters
 * returns a view that shares this manager's map but filters out plugins that report themselves
 * hidden. The LinkedHashMap keeps registration order, and that order drives every list returned.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportExportFileFormat;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.io.ImportPluginManager;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.baseimplementation.importplugins.CsvSequenceImportPlugin;
import com.zalvevio.baseimplementation.importplugins.CsvTableImportPlugin;
import com.zalvevio.baseimplementation.importplugins.RawSequenceImportPlugin;
import com.zalvevio.baseimplementation.importplugins.TextImportPlugin;
import com.zalvevio.baseimplementation.importplugins.TsvTableImportPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class ImportPluginManagerImpl extends ImportPluginManager {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "ImportPluginManagerImpl");

    /**
     * Values hold the registered objects only as templates; callers receive new instances created
     * from their classes, never these objects.
     */
    private Map<String, PluginAndFormatPair> plugins = new LinkedHashMap<>();
    /**
     * Used by getAllFileFilters, which has no context parameter; the other lookups use the context
     * passed to them.
     */
    private ApplicationContext applicationContext;

    public ImportPluginManagerImpl(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    private static class PluginAndFormatPair {
        private ImportPlugin plugin;
        private ImportExportFileFormat ioFormat;
        
        public PluginAndFormatPair(ImportPlugin plugin, ImportExportFileFormat iof) {
            this.plugin=plugin;
            this.ioFormat=iof;
        }
        
        public ImportPlugin getPlugin() {
            return plugin;
        }
        
        public ImportExportFileFormat getIoFormat() {
            return ioFormat;
        }
    }
    
    /**
     * Add an Plugin. The Plugin will be associated with its class
     * key
     */
    @Override
    public void addPlugin(ImportPlugin plugin) {
        // Stored with a null format, so getPluginFromFormat(ctx, null) can return this plugin.
        plugins.put(plugin.getClassKey(), new PluginAndFormatPair(plugin, null));
    }
    
    /**
     * Add an Plugin. The Plugin will be associated with its class
     * key
     */
    @Override
    public void addPlugin(ImportPlugin plugin, ImportExportFileFormat ioFormat) {
        plugins.put(plugin.getClassKey(), new PluginAndFormatPair(plugin, ioFormat));
    }
    
    
    /**
     * Remove the Plugin with the given plugin ID
     */
    public void removePlugin(String pluginId) {
        plugins.remove(pluginId);
    }
    
    /**
     * Remove the given pluginClassName
     */
    @Override
    public void removePluginByClass(String pluginClassName) {
        for (Map.Entry<String, PluginAndFormatPair> e : plugins.entrySet()) {
            if (pluginClassName.equals(e.getValue().getPlugin().getClass().getName())) {
                // Breaks after the first match, which removes only one plugin and avoids iterating
                // the entry set after it has been modified.
                removePlugin(e.getKey());
                break;
            }
        }
    }    

    /**
     * Return the plugin with the specified plugin ID, or null if not
     * present
     */
    @Override
    public ImportPlugin getImportPlugin(ApplicationContext applicationContext, String pluginId) {
        PluginAndFormatPair fpf = plugins.get(pluginId);
        if (fpf != null) {
            // Returns a new initialised instance, or null when the class cannot be constructed
            // reflectively.
            return createInstance(applicationContext, fpf.getPlugin());
        }
        return null;
    }
    
    @Override
    public List<ImportPlugin> getAllImportPlugins(ApplicationContext applicationContext) {
        List<ImportPlugin> res = new ArrayList<>();
        Collection<PluginAndFormatPair> col = plugins.values();
		for (PluginAndFormatPair pluginAndFormatPair : col) {
            // One new instance per registration; an entry is null when its class could not be
            // constructed.
            ImportPlugin newInstance = createInstance(applicationContext, pluginAndFormatPair.getPlugin());
            res.add(newInstance);
        }
        return res;
    }  
    
    /**
     * Keeps, in l1's order, each element of l1 that l2 contains according to equals; duplicates in
     * l1 survive and the result is a new list.
     */
    private <T> List<T> listIntersect(List<T> l1, List<T> l2) {
        List<T> res = new ArrayList<>();
        for (Iterator<T> iterator = l1.iterator(); iterator.hasNext();) {
			T o = iterator.next();
			if (l2.contains(o)) {
                res.add(o);
            }
        }
        return res;
    }

    private List<ImportPlugin> findSuitablePlugin(ApplicationContext applicationContext, File f) {
        ArrayList<ImportPlugin> res = new ArrayList<>();
        // Every plugin is instantiated first to reach its import format, and each accepting one is
        // instantiated again, so the returned objects are distinct from the ones tested.
        List<ImportPlugin> plugs = getAllImportPlugins(applicationContext);
        for (Iterator<ImportPlugin> iterator = plugs.iterator(); iterator.hasNext();) {
			ImportPlugin importPlugin = iterator.next();
			if (importPlugin.getImportFormat().accept(f)) {
                ImportPlugin newPlugin = createInstance(applicationContext, importPlugin);
                if (newPlugin != null) {
                    res.add(newPlugin);
                }
            }
        }
        return res;
    }
    
    /**
     * Creates an instance, but logs any errors that occur. 
     */
    private ImportPlugin createInstance(ApplicationContext applicationContext, ImportPlugin importPlugin) {
        ImportPlugin newInstance = null;
        try {
            // Requires each plugin class to have an accessible no-argument constructor; no state
            // in the registered object is carried over.
            newInstance = importPlugin.getClass().getDeclaredConstructor().newInstance();
            newInstance.init(applicationContext);
        } catch (ReflectiveOperationException e) {
            // Reflective failures are logged and swallowed, leaving null when the constructor
            // failed; other exceptions are not caught here.
            LOGGER.error("",e);
        } 
        return newInstance;
    }

    @Override
    public List<ImportPlugin> findSuitablePlugins(ApplicationContext applicationContext, File[] files) {
        List<ImportPlugin> candidates = new ArrayList<>();
        // An empty array leaves the candidate list empty, so the result is empty.
        if (files.length > 0) {
            candidates = findSuitablePlugin(applicationContext, files[0]);
        }
        for (int i = 1; i < files.length; i++) {
            File file = files[i];
            // Each further file intersects the running list with its own suitable plugins, so a
            // plugin survives only if it accepts every file.
            candidates = listIntersect(candidates, findSuitablePlugin(applicationContext, file));
        }
        // Move sequence plugins last in list.
        List<ImportPlugin> tmp = new ArrayList<>();
        
        List<ImportPlugin> textList = new ArrayList<>();
        List<ImportPlugin> rawList = new ArrayList<>();
        List<ImportPlugin> csvList = new ArrayList<>();
        List<ImportPlugin> tsvList = new ArrayList<>();
        Iterator<ImportPlugin> iter = candidates.iterator();
        // Sorts the candidates into buckets by type; the first matching instanceof branch wins, so
        // branch order decides where a plugin that is an instance of several of these types lands.
        while(iter.hasNext()) {
        	ImportPlugin ip = iter.next();
	        if (ip instanceof RawSequenceImportPlugin) {
	        	// just get a fresh clean instance 
	            ImportPlugin newPlugin = createInstance(applicationContext, ip);
	            if (newPlugin != null) {
	            	rawList.add(newPlugin);
	            }
	        } else if (ip instanceof CsvSequenceImportPlugin) {
	            ImportPlugin newPlugin = createInstance(applicationContext, ip);
	            if (newPlugin != null) {
	            	csvList.add(newPlugin);
	            }
	        } else if (ip instanceof CsvTableImportPlugin) {
            	// CSV table and CSV sequence plugins share one bucket and keep their relative
            	// candidate order.
            	ImportPlugin newPlugin = createInstance(applicationContext, ip);
	            if (newPlugin != null) {
	            	csvList.add(newPlugin);
	            }
	        } else if (ip instanceof TsvTableImportPlugin) {
            	ImportPlugin newPlugin = createInstance(applicationContext, ip);
	            if (newPlugin != null) {
	            	tsvList.add(newPlugin);
	            }
	        } else if (ip instanceof TextImportPlugin) {
	            // The text branch and the unclassified branch add the candidate itself; the new
	            // instance only confirms that the class can still be constructed.
	            ImportPlugin newPlugin = createInstance(applicationContext, ip);
	            if (newPlugin != null) {
	                textList.add(ip);
	            }
            } else {
	            ImportPlugin newPlugin = createInstance(applicationContext, ip);
	            if (newPlugin != null) {
	                tmp.add(ip);
	            }
	        }
        }
        // Final order is unclassified plugins, then TSV, CSV, raw sequence and text; for example,
        // candidates [Text, CsvTable, X, RawSequence] come out as [X, CsvTable, RawSequence,
        // Text].
        tmp.addAll(tsvList);
        tmp.addAll(csvList);
        tmp.addAll(rawList);
        // TextImportPlugin is added last in list
        tmp.addAll(textList); 
        return tmp;
	}
    
    
    
    public List<ClcFileFilter> getAllFileFilters() {
        List<ClcFileFilter> res = new ArrayList<>();
        // Uses the context stored at construction and creates a fresh instance per plugin to read
        // its format.
        List<ImportPlugin> plugs = getAllImportPlugins(applicationContext);
        for (Iterator<ImportPlugin> iterator = plugs.iterator(); iterator.hasNext();) {
            ImportPlugin importPlugin = iterator.next();
            res.add(importPlugin.getImportFormat());
        }
        return res;
    }  
    
    /**
     * Gets the plugin from file format or null if no plugin is using
     * that format.
     */
    
    @Override
    public ImportPlugin getPluginFromFormat(ApplicationContext applicationContext, ImportExportFileFormat importExportFormat) {
        Collection<PluginAndFormatPair> values = plugins.values();
		for (PluginAndFormatPair pluginAndFormatPair : values) {
            // Identity comparison with the registered format; the first match in registration
            // order is instantiated and returned.
            if(pluginAndFormatPair.getIoFormat() == importExportFormat) {
                return createInstance(applicationContext, pluginAndFormatPair.getPlugin());
            }
        }
        return null;
    }




	@Override
	public ImportPluginManager withoutHiddenImporters() {
		// The view holds no state of its own: additions and removals go straight to this manager's
		// map, and only the lookups are filtered.
		return new ImportPluginManager() {
			

			@Override
			public void addPlugin(ImportPlugin plugin) {
				ImportPluginManagerImpl.this.addPlugin(plugin);
			}

			@Override
			public void addPlugin(ImportPlugin plugin, ImportExportFileFormat ioFormat) {
				ImportPluginManagerImpl.this.addPlugin(plugin, ioFormat);
			}

			public void removePlugin(String pluginId) {
				ImportPluginManagerImpl.this.removePlugin(pluginId);
			}

			@Override
			public void removePluginByClass(String pluginClassName) {
				ImportPluginManagerImpl.this.removePluginByClass(pluginClassName);
				
			}

			@Override
			public ImportPlugin getImportPlugin(ApplicationContext applicationContext, String pluginId) {
				ImportPlugin plugin = ImportPluginManagerImpl.this.getImportPlugin(applicationContext, pluginId);
				// Null both when the id is unknown and when the plugin is hidden.
				return (plugin == null) || plugin.isHidden() ? null : plugin;
			}

			@Override
			public List<ImportPlugin> getAllImportPlugins(ApplicationContext applicationContext) {
				List<ImportPlugin> result = new ArrayList<>();
				for (ImportPlugin plugin : ImportPluginManagerImpl.this.getAllImportPlugins(applicationContext)) {
					if (!plugin.isHidden())
						result.add(plugin);
				}
				return result;
			}

			@Override
			public List<ImportPlugin> findSuitablePlugins(ApplicationContext applicationContext, File[] files) {
				List<ImportPlugin> result = new ArrayList<>();
				for (ImportPlugin plugin : ImportPluginManagerImpl.this.findSuitablePlugins(applicationContext, files)) {
					if (!plugin.isHidden())
						result.add(plugin);
				}
				return result;
			}

			@Override
			public ImportPlugin getPluginFromFormat(ApplicationContext applicationContext, ImportExportFileFormat format) {
				ImportPlugin plugin = ImportPluginManagerImpl.this.getPluginFromFormat(applicationContext, format);
				return (plugin == null) || plugin.isHidden() ? null : plugin;
			}

			public List<ClcFileFilter> getAllFileFilters() {
		        List<ClcFileFilter> res = new ArrayList<>();
		        // The unqualified call goes to this view's getAllImportPlugins, so hidden plugins'
		        // filters are left out, unlike in the outer getAllFileFilters.
		        for (ImportPlugin importPlugin : getAllImportPlugins(ImportPluginManagerImpl.this.applicationContext)) {
		            res.add(importPlugin.getImportFormat());
		        }
		        return res;
			}

			@Override
			public ImportPluginManager withoutHiddenImporters() {
				// Already filtered, so it returns itself rather than wrapping again.
				return this;
			}
		};
	}
    
    
}
