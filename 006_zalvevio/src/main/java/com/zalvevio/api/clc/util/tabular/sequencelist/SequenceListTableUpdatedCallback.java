package com.zalvevio.api.clc.util.tabular.sequencelist;

/**
 * Lets a table owner react after edits to its selected rows.
 */
public interface SequenceListTableUpdatedCallback
{
    /**
     * Notify that the selected rows have been updated.
     */
    void onSelectedRowsUpdated();
}
