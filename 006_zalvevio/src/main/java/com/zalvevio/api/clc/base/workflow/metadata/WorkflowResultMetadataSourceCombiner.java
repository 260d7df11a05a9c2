/*
 * Merges the constant metadata source for the current workflow with the top-level one into a
 * composite source. Values come from the superclass first-occurrence strategy, except that a batch
 * identifier present in both sources is nested under the top-level one.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;

import java.util.List;

public class WorkflowResultMetadataSourceCombiner {
	public static WorkflowResultConstantMetadataSource mergeCurrentWithTopLevel(
			WorkflowResultConstantMetadataSource forCurrent,
			WorkflowResultConstantMetadataSource forTopLevel) {
		
		// Delegate order matters: the strategy reads index 0 as the current source and index 1 as
		// the top level.
		return new CompositeWorkflowResultConstantMetadataSource(NestBatchIdentifiersMergeStrategy.NEST_INSTANCE,
				forCurrent, forTopLevel);
	}
	
	private static class NestBatchIdentifiersMergeStrategy extends CompositeWorkflowResultConstantMetadataSource.FirstOccurrenceMergeStrategy {
		public static final CompositeWorkflowResultConstantMetadataSource.MergeStrategy NEST_INSTANCE = new NestBatchIdentifiersMergeStrategy();

		@Override
		public MetadataValue getCombinedValue(String columnName, List<MetadataValue> valuesPerDelegate) {
			if ("Batch identifier".equals(columnName)) {
				MetadataValue currentValue = valuesPerDelegate.get(0);
				MetadataValue topLevelValue = valuesPerDelegate.get(1);
				if(currentValue != null && topLevelValue != null) {
					String currentBatchIdentifier = currentValue.getStringValue();
					String topLevelBatchIdentifier = topLevelValue.getStringValue();
					// For example, top level "A" and current "B" give "A-B"; if either value is
					// null, the superclass strategy decides instead.
					String combinedBatchIdentifier = String.join("-", topLevelBatchIdentifier, currentBatchIdentifier);
					return MetadataValue.stringValue(combinedBatchIdentifier);
				}
			}
			
			return super.getCombinedValue(columnName, valuesPerDelegate);
		}
		
	}
}
