/*
 * Implements every MetadataSource method by throwing UnsupportedOperationException, so any call on
 * an instance fails at once. The inherited getDisplayName fails in the same way, because it calls
 * getUrl. getValue and getColumns declare MetadataBuildException but never throw it; callers
 * catching only that checked exception will still see the unchecked one propagate.
 */
package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.clc.base.workflow.control.parameter.MetadataValueSourceType;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.progene.base.workflow.WorkflowSource;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Metadata source whose operations are all unsupported.
 */
public class UnsupportedMetadataSource implements MetadataSource {

	@Override
	public List<String> getColumnNames() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getValue(WorkflowSource workflowSource, String columnName) throws MetadataBuildException {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<MetadataColumn<?>> getColumns() throws MetadataBuildException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<? extends WorkflowSource, MetadataRow> getRows(Collection<? extends WorkflowSource> workflowSources) {
		throw new UnsupportedOperationException();
	}

	@Override
	public MetadataValueSourceType getSourceType() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ClcUrlBean getUrl() {
		throw new UnsupportedOperationException();
	}
}
