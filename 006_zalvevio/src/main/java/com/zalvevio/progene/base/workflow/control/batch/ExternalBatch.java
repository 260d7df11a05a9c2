/*
 * Declares what a batch reports: its name, the input objects for a given workflow element (which
 * may throw IllegalArgumentException), its metadata column and value entries, and the column names
 * it lists as ambiguous.
 */
package com.zalvevio.progene.base.workflow.control.batch;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataColumnAndValue;
import com.zalvevio.progene.base.workflow.input.WorkflowInputObject;

import java.util.Collection;

public interface ExternalBatch {
    public String getName();

    public Collection<WorkflowInputObject> getInputObjects(WorkflowElement element) throws IllegalArgumentException;

    public Collection<MetadataColumnAndValue> getMetadataEntries();

    public Collection<String> getAmbiguousColumnNames();
}
