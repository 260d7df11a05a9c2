/*
 * Implements MetadataValueSource with every abstract method throwing
 * UnsupportedOperationException, so subclasses override only the calls they need. The interface
 * defaults still apply: isSameAs compares identity, and getSourceName fails unless
 * getMetadataClcUrl is overridden.
 */
package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.clc.base.workflow.control.parameter.MetadataValueSourceType;
import com.zalvevio.progene.base.workflow.input.WorkflowInputObject;

import java.util.List;

public class MetadataValueSourceStubBase implements MetadataValueSource {
	@Override
	public List<String> getAvailableColumns() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getMetadataValue(WorkflowInputObject inputObject, String column) throws MetadataValueException {
		throw new UnsupportedOperationException();
	}

	@Override
	public MetadataValueSourceRow getRowForObject(WorkflowInputObject inputObject) throws MetadataValueException, NoAssociatedMetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public MetadataValueSourceType getSourceType() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ClcUrlBean getMetadataClcUrl() {
		throw new UnsupportedOperationException();
	}
}
