/*
 * Builds column-selection keys for string parameters, each tied to a metadata table key so the
 * built key can read the table it names. One constructor starts a new key that is unlocked in
 * workflows by default; the other copies an existing key together with its table key. done()
 * passes the builder to MetadataColumnSelectionKeyImpl, which reads the protected table key field.
 */
package com.zalvevio.api.clc.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;

import java.util.Arrays;

public class MetadataColumnSelectionKeyBuilder
	extends AbstractKeyBuilder<String, MetadataColumnSelectionKeyBuilder> {

	protected final MetadataTableObjectKey metadataDerivationKey;



	public MetadataColumnSelectionKeyBuilder(
		AlgoParameters parameters,
		String uniqueKey,
		MetadataTableObjectKey metadataDerivationKey) {

		super(parameters, uniqueKey);
		this.metadataDerivationKey = metadataDerivationKey;
		workflowSettings(WorkflowSettingsForKey.UNLOCKED_IN_WORKFLOWS_BY_DEFAULT);
	}



	public MetadataColumnSelectionKeyBuilder(MetadataColumnSelectionKey copyKey) {

		super(copyKey, MetadataColumnSelectionKeyImpl.class);
		this.metadataDerivationKey = copyKey.getMetadataDerivationKey();
	}



	@Override
	public MetadataColumnSelectionKeyBuilder defaultsTo(String ... defaultValues) {

		// The array is cloned before wrapping, so later writes to the caller's varargs array
		// cannot change the stored defaults.
		this.setDefaultValues(Arrays.asList(defaultValues.clone()));
		return this;
	}



	@Override
	public MetadataColumnSelectionKey done() {

		return new MetadataColumnSelectionKeyImpl(this);
	}


}
