/*
 * Declares parameters for a metadata-settable dummy algorithm. An optional object key accepts only
 * MetadataTableObject values, and a string key named columns takes one or more values and is
 * unlocked in workflows by default. Both sit in a Settings group under a top-level Parameters
 * group, and the KeyContainer collects them so that defaults, key objects and key names are
 * handled together.
 */
package com.zalvevio.progene.base.workflow.developer;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;

import java.util.Collection;
import java.util.Set;

public class DummyMetadataSettableParameters extends AlgoParametersInterpreter {
	private final ParameterGroup top = ParameterGroup.topLevel("top", "Parameters");
	private final ParameterGroup child = ParameterGroup.childOf(top, "Settings");
	/**
	 * Because this key is optional, it may have no object set; its option key metadata-table
	 * differs from its key identifier metadata-table-object.
	 */
	public final ClcObjectKey metadataTableObject = Keys.newClcObjectKey(this, "metadata-table-object").withOptionKey("metadata-table").optional().inGroup(child).allowedTypes(MetadataTableObject.class).done();
	public final StringKey columns = Keys.newStringKey(this, "columns").withOptionKey("columns").labelled("Columns").inGroup(child).withMultiplicity(1, Integer.MAX_VALUE).workflowSettings(WorkflowSettingsForKey.UNLOCKED_IN_WORKFLOWS_BY_DEFAULT).done();

	/**
	 * Listed after both keys because field initializers run in textual order.
	 */
	private final KeyContainer keys = new KeyContainer(metadataTableObject, columns);

	public DummyMetadataSettableParameters(AlgoParameters object) {
		super(object);
	}

	public String getClassKey() {
		return "com.zalvevio.progene.base.workflow.developer.DummyMetadataSettableParameters";
	}

	@Override
	public void setToDefault() {
		keys.setToDefault();
	}

	@Override
	public Collection<Key<?>> getKeyObjects() {
		return keys.getKeys();
	}

	public Set<String> getKeys() {
		return keys.getKeySet();
	}

}
