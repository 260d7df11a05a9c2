package com.zalvevio.api.clc.report.combine.support;

import com.zalvevio.api.clc.report.combine.TableColumnDefinition;
import com.zalvevio.api.clc.report.query.ReportQuerying;

/*
 * Extends the basic TableColumnDefinition interface with a way to get a column value from a report
 */
public interface TableColumnDefinitionWithGetValue extends TableColumnDefinition {

    /**
     * Passed to every getValue call; contains lets a column check for a value stored earlier
     * before computing it.
     */
    interface SharedState {

        boolean contains(String key);

        Object get(String key);

        void put(String key, Object value);

    }

    Object getValue(ReportQuerying baseReport, SharedState sharedState);

}
