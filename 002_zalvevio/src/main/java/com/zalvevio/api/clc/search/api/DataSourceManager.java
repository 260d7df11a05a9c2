/*
 * Process-wide registry that maps each data source, keyed by its name, to its DataSourceUI; the
 * single instance is created on the first getInstance call.
 */
package com.zalvevio.api.clc.search.api;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.HashMap;

public final class DataSourceManager {

    private static DataSourceManager instance;
    
    private DataSourceManager() {
    }
    
    public static DataSourceManager getInstance() {
        if (instance == null) {
            instance = new DataSourceManager();
        }
        return instance;
    }

    public <T extends ClcObject> void registerDataSourceUI(DataSource<T> dataSource, DataSourceUI dataSourceUI) {
        // A second source with the same name replaces the earlier UI, and getDataSourceUI returns
        // null for a name never registered.
        register.put(dataSource.getName(), dataSourceUI);
    }

    public <T extends ClcObject> DataSourceUI getDataSourceUI(DataSource<T> dataSource){
        return register.get(dataSource.getName());
    }
    
    private HashMap<String, DataSourceUI> register = new HashMap<>();
}
