/*
 * Keeps named table filters in a concurrent map and hands out sorted copies of it. Each call to
 * getFilterSets builds a new TreeMap ordered by a Collator for the workbench locale, so names sort
 * in that locale's order rather than by character code, and changes to the copy never reach the
 * stored map. getUserState wraps the live map in a State under the key filter_sets, and
 * setUserState reads it back from that same key. Names are shortened when a filter is added, but
 * removal looks up the name exactly as it is passed.
 */
package com.zalvevio.framework.filtersets;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.TableFilterManager;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.preferences.LocalePreference;

import java.io.Serializable;
import java.text.Collator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class TableFilterManagerImpl implements TableFilterManager{
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, TableFilterManagerImpl.class);

    private static final String UKEY_FILTER_SETS = "filter_sets";
    private final Map<String, TableFilter> filterSets = new ConcurrentHashMap<>();
    private final WorkbenchManager workbenchManager;

    public TableFilterManagerImpl(WorkbenchManager workbenchManager) {
        this.workbenchManager = workbenchManager;
    }

    @Override
    public void addFilterSet(String name, TableFilter filter){
        // Names over 80 characters are cut to their first 80; for example, a 100-character name is
        // stored under characters 0 to 79. A name that is already stored has its filter replaced.
        filterSets.put(name.substring(0, Math.min(name.length(), 80)), filter);
    }

    @Override
    public void removeFilterSet(String name){
        filterSets.remove(name);
    }

    @Override
    public SortedMap<String, TableFilter> getFilterSets(){
        SortedMap<String, TableFilter> map = new TreeMap<>(Collator.getInstance(LocalePreference.getLocale(workbenchManager)));
        map.putAll(filterSets);
        return map;
    }


    @Override
    public Serializable getUserStateKey() {
        return "table_filter_manager";
    }

    @Override
    public Serializable getUserState() {
        final State map = new State();
        map.put(UKEY_FILTER_SETS, filterSets);
        return map.asSerializable();
    }

    @Override
    public void setUserState(Serializable state) {
        // The cast runs before the try block, so a state that is not a HashMap throws here rather
        // than being logged below.
        final Map<String, Serializable> map = (HashMap<String, Serializable>) state;
        try {
            if (map != null) {
                final Map<String, Object> deserialized = (Map<String, Object>) map.get(UKEY_FILTER_SETS);
                // The map is cleared before any entry is read. If the filter_sets entry is
                // missing, the loop throws a NullPointerException, which is logged below, and the
                // manager is left with no filter sets.
                filterSets.clear();
                for(Map.Entry<String, Object> filter : deserialized.entrySet()) {
                    // Entries whose value is not a TableFilter are skipped, so only the usable
                    // part of a damaged state is restored.
                    if (filter.getValue() instanceof TableFilter) {
                        filterSets.put(filter.getKey(), (TableFilter) filter.getValue());
                    }
                }
            }
        } catch (RuntimeException e) {
            LOGGER.warn("Failed to restore corrupted settings for TableFilterManager", e);
        }
    }

}
