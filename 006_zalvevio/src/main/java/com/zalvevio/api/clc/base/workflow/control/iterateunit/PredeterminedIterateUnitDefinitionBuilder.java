/*
 * Fluent builder for a predetermined iterate unit definition, in which each setter returns a
 * builder so calls can be chained, and finish produces the definition.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.List;

public interface PredeterminedIterateUnitDefinitionBuilder {

	PredeterminedIterateUnitDefinitionBuilder groupValue(String metadataColumnName, String metadataValue);

	PredeterminedIterateUnitDefinitionBuilder perInputGroup(String idColumnName);

	PredeterminedIterateUnitDefinitionBuilder joinGroup(int uniqueJoinGroupId, String joinGroupColumn, String idColumnName);

	PredeterminedIterateUnitDefinitionBuilder auxiliaryGrouping(String mappingName, String auxiliaryGrouping);

	/**
	 * Takes an already finished definition, so a nested definition is built first with its own
	 * builder.
	 */
	PredeterminedIterateUnitDefinitionBuilder forNested(PredeterminedIterateUnitDefinition nestedIterateUnitDefinition);
	
	PredeterminedIterateUnitDefinitionBuilder upstreamElement(WorkflowElement upstreamElement);

	PredeterminedIterateUnitDefinitionBuilder upstreamProducesInputsWithNames(String... upstreamOutputNames);

	/**
	 * List form of the varargs method above, taking the same upstream output names.
	 */
	PredeterminedIterateUnitDefinitionBuilder upstreamProducesInputsWithNames(List<String> upstreamOutputNames);

	PredeterminedIterateUnitDefinition finish();

}
