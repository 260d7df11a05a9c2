/*
 * Builds value keys for string parameters whose choices come from the column chosen by a
 * column-selection key. The builder keeps that key so the built value key can look up the column.
 * The new-key constructor unlocks the key in workflows by default, and the copy constructor takes
 * the selection key from the key it copies.
 */
package com.zalvevio.api.clc.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;

import java.util.Arrays;

public class MetadataColumnValueKeyBuilder
	extends AbstractKeyBuilder<String, MetadataColumnValueKeyBuilder> {

	protected final MetadataColumnSelectionKey metadataDerivationKey;



	public MetadataColumnValueKeyBuilder(
		AlgoParameters parameters,
		String uniqueKey,
		MetadataColumnSelectionKey metadataDerivationKey) {

		super(parameters, uniqueKey);
		this.metadataDerivationKey = metadataDerivationKey;
		workflowSettings(WorkflowSettingsForKey.UNLOCKED_IN_WORKFLOWS_BY_DEFAULT);
	}



	public MetadataColumnValueKeyBuilder(MetadataColumnValueKey key) {

		super(key, MetadataColumnValueKeyImpl.class);
		this.metadataDerivationKey = key.getMetadataSelectionDerivationKey();
	}



	@Override
	public MetadataColumnValueKey done() {

		return new MetadataColumnValueKeyImpl(this);
	}



	@Override
	public MetadataColumnValueKeyBuilder defaultsTo(String ... defaultValues) {

		// Cloning keeps later writes to the caller's varargs array out of the stored default list.
		this.setDefaultValues(Arrays.asList(defaultValues.clone()));
		return this;
	}


}
