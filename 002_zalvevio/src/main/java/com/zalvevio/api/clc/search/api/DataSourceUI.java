/*
 * Lets a data source supply its result-table context actions and list selection mode, which
 * defaults to multiple interval selection.
 */
package com.zalvevio.api.clc.search.api;

import java.util.List;

import javax.swing.ListSelectionModel;

public interface DataSourceUI {

    public static final int DEFAULT_SELECTION_MODE = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;

    public List<DataSourceContextAction> createContextActions();
    
    default int getSelectionMode(){
        return DEFAULT_SELECTION_MODE;
    }
}
