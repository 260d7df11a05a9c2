/*
 * Supplies the constant metadata entries passed to its constructor. It returns the same collection
 * it was given, which is neither copied nor checked for null.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import java.util.Collection;

public class GivenWorkflowResultConstantMetadataSource implements
		WorkflowResultConstantMetadataSource {

	private final Collection<MetadataColumnAndValue> constantMetadataEntries ;

	public GivenWorkflowResultConstantMetadataSource( Collection<MetadataColumnAndValue> constantMetadataEntries ) {
		this.constantMetadataEntries = constantMetadataEntries ;
	}

	@Override
	public Collection<MetadataColumnAndValue> getConstantMetadataEntries() {
		return this.constantMetadataEntries ;
	}

}
