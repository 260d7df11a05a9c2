/*
 * Table model for a statistical comparison collection. It exposes short and long column names,
 * value, common and comparison column groups, and row names.
 */
package com.zalvevio.api.main.base.data.statisticalcomparisoncollection;

import com.zalvevio.api.free.datatypes.ClcTableModel;

import java.util.List;

public interface StatisticalComparisonCollectionBaseTableModel extends ClcTableModel {

    /**
     * Rebuilds the column layout, after which the name lists may change.
     */
    void recreateStructure();

    List<String> getColumnNames();

    List<String> getValueColumnNames();

    List<String> getAllCommonColumnNames();

    List<String> getComparisonColumnNames();

    String getLongColumnName(int column );

    List<String> getLongColumnNames();

    List<String> getRowNames();
}
