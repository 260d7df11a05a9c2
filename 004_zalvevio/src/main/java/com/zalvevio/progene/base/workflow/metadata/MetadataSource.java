package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.clc.base.workflow.control.parameter.MetadataValueSourceType;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.progene.base.workflow.WorkflowSource;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface MetadataSource {

    // Get the column names.
    List<String> getColumnNames() throws MetadataBuildException;

    // Columns, and the rows matched to workflow sources.
    List<MetadataColumn<?>> getColumns() throws MetadataBuildException;
    /**
     * The returned map may leave out sources that have no matching row, as TableObjectMetadata
     * does.
     */
    Map<? extends WorkflowSource, MetadataRow> getRows(Collection<? extends WorkflowSource> workflowSources);

    // How was the metadata table defined?
    MetadataValueSourceType getSourceType();

    /**
     * Derived from getUrl, so a source whose getUrl throws, such as UnsupportedMetadataSource,
     * throws here as well.
     */
    default String getDisplayName() {
        return getUrl().getName();
    }

    // Provenance.
    ClcUrlBean getUrl();

    // Get a value for a workflow source.
    public String getValue(WorkflowSource workflowSource, String columnName) throws MetadataBuildException;

}
