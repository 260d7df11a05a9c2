/*
 * Column header names for iterate tables: the round ID, the batch folder, the object name and the
 * workflow input name.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

public class SimpleIterateColumns {

    public static final String INPUT_OBJECT_ITERATE_ROUND_COLUMN_NAME = "ID";
    public static final String INPUT_OBJECT_BATCH_COLUMN_NAME = "Folder";
    public static final String INPUT_OBJECT_NAME_COLUMN_NAME = "Name";
    public static final String INPUT_WORKFLOW_ELEMENT_COLUMN_NAME = "Workflow input name";

}
